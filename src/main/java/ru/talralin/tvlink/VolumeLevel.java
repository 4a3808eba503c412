package ru.talralin.tvlink;

/** Pure volume level helpers. */
final class VolumeLevel {
    static int clamp(int level) {
        return Math.max(0, Math.min(100, level));
    }

    /** Accepts only whole numbers from 0 to 100; anything else yields -1. */
    static int parse(Object value) {
        if (!(value instanceof Number)) return -1;
        double number = ((Number) value).doubleValue();
        // 50.0 is accepted as 50, while 50.5, -1 and 101 give -1.
        if (Double.isNaN(number) || Double.isInfinite(number) || number != Math.floor(number)
                || number < 0 || number > 100) return -1;
        return (int) number;
    }

    static float gain(int level) {
        return clamp(level) / 100f;
    }

    /** Server time advanced by the local elapsed time since the sync, never moving backwards. */
    static long serverNow(long serverTime, long syncedElapsedAt, long currentElapsedAt) {
        // An elapsed clock that went back counts as zero elapsed time.
        return serverTime + Math.max(0L, currentElapsedAt - syncedElapsedAt);
    }

    /** True when the request was issued no earlier than, and at most 10 seconds after, the TV request. */
    static boolean fresh(long requestIssuedAt, long tvRequestedAt) {
        return requestIssuedAt >= tvRequestedAt && requestIssuedAt - tvRequestedAt <= 10_000L;
    }
}
