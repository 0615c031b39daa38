/*
 * Lets the player build a list of jackpot bids, review them in a confirmation dialog and send them
 * to the server one request at a time. Each bid is a two-digit number with at least 5 points. The
 * shared bids list backs the on-screen adapter and is also read by the totals, the sequential
 * sender and the partial-result handler. submitAll fixes the bid count, the total and the expected
 * wallet, then submitBid walks the list by index, and each accepted request starts the next. A
 * full run clears the list and stores the expected wallet, while a stop after some bids were
 * placed trims the placed head through keepUnplaced and deducts only their points.
 */
package com.zalvetec.sgonline;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.PlayGames;

import java.util.ArrayList;
import java.util.List;

public class PlayGamesActivity extends ShreeActivity {


    TextView textViewWallet;
    Button buttonAdd,buttonSubmit;
    ImageView imageViewback;
    EditText editTextNumber,editTextpts;
    RecyclerView recyclerView;
    BidAdapter adapter;
    SharedPreferences settings;
    String umob,usessid,gamePos,gameCode,wap=null;
    /**
     * Each entry is {number, points} as entered strings; the points string has already passed
     * Integer.parseInt with a value of at least 5 in addBid, so the totals that parse it again do
     * not throw.
     */
    final List<String[]> bids = new ArrayList<>();
    ProgressDialog progress;
    View emptyView;

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_games);

        // Routes the system back gesture to the same explicit navigation as the back arrow instead
        // of the default finish.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                goBack();
            }
        });

        // Not cancelable, so the player cannot dismiss it while the request chain is still
        // running.
        progress = new LoadingDialog(this);
        progress.setCancelable(false);

        buttonSubmit = findViewById(R.id.buttonAddPts);
        buttonAdd = findViewById(R.id.btn_add_bid);
        imageViewback = findViewById(R.id.ivbackbtn);
        editTextNumber = findViewById(R.id.et_jackpot_number);
        editTextpts = findViewById(R.id.etGameInput);
        textViewWallet = findViewById(R.id.tv_jp_wallet);
        emptyView = findViewById(R.id.empty_bids);

        recyclerView = findViewById(R.id.rv_jackpot_bids);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BidAdapter();
        recyclerView.setAdapter(adapter);

        // The session mobile number and id default to empty strings when absent and are sent
        // unchanged with every bid request.
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        umob = settings.getString("umob","");
        usessid = settings.getString("usessid","");

        // Shows the wallet value saved after an earlier bet, so the confirmation dialog has a
        // number to deduct from; otherwise the wallet view keeps its layout text.
        String savedWallet = settings.getString("wallet","");
        if (savedWallet != null && !savedWallet.isEmpty()) {
            WalletText.show(textViewWallet, savedWallet);
        }

        // getStringExtra returns null when an extra is missing; both values go straight into each
        // request.
        gamePos = getIntent().getStringExtra("gmpos");
        gameCode = getIntent().getStringExtra("strtype");

        imageViewback.setOnClickListener(this::onBackClicked);
        buttonAdd.setOnClickListener(this::onAddClicked);
        buttonSubmit.setOnClickListener(this::onSubmitClicked);

        updateEmptyState();
    }

    /**
     * Sends bids[index] and recurses from the response callback, so requests are strictly
     * sequential and each starts only after the server accepted the previous one. finalWallet,
     * betCount and betTotal are the values fixed in submitAll and are used only once index reaches
     * the end.
     */
    @SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
    private void submitBid(final int index, final float finalWallet,
                           final int betCount, final int betTotal) {
        // Reaching past the last entry means all betCount bids were accepted; the wallet shown and
        // saved is the amount computed locally at confirmation time, not a figure from the server.
        if (index >= bids.size()) {
            progress.dismiss();
            WalletText.show(textViewWallet, String.valueOf(finalWallet));
            settings.edit().putString("wallet", String.valueOf(finalWallet)).apply();
            bids.clear();
            adapter.notifyDataSetChanged();
            updateEmptyState();
            betResult(betCount, 0, betTotal);
            return;
        }

        String num = bids.get(index)[0];
        String pts = bids.get(index)[1];

        UrlFile.getInstance().getMyApi().sendGames(umob,usessid,pts,gamePos,num,gameCode).enqueue(new Callback<PlayGames>() {
            @Override
            public void onResponse(@NonNull Call<PlayGames> call, @NonNull Response<PlayGames> response) {
                PlayGames posts = response.body();
                // Success needs a non-null body whose status string equals "true"; any other body
                // counts as a refusal.
                if (posts != null && posts.getStatus().equals("true")) {
                    submitBid(index + 1, finalWallet, betCount, betTotal);
                } else {
                    // The loading dialog is closed before any result dialog is shown.
                    progress.dismiss();
                    String message = posts != null ? posts.getMessage() : null;
                    // Entries before `index` were accepted; keep the rest
                    // so the player can retry them.
                    if (index > 0) {
                        keepUnplaced(index);
                    } else {
                        betFailed(message);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Call<PlayGames> call, @NonNull Throwable t) {
                progress.dismiss();
                Log.e("error", t.getMessage() != null ? t.getMessage() : "error");
                // Entries before `index` were accepted, as on a refusal. With none placed, a
                // transport failure leaves the list as it is and shows the generic message.
                if (index > 0) {
                    keepUnplaced(index);
                } else {
                    betFailed(getString(R.string.bet_unknown_body));
                }
            }
        });
    }

    /**
     * The placeholder is visible exactly when the list is empty; every path that changes the list
     * calls this afterwards.
     */
    private void updateEmptyState() {
        emptyView.setVisibility(bids.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void betFailed(String serverMessage) {
        // Both result dialogs are skipped when the activity is finishing, since the network
        // callbacks can arrive after the player has left.
        if (isFinishing()) return;
        ResultDialog.failed(this)
                .title(getString(R.string.bet_failed_title))
                .message(serverMessage == null || serverMessage.trim().isEmpty()
                        ? getString(R.string.bet_unknown_body) : serverMessage)
                .button(getString(android.R.string.ok), null)
                .show();
    }

    /**
     * The outcome dialog: a clear "placed" state, or a partial result
     * with the bet details that tells the player what remains.
     */
    private void betResult(int placed, int remaining, int totalAmount) {
        if (isFinishing()) return;
        // For example, betResult(1, 2, 10) shows the plural title for one bid, the partial body
        // naming 2 remaining and the detail rows, while betResult(3, 0, 60) shows the plain placed
        // body.
        if (placed <= 0) {
            betFailed(getString(R.string.bet_none_body));
            return;
        }
        Haptics.confirm(this);
        ResultDialog dialog = ResultDialog.success(this)
                .title(getResources().getQuantityString(
                        R.plurals.bet_placed_title, placed, placed))
                .message(remaining > 0
                        ? getString(R.string.bet_partial_body, remaining)
                        : getString(R.string.bet_placed_body));
        // A partial result lists market, count and total; a full result is emphasised instead. Its
        // main button leads to onPlayMore, while a partial result's OK button only closes the
        // dialog.
        if (remaining > 0) {
            dialog.detail(getString(R.string.bet_market), getString(R.string.jackpot))
                    .detail(getString(R.string.bet_count), String.valueOf(placed))
                    .detail(getString(R.string.bet_total), "₹" + totalAmount);
        } else {
            dialog.emphasis();
        }
        dialog.button(getString(remaining > 0
                                ? android.R.string.ok : R.string.bet_play_more),
                        remaining > 0
                                ? null
                                : this::onPlayMore)
                .secondary(getString(R.string.bet_view_history),
                        this::openHistory)
                .show();
    }

    void onPlayMore() {
        finishDashboard();
    }

    private void openHistory() {
        // CLEAR_TOP reuses a DrawerActivity already in the back stack and drops the activities
        // above it; the "open" extra asks it for history, and this screen finishes either way.
        Intent intent = new Intent(PlayGamesActivity.this, DrawerActivity.class);
        intent.putExtra("open", "history");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** Some points were placed before the server rejected the rest or the network failed: drop
     * the placed head of the list and keep only the unplaced tail, so a
     * retry can't double-place. */
    @SuppressLint({"SetTextI18n", "NotifyDataSetChanged"})
    private void keepUnplaced(int placed) {
        // With bids of 10, 20 and 30 points and the second request refused, placed is 1:
        // totalAmount is 10, remaining is 2, the first entry is removed, a wallet of 100 becomes
        // 90, and betResult(1, 2, 10) is shown.
        int totalAmount = 0;
        // Unparsable points are left out of the sum instead of aborting; both loop bounds stop at
        // the list size.
        for (int i = 0; i < placed && i < bids.size(); i++) {
            try {
                totalAmount += Integer.parseInt(bids.get(i)[1]);
            } catch (NumberFormatException ignored) {
            }
        }
        // Computed before the removal, so it counts the entries kept for a retry.
        int remaining = bids.size() - placed;
        for (int i = 0; i < placed && !bids.isEmpty(); i++) {
            bids.remove(0);
        }
        adapter.notifyDataSetChanged();
        updateEmptyState();
        float wallet = 0f;
        try {
            // Deducts from the wallet as currently displayed, falling back to 0 when the text does
            // not parse.
            wallet = Float.parseFloat(WalletText.raw(textViewWallet));
        } catch (Exception ignored) {
        }
        float usableWallet = wallet - totalAmount;
        WalletText.show(textViewWallet, String.valueOf(usableWallet));
        settings.edit().putString("wallet", String.valueOf(usableWallet)).apply();
        betResult(placed, remaining, totalAmount);
    }

    private void goBack() {
        Intent intent;
        // Always returns to ABActivity with gm set to "ab", whatever extras opened this screen.
        intent = new Intent(getApplicationContext(), ABActivity.class);
        intent.putExtra("gm", "ab");
        // wap is never assigned, so "wap" is always put with a null value.
        intent.putExtra("wap",wap);
        startActivity(intent);
        finish();
    }

    public class BidAdapter extends RecyclerView.Adapter<BidAdapter.VH> {

        public class VH extends RecyclerView.ViewHolder {
            TextView number, points , type;
            ImageView delete;

            public VH(@NonNull View itemView) {
                super(itemView);
                number = itemView.findViewById(R.id.option_number);
                points = itemView.findViewById(R.id.option_points);
                type = itemView.findViewById(R.id.option_types);
                delete = itemView.findViewById(R.id.delete_data);
            }
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.addedgame, parent, false);
            return new VH(v);
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            // The delete listener is set again on every bind, so it refers to the holder currently
            // showing this row.
            String[] data = bids.get(position);
            holder.number.setText("Number : " + data[0]);
            holder.points.setText("Point : " + data[1]);
            holder.type.setText("Game : Jackpot");
            holder.delete.setOnClickListener(v -> invokeDeleteBid(holder, v));
        }

        void invokeDeleteBid(VH holder, View v) {
                // The position is read at click time because earlier deletions shift rows without
                // rebinding them; NO_POSITION appears while the holder is being removed or is not
                // yet laid out, and a second tap then does nothing.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    bids.remove(pos);
                    // Only the removed row is animated out and the rows below shift up, unlike the
                    // full refresh used after a submission.
                    notifyItemRemoved(pos);
                    updateEmptyState();
                }
        }

        @Override
        public int getItemCount() {
            return bids.size();
        }
    }

    private void addBid() {
        String num = editTextNumber.getText().toString().trim();
        String pointsText = editTextpts.getText().toString().trim();

        if (num.isEmpty()) {
            editTextNumber.requestFocus();
            editTextNumber.setError("Enter 00-99");
            return;
        }

        // A single digit is padded, so "7" is stored as "07".
        if (num.length() == 1) {
            num = "0" + num;
        }

        if (pointsText.isEmpty()) {
            editTextpts.requestFocus();
            editTextpts.setError("Enter points");
            return;
        }

        try {
            // Parsed as a whole number only to check the minimum, since the totals read points as
            // integers. The entry is stored as the original string.
            int points = Integer.parseInt(pointsText);
            if (points < 5) {
                editTextpts.requestFocus();
                editTextpts.setError("Minimum points is 5");
                return;
            }
        } catch (NumberFormatException ignored) {
            // Input that is not a whole number within int range, such as "5.5" or "abc", is
            // rejected without moving focus.
            editTextpts.setError("Invalid points");
            return;
        }

        // The pair is appended only after both checks pass, then the inputs are cleared for the
        // next entry.
        bids.add(new String[]{num, pointsText});
        adapter.notifyItemInserted(bids.size() - 1);
        editTextNumber.getText().clear();
        editTextpts.getText().clear();
        editTextNumber.requestFocus();

        updateEmptyState();
    }

    void onBackClicked(View v) {
        goBack();
    }

    void onAddClicked(View v) {
        addBid();
    }

    void onSubmitClicked(View v) {
        submitAll();
    }

    @SuppressLint("SetTextI18n")
    private void submitAll() {
        // An empty list shows an error instead of the confirmation dialog.
        if (bids.isEmpty()) {
            ResultDialog.error(this, getString(R.string.bet_failed_title),
                    getString(R.string.bet_add_one));
            return;
        }

        ViewGroup rootView = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this)
                .inflate(R.layout.game_dialog, rootView, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.setCancelable(true);

        final AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView title = dialogView.findViewById(R.id.game_title);
        title.setText("Bombay Jackpot");
        TextView noOfGame=dialogView.findViewById(R.id.no_of_game);
        noOfGame.setText(String.valueOf(bids.size()));
        TextView totalGames=dialogView.findViewById(R.id.total_game_amount);
        // Sum of all points; for example 10, 20 and 30 give 60.
        int totalGameAmount=0;
        for (String[] data : bids) {
            totalGameAmount+=Integer.parseInt(data[1]);
        }
        totalGames.setText(String.valueOf(totalGameAmount));

        // A malformed wallet value counts as 0 instead of crashing the dialog.
        float wallet;
        try {
            wallet = Float.parseFloat(WalletText.raw(textViewWallet));
        } catch (Exception e) {
            wallet = 0;
        }
        // The expected wallet if every bid succeeds; for example 100 minus 60 shows 40 as the
        // after-deduction value.
        float afterDeductWallet = wallet - totalGameAmount;

        TextView walletAmount=dialogView.findViewById(R.id.wallet_amount);
        // Copies the displayed wallet text instead of the parsed number.
        walletAmount.setText(textViewWallet.getText());
        TextView afterDeduct=dialogView.findViewById(R.id.after_deduction);
        WalletText.show(afterDeduct, String.valueOf(afterDeductWallet));

        RecyclerView bidList = dialogView.findViewById(R.id.bid_list);
        BidReviewAdapter.attach(bidList, bids);

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());

        // Captured when the dialog opens, so submitBid uses the values the player confirmed.
        final float finalWallet = afterDeductWallet;
        final int betCount = bids.size();
        final int betTotal = totalGameAmount;
        dialogView.findViewById(R.id.btn_save).setOnClickListener(v -> {
            dialog.dismiss();
            progress.setMessage(getResources().getQuantityString(
                    R.plurals.bet_placing, betCount, betCount));
            progress.show();
            // Starts the chain at the first entry; later entries are sent only from response
            // callbacks.
            submitBid(0, finalWallet, betCount, betTotal);
        });

        dialog.show();
        BidReviewAdapter.sizeDialog(dialog);
    }
}
