package com.zalvetec.sgonline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Local 4-digit MPIN for quick login. Only a SHA-256 hash of mobile + PIN is kept, in the default
 * prefs; no server sees it. It unlocks the saved login of that mobile.
 */
public final class Mpin {

    public interface Done { void ok(); }

    public interface Cancelled { void cancelled(); }

    static final String PREF = "mpin_hash";

    private Mpin() { }

    private static SharedPreferences prefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c.getApplicationContext());
    }

    public static boolean isOn(Context c) {
        return prefs(c).contains(PREF);
    }

    public static void clear(Context c) {
        prefs(c).edit().remove(PREF).apply();
    }

    static String hash(String mobile, String pin) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((mobile + pin).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Choose a new MPIN, then type it again to confirm; it is saved for the logged-in mobile. */
    public static void setDialog(Activity a, Done onSaved, Cancelled onCancel) {
        new Sheet(a, prefs(a).getString("umob", ""), true, onSaved, onCancel, null);
    }

    /** Ask for the MPIN of {@code mobile}; onForgot (may be null) adds a "Forgot MPIN" action. */
    public static void askDialog(Activity a, String mobile, Done onOk, Cancelled onCancel, Runnable onForgot) {
        new Sheet(a, mobile, false, onOk, onCancel, onForgot);
    }

    /** The dialog_mpin keypad. */
    static final class Sheet {
        final Activity activity;
        final String mobile;
        final boolean setting;
        final Done done;
        final AlertDialog dialog;
        final View root;
        final StringBuilder typed = new StringBuilder();
        String first;   // setting: the PIN chosen, waiting for its confirmation

        Sheet(Activity a, String mobile, boolean setting, Done done, Cancelled cancelled, Runnable onForgot) {
            this.activity = a;
            this.mobile = mobile;
            this.setting = setting;
            this.done = done;
            root = LayoutInflater.from(a).inflate(R.layout.dialog_mpin, null, false);
            int[] keys = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
                    R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
            for (int i = 0; i < keys.length; i++)
                root.findViewById(keys[i]).setOnClickListener(new ClickRouter(1, this, String.valueOf(i)));
            TextView neg = root.findViewById(R.id.btn_mpin_neg);
            neg.setText(setting ? android.R.string.cancel : R.string.use_password);
            neg.setOnClickListener(new ClickRouter(2, this, cancelled));
            View forgot = root.findViewById(R.id.btn_mpin_forgot);
            forgot.setVisibility(onForgot == null ? View.GONE : View.VISIBLE);
            forgot.setOnClickListener(new ClickRouter(3, this, onForgot));
            dialog = new AlertDialog.Builder(a).setView(root).create();
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setOnCancelListener(d -> onCancelClick(this, cancelled, null));
            step(setting ? R.string.mpin_set_title : R.string.mpin_enter_title,
                    a.getString(setting ? R.string.mpin_set_sub : R.string.mpin_enter_sub, mobile), "");
            dialog.show();
        }

        private void step(int title, CharSequence sub, CharSequence err) {
            ((TextView) root.findViewById(R.id.tv_mpin_title)).setText(title);
            ((TextView) root.findViewById(R.id.tv_mpin_sub)).setText(sub);
            ((TextView) root.findViewById(R.id.tv_mpin_err)).setText(err);
            typed.setLength(0);
            dots();
        }

        private void dots() {
            int[] ids = {R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4};
            for (int i = 0; i < ids.length; i++) root.findViewById(ids[i]).setAlpha(i < typed.length() ? 1f : 0.25f);
        }

        /** The 4th digit: move on to the confirmation, or save / check the PIN. */
        private void complete(String pin) {
            if (setting && first == null) {
                first = pin;
                step(R.string.mpin_confirm_title, activity.getString(R.string.mpin_confirm_sub), "");
            } else if (setting && !first.equals(pin)) {
                first = null;
                step(R.string.mpin_set_title, activity.getString(R.string.mpin_set_sub),
                        activity.getString(R.string.mpin_mismatch_restart));
            } else if (setting) {
                prefs(activity).edit().putString(PREF, hash(mobile, pin)).apply();
                ((TextView) root.findViewById(R.id.tv_mpin_sub)).setText(R.string.mpin_saved);
                finish();
            } else if (hash(mobile, pin).equals(prefs(activity).getString(PREF, null))) {
                finish();
            } else {
                step(R.string.mpin_enter_title, activity.getString(R.string.mpin_enter_sub, mobile),
                        activity.getString(R.string.mpin_wrong));
            }
        }

        /** Leave the full dots up a moment, then close. */
        private void finish() {
            root.postDelayed(new DispatchRunnable(2, this), 300);
            if (done != null) done.ok();
        }

        static void onKeyClick(Sheet s, String digit, View v) {
            if (s.typed.length() >= 4) return;
            Haptics.tick(v);
            s.typed.append(digit);
            s.dots();
            if (s.typed.length() == 4) s.complete(s.typed.toString());
        }

        static void onCancelClick(Sheet s, Cancelled cancelled, View v) {
            s.dialog.dismiss();
            if (cancelled != null) cancelled.cancelled();
        }

        static void onActionClick(Sheet s, Runnable action, View v) {
            s.dialog.dismiss();
            if (action != null) action.run();
        }

        static void dismissIfShowing(Sheet s) {
            if (s.dialog.isShowing() && !s.activity.isDestroyed()) s.dialog.dismiss();
        }
    }
}
