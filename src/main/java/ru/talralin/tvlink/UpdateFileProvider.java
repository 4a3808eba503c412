/*
 * Subclass of the AndroidX FileProvider that adds no behavior of its own.
 */
package ru.talralin.tvlink;

import androidx.core.content.FileProvider;

public final class UpdateFileProvider extends FileProvider {}
