package com.zalvetec.sgonline;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared market time math, so every surface agrees about a market's state.
 * A market row's field 8 is its mode ("0" closed, "1"/"2" active, "3" holiday), field 2 the betting
 * time and field 3 the result time. Pure static; IST is fixed — the market times are Indian times.
 */
public final class MarketClock {

    public static final int NONE = 0, OPEN = 1, RUNNING = 2, SOON = 3, CLOSED = 4, HOLIDAY = 5;

    private static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");
    /**
     * find() is used later, so the first time in the text counts. Both ":" and "." separate hours
     * from minutes.
     */
    private static final Pattern TIME = Pattern.compile("(\\d{1,2})\\s*[:.]\\s*(\\d{2})\\s*([AaPp])?");

    private MarketClock() { }

    /** Two hours. */
    public static final long STRIP_WINDOW_MS = 2 * 60 * 60 * 1000L;

    /** Minutes for the countdown label, ceil so "0m" never shows while time remains. */
    public static int minutesLeft(long ms) {
        // Rounds up: 1ms and 60_000ms both give 1, 60_001ms gives 2. Negative input gives 0.
        return (int) Math.max(0L, (ms + 59_999L) / 60_000L);
    }

    /** Countdown text: "MM:SS" below an hour, else "H:MM:SS". */
    public static String countdown(long ms) {
        // Truncates to whole seconds: 3_725_000ms is "1:02:05" and 59_999ms is "00:59".
        long s = Math.max(0L, ms / 1000L);
        long h = s / 3600L, m = (s % 3600L) / 60L, sec = s % 60L;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
                : String.format(Locale.US, "%02d:%02d", m, sec);
    }

    private static String at(String[] f, int idx) {
        return f != null && f.length > idx && f[idx] != null ? f[idx].trim() : "";
    }

    /**
     * A time of day ("hh:mm", optionally with AM/PM) on the day of {@code now}, as epoch ms in IST,
     * or -1 when absent or unparseable.
     */
    public static long today(String t, long now) {
        if (t == null) return -1;
        Matcher m = TIME.matcher(t.trim());
        if (!m.find()) return -1;
        int h, min;
        try {
            h = Integer.parseInt(m.group(1));
            min = Integer.parseInt(m.group(2));
        } catch (NumberFormatException e) {
            return -1;
        }
        String ap = m.group(3);
        if (ap != null) {
            boolean pm = ap.equalsIgnoreCase("p");
            // 12 AM becomes 0, 12 PM stays 12, and "1:15 p" becomes 13. Without a marker the hour
            // is read as 24-hour.
            h = h == 12 ? (pm ? 12 : 0) : (pm ? h + 12 : h);
        }
        // Catches values such as "13:00 PM", which would give hour 25.
        if (h > 23 || min > 59) return -1;
        // The day is taken in IST, not the device zone. A time already passed comes back in the
        // past, never as tomorrow.
        Calendar c = Calendar.getInstance(IST, Locale.US);
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * The next deadline today: the betting time (mode "1" only, while still ahead), else the result time.
     * Returns {deadlineMs, 1 for betting / 0 for result}, or null for other modes or when nothing is left today.
     */
    public static long[] nextDeadline(String[] f, long now) {
        String mode = at(f, 8);
        if (!"1".equals(mode) && !"2".equals(mode)) return null;
        long betting = today(at(f, 2), now), result = today(at(f, 3), now);
        // Mode "2" skips the betting time and goes straight to the result.
        if ("1".equals(mode) && betting > now) return new long[]{betting, 1};
        return result > now ? new long[]{result, 0} : null;
    }

    /** The one state decision every surface shares. */
    public static int state(String[] f, long now) {
        String mode = at(f, 8);
        if ("3".equals(mode)) return HOLIDAY;
        if ("0".equals(mode)) return CLOSED;
        if (!"1".equals(mode) && !"2".equals(mode)) return NONE;
        long[] next = nextDeadline(f, now);
        if (next == null) return CLOSED;
        // SOON applies to whichever deadline is next; betting closing in 10 minutes is SOON, not
        // OPEN.
        if (next[0] - now <= SOON_MS) return SOON;
        // OPEN only while mode "1" betting is more than 15 minutes away; otherwise RUNNING.
        return "1".equals(mode) && next[1] == 1 ? OPEN : RUNNING;
    }

    /** A deadline this close counts as SOON. */
    public static final long SOON_MS = 15 * 60_000L;
}
