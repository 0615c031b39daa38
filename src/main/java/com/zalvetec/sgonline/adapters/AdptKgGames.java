/*
 * Shows games as cards in a RecyclerView, each backed by a String[] row read by column index: 0
 * id, 1 name, 2 and 3 open and close times, 4 to 7 the result line, 8 an optional status code, 9
 * an optional card colour and 10 a weekly-off flag. A full bind fills the card from the row, and
 * when column 8 is empty it fetches the status through timesNowKg. Partial binds with PAYLOAD_TICK
 * or PAYLOAD_FLASH refresh only the MarketClock state chip, or refresh it and also play a one-time
 * result flash. Taps on the card, the chart button and the play button pass through one listener
 * class into three handler methods. The play handler re-checks the status with the server before
 * it opens the game screen or a status sheet. Flashes need flash(ids) to fill the pending set
 * before notifyFlashes() posts the payloads.
 */
package com.zalvetec.sgonline.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zalvetec.sgonline.ChartActivity;
import com.zalvetec.sgonline.GameStatusSheet;
import com.zalvetec.sgonline.MarketClock;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.ResultDialog;
import com.zalvetec.sgonline.SelectKgGameActivity;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.TimesNowKg;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class AdptKgGames extends RecyclerView.Adapter<AdptKgGames.ViewHolder> {
    /**
     * The caller's list is held by reference, not copied, so any change the caller makes to it
     * must be followed by a notify call for the cards to match.
     */
    private final List<String[]> mData;
    private final LayoutInflater mInflater;
    private final Context context;
    /**
     * Holds the view inflated most recently by onCreateViewHolder; it is overwritten for every new
     * holder.
     */
    View view;
    // Game ids whose result just arrived: flashed once when next bound.
    private final Set<String> pendingFlash = new HashSet<>();
    /**
     * Payload markers are plain Objects, so the contains checks in the partial bind match them by
     * identity; PAYLOAD_TICK is public so outside code can post chip-only refreshes with
     * notifyItemChanged.
     */
    public static final Object PAYLOAD_FLASH = new Object();
    public static final Object PAYLOAD_TICK = new Object();

    // data is passed into the constructor
    public AdptKgGames(Context context, List<String[]> data) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = data;
        this.context = context;
    }

    private Activity act() {
        // Returns null when the adapter was built with a non-Activity context; the result is
        // passed straight to ResultDialog.error.
        return context instanceof Activity ? (Activity) context : null;
    }

    private static String safe(String s) {
        // Null becomes the empty string and anything else is trimmed, so " 1 " compares equal to
        // "1" in the column checks.
        return s == null ? "" : s.trim();
    }

    /**
     * True while the holder still shows the row of this game id. A reply that comes after the
     * holder was reused for another row (scrolling) must not be written onto that row's card.
     */
    private boolean shows(ViewHolder holder, String id) {
        // The binding position is read at the moment of the check, not the position captured at
        // bind time; the size guard covers a list that shrank while a request was in flight.
        int p = holder.getBindingAdapterPosition();
        return p != RecyclerView.NO_POSITION && p < mData.size() && Objects.equals(mData.get(p)[0], id);
    }

    private void applyKgStatus(ViewHolder holder, String status) {
        // Network replies use this overload, which has no weekly-off flag, so a closed reply
        // always shows the plain closed wording.
        applyKgStatus(holder, status, false);
    }

    private void applyKgStatus(ViewHolder holder, String status, boolean weeklyOff) {
        // Codes other than "0" to "3" leave the status line as it was, which can be text from the
        // row this holder showed before.
        if (status == null) return;
        if (status.equals("1") || status.equals("2")) {
            holder.textViewStatus.setText(R.string.game_running);
            holder.textViewStatus.setTextColor(context.getColor(R.color.ruuning));
        } else if (status.equals("0")) {
            holder.textViewStatus.setText(weeklyOff ? "Closed today (weekly off)" : "Game is closed for today");
            holder.textViewStatus.setTextColor(context.getColor(R.color.closed));
        } else if (status.equals("3")) {
            // A holiday blanks both time lines; onBindViewHolder skips rewriting the open-time
            // line when the cached status is "3", so it stays blank.
            holder.textViewOpenTime.setText("");
            holder.textViewCloseTime.setText("");
            holder.textViewStatus.setText(R.string.game_holiday);
            holder.textViewStatus.setTextColor(context.getColor(R.color.holiday));
        }
    }

    private void showStatusSheet(int position, String status) {
        // Out-of-range positions are ignored, so a stale index from a click never reaches
        // mData.get.
        if (position < 0 || position >= mData.size()) return;
        showStatusSheet(mData.get(position), status);
    }

    private void showStatusSheet(String[] row, String status) {
        // Column 10 marks a weekly day off; only running games ("1"/"2") get a play action.
        boolean weeklyOff = row.length > 10 && "1".equals(safe(row[10]));
        boolean playable = "1".equals(status) || "2".equals(status);
        Context ctx = context;
        String name = safe(row[1]);
        // Builds the same text as the card title, columns 4-5+7-6; for example 4="12", 5="3",
        // 7="4", 6="56" gives "12-34-56".
        String dateLine = safe(row[4]) + "-" + safe(row[5]) + safe(row[7]) + "-" + safe(row[6]);
        String openT = safe(row[2]);
        String closeT = safe(row[3]);
        // Only codes "1" and "2" get a play action; every other code passes null to the sheet. The
        // lambda keeps the row array, so a later tap uses the values captured when the sheet was
        // opened.
        Runnable onPlay = !playable ? null : () -> {
            Intent intent = new Intent(ctx, SelectKgGameActivity.class);
            // NEW_TASK is set because the context may not be an Activity, and starting an activity
            // from a non-Activity context requires it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("gmpos", row[0]);
            intent.putExtra("gmnm", row[1]);
            // Code "2" opens the game screen in "jd" mode and code "1" in "normal" mode, the same
            // choice onPlayClick makes.
            intent.putExtra("gmtype", "2".equals(status) ? "jd" : "normal");
            ctx.startActivity(intent);
        };
        GameStatusSheet.show(ctx, name, dateLine, openT, closeT, status, weeklyOff, onPlay,
                () -> openChart(row));
    }

    private void openChart(String[] row) {
        Intent intent = new Intent(context, ChartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("chart_oid", row[0]);
        intent.putExtra("chart_name", row[1]);
        intent.putExtra("chart_mode", "kg");
        context.startActivity(intent);
    }

    // Closed and holiday cards hide the play button.
    private void stylePlay(ViewHolder h, boolean dayOff, int position) {
        if (h.textViewPlay == null) return;
        // Running cards reset every property set here, so a recycled holder from a closed card
        // does not keep the muted look or the closed description.
        h.textViewPlay.setVisibility(dayOff ? View.GONE : View.VISIBLE);
        h.textViewPlay.setBackgroundResource(
                dayOff ? R.drawable.ds_btn_play_muted : R.drawable.ds_btn_play);
        h.textViewPlay.setTextColor(dayOff
                ? context.getColor(R.color.ds_play_muted_text) : 0xFFFFFFFF);
        // The closed description is built only for a valid position; otherwise the description is
        // cleared to null.
        h.textViewPlay.setContentDescription(dayOff && position >= 0 && position < mData.size()
                ? context.getString(R.string.cd_play_closed, safe(mData.get(position)[1]))
                : null);
    }

    // --- state awareness -----------------------------------------------------

    private void bindChip(ViewHolder holder, int position) {
        // Needs a chip view in the layout; without one, neither the play button nor the pulse is
        // touched here.
        if (holder.chip == null || position < 0 || position >= mData.size()) return;
        // The state is computed from the row and the current wall clock, so the same row can move
        // from one chip to another between ticks without its data changing.
        int st = MarketClock.state(mData.get(position), System.currentTimeMillis());
        int color, bg, label;
        // States: 1 open, 2 running, 3 closing soon, 4 closed, 5 holiday; any other hides the chip.
        switch (st) {
            case 1:
                color = R.color.ds_st_open;
                bg = R.color.ds_st_open_bg;
                label = R.string.chip_open;
                break;
            case 2:
                color = R.color.ds_st_running;
                bg = R.color.ds_st_running_bg;
                label = R.string.chip_running;
                break;
            case 3:
                color = R.color.ds_st_soon;
                bg = R.color.ds_st_soon_bg;
                label = R.string.chip_closing_soon;
                break;
            case 4:
                color = R.color.ds_st_closed;
                bg = R.color.ds_st_closed_bg;
                label = R.string.chip_closed;
                break;
            case 5:
                color = R.color.ds_st_holiday;
                bg = R.color.ds_st_holiday_bg;
                label = R.string.chip_holiday;
                break;
            default:
                holder.chip.setVisibility(View.GONE);
                holder.setPulse(false);
                // An unknown state still resets the play button to its running style so that a
                // reused holder does not stay muted.
                stylePlay(holder, false, position);
                return;
        }
        holder.chip.setVisibility(View.VISIBLE);
        // Closed (4) and holiday (5) count as a day off and mute or hide the play button; open,
        // running and closing-soon keep it.
        boolean dayOff = st == 4 || st == 5;
        stylePlay(holder, dayOff, position);
        holder.chip.setText(label);
        holder.chip.setTextColor(context.getColor(color));
        holder.chip.setBackgroundTintList(
                ColorStateList.valueOf(context.getColor(bg)));
        // Only state 3 starts the pulse; every other state stops it and restores full chip alpha.
        holder.setPulse(st == 3);
    }

    // Stop the pulse before the holder is reused.
    @Override
    public void onViewRecycled(ViewHolder holder) {
        // Cancels the infinite pulse animator before the holder is rebound, so it does not keep
        // running on a card that now shows another game.
        holder.setPulse(false);
        super.onViewRecycled(holder);
    }

    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Detached cards stop pulsing; onViewAttachedToWindow restarts the pulse through bindChip
        // when the state is still closing soon.
        holder.setPulse(false);
        super.onViewDetachedFromWindow(holder);
    }

    // Refresh the chip whenever the card comes back on screen.
    @Override
    public void onViewAttachedToWindow(ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // A holder attached before its position is known gets NO_POSITION and is left to the bind
        // that follows.
        int pos = holder.getBindingAdapterPosition();
        if (pos != RecyclerView.NO_POSITION) bindChip(holder, pos);
    }

    // --- result flash --------------------------------------------------------

    public void flash(Collection<String> ids) {
        // Replaces rather than merges, so ids still pending from an earlier call are dropped; a
        // null collection just empties the set.
        pendingFlash.clear();
        if (ids != null) pendingFlash.addAll(ids);
    }

    public void notifyFlashes() {
        // Posts a PAYLOAD_FLASH change for each row whose id is pending; a duplicate id in the
        // list gets a payload at every matching position.
        if (pendingFlash.isEmpty()) return;
        for (int i = 0; i < mData.size(); i++)
            if (pendingFlash.contains(mData.get(i)[0]))
                notifyItemChanged(i, PAYLOAD_FLASH);
    }

    private void maybeFlash(ViewHolder holder, int position) {
        if (position < 0 || position >= mData.size()) return;
        // Removing the id means only the first card bound with it flashes; later binds and
        // duplicate rows find it gone.
        if (pendingFlash.remove(mData.get(position)[0])) holder.flashResult();
    }

    /**
     * One static listener class with a kind switch stands in for three anonymous listeners; it
     * reads the holder's position only at click time, so it stays correct after the rows move.
     */
    private static final class KgGameClickListener implements View.OnClickListener {
        private final AdptKgGames adapter;
        private final ViewHolder holder;
        /**
         * 0 is the card, 1 the chart button, and any other value the play button.
         */
        private final int kind;

        KgGameClickListener(AdptKgGames adapter, ViewHolder holder, int kind) {
            this.adapter = adapter;
            this.holder = holder;
            this.kind = kind;
        }

        @Override
        public void onClick(View view) {
            switch (kind) {
                case 0:
                    adapter.onItemCardClick(holder, view);
                    break;
                case 1:
                    adapter.onChartButtonClick(holder, view);
                    break;
                default:
                    adapter.onPlayClick(holder, view);
                    break;
            }
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * All views are looked up once per holder, and every bind writes into these same views.
         */
        TextView textViewTitle, textViewTime, textViewOpenTime, textViewCloseTime, textViewPlay, textViewStatus;
        TextView chip;
        CardView cardViewKg;
        View chartBtn;
        private android.animation.ObjectAnimator pulse;
        private android.animation.ValueAnimator flashAnim;

        public ViewHolder(View itemView) {
            super(itemView);
            chip = itemView.findViewById(R.id.market_chip);
            textViewTitle = itemView.findViewById(R.id.title_gn);
            textViewTime = itemView.findViewById(R.id.game_result);
            textViewPlay = itemView.findViewById(R.id.playnow);
            chartBtn = itemView.findViewById(R.id.iv_chart);
            textViewStatus = itemView.findViewById(R.id.game_status);
            textViewOpenTime = itemView.findViewById(R.id.openTime);
            textViewCloseTime = itemView.findViewById(R.id.closeTime);
            cardViewKg = itemView.findViewById(R.id.game_cardkg);
        }

        // One-time bloom on the result line that just appeared.
        public void flashResult() {
            if (textViewTitle == null) return;
            // Cancelling an animation that is already running fires its end listener, which clears
            // the old background and padding before the new flash sets them again.
            if (flashAnim != null) flashAnim.cancel();
            android.content.Context ctx = textViewTitle.getContext();
            // With Motion disabled, no flash or scale runs, although an earlier flash has already
            // been cancelled above.
            if (!com.zalvetec.sgonline.Motion.enabled(ctx)) return;
            android.graphics.drawable.Drawable bg =
                    ContextCompat.getDrawable(ctx,
                            R.drawable.ds_result_flash).mutate();
            // Pill grows a little wider so the bloom frames the number.
            int pad = (int) (6 * textViewTitle.getResources().getDisplayMetrics().density);
            textViewTitle.setPadding(pad, 0, pad, 0);
            textViewTitle.setBackground(bg);
            // Three keyframes split the fraction in two: 255 to 255 holds the bloom, then 255 to 0
            // fades it.
            flashAnim = android.animation.ValueAnimator.ofInt(255, 255, 0);
            flashAnim.setDuration(2200);
            // Hold opaque for the first half, then fade out (2.2s total).
            flashAnim.addUpdateListener(a -> bg.setAlpha((Integer) a.getAnimatedValue()));
            flashAnim.addListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    // The end listener sets the padding back to zero on every side, whatever
                    // padding the title had before the flash.
                    textViewTitle.setBackground(null);
                    textViewTitle.setPadding(0, 0, 0, 0);
                }
            });
            flashAnim.start();
            // Brief scale punch on the title text, anchored at its left edge.
            float k = 1.18f;
            textViewTitle.setScaleX(k);
            textViewTitle.setScaleY(k);
            // A pivot of 0 keeps the left edge still, so the text grows and shrinks to the right
            // only.
            textViewTitle.setPivotX(0f);
            textViewTitle.animate().scaleX(1f).scaleY(1f)
                    .setDuration(600)
                    .setInterpolator(new android.view.animation.OvershootInterpolator(2f))
                    .start();
        }

        // Looping alpha pulse used only for "closing soon"; torn down when the
        // card leaves the screen or the state changes.
        public void setPulse(boolean on) {
            if (chip == null) return;
            if (on && com.zalvetec.sgonline.Motion.enabled(chip.getContext())) {
                // The animator is created only when none exists, so repeated ticks in state 3 do
                // not restart or stack pulses.
                if (pulse == null) {
                    pulse = android.animation.ObjectAnimator.ofFloat(
                            chip, View.ALPHA, 1f, 0.45f);
                    pulse.setDuration(700);
                    pulse.setRepeatCount(android.animation.ValueAnimator.INFINITE);
                    pulse.setRepeatMode(android.animation.ValueAnimator.REVERSE);
                    pulse.start();
                }
            } else {
                if (pulse != null) {
                    pulse.cancel();
                    pulse = null;
                }
                // The alpha is reset even when no pulse existed, because a cancelled animator
                // leaves the chip at whatever partial alpha it had reached.
                chip.setAlpha(1f);
            }
        }
    }

    // inflates the row layout from xml when needed
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = mInflater.inflate(R.layout.kg_card, parent, false);
        return new ViewHolder(view);
    }

    // binds the data to the TextView in each row
    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(final ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        // Use the status carried in the row when present; otherwise ask the server.
        String preStatus = mData.get(position).length > 8
                ? mData.get(position)[8] : null;
        // A non-empty column 8 is trusted as is, and no request is made; the weekly-off flag from
        // column 10 only changes the closed wording.
        if (preStatus != null && !preStatus.isEmpty()) {
            applyKgStatus(holder, preStatus,
                    mData.get(position).length > 10
                            && "1".equals(safe(mData.get(position)[10])));
        } else {
        // The id is captured now so that the reply can be checked against whatever row the holder
        // shows when the reply arrives.
        final String id = mData.get(position)[0];
        UrlFile.getInstance().getMyApi().timesNowKg((mData.get(position)[0])).enqueue(new Callback<TimesNowKg>() {
            @Override
            public void onFailure(Call<TimesNowKg> call, Throwable t) {
                Log.e("error", String.valueOf(t.getMessage()));
                // Each failed request opens an error dialog, so a list of many uncached rows can
                // open several dialogs.
                ResultDialog.error(act(), null);
            }

            @Override
            public void onResponse(Call<TimesNowKg> call, Response<TimesNowKg> response) {
                TimesNowKg reply = response.body();

                if (reply != null) {
                    if (Objects.equals(reply.getStatus(), "true")) {
                        // The server returns the status code in the date field, and it is applied
                        // without the weekly-off flag, only while the holder still shows this game.
                        if (shows(holder, id)) applyKgStatus(holder, reply.getDate());
                    } else if (Objects.equals(reply.getStatus(), "false")) {
                        ResultDialog.error(act(), reply.getMessage());
                    }
                }
            }


        });
        }
        holder.textViewTitle.setText(mData.get(position)[4] + "-" + (mData.get(position)[5]) + mData.get(position)[7] + "-" + mData.get(position)[6]);
        holder.textViewTitle.clearAnimation();
        // Non-breaking spaces keep each "Open: …" and "Close: …" part together, so a wrap can only
        // happen in the gap between them.
        // A holiday card keeps its time lines cleared.
        if (!"3".equals(preStatus)) holder.textViewOpenTime.setText(("Open: " + mData.get(position)[2]).replace(" ", "\u00A0") + "    " + ("Close: " + mData.get(position)[3]).replace(" ", "\u00A0"));
        // Both times are shown in the open-time line, so the close-time view is always emptied and
        // hidden.
        holder.textViewCloseTime.setText("");
        holder.textViewCloseTime.setVisibility(View.GONE);
        holder.textViewTime.getPaint().setFakeBoldText(true);
        holder.textViewTime.setText(mData.get(position)[1]);

        // Optional card colour in column 9; text turns white on dark backgrounds.
        String bg = mData.get(position).length > 9 ? safe(mData.get(position)[9]) : "";
        // Colours are reset to the surface defaults on every bind, because a recycled holder could
        // still carry a custom colour from another row.
        @SuppressLint("ResourceType") int onCard = context.getColor(R.color.ds_on_surface);
        holder.cardViewKg.setCardBackgroundColor(context.getColor(R.color.ds_surface));
        holder.textViewTitle.setTextColor(onCard);
        holder.textViewOpenTime.setTextColor(onCard);
        holder.textViewCloseTime.setTextColor(onCard);
        if (!bg.isEmpty()) {
            try {
                int color = Color.parseColor(bg);
                holder.cardViewKg.setCardBackgroundColor(color);
                // Uses Rec. 709 luma weights; for example #1E3A8A gives (0.2126·30 + 0.7152·58 +
                // 0.0722·138)/255 ≈ 0.23, below 0.55, so the text turns white, while #FFD54F gives
                // about 0.83 and keeps the default text colour.
                double lum = (0.2126 * Color.red(color) + 0.7152 * Color.green(color)
                        + 0.0722 * Color.blue(color)) / 255.0;
                if (lum < 0.55) onCard = 0xFFFFFFFF;
                holder.textViewTitle.setTextColor(onCard);
                holder.textViewOpenTime.setTextColor(onCard);
                holder.textViewCloseTime.setTextColor(onCard);
            } catch (IllegalArgumentException ignored) {
                // Malformed colour — keep the default surface above.
            }
        }
        // The game name line takes its colour after the colour block, so it follows a white switch
        // as well.
        holder.textViewTime.setTextColor(onCard);
        // Fresh listeners are set on each bind, and they find the row through the holder's
        // position at tap time.
        holder.cardViewKg.setOnClickListener(new KgGameClickListener(this, holder, 0));

        holder.chartBtn.setOnClickListener(new KgGameClickListener(this, holder, 1));
        holder.textViewPlay.setOnClickListener(new KgGameClickListener(this, holder, 2));
        if (mData.get(position)[0] == "1") {
            holder.textViewStatus.setText(R.string.game_running);
            holder.textViewStatus.setTextColor(context.getColor(R.color.ruuning));
        } else if (mData.get(position)[0] == "2") {
            holder.textViewStatus.setText(R.string.game_running);
            holder.textViewStatus.setTextColor(context.getColor(R.color.ruuning));
        } else if (mData.get(position)[0] == "0") {
            holder.textViewStatus.setText(R.string.game_closed);
            holder.textViewStatus.setTextColor(context.getColor(R.color.closed));
        }
    }

    void onItemCardClick(ViewHolder holder, View view) {
        // A tap that lands while the position is unknown (for example during a layout change) is
        // ignored.
        int adapterPos = holder.getAdapterPosition();
        if (adapterPos == RecyclerView.NO_POSITION) {
            return;
        }

        String cachedStatus = mData.get(adapterPos).length > 8
                ? mData.get(adapterPos)[8] : null;
        // An empty or missing cached status opens the sheet as closed ("0"), so a tap never waits
        // on the network.
        cachedStatus = cachedStatus == null ? "" : cachedStatus.trim();
        showStatusSheet(adapterPos, cachedStatus.isEmpty() ? "0" : cachedStatus);
    }

    void onChartButtonClick(ViewHolder holder, View view) {
        int adapterPos = holder.getAdapterPosition();
        if (adapterPos == RecyclerView.NO_POSITION) {
            return;
        }

        Intent intent = new Intent(context, ChartActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Sends the same extras as openChart, so the chart button and the sheet's chart action
        // open the same screen.
        intent.putExtra("chart_oid", mData.get(adapterPos)[0]);
        intent.putExtra("chart_name", mData.get(adapterPos)[1]);
        intent.putExtra("chart_mode", "kg");
        context.startActivity(intent);
    }

    void onPlayClick(ViewHolder holder, View view) {
        int adapterPos = holder.getBindingAdapterPosition();
        if (adapterPos == RecyclerView.NO_POSITION) {
            return;
        }

        // The row array is captured before the request, so the reply acts on the game that was
        // tapped even if the list has moved since.
        String[] row = mData.get(adapterPos); // Obtém os dados do item

UrlFile.getInstance().getMyApi().timesNowKg((row[0])).enqueue(new Callback<TimesNowKg>() {
    @Override
    public void onFailure(Call<TimesNowKg> call, Throwable t) {
        Log.e("error", String.valueOf(t.getMessage()));
        ResultDialog.error(act(), null);
    }

    @Override
    public void onResponse(Call<TimesNowKg> call, Response<TimesNowKg> response) {
        TimesNowKg reply = response.body();

        if (reply != null) {

            if (Objects.equals(reply.getStatus(), "true")) {
                // The card's status is written only while the holder still shows this game.
                boolean here = shows(holder, row[0]);

                // The date field is dereferenced directly here, unlike in the bind path, which
                // passes it to applyKgStatus where a null check happens first.
                if (reply.getDate().equals("1")) {
                    if (here) holder.textViewStatus.setText(R.string.game_running);
                    if (here) holder.textViewStatus.setTextColor(context.getColor(R.color.ruuning));
                    Intent intent = new Intent(context, SelectKgGameActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("gmpos", row[0]);
                    intent.putExtra("gmnm", row[1]);
                    intent.putExtra("gmtype", "normal");
                    context.startActivity(intent);
                }
                else if (reply.getDate().equals("2")) {
                    if (here) holder.textViewStatus.setText(R.string.game_running);
                    if (here) holder.textViewStatus.setTextColor(context.getColor(R.color.ruuning));
                    Intent intent = new Intent(context, SelectKgGameActivity.class);
                    intent.putExtra("gmpos", row[0]);
                    intent.putExtra("gmnm", row[1]);
                    intent.putExtra("gmtype", "jd");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }
                else if (reply.getDate().equals("0")) {
                    if (here) holder.textViewStatus.setText(R.string.game_closed);
                    if (here) holder.textViewStatus.setTextColor(context.getColor(R.color.closed));
                    showStatusSheet(row, reply.getDate());
                }
                else if (reply.getDate().equals("3")) {
                    showStatusSheet(row, reply.getDate());
                }
            } else if (Objects.equals(reply.getStatus(), "false")) {
                ResultDialog.error(act(), reply.getMessage());
            }


        }
    }

});


    }


    // total number of rows
    @Override
    public int getItemCount() {
        // The count comes straight from the shared list, so it changes as soon as the caller
        // changes the list.
        return mData.size();
    }

    // Partial binds: a tick refreshes only the chip, a flash also plays the result flash.
    @Override
    public void onBindViewHolder(ViewHolder holder, int position, List<Object> payloads) {
        // A tick that arrives together with a flash in the same batch is handled as a flash,
        // because PAYLOAD_FLASH is checked first.
        if (!payloads.isEmpty() && !payloads.contains(PAYLOAD_FLASH)
                && payloads.contains(PAYLOAD_TICK)) {
            // Tick: refresh only the chip.
            bindChip(holder, position);
            return;
        }
        if (!payloads.isEmpty() && payloads.contains(PAYLOAD_FLASH)) {
            bindChip(holder, position);
            maybeFlash(holder, position);
            return;
        }
        // Empty payloads, or payloads holding neither marker, fall through to a full bind; that
        // bind can also consume a pending flash.
        onBindViewHolder(holder, position);
        bindChip(holder, position);
        maybeFlash(holder, position);
        // The chart button description is set only on a full bind, because partial binds never
        // change the name it uses.
        holder.chartBtn.setContentDescription(context.getString(
                R.string.cd_market_chart, safe(mData.get(position)[1])));
    }
}
