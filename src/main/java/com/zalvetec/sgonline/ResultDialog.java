package com.zalvetec.sgonline;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;

/**
 * Result / alert dialog (layout dialog_result): an icon on a disc coloured by kind, a title, a
 * message, optional label/value rows and up to two buttons, e.g.
 * {@code ResultDialog.success(a).title(..).message(..).button(..).show()}.
 */
public final class ResultDialog {
    private static final int SUCCESS = 0, FAILED = 1, PENDING = 2, INFO = 3;
    private static final int[] ICONS = {R.drawable.avd_success_tick, R.drawable.ic_cross_stroke,
            R.drawable.ic_clock, R.drawable.ic_info_outline};
    private static final int[] COLORS = {R.color.ds_success, R.color.ds_error, R.color.ds_pending, R.color.ds_primary};

    private final Activity activity;
    private final int kind;
    private CharSequence title, message, primary, secondary;
    private Runnable primaryAction = new StaticActionRunnable(3), secondaryAction, dismissAction;
    private final ArrayList<CharSequence[]> details = new ArrayList<>();
    private boolean emphasis;
    private AlertDialog dialog;

    private ResultDialog(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    public static ResultDialog success(Activity a) { return new ResultDialog(a, SUCCESS); }

    public static ResultDialog failed(Activity a) { return new ResultDialog(a, FAILED); }

    public static ResultDialog pending(Activity a) { return new ResultDialog(a, PENDING); }

    public static void error(Activity a, CharSequence message) {
        error(a, null, message);
    }

    /** A failure notice; a blank title or message falls back to the generic error texts. */
    public static void error(Activity a, CharSequence title, CharSequence message) {
        if (a == null) return;
        failed(a).title(blank(title) ? a.getString(R.string.notify_error_title) : title)
                .message(blank(message) ? a.getString(R.string.notify_error_generic) : message).show();
    }

    public static void info(Activity a, CharSequence title, CharSequence message) {
        new ResultDialog(a, INFO).title(title).message(message).show();
    }

    public static void ok(Activity a, CharSequence title, CharSequence message) {
        success(a).title(title).message(message).show();
    }

    /** Input that fails a check: the message alone. */
    public static void invalid(Activity a, CharSequence message) {
        failed(a).message(message).show();
    }

    public ResultDialog title(CharSequence title) {
        this.title = title;
        return this;
    }

    public ResultDialog message(CharSequence message) {
        this.message = message;
        return this;
    }

    /** One label / value row under the message. */
    public ResultDialog detail(CharSequence label, CharSequence value) {
        details.add(new CharSequence[]{label, value});
        return this;
    }

    /** Plays the celebration animation with the dialog. */
    public ResultDialog emphasis() {
        emphasis = true;
        return this;
    }

    /** The main button (OK when none is set); a null action only closes the dialog. */
    public ResultDialog button(CharSequence text, Runnable action) {
        primary = text;
        primaryAction = action != null ? action : new StaticActionRunnable(3);
        return this;
    }

    public ResultDialog secondary(CharSequence text, Runnable action) {
        secondary = text;
        secondaryAction = action != null ? action : new StaticActionRunnable(3);
        return this;
    }

    /** Runs on every dismiss, by a button or by back / outside touch. */
    public ResultDialog onDismiss(Runnable action) {
        dismissAction = action;
        return this;
    }

    public void show() {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        View v = LayoutInflater.from(activity).inflate(R.layout.dialog_result, null, false);
        text(v, R.id.res_title, title);
        text(v, R.id.res_message, message);
        ImageView icon = v.findViewById(R.id.res_icon);
        icon.setImageResource(ICONS[kind]);
        if (icon.getDrawable() instanceof Animatable) ((Animatable) icon.getDrawable()).start();
        ViewCompat.setBackgroundTintList(v.findViewById(R.id.res_disc),
                ColorStateList.valueOf(ContextCompat.getColor(activity, COLORS[kind])));
        LinearLayout box = v.findViewById(R.id.res_details);
        for (CharSequence[] d : details) {
            LinearLayout row = new LinearLayout(activity);
            TextView label = new TextView(activity), value = new TextView(activity);
            label.setText(d[0]);
            value.setText(d[1]);
            row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(value);
            box.addView(row);
        }
        box.setVisibility(details.isEmpty() ? View.GONE : View.VISIBLE);
        TextView ok = v.findViewById(R.id.res_button), second = v.findViewById(R.id.res_button2);
        ok.setText(primary != null ? primary : activity.getString(android.R.string.ok));
        ok.setOnClickListener(new ResultDialogClickListener(this, primaryAction, 0));
        second.setText(secondary);
        second.setVisibility(secondary == null ? View.GONE : View.VISIBLE);
        second.setOnClickListener(new ResultDialogClickListener(this, secondaryAction, 1));
        dialog = new AlertDialog.Builder(activity).setView(v).create();
        dialog.setOnDismissListener(new DismissListener(1, this));
        if (dialog.getWindow() != null) dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        LottieAnimationView lottie = v.findViewById(R.id.res_lottie);
        lottie.setVisibility(emphasis ? View.VISIBLE : View.GONE);
        if (emphasis) {
            lottie.setAnimation(R.raw.lottie_win);
            lottie.post(new ActionRunnable(6, this, lottie));
        }
    }

    /** A button: close the dialog, then run its action. */
    static void onOkClick(ResultDialog d, Runnable action, View v) {
        d.dialog.dismiss();
        action.run();
    }

    static void onCloseClick(ResultDialog d, Runnable action, View v) {
        onOkClick(d, action, v);
    }

    static void invokeDismiss(ResultDialog d, DialogInterface di) {
        if (d.dismissAction != null) d.dismissAction.run();
    }

    /** With motion off the last frame shows instead. */
    static void playAnimation(ResultDialog d, LottieAnimationView v) {
        if (!d.dialog.isShowing()) return;
        if (Motion.enabled(v.getContext())) v.playAnimation();
        else v.setProgress(1f);
    }

    /** Action of a button given none: the click has already closed the dialog. */
    static void cancelKeep() {
    }

    private static void text(View root, int id, CharSequence s) {
        TextView t = root.findViewById(id);
        t.setText(s);
        t.setVisibility(blank(s) ? View.GONE : View.VISIBLE);
    }

    private static boolean blank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }
}
