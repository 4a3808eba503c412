/*
 * Draws one named line icon on a 24-unit grid, scaled to the drawable's bounds at every draw. Each
 * draw resets the shared paint to a rounded stroke in the given color and then picks shapes by
 * name in a switch. An unknown name draws nothing. The value from setAlpha is kept in a field and
 * combined with the color's own alpha at the next draw, while a color filter is applied straight
 * to the paint.
 */
package ru.talralin.tvlink;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/** Vector icons drawn on a 24x24 grid and scaled to the drawable bounds. */
final class UiIcon extends Drawable {
    private final String name;
    private final int color;
    /**
     * One paint is reused for every draw; color, alpha, style and stroke are reset at the start of
     * draw, so a FILL style set by one icon does not carry into the next draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Holds 0 to 255 from setAlpha, multiplied into the color's alpha during draw.
     */
    private int alpha = 255;

    UiIcon(String name, int color) { this.name = name; this.color = color; }

    /**
     * Points are x,y pairs: the first pair starts the path and each later pair adds a line. A
     * shape closes only when the last pair repeats the first, as in the play icon.
     */
    private void path(Canvas canvas, float... points) {
        Path path = new Path();
        path.moveTo(points[0], points[1]);
        for (int i = 2; i < points.length; i += 2) path.lineTo(points[i], points[i + 1]);
        canvas.drawPath(path, paint);
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The save here and the restore at the end keep this translate and scale off the caller's
        // canvas.
        canvas.save();
        canvas.translate(bounds.left, bounds.top);
        // For 48x48 bounds the scale is 2, so the 1.7 stroke becomes 3.4 pixels.
        canvas.scale(bounds.width() / 24f, bounds.height() / 24f);
        paint.setColor(color);
        // A fully opaque color with alpha 128 draws at 128; a color alpha of 128 with alpha 128
        // gives 64.
        paint.setAlpha(Color.alpha(color) * alpha / 255);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.7f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        switch (name) {
            case "library":
                canvas.drawRoundRect(4, 3, 20, 21, 1, 1, paint);
                // Draws horizontal rules at y 7, 12 and 17.
                for (int y = 7; y <= 17; y += 5) line(canvas, 7, y, 17, y);
                break;
            case "play": paint.setStyle(Paint.Style.FILL); path(canvas, 7, 3, 21, 12, 7, 21, 7, 3); break;
            case "pause": paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(6, 4, 10, 20, 1, 1, paint); canvas.drawRoundRect(14, 4, 18, 20, 1, 1, paint); break;
            case "stop": paint.setStyle(Paint.Style.FILL); canvas.drawRoundRect(5, 5, 19, 19, 2, 2, paint); break;
            case "tv": canvas.drawRoundRect(3, 5, 21, 18, 2, 2, paint); line(canvas, 9, 21, 15, 21);
                line(canvas, 12, 18, 12, 21); path(canvas, 8, 1, 12, 5, 16, 1); break;
            case "star": {
                Path star = new Path();
                for (int point = 0; point < 10; point++) {
                    // Ten points at 36-degree steps, starting straight up, alternate between outer
                    // radius 10 and inner radius 4.4 to form five tips.
                    double angle = -Math.PI / 2 + point * Math.PI / 5;
                    float radius = point % 2 == 0 ? 10f : 4.4f;
                    float x = 12 + (float) Math.cos(angle) * radius, y = 12 + (float) Math.sin(angle) * radius;
                    if (point == 0) star.moveTo(x, y); else star.lineTo(x, y);
                }
                star.close(); canvas.drawPath(star, paint); break;
            }
            case "home": path(canvas, 3, 10, 12, 3, 21, 10, 21, 21, 15, 21, 15, 14, 9, 14, 9, 21, 3, 21, 3, 10); break;
            case "search": canvas.drawCircle(10, 10, 6, paint); line(canvas, 14, 14, 21, 21); break;
            // Draws dots at x 5, 12 and 19.
            case "more": paint.setStyle(Paint.Style.FILL); for (int x = 5; x <= 19; x += 7) canvas.drawCircle(x, 12, 1.4f, paint); break;
            case "brand": path(canvas, 4, 2, 22, 12, 4, 22, 4, 2); break;
            case "add": line(canvas, 12, 5, 12, 19); line(canvas, 5, 12, 19, 12); break;
            case "remote": canvas.drawRoundRect(7, 2, 17, 22, 4, 4, paint);
                line(canvas, 12, 18, 12, 19); line(canvas, 10, 15, 14, 15); canvas.drawCircle(12, 9, 2, paint); break;
            case "paste": canvas.drawRoundRect(5, 4, 20, 22, 2, 2, paint);
                canvas.drawRoundRect(9, 2, 16, 6, 1, 1, paint); break;
            case "link":
                // This nested save keeps the rotation limited to the link shapes.
                canvas.save(); canvas.rotate(-43, 12, 12);
                canvas.drawRoundRect(3, 8, 13, 16, 4, 4, paint); canvas.drawRoundRect(11, 8, 21, 16, 4, 4, paint);
                line(canvas, 9, 12, 15, 12); canvas.restore(); break;
            case "close": line(canvas, 6, 6, 18, 18); line(canvas, 6, 18, 18, 6); break;
            case "bookmark": path(canvas, 6, 3, 18, 3, 18, 22, 12, 17, 6, 22, 6, 3); break;
            case "sort": line(canvas, 4, 6, 20, 6); line(canvas, 4, 12, 15, 12); line(canvas, 4, 18, 10, 18); break;
            case "settings":
                canvas.drawCircle(12, 12, 3, paint); canvas.drawCircle(12, 12, 7, paint);
                // Draws eight ticks 45 degrees apart, each running from radius 7 to radius 9.
                for (int teeth = 0; teeth < 8; teeth++) {
                    double turn = teeth * Math.PI / 4;
                    line(canvas, 12 + (float) Math.cos(turn) * 7, 12 + (float) Math.sin(turn) * 7,
                            12 + (float) Math.cos(turn) * 9, 12 + (float) Math.sin(turn) * 9);
                }
                break;
            case "minus": line(canvas, 5, 12, 19, 12); break;
            case "folder": path(canvas, 3, 7, 3, 20, 21, 20, 21, 6, 12, 6, 10, 3, 3, 3, 3, 7); break;
            case "chevron": path(canvas, 9, 5, 16, 12, 9, 19); break;
            case "forward10":
            case "back10": {
                canvas.save();
                // The forward icon is the back icon mirrored horizontally around the center (12, 12).
                if (name.equals("forward10")) canvas.scale(-1, 1, 12, 12);
                // The arc starts at -40 degrees and sweeps 285 degrees clockwise, leaving a gap
                // near the top. The arrowhead on the next line sits at the upper-left end of that
                // gap.
                canvas.drawArc(3f, 4f, 21f, 22f, -40f, 285f, false, paint);
                path(canvas, 7, 1, 3, 5, 8, 7);
                // Restoring before drawing the text keeps "10" unmirrored in the forward icon.
                canvas.restore(); paint.setStyle(Paint.Style.FILL);
                paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(9f);
                paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                // The text is centered at x 12 with its baseline at y 16.
                canvas.drawText("10", 12f, 16f, paint); break;
            }
        }
        canvas.restore();
    }

    /**
     * The new alpha only takes effect on the next draw call.
     */
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Always reports TRANSLUCENT, because antialiased strokes leave partly transparent pixels.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
