package com.zalvetec.sgonline;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/**
 * The bottom sheet a market or slot card opens ({@code sheet_game_status}): name, result, a headline
 * and note for the state, the session times with their state, and Play / View chart buttons.
 */
public final class GameStatusSheet {

    private GameStatusSheet() {}

    /**
     * A market. {@code status}: "1" both sessions open, "2" close session only, "0" closed (a weekly
     * day off when {@code weeklyOff}), "3" holiday. {@code onPlay} null shows no Play button.
     */
    public static void show(Context ctx, String name, String resultLine, String openTime, String closeTime,
                            String status, boolean weeklyOff, Runnable onPlay, Runnable onChart) {
        int head, note, open, close;
        if ("1".equals(status)) {
            head = R.string.gs_head_both; note = R.string.gs_note_both;
            open = close = R.string.gs_running;
        } else if ("2".equals(status)) {
            head = R.string.gs_head_close_only; note = R.string.gs_note_close_only;
            open = R.string.gs_over; close = R.string.gs_running;
        } else if ("3".equals(status)) {
            head = R.string.gs_head_holiday; note = R.string.gs_note_holiday;
            open = close = R.string.gs_holiday;
        } else {
            head = weeklyOff ? R.string.gs_head_weekly_off : R.string.gs_head_shut;
            note = weeklyOff ? R.string.gs_note_weekly_off : R.string.gs_note_shut;
            open = close = R.string.gs_over;
        }
        BottomSheetDialog d = sheet(ctx, name, resultLine, head, note, onPlay, onChart);
        text(d, R.id.gs_open_time, openTime);
        text(d, R.id.gs_open_state, ctx.getString(open));
        text(d, R.id.gs_close_time, closeTime);
        text(d, R.id.gs_close_state, ctx.getString(close));
        d.show();
    }

    /** A Starline or Jackpot slot: one time row, running or over. {@code onPlay} null shows no Play button. */
    public static void showSlot(Context ctx, String gameLine, String result, String time, boolean canPlay,
                                Runnable onPlay, Runnable onChart) {
        BottomSheetDialog d = sheet(ctx, gameLine, result,
                canPlay ? R.string.gs_head_slot_running : R.string.gs_head_slot_over,
                canPlay ? R.string.gs_note_slot_running : R.string.gs_note_slot_over, onPlay, onChart);
        d.findViewById(R.id.gs_open_row).setVisibility(View.GONE);
        text(d, R.id.gs_close_label, ctx.getString(R.string.gs_slot_time));
        text(d, R.id.gs_close_time, time);
        text(d, R.id.gs_close_state, ctx.getString(canPlay ? R.string.gs_running : R.string.gs_over));
        d.show();
    }

    private static BottomSheetDialog sheet(Context ctx, String name, String result, int head, int note,
                                           Runnable onPlay, Runnable onChart) {
        BottomSheetDialog d = new BottomSheetDialog(ctx);
        d.setContentView(R.layout.sheet_game_status);
        text(d, R.id.gs_name, name);
        text(d, R.id.gs_result, result);
        text(d, R.id.gs_headline, ctx.getString(head));
        text(d, R.id.gs_note, ctx.getString(note));
        View play = d.findViewById(R.id.gs_play);
        play.setVisibility(onPlay == null ? View.GONE : View.VISIBLE);
        play.setOnClickListener(new GameStatusSheetClickListener(d, onPlay, 0));
        d.findViewById(R.id.gs_chart).setOnClickListener(new GameStatusSheetClickListener(d, onChart, 1));
        return d;
    }

    private static void text(BottomSheetDialog d, int id, String s) {
        ((TextView) d.findViewById(id)).setText(s == null ? "" : s);
    }

    /** Play: closes the sheet, then plays. */
    static void onPrimaryClick(BottomSheetDialog dialog, Runnable action, View v) {
        Haptics.tick(v);
        dialog.dismiss();
        if (action != null) action.run();
    }

    /** View chart: closes the sheet, then opens the chart. */
    static void onSecondaryClick(BottomSheetDialog dialog, Runnable action, View v) {
        onPrimaryClick(dialog, action, v);
    }

    /** A close control: closes the sheet without acting. */
    static void onCloseClick(BottomSheetDialog dialog, Runnable action, View v) {
        dialog.dismiss();
    }

    /** A tap meant to dismiss: cancels the sheet without acting. */
    static void onDismissClick(BottomSheetDialog dialog, Runnable action, View v) {
        dialog.cancel();
    }
}
