/*
 * Builds and posts the app's push notifications. Each message passes the user's per-type settings
 * and, when an image URL is given, an image download off the main thread; show then draws it with
 * one of four custom RemoteViews layouts: personal win, market result, wallet movement or plain
 * text. Channels are created per type and per sound and vibration choice, and each tap opens Login
 * with extras naming a tab and sometimes a market. Result notifications share one group with a
 * fixed-id summary. Every public displayNotifiacation overload leads to show.
 */
package com.zalvetec.sgonline.firebasedir;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.icu.text.NumberFormat;
import android.icu.util.ULocale;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.zalvetec.sgonline.Login;
import com.zalvetec.sgonline.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static, and the only state is the constant id tables and pattern below, so any
 * thread may call in.
 */
public class NotificationHelper {

    public static final String DEFAULT_CHANNEL = "win";
    /**
     * A fixed id, so each new summary replaces the previous one rather than stacking. It is also
     * the request code of the summary's tap intent.
     */
    private static final int    SUMMARY_ID    = 424242;
    private static final String GROUP_RESULTS = "sg_results";

    /**
     * Posts or refreshes the single summary of the results group. GROUP_ALERT_CHILDREN together
     * with setDefaults(0) and low priority leaves the alerting to the child notifications. Without
     * the notification permission it returns without posting.
     */
    private static void postResultsSummary(Context context, String channel, int defaults) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;

        // A null tab puts no "open" extra on the intent, so the tap opens Login with no tab
        // chosen.
        PendingIntent pi = deepLink(context, SUMMARY_ID, null);

