package ru.talralin.tvlink;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/** Reads a screen as a person does: its views by type and by the text they show. */
final class Screen {
    private Screen() {}

    /**
     * Depth-first, in child order. A view that is invisible or gone hides its whole subtree, so
     * its views are never returned.
     */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE && type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(all(((ViewGroup) view).getChildAt(i), type));
        return found;
    }

    /** The first shown view of the type whose text contains the words; fails when there is none. */
    static <T extends TextView> T find(View view, Class<T> type, String words) {
        for (T item : all(view, type)) if (item.getText().toString().contains(words)) return item;
        throw new AssertionError("No " + type.getSimpleName() + " with \"" + words + "\" in " + texts(view));
    }

    /**
     * Writes one line per non-empty TextView, so a dialog's title and message can be matched as a
     * single multi-line text.
     */
    static String texts(View view) {
        StringBuilder out = new StringBuilder();
        for (TextView item : all(view, TextView.class))
            if (item.getText().length() > 0) out.append(item.getText()).append('\n');
        return out.toString();
    }

    /** Runs what the main looper holds, then waits for worker threads until the check holds. */
    static void until(java.util.function.BooleanSupplier check) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (check.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out");
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when no dialog was shown or the latest one was dismissed, so a closed
        // dialog never satisfies a check.
        return dialog == null || !dialog.isShowing() ? null : dialog.getWindow().getDecorView();
    }
}
