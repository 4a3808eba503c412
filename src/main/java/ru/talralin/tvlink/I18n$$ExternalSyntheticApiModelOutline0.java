/*
 * Declares an empty final class with no members or behaviour.
 */
package ru.talralin.tvlink;

public final class I18n$$ExternalSyntheticApiModelOutline0 {}