        NotificationCompat.Builder summary = new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_stat_shree)
                .setColor(ContextCompat.getColor(context, R.color.mycol3))
                .setContentTitle(context.getString(R.string.notif_results_group))
                .setGroup(GROUP_RESULTS)
                .setGroupSummary(true)
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setDefaults(0)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        NotificationManagerCompat.from(context).notify(SUMMARY_ID, summary.build());
    }


    /**
     * These arrays run parallel to the first three cells of resultCells. Index 0 is the left box,
     * 1 the middle box and 2 the right box of the expanded result layout.
     */
    private static final int[] NR_BOX = {R.id.nr_box1, R.id.nr_box2, R.id.nr_box3};
    private static final int[] NR_VAL = {R.id.nr_v1, R.id.nr_v2, R.id.nr_v3};
    private static final int[] NR_LBL = {R.id.nr_l1, R.id.nr_l2, R.id.nr_l3};

    /** A number in a text: digits with grouping commas and at most one decimal part. */
    private static final Pattern FIRST_NUMBER = Pattern.compile("\\d+(?:,\\d+)*(?:\\.\\d+)?");

    /**
     * Checked before rupeesIn on a message body, which both guards a null body and skips text
     * without digits.
     */
    private static boolean hasDigits(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) if (Character.isDigit(s.charAt(i))) return true;
        return false;
    }

    /**
     * A wallet body such as "500" has no letters and so adds no note beyond the amount already
     * shown. "Added by admin" has letters.
     */
    private static boolean hasWords(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) if (Character.isLetter(s.charAt(i))) return true;
        return false;
    }

    /**
     * Accepts one short token of letters, digits, '-' and '*', e.g. "123-45-678" or "1**-4". A
     * space, any other symbol or more than 16 characters after trimming makes the body plain text,
     * not a result.
     */
    private static boolean isResultValue(String s) {
        if (s == null) return false;
        s = s.trim();
        if (s.isEmpty() || s.length() > 16 || s.contains(" ")) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '-' && c != '*') return false;
        }
        return true;
    }

    /**
     * Case-insensitive substring test, so "Withdrawal Approved" or "Amount Debited" counts as
     * money going out.
     */
    private static boolean isOutgoing(String title) {
        if (title == null) return false;
        String t = title.toLowerCase(Locale.ROOT);
        return t.contains("withdraw") || t.contains("debit") || t.contains("deduct");
    }

    /**
     * Gives every '*' placeholder the nr_dim colour, one span per character, so in "12*" only the
     * last character is dimmed. All other characters keep the layout's colour.
     */
    private static CharSequence goldDigits(Context context, String text) {
        SpannableString val = new SpannableString(text);
        int dim = ContextCompat.getColor(context, R.color.nr_dim);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '*') {
                val.setSpan(new ForegroundColorSpan(dim), i, i + 1,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return val;
    }


    /**
     * A cell counts as still waiting when it is null, empty or made only of asterisks: "***" is
     * pending, "1*" is not.
     */
    private static boolean pending(String v) {
        if (v == null || v.isEmpty()) return true;
        for (int i = 0; i < v.length(); i++) if (v.charAt(i) != '*') return false;
        return true;
    }

    /**
     * The channel id encodes the type and both preferences, so changing a preference yields a new
     * id. On Android O and later the platform fixes a channel's sound and vibration once it
     * exists, so the other three variants of this type are deleted and the current one is created
     * if missing. Below O only the id is returned, and setDefaults in show carries sound and
     * vibration instead.
     */
    public static String ensureChannel(Context context, String type) {
        boolean sound   = NotificationPrefs.sound(context);
        boolean vibrate = NotificationPrefs.vibrate(context);

        String id = type + "_s" + (sound ? 1 : 0) + "v" + (vibrate ? 1 : 0);    // e.g. wallet_s1v0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            // Without a NotificationManager the id is still returned, but no channel is created.
            if (nm == null) return id;
            // Walks all four combinations, s0v0 through s1v1, and removes each existing one except
            // the current id.
            for (int s = 0; s <= 1; s++)
                for (int v = 0; v <= 1; v++) {
                    String old = type + "_s" + s + "v" + v;
                    if (!old.equals(id) && nm.getNotificationChannel(old) != null)
                        nm.deleteNotificationChannel(old);
                }
            // An existing channel is left untouched, so any changes the user made to it in system
            // settings stay.
            if (nm.getNotificationChannel(id) == null) {
                NotificationChannel ch = new NotificationChannel(id, NotificationPrefs.label(type), NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Lucky Board — " + NotificationPrefs.label(type));
                if (sound) ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                else ch.setSound(null, null);
                ch.enableVibration(vibrate);
                // Waits 0 ms, vibrates 250 ms, pauses 150 ms, then vibrates 250 ms.
                if (vibrate) ch.setVibrationPattern(new long[] {0, 250, 150, 250});
                nm.createNotificationChannel(ch);
            }
        }
        return id;
    }

    /**
     * Creates the channel for each of the four kinds normalizeType can return, using the current
     * sound and vibration settings.
     */
    public static void ensureAllChannels(Context context) {
        ensureChannel(context, "results");
        ensureChannel(context, "wallet");
        ensureChannel(context, "notice");
        ensureChannel(context, "chat");
    }

    /**
     * Anything unknown, including null, falls back to "results", so it gets the results channel
     * and preference.
     */
    private static String normalizeType(String t) {
        if ("wallet".equals(t)) return "wallet";
        if ("notice".equals(t)) return "notice";
        if ("chat".equals(t))   return "chat";
        return "results";
    }

    /**
     * Only the status is lower-cased, so market must be passed in lower case, as every caller here
     * does.
     */
    private static boolean mentions(String status, String market) {
        return status != null && status.toLowerCase(Locale.ROOT).contains(market);
    }

    /**
     * Returns the trimmed text after the first match of market, ignoring case. "Kalyan Starline
     * 10:00 AM" with "starline" gives "10:00 AM". It returns "" when status is null or market is
     * absent.
     */
    private static String slotOf(String status, String market) {
        if (status == null) return "";
        int i = status.toLowerCase(Locale.ROOT).indexOf(market);
        if (i < 0) return "";
        return status.substring(i + market.length()).trim();
    }

    /**
     * Keys are tried in order, so the first one listed wins. A value that is null or only blanks
     * is skipped. The result is trimmed and is never null, "" when nothing matches or the map is
     * null.
     */
    private static String pick(Map<String, String> m, String... keys) {
        if (m == null) return "";
        for (String k : keys) {
            String v = m.get(k);
            if (v != null && !v.trim().isEmpty()) return v.trim();
        }
        return "";
    }

    /**
     * The first number in s (digits with grouping commas and at most one decimal part) is read,
     * so other numbers in the text are left out. The result is grouped for en_IN, e.g. "150000"
     * gives "₹1,50,000" and "12.5" gives "₹12.5". It returns "" when there are no digits or the
     * value is zero. s must not be null.
     */
    public static String rupeesIn(String s) {
        Matcher m = FIRST_NUMBER.matcher(s);
        if (!m.find()) return "";
        // Grouping commas are dropped so Double can parse the value: "1,50,000" becomes "150000"
        // and is grouped again for en_IN below.
        StringBuilder sb = new StringBuilder(m.group().replace(",", ""));
        try {
            double v = Double.parseDouble(sb.toString());
            // The pattern has no sign, so only a zero value such as "0" or "0.00" reaches this
            // return.
            if (v <= 0) return "";
            NumberFormat f = NumberFormat.getInstance(new ULocale("en_IN"));
            // A whole value prints without decimals. Otherwise at most two digits are kept, so
            // "12.567" prints as "12.57".
            f.setMaximumFractionDigits(v == Math.floor(v) ? 0 : 2);
            return "\u20B9" + f.format(v);
        } catch (Exception e) { return ""; }
    }


    /**
     * Returns six entries: three cell texts for the left, middle and right boxes, where null hides
     * a box, then three label string ids, where 0 means no label. "123-45-678" fills all three
     * with open, jodi and close. "123-6" for starline fills panna and digit. Any other shape puts
     * the whole result in the middle cell.
     */
    public static Object[] resultCells(String result, boolean starline, boolean jackpot) {

        // split drops trailing empty parts, so "123-" gives one part. It then lands in the
        // single-cell case below and shows "123-" whole.
        String[] p = result.split("-");
        int opLbl = R.string.nr_label_open;
        int jdLbl = R.string.nr_label_jodi;
        int clLbl = R.string.nr_label_close;

        if (!starline && !jackpot && p.length == 3) {
            return new Object[]{p[0], p[1], p[2], opLbl, jdLbl, clLbl};
        }
        if (starline && p.length == 2)
            return new Object[]{p[0], p[1], null, R.string.nr_label_panna, R.string.nr_label_digit, 0};

        // Two parts of a regular market mean only one side is out. "123-4" gives {"123", "4*",
        // "***"} and "4-678" gives {"***", "*4", "678"}, with asterisks marking the unknown
        // digits.
        if (!starline && !jackpot && p.length == 2) {
            if (p[0].length() == 3 && p[1].length() == 1)
                return new Object[]{p[0], new StringBuilder().append(p[1]).append("*").toString(), "***", opLbl, jdLbl, clLbl};
            if (p[0].length() == 1 && p[1].length() == 3)
                return new Object[]{"***", new StringBuilder("*").append(p[0]).toString(), p[1], opLbl, jdLbl, clLbl};
        }
        // A lone value goes in the middle cell, labelled jackpot, panna or result depending on the
        // flags.
        if (p.length == 1) {
            int lbl = jackpot ? R.string.nr_label_jackpot
                    : starline ? R.string.nr_label_panna : R.string.nr_label_result;
            return new Object[]{null, result, null, 0, lbl, 0};
        }
        return new Object[]{null, result, null, 0, R.string.nr_label_result, 0};
    }


    /**
     * A word found in the title, status or headline picks the market kind, and starline wins over
     * jackpot. The collapsed view shows the raw result. The expanded view lays out the cells from
     * resultCells, fixes the margins and sets the status pill.
     */
    public static void fillNavyResult(Context context, RemoteViews half, RemoteViews full,
                                      String title, String result, String status, String headline, String time) {
        boolean starline    = mentions(title, "starline") || mentions(status,"starline")
                || mentions(headline, "starline");
        boolean jackpot    = !starline && (mentions(title,"jackpot")
                || mentions(status,"jackpot") || mentions(headline, "jackpot"));
        Object[] cells = resultCells(result, starline, jackpot);

        half.setTextViewText(R.id.nr_market, title);
        half.setTextViewText(R.id.nr_result_small, goldDigits(context, result));
        // A result longer than six characters, e.g. "123-45-678" with ten, drops from 16 to 14
        // dip.
        half.setTextViewTextSize(R.id.nr_result_small, TypedValue.COMPLEX_UNIT_DIP,
                result.length() > 6 ? 14f : 16f);

        full.setTextViewText(R.id.nr_market, title);
        full.setTextViewText(R.id.nr_time, time);

        // Builds one spoken description, e.g. the title then ", <label> 123, <label> -". Pending
        // values are read as "-", and cells without a label are left out.
        StringBuilder cd = new StringBuilder(title);
        for (int i = 0; i < 3; i++) {
            String val = (String) cells[i];
            int lblRes = (Integer) cells[3 + i];
            if (val == null) {
                full.setViewVisibility(NR_BOX[i], View.GONE);
                continue;
            }
            full.setViewVisibility(NR_BOX[i], View.VISIBLE);
            full.setTextViewText(NR_VAL[i], goldDigits(context, val));
            full.setTextViewText(NR_LBL[i], lblRes == 0 ? "" : context.getString(lblRes));
            full.setViewVisibility(NR_LBL[i], lblRes == 0 ? View.GONE : View.VISIBLE);
            // Only the outer boxes switch to the pending chip. The middle box keeps the background
            // set by its layout.
            if (i != 1)
                full.setInt(NR_BOX[i], "setBackgroundResource",
                        pending(val) ? R.drawable.bg_nd_chip_pending : R.drawable.bg_nd_chip);
            if (lblRes != 0)
                cd.append(", ").append(context.getString(lblRes)).append(' ')
                        .append(pending(val) ? "-" : val);
        }
        // setViewLayoutMargin needs API 31. When only the middle cell shows, its top margin is
        // removed. With no right cell, its bottom margin is removed too.
        if (Build.VERSION.SDK_INT >= 31) {
            boolean open = cells[0] == null && cells[2] == null;
            full.setViewLayoutMargin(R.id.nr_box2, RemoteViews.MARGIN_TOP, open ? 0f : 8f, TypedValue.COMPLEX_UNIT_DIP);
            full.setViewLayoutMargin(R.id.nr_box2, RemoteViews.MARGIN_BOTTOM, cells[2] == null ? 0f : 8f, TypedValue.COMPLEX_UNIT_DIP);
        }
        full.setContentDescription(R.id.nr_box2, cd.toString());

        String raw = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        // Starline and jackpot pills insert the time slot taken from the title, and trim clears
        // the spare space when no slot is found. Other markets pick the pill from whether the
        // status starts with "open" or "close".
        String pill = starline
                ? context.getString(R.string.nr_status_starline, slotOf(title, "starline"))
                : jackpot ? context.getString(R.string.nr_status_jackpot, slotOf(title, "jackpot"))
                : raw.startsWith("open")  ? context.getString(R.string.nr_status_open)
                : raw.startsWith("close") ? context.getString(R.string.nr_status_close)
                : context.getString(R.string.nr_status_result);
        full.setTextViewText(R.id.nr_status, pill.trim());
    }

    /**
     * The amount comes from the first non-blank data key among amt, amount, winamt and win_amount.
     * Without one, it falls back to the first number in the message. Market and bet come only from
     * the data map and fill the detail line.
     */
    public static void fillNavyWin(Context context, RemoteViews half, RemoteViews full,
                                   String title, String msg, String time, Map<String, String> data) {

        String amt = rupeesIn(pick(data, "amt", "amount", "winamt", "win_amount"));
        // hasDigits also guards rupeesIn against a null message.
        if (amt.isEmpty() && hasDigits(msg)) amt = rupeesIn(msg);
        String market = pick(data, "market", "game", "gmnm");
        // Joins bet type and number with a space, e.g. "single 5". trim removes the spare space
        // when only one of them is present.
        String bet = (pick(data, "bet", "bet_type", "gtype") + " "
                + pick(data, "number", "num", "gmselect", "digit")).trim();

        String bannerBig = amt.isEmpty()
                ? context.getString(R.string.nw_you_won)
                : context.getString(R.string.nw_won, amt);
        // Removes any "..." from the title. A title that ends up empty falls back to the plain
        // "you won" text.
        String bannerSub = (title == null ? "" : title.replace("...", "").trim());
        if (bannerSub.isEmpty()) bannerSub = context.getString(R.string.nw_you_won);

        full.setTextViewText(R.id.v_title, bannerSub);
        full.setTextViewText(R.id.v_time, time);
        full.setTextViewText(R.id.v_amount, bannerBig);

        if (!market.isEmpty()) {
            full.setTextViewText(R.id.v_detail, bet.isEmpty()
                    ? context.getString(R.string.nw_on_market, market)
                    : context.getString(R.string.nw_on_market_bet, market, bet));
            full.setViewVisibility(R.id.v_detail, View.VISIBLE);
        } else {
            full.setViewVisibility(R.id.v_detail, View.GONE);
        }

        // The first bannerBig.length() characters are coloured green. The length is capped at the
        // text's length so the span stays inside it.
        String flat = market.isEmpty() ? bannerBig : context.getString(R.string.nw_collapsed, bannerBig, market);
        SpannableString ss = new SpannableString(flat);
        int win = 0xFF1E9E56;
        ss.setSpan(new ForegroundColorSpan(win), 0, Math.min(bannerBig.length(), flat.length()),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        half.setTextViewText(R.id.v_line, ss);
    }

    /**
     * Case-insensitive, but with no trim, so a title that begins with a space is not counted as a
     * win.
     */
    public static boolean isPersonalWin(String title, String body) {
        String t = title == null ? "" : title.toLowerCase(Locale.ROOT);
        String b = body == null ? "" : body.toLowerCase(Locale.ROOT);
        return t.startsWith("congratulations") || b.startsWith("you won");
    }

    /**
     * Like rupeesIn it reads the first number, but keeps its commas and does no reformatting, e.g.
     * "Added 1,500.00 at 10:30" gives "₹1,500.00". With no digits at all, the trimmed message
     * itself is returned.
     */
    private static String amountOf(String msg) {
        if (msg == null) return "";
        msg = msg.trim();
        Matcher m = FIRST_NUMBER.matcher(msg);
        // A message with no digits is returned whole and trimmed, so the wallet layout shows that
        // text in the amount slot.
        return m.find() ? "\u20B9" + m.group() : msg;
    }


    private static PendingIntent deepLink(Context context, int reqCode, String tab) {
        return deepLink(context, reqCode, tab, null);
    }

    /**
     * Always opens Login in a fresh task. PendingIntents that differ only in extras count as the
     * same one, so a separate reqCode keeps FLAG_UPDATE_CURRENT from overwriting the tab or market
     * of another live notification. FLAG_IMMUTABLE is required from API 31.
     */
    private static PendingIntent deepLink(Context context, int reqCode, String tab, String market) {
        Intent i = new Intent(context, Login.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                |Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (tab != null) i.putExtra("open", tab);
        if (market != null && !market.trim().isEmpty()) i.putExtra("market", market.trim());
        return PendingIntent.getActivity(context, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Each overload passes null for the arguments it lacks, down to the eight-argument version.
     */
    public static void displayNotifiacation(Context context, String title, String msg, String type) {
        displayNotifiacation(context, title, msg, type, null, null);
    }

    public static void displayNotifiacation(Context context, String title, String msg, String type,
                                            String market, String status) {
        displayNotifiacation(context, title, msg, type, market, status, null);
    }

    public static void displayNotifiacation(Context context, String title, String msg, String type,
                                            String market, String status, String imageUrl) {
        displayNotifiacation(context, title, msg, type, market, status, imageUrl, null);
    }

    /**
     * The type is reduced to one of four kinds before the preference check, so an unknown type
     * follows the results setting. A blank image URL is treated as no image.
     */
    public static void displayNotifiacation(Context context, String title, String msg, String type,
                                            String market, String status, String imageUrl,
                                            Map<String, String> data) {
        String kind = normalizeType(type);
        if (!NotificationPrefs.allowed(context, kind)) {
            android.util.Log.i("SGPush", "suppressed by settings: type=" + kind + " title=" + title);
            return;
        }
        android.util.Log.i("SGPush", "showing type=" + kind + " title=" + title
                + (imageUrl != null ? " image=" + imageUrl : ""));
        if (imageUrl != null && !imageUrl.trim().isEmpty()) {
            // the image download must not run on the main thread
            Runnable fetch = () -> show(context, title, msg, kind, market, status, fetchImage(imageUrl.trim()), data);
            // On the main thread the download moves to a new thread. Elsewhere it runs inline, so
            // the caller blocks until the image is fetched and the notification is posted.
            if (Looper.myLooper() == Looper.getMainLooper()) new Thread(fetch, "notif-image").start();
            else fetch.run();
            return;
        }
        show(context, title, msg, kind, market, status, null, data);
    }

    /**
     * Returns null on a non-200 response, a body over 6 MB (6,291,456 bytes), undecodable bytes or
     * any exception. The caller then falls back to the custom layouts.
     */
    private static Bitmap fetchImage(String imageUrl) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(imageUrl).openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(10000);
            conn.setInstanceFollowRedirects(true);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;

            try (InputStream in = conn.getInputStream();
                 java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream()) {
                byte[] chunk = new byte[8192];
                long total = 0, cap = 6L * 1024 * 1024;   // 6 MB download cap
                // read returns -1 at the end of the stream, which ends the loop. The size cap is
                // checked before each chunk is kept.
                for (int n; (n = in.read(chunk)) > 0; ) {
                    total += n;
                    if (total > cap) return null;
                    buf.write(chunk, 0, n);
                }
                byte[] bytes = buf.toByteArray();

                // A first pass reads only the image size. The sample factor is doubled until both
                // sides divided by it are at most 1600: a 4000x3000 image takes 2 (2000 is still
                // too big), then 4 (1000x750).
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                int dim = 1600;
                int sample = 1;
                while (bounds.outWidth / sample > dim || bounds.outHeight / sample > dim) sample *= 2;

                BitmapFactory.Options scaled = new BitmapFactory.Options();
                scaled.inSampleSize = sample;
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, scaled);
            }
        } catch (Exception e) {
            Log.w("SGPush", "image fetch failed: " + e);
            return null;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * A blank title becomes the app name and a null message becomes "". The layout is chosen in
     * this order: personal win, then results whose body looks like a value, then wallet, then the
     * plain layout.
     */
    private static void show(Context context, String title, String msg, String type, String market,
                             String status, Bitmap image, Map<String, String> data) {
        if (title == null || title.trim().isEmpty()) title = context.getString(R.string.app_name);
        if (msg == null) msg = "";
        String channelId = ensureChannel(context, type);
        // A 12-hour clock time in the device locale, shown in every layout.
        String nowText = new SimpleDateFormat("hh:mm a", Locale.getDefault())
                .format(Calendar.getInstance().getTime());

        boolean win    = isPersonalWin(title, msg);
        RemoteViews half, full;
        boolean isResult = false, prominentMoney = false;

        if (win) {
            // A win sent on the wallet type is marked as money, which hides it on the lock screen.
            // Its action stays the win action because win is checked first further down.
            prominentMoney = "wallet".equals(type);
            half = new RemoteViews(context.getPackageName(), R.layout.notif_win_small);
            full = new RemoteViews(context.getPackageName(), R.layout.notif_win);
            fillNavyWin(context, half, full, title, msg, nowText, data);
        } else if ("results".equals(type) && isResultValue(msg)) {
            isResult = true;
            // The original title is kept as the headline, since title may be replaced by the
            // market and the starline or jackpot word may only be in the headline.
            String headline = title;
            // result rows are titled with the market when one is given
            if (market != null && !market.trim().isEmpty()) title = market.trim();
            half = new RemoteViews(context.getPackageName(), R.layout.notif_result_small);
            full = new RemoteViews(context.getPackageName(), R.layout.notif_result);
            fillNavyResult(context, half, full, title, msg.trim(), status, headline, nowText);
        } else if ("wallet".equals(type)) {
            prominentMoney = true;
            String amt = amountOf(msg);
            boolean out = isOutgoing(title);
            // Outgoing money is red with a minus sign. Everything else is green with a plus.
            int tone = out ? 0xFFC62828 : 0xFF1E9E56;
            half = new RemoteViews(context.getPackageName(), R.layout.notif_wallet_small);
            half.setTextViewText(R.id.w_title, title);
            half.setTextViewText(R.id.w_amount, (out ? "-" : "+") + amt);
            half.setTextColor(R.id.w_amount, tone);
            half.setInt(R.id.w_card, "setBackgroundResource",
                    out ? R.drawable.bg_nd_card_red : R.drawable.bg_nd_card_green);
            full = new RemoteViews(context.getPackageName(), R.layout.notif_wallet);
            full.setTextViewText(R.id.w_title, title);
            full.setTextViewText(R.id.w_time, nowText);
            full.setTextViewText(R.id.w_sign, out ? "-" : "+");
            full.setTextViewText(R.id.w_amount, amt);
            full.setTextColor(R.id.w_sign, tone);
            full.setTextColor(R.id.w_amount, tone);
            full.setInt(R.id.w_card, "setBackgroundResource",
                    out ? R.drawable.bg_nd_card_red : R.drawable.bg_nd_card_green);
            // Shows the full message as a note only when it has letters. A digits-only body is
            // already fully shown as the amount.
            if (hasWords(msg)) {
                full.setTextViewText(R.id.w_note, msg);
                full.setViewVisibility(R.id.w_note, View.VISIBLE);
            } else {
                full.setViewVisibility(R.id.w_note, View.GONE);
            }
        } else {
            half = new RemoteViews(context.getPackageName(), R.layout.notif_custom_small);
            half.setTextViewText(R.id.title_notifi, title);
            half.setTextViewText(R.id.body_notifi, msg);
            half.setTextViewText(R.id.textnotf, nowText);
            full = new RemoteViews(context.getPackageName(), R.layout.activity_custom_notification);
            full.setTextViewText(R.id.title_notifi, title);
            full.setTextViewText(R.id.body_notifi, msg);
            full.setTextViewText(R.id.textnotf, nowText);
        }

        // The low 31 bits of the clock give a non-negative id. Two posts in the same millisecond
        // share an id, and the second replaces the first.
        int id  = (int) (System.currentTimeMillis() & 0x7FFFFFFF);
        boolean chat = "chat".equals(type);
        // The tap target is chosen as chat first, then win, then results; any other notification
        // opens with no tab.
        PendingIntent pi = deepLink(context, id, chat ? "chat" : win ? "mywin" : isResult ? "games" : null);

        // These defaults matter where no channel applies, below Android O. Lights are always on;
        // sound and vibration follow the user's settings.
        int defaults = NotificationPrefs.sound(context)
                ? Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS
                : Notification.DEFAULT_LIGHTS;
        defaults |= NotificationPrefs.vibrate(context) ? Notification.DEFAULT_VIBRATE : 0;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat_shree)
                .setColor(win ? 0xFFC9A227 : ContextCompat.getColor(context, R.color.mycol3))
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setShowWhen(true)
                .setDefaults(defaults)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // Wallet-type notifications, including wins sent on the wallet type, and chats are
        // private. On the lock screen their public version shows only the app name and a generic
        // hidden text.
        boolean sensitive = prominentMoney || chat;
        builder.setVisibility(sensitive
                ? NotificationCompat.VISIBILITY_PRIVATE
                : NotificationCompat.VISIBILITY_PUBLIC);

        if (sensitive) {
            NotificationCompat.Builder hidden = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(R.drawable.ic_stat_shree)
                    .setColor(ContextCompat.getColor(context, R.color.mycol3))
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(R.string.notif_hidden))
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            builder.setPublicVersion(hidden.build());
        }


        // A downloaded image replaces the custom layouts with a big-picture style. Passing null to
        // bigLargeIcon hides the large icon while the picture is expanded.
        if (image != null) {
            builder.setLargeIcon(image)
                    .setStyle(new NotificationCompat.BigPictureStyle()
                            .bigLargeIcon((Bitmap) null)
                            .bigPicture(image)
                            .setSummaryText(msg));
        } else {
            builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setCustomContentView(half)
                    .setCustomBigContentView(full);
        }

        if (win) {
            // Each action gets a request code of id * 31 plus a small number, which keeps its
            // intent extras from those of the content intent and of the other actions.
            builder.addAction(0, context.getString(R.string.notif_see_win), deepLink(context, id * 31 + 4, "mywin"));
        } else if (isResult) {
            builder.addAction(0, context.getString(R.string.notif_view_chart),
                    deepLink(context, id * 31 + 1, "charts", title));
            builder.addAction(0, context.getString(R.string.notif_play_now),   deepLink(context, id * 31 + 2, "games"));
        } else if (prominentMoney) {
            builder.addAction(0, context.getString(R.string.notif_open_wallet),
                    deepLink(context, id * 31 + 3, "transaction"));
        }
        // The child joins the results group and the summary is posted or refreshed before it, with
        // the summary's own permission check.
        if (isResult ) {
            builder.setGroup(GROUP_RESULTS);
            postResultsSummary(context, channelId, defaults);
        }

        Notification n = builder.build();
        // Without the notification permission nothing is posted, even though the notification was
        // already built.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManagerCompat.from(context).notify(id, n);
    }
}
