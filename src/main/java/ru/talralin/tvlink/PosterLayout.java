/*
 * Estimates how many poster columns fit in a dialog width, given the screen height; posters are
 * two-thirds as wide as they are tall, and the result is kept between 3 and 12.
 */
package ru.talralin.tvlink;

final class PosterLayout {
    private PosterLayout() {}
    private static final int GAP = 16;
    private static final int PREFERRED_HEIGHT = 300;

    static int columns(int dialogWidth, int screenHeight) {
        int height = Math.max(40, Math.min(PREFERRED_HEIGHT, screenHeight - 110));
        int tileWidth = height * 2 / 3;
        int cell = Math.min(214, tileWidth + 14);
        int usable = Math.max(1, dialogWidth - 6);
        // For example, with a screen height of 1080 and a dialog width of 1600: cell = 214, so
        // ceil((1594+16)/230) = 7 columns.
        return Math.max(3, Math.min(12, (int) Math.ceil((usable + (double) GAP) / (cell + (double) GAP))));
    }
}
