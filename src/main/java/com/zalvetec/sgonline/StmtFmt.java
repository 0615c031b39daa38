package com.zalvetec.sgonline;

import android.content.Context;
import android.text.format.DateUtils;

import com.zalvetec.sgonline.adapters.AdapterMyBets;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatting of statement fields: dates arrive as dd-MM-yyyy, times as "hh:mm[:ss] a" or 24-hour
 * "HH:mm[:ss]", amounts as numeric strings. A value that does not parse is shown as it came.
 */
public final class StmtFmt {

    private StmtFmt() {
    }

    /** The amount as a number; commas and the rupee sign are ignored, anything else gives 0. */
    public static double amount(String s) {
        try {
            return Double.parseDouble(s.replace(",", "").replace("₹", "").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** "₹1,23,456" or "₹1,234.50", in Indian grouping. */
    public static String inr(String s) {
        String t = s == null ? "" : s.trim();
        try {
            return "₹" + AdapterMyBets.money(Double.parseDouble(t.replace(",", "")));
        } catch (Exception e) {
            return t;
        }
    }

    /** Local midnight of the date in ms, 0 when it does not parse; orders statement days. */
    public static long day(String s) {
        Date d = parse(s);
        return d == null ? 0 : d.getTime();
    }

    /** True when the date falls in the current calendar month. */
    public static boolean thisMonth(String s) {
        Date d = parse(s);
        if (d == null) return false;
        Calendar a = Calendar.getInstance();
        Calendar b = Calendar.getInstance();
        a.setTime(d);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.MONTH) == b.get(Calendar.MONTH);
    }

    /** "5 Mar 2024". */
    public static String date(String s) {
        return fmt(s, "d MMM yyyy");
    }

    /** "5 Mar". */
    public static String shortDate(String s) {
        return fmt(s, "d MMM");
    }

    /** "Today", "Yesterday" or the full date, for a statement day header. */
    public static String dayHeader(Context ctx, String s) {
        Date d = parse(s);
        if (d != null && DateUtils.isToday(d.getTime())) return ctx.getString(R.string.stmt_today);
        if (d != null && DateUtils.isToday(d.getTime() + DateUtils.DAY_IN_MILLIS)) {
            return ctx.getString(R.string.stmt_yesterday);
        }
        return date(s);
    }

    /** "8:05 PM" from "08:05:00 pm", "08:05 pm", "20:05:00" or "20:05"; "" for no time. */
    public static String time(String s) {
        String t = s == null ? "" : s.trim();
        for (String p : new String[]{"hh:mm:ss a", "hh:mm a", "HH:mm:ss", "HH:mm"}) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(p, Locale.US);
                in.setLenient(false);
                return new SimpleDateFormat("h:mm a", Locale.US).format(in.parse(t.toUpperCase(Locale.US)));
            } catch (Exception ignore) {
                // try the next shape
            }
        }
        return t;
    }

    private static String fmt(String s, String pattern) {
        Date d = parse(s);
        return d == null ? (s == null ? "" : s.trim()) : new SimpleDateFormat(pattern, Locale.US).format(d);
    }

    private static Date parse(String s) {
        if (s == null) return null;
        try {
            SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
            f.setLenient(false);
            return f.parse(s.trim());
        } catch (Exception e) {
            return null;
        }
    }
}
