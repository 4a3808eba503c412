package ru.talralin.tvlink;

/** Playback position rules. */
public final class PlaybackState {
    private PlaybackState() {}

    /** Clamps a time in seconds to 0..ten years; NaN and infinity become 0. */
    public static double number(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return 0.0;
        // 3.1536E8 seconds is 365 days × 86400 s × 10.
        return Math.max(0.0, Math.min(value, 3.1536E8));
    }

    /** True when the player reached its normal end or 95% and is in the final 120s. */
    public static boolean finished(double position, double duration, boolean ended, boolean live) {
        double p = number(position);
        double d = number(duration);
        if (live) return false;
        // Both conditions must hold for content that did not report ended. For a 3600 s video,
        // finished means p ≥ 3420 and within 120 s of the end, so p ≥ 3480. For a 600 s video, p ≥
        // 570 is enough.
        return ended || (d > 0 && p >= d * 0.95 && d - p <= 120);
    }

    /** Resuming is offered only after 10s and only when not finished. */
    public static boolean ask(double saved, boolean finished) {
        return !finished && number(saved) >= 10;
    }

    /** Converts a saved position into a seek target. */
    public static double resume(double saved, double duration, boolean finished, boolean live) {
        if (live) return 0.0;
        double p = number(saved);
        double d = number(duration);
        if (d <= 0) return p;
        // Seeking to the very end is avoided: a finished item resumes 30 s before the end, and any
        // other item at least 1 s before. For example, saved 3590 in a 3600 s video gives 3570.
        return Math.min(p, Math.max(0.0, d - (finished(p, d, finished, false) ? 30 : 1)));
    }
}
