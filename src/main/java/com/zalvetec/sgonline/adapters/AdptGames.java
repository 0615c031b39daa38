/*
 * Binds game slots into RecyclerView cards and sends each tap down one of three paths. A card tap
 * opens a slot sheet. The play button passes a region check, an automatic-time check and a status
 * and opening-time check before it starts a game screen. The info view opens a chart. Each row is
 * a String[] with the result at index 1, the slot time at 2, an id at 3, the status "1" or "0" at
 * 4, and the game kind "ab" or "ks" at 5. The sheet gets launchIfOpen and openChartFromSheet as
 * callbacks, and both re-run these checks against the current data.
 */
package com.zalvetec.sgonline.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.ChartActivity;
import com.zalvetec.sgonline.GameStatusSheet;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ResultDialog;
import com.zalvetec.sgonline.SelectJackpotGameActivity;
import com.zalvetec.sgonline.SelectKsGameActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class AdptGames extends RecyclerView.Adapter {
    private final List<String[]> mData;
    private final LayoutInflater mInflater;
    private final Context context;

    // data is passed into the constructor
    public AdptGames(Context context, List<String[]> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context=context;
    }
    /**
     * Holds only the most recently inflated row view; each holder keeps its own references.
     */
    View view;
    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.card_popup, parent, false);
        return new ViewHolder(view);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle;
        TextView textViewPlay;
        TextView textViewTime;
        TextView textViewStatus;
        View chartBtn;


        public ViewHolder(View itemView) {
            super(itemView);
            this.textViewTitle =itemView.findViewById(R.id.title_gn);
            this.textViewTime =itemView.findViewById(R.id.game_result);
            this.textViewPlay =itemView.findViewById(R.id.playnow);
            this.chartBtn =  itemView.findViewById(R.id.tv_info);

            this.textViewStatus = itemView.findViewById(R.id.game_status);
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The framework calls this raw-typed override. Holders always come from
        // onCreateViewHolder, so the cast holds.
        onBindViewHolder((ViewHolder) holder, position);
    }

    public void onBindViewHolder(ViewHolder holder, int position) {
        // after onCreateViewHolder(), we have the data and the position of each item and can start setting the components of the layout
        String status=mData.get(position)[4];
        // The status read above and this position are both captured at bind time. The card tap, by
        // contrast, asks the holder for its current adapter position.
        holder.chartBtn.setOnClickListener(v -> onChartClick(position, v));
        holder.textViewTitle.setText(mData.get(position)[2]);

        // Stops any animation a recycled view may still carry from earlier use.
        holder.textViewTime.clearAnimation();
        holder.textViewTime.setText(mData.get(position)[1]);
        holder.textViewTime.setTextColor(context.getColor(R.color.lightblue));
        holder.textViewTitle.setTextColor(context.getColor(R.color.black));

        holder.itemView.setOnClickListener(v -> onCardClick(holder, position));
        holder.textViewPlay.setOnClickListener(v -> {
            // The checks run in order: wrong region shows a dialog and stops; autoTimeOn shows its
            // own dialog when it fails. With status "1", the game starts only before the opening
            // minute, otherwise the sheet opens without play. Status "0" opens the sheet, and any
            // other status does nothing.
            if (!inRegion()) { notAvailable(); return; }
            if (!autoTimeOn()) return;
            if (status.equals("1")) {
                if (clockAllows(position)) launchPlay(position);
                else openSlotSheet(position, false);
            } else if (status.equals("0")) {
                openSlotSheet(position, false);
            }
        });

        if(status.equals("1")){
            holder.textViewStatus.setText(R.string.game_running);
            holder.textViewStatus.setTextColor(context.getColor(R.color.ruuning));
        }else if(status.equals("0")){
            holder.textViewStatus.setText(R.string.game_closed);
            holder.textViewStatus.setTextColor(context.getColor(R.color.closed));
        }
    }

    /**
     * Returns null when the context is not an Activity, and notAvailable passes that result
     * straight to ResultDialog.info.
     */
    private Activity act() {
        if (context instanceof Activity) {
            return (Activity) context;
        }
        return null;
    }

    private void onCardClick(ViewHolder holder, int position) {
        // NO_POSITION means the item was removed or its layout is still pending, so the tap is
        // ignored.
        int adapterPosition = holder.getAdapterPosition();
        if (adapterPosition == RecyclerView.NO_POSITION) return;
        openSlotSheet(adapterPosition, slotOpen(adapterPosition));
    }

    private boolean slotOpen(int position) {
        // Bounds-checked first, so it is true only for an existing row whose status is "1" and
        // whose opening time clockAllows accepts.
        return position >= 0 && position < mData.size()
                && "1".equals(mData.get(position)[4])
                && clockAllows(position);
    }

    private void openSlotSheet(int position, boolean canPlay) {
        if (position < 0 || position >= mData.size()) return;
        String[] row = mData.get(position);
        // Any kind other than "ks" gets the jackpot label. A null time becomes empty, so a trimmed
        // " 11:00 am " shows as "<label>  ·  11:00 AM".
        boolean starline = "ks".equals(row[5]);
        String time = row[2] == null ? "" : row[2].trim();
        String game = context.getString(starline ? R.string.sg_starline : R.string.sg_jackpot);
        String gameLine = game + "  ·  " + time.toUpperCase(Locale.getDefault());
        // The play callback is passed only when canPlay is true; otherwise the sheet receives null
        // for it.
        GameStatusSheet.showSlot(context, gameLine, row[1], time, canPlay,
                canPlay ? () -> launchIfOpen(position) : null,
                () -> openChartFromSheet(position));
    }

    private boolean autoTimeOn() {
        try {
            // This returns false only when AUTO_TIME reads a value other than 1, after showing a
            // dialog whose Settings button opens the date settings. If the setting is missing, the
            // exception is logged and play is allowed.
            if (Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.AUTO_TIME) != 1) {
                new AlertDialog.Builder(context)
                        .setTitle("Warning...")
                        .setMessage("Please update automatic date and time settings.")
                        .setPositiveButton("Settings", (dialog, which) ->
                                context.startActivity(new Intent(Settings.ACTION_DATE_SETTINGS)))
                        .setNegativeButton("No", null)
                        .show();
                return false;
            }
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return true;
    }

    private boolean clockAllows(int position) {
        try {
            // Slot times come from the server in English ("11:00 AM"), whatever the phone's language.
            Date opening = new SimpleDateFormat("hh:mm a", Locale.ENGLISH)
                    .parse(mData.get(position)[2]);
            // A row whose time does not parse also returns true, through the catch block below.
            if (opening == null) return true;
            String now = new SimpleDateFormat("HH:mm a", Locale.getDefault()).format(new Date());
            String opens = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(opening);
            // This is a string comparison and not a time comparison. For an "11:00 AM" slot, opens
            // is "11:00". At 10:30, now is "10:30 AM" and the result is true. At 11:00, "11:00" is
            // a prefix of "11:00 AM", so it sorts first and the result is false. At 14:05, "14:05
            // PM" sorts after "11:00" and the result is false. So play is allowed only strictly
            // before the opening minute.
            return opens.compareTo(now) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    private boolean inRegion() {
        // Only the device's default time zone ID is checked, against exactly three names.
        String tz = TimeZone.getDefault().getID();
        return tz.equals("Asia/Kolkata") || tz.equals("Asia/Calcutta") || tz.equals("Asia/Mumbai");
    }

    private void notAvailable() {
        ResultDialog.info(act(),
                context.getString(R.string.notify_error_title),
                context.getString(R.string.not_in_region));
    }

    private void launchPlay(int position) {
        if (position < 0 || position >= mData.size()) return;
        String[] row = mData.get(position);
        // "ab" passes row[3] as gmpos, while "ks" passes row[0]. Any other kind starts nothing.
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
        if (row[5].equals("ab")) {
            Intent intent = new Intent(context, SelectJackpotGameActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("gmpos", row[3]);
            intent.putExtra("gmnm", "Jackpot");
            intent.putExtra("gmtime", row[2]);
            intent.putExtra("gmtype", "normal");
            context.startActivity(intent);
        } else if (row[5].equals("ks")) {
            Intent intent = new Intent(context, SelectKsGameActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("gmpos", row[0]);
            intent.putExtra("gmnm", "Starline");
            intent.putExtra("gmtime", row[2]);
            intent.putExtra("gmtype", "normal");
            context.startActivity(intent);
        }
    }

    void onChartClick(int position, View v) {
        // The clicked view is ignored; only the position bound for that card is used.
        openChart(position);
    }

    private void openChart(int position) {
        if (position < 0 || position >= mData.size()) return;
        String[] row = mData.get(position);
        // Both kinds send row[3] as chart_oid. Only the name prefix and chart_mode differ, and
        // other kinds open nothing.
        if (row[5].equals("ks")) {
            Intent intent = new Intent(context, ChartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("chart_oid", row[3]);
            intent.putExtra("chart_name", "Bombay Starline " + row[2]);
            intent.putExtra("chart_mode", "ks");
            context.startActivity(intent);
        } else if (row[5].equals("ab")) {
            Intent intent = new Intent(context, ChartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("chart_oid", row[3]);
            intent.putExtra("chart_name", "Bombay Jackpot " + row[2]);
            intent.putExtra("chart_mode", "ab");
            context.startActivity(intent);
        }
    }

    /** Chart callback of the slot sheet. */
    void openChartFromSheet(int position) {
        openChart(position);
    }

    /** Play callback of the slot sheet: re-checks region, clock settings and slot state, then plays. */
    void launchIfOpen(int position) {
        // Status and clock are read again when this is called, so a sheet left open after the slot
        // closes will not start a game. autoTimeOn runs first, so its dialog can appear even when
        // the slot has already closed.
        if (!inRegion()) { notAvailable(); return; }
        if (autoTimeOn() && slotOpen(position)) launchPlay(position);
    }


    // total number of rows
    @Override
    public int getItemCount() {
        return mData.size();
    }


}
