/*
 * Shows the signed-in user's referral code, reward terms and referred friends, and lets them copy
 * the code or share a message. onCreate wires the toolbar inset and the two buttons, then load
 * asks the server through Retrofit for the user's referral data using the mobile and session
 * stored in default preferences. The response is kept in info, which copyCode and shareReferral
 * read, so both buttons do nothing until a successful response arrives. When referrals are off,
 * the screen is reduced to a share prompt; otherwise onResponse fills the headline, the steps (via
 * showSteps), the stats and one inflated row per friend.
 */
package com.zalvetec.sgonline;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.ReferralInfo;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Refer &amp; earn — the user's referral code and the friends they referred.
 */
public class ReferralActivity extends ShreeActivity {

    // Pads the toolbar below the status bar through the window insets.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral);

        Toolbar toolbar = findViewById(R.id.toolbar_ref);
        // The toolbar's navigation icon simply finishes this screen.
        toolbar.setNavigationOnClickListener(v -> closeScreen(v));
        // The XML height is captured once, before any inset pass, so every pass adds the
        // status-bar inset to the original height rather than to an already enlarged one: with tbH
        // 168 and a top inset of 63, the height is 231 on each pass, never 294.
        final int tbH = toolbar.getLayoutParams().height;
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (vv, ins) -> applyTopInset(tbH, vv, ins));
        // Asks for insets to be dispatched again so the listener runs for this toolbar even if the
        // window already applied them.
        ViewCompat.requestApplyInsets(toolbar);

        findViewById(R.id.btn_copy).setOnClickListener(v -> copyCode(v));
        findViewById(R.id.btn_share).setOnClickListener(v -> shareReferral(v));
        // Started after the buttons are wired; until the response succeeds, info is null and Copy
        // and Share return at once.
        load();
    }

    void closeScreen(View view) {
        finish();
    }

    /**
     * Sets the top padding to the status-bar height, keeps the other three paddings, and grows the
     * layout height by the same amount so the toolbar content stays its original size; the insets
     * are returned unchanged.
     */
    static WindowInsetsCompat applyTopInset(int tbH, View vv, WindowInsetsCompat ins) {
        Insets b = ins.getInsets(WindowInsetsCompat.Type.statusBars());
        vv.setPadding(vv.getPaddingLeft(), b.top, vv.getPaddingRight(), vv.getPaddingBottom());
        ViewGroup.LayoutParams lp = vv.getLayoutParams();
        lp.height = tbH + b.top;
        vv.setLayoutParams(lp);
        return ins;
    }

    /** The loaded referral info — needed by the Share & Copy buttons (set once we know it). */
    private ReferralInfo info;
    /**
     * Returns quietly when nothing is loaded or the code is null or empty; otherwise the code is
     * placed on the clipboard under the label "code" and a toast confirms it.
     */
    void copyCode(View view) {
        if (info == null || info.code == null || info.code.isEmpty()) return;
        android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(android.content.ClipData.newPlainText("code", info.code));
        android.widget.Toast.makeText(this, getString(R.string.code_copied), android.widget.Toast.LENGTH_SHORT).show();
    }

    /** Share the referral message via any app. */
    void shareReferral(View view) {
        // Share needs the loaded response, since the text depends on whether referrals are on.
        if (info == null) return;
        // With referrals on, the server's shareText is used as is; with them off, appShareText is
        // used unless null or blank, in which case the bundled ref_share_app_text string is used.
        String text = info.on ? info.shareText : (info.appShareText == null || info.appShareText.trim().isEmpty()
                ? getString(R.string.ref_share_app_text) : info.appShareText);
        // Only the referrals-on branch can yield null here, since the off branch falls back to a
        // resource string.
        if (text == null) return;
        android.content.Intent send = new android.content.Intent(android.content.Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(android.content.Intent.EXTRA_TEXT, text);
        // The chooser lets the user pick any app that accepts plain text.
        startActivity(android.content.Intent.createChooser(send, getString(R.string.share)));
    }

    private void load() {
        // Missing "umob" or "usessid" preferences are sent as empty strings rather than null.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        TextView status = findViewById(R.id.tv_status);
        // Placeholder shown in the status label while the request is in flight.
        status.setText("…");
        UrlFile.getInstance().getMyApi()
                .myReferral(sp.getString("umob", ""), sp.getString("usessid", ""))
                .enqueue(new Callback<ReferralInfo>() {

                    @Override
                    public void onFailure(Call<ReferralInfo> call, Throwable t) {
                        // Network or parsing failures are reported in the status label, and info
                        // stays null.
                        status.setText(ApiError.message(ReferralActivity.this, t));
                    }

                    // This shows the "Refer & earn" details: my code, my bonus, and the list of friends I invited.
                    @Override
                    @SuppressLint("SetTextI18n")
                    public void onResponse(Call<ReferralInfo> call, Response<ReferralInfo> response) {
                        ReferralInfo r = response.body();
                        // A null body or a false status stops here with the server's message, or a
                        // fixed text when there is none; info is not set, so Copy and Share remain
                        // inert.
                        if (r == null || !r.status) {
                            status.setText(r == null || r.message == null ? "No answer from the server" : r.message);
                            return;
                        }
                        // Stored before the on/off branch so Share works on the reduced screen as
                        // well.
                        ReferralActivity.this.info = r;
                        TextView tvCode = findViewById(R.id.tv_code);
                        // A null or empty code shows a dash instead of blank space.
                        tvCode.setText(r.code == null || r.code.isEmpty() ? "—" : r.code);
                        TextView headline = findViewById(R.id.tv_headline);
                        TextView sub = findViewById(R.id.tv_how);

                        // Referrals switched off: hide the code, stats, steps and list, and show
                        // only the share screen.
                        int visibility = r.on ? View.VISIBLE : View.GONE;
                        // visibility holds VISIBLE when referrals are on and GONE when they are off.
                        // tv_status is in this list, so the status label hides with the rest.
                        for (int id : new int[]{R.id.ref_code_box, R.id.ref_stats, R.id.ref_how_title,
                                R.id.steps, R.id.tv_status, R.id.container}) {
                            View v = findViewById(id);
                            if (v != null) v.setVisibility(visibility);
                        }
                        // In off mode the share headline and subtitle replace the referral texts,
                        // and steps, stats and the friend list are left unfilled.
                        if (!r.on) {
                            headline.setText(getString(R.string.ref_share_head));
                            sub.setText(getString(R.string.ref_share_sub));
                            return;
                        }
                        // Amounts are passed through PassbookActivity.inr before being placed into
                        // the formatted strings.
                        headline.setText(getString(R.string.ref_head_on, PassbookActivity.inr(r.bonus)));
                        String howText = getString(R.string.ref_sub_on, PassbookActivity.inr(r.minDeposit));
                        // The friend's own bonus is appended, after two spaces, only when it is
                        // positive; zero or a negative value leaves the subtitle as is.
                        if (r.friendBonus > 0) {
                            howText = new StringBuilder(howText).append("  ")
                                    .append(getString(R.string.referral_friend_gets, PassbookActivity.inr(r.friendBonus))).toString();
                        }
                        sub.setText(howText);
                        showSteps(r);

                        // Stats — derived from the friend list (total / paid) and the server's earned total.
                        int total = r.friends == null ? 0 : r.friends.size();
                        // Paid means a status exactly equal to "paid"; pending is the rest, so 5
                        // friends with 2 paid show 5, the earned total and 3. A null list counts
                        // as 0 friends.
                        int paid = 0;
                        if (r.friends != null) for (ReferralInfo.Friend f : r.friends) if ("paid".equals(f.status)) paid++;
                        ((TextView) findViewById(R.id.tv_friends)).setText(String.valueOf(total));
                        ((TextView) findViewById(R.id.tv_earned)).setText(PassbookActivity.inr(r.earned));
                        ((TextView) findViewById(R.id.tv_pending)).setText(String.valueOf(total - paid));

                        // List your friends.
                        LinearLayout container = findViewById(R.id.container);
                        // Cleared before rows are added so the container holds only this
                        // response's friends.
                        container.removeAllViews();
                        // With no friends, the status label is restyled from a section header into
                        // a plain muted message and the method ends with the list empty.
                        if (total == 0) {
                            status.setAllCaps(false);
                            status.setTextColor(0xFF7C8798);   // muted
                            status.setTextSize(13.5f);
                            status.setTypeface(null, Typeface.NORMAL);
                            status.setLetterSpacing(0f);
                            status.setText(getString(R.string.no_friends_yet));
                            return;
                        }
                        // List is shown — revert the status label to the "YOUR FRIENDS" section header.
                        status.setAllCaps(true);
                        status.setTextColor(0xFF001F4E);       // primary
                        status.setTextSize(11.5f);
                        status.setTypeface(null, Typeface.BOLD);
                        status.setLetterSpacing(0.08f);
                        status.setText(getString(R.string.your_friends));
                        LayoutInflater inflater = LayoutInflater.from(ReferralActivity.this);
                        for (ReferralInfo.Friend f : r.friends) {
                            // Inflated against the container without attaching, so the row gets
                            // the container's layout params and is added once at the end of the
                            // loop.
                            View row = inflater.inflate(R.layout.row_referral_friend, container, false);
                            boolean earned = "paid".equals(f.status);

                            // A null or blank name falls back to the generic friend string; server
                            // names are trimmed, so the first character used for the initial is
                            // not a space.
                            String name = (f.name == null || f.name.trim().isEmpty())
                                    ? getString(R.string.friend) : f.name.trim();
                            TextView initial = row.findViewById(R.id.rf_initial);
                            // Locale.ROOT keeps the upper-casing of the initial independent of the
                            // device language.
                            initial.setText(name.substring(0, 1).toUpperCase(java.util.Locale.ROOT));
                            Drawable bg = initial.getBackground();
                            // mutate() gives this row its own drawable state, so recolouring one
                            // initial does not recolour the others that share the background; paid
                            // friends get one colour, others a second.
                            if (bg instanceof GradientDrawable)
                                ((GradientDrawable) bg.mutate()).setColor(earned ? 0xFF16A34A : 0xFFB8912C);

                            // Friend name and number on one line.
                            TextView tvName = row.findViewById(R.id.rf_name);
                            tvName.setText(name + "  ·  " + f.mobile);
                            ((TextView) row.findViewById(R.id.rf_sub)).setText(earned
                                    ? getString(R.string.first_deposit, PassbookActivity.inr(f.depositAmt))
                                    : getString(R.string.registered_not_deposited));

                            TextView amount = row.findViewById(R.id.rf_amount);
                            // Paid friends show "+ " and their bonus in the larger size; others
                            // show the waiting text in the smaller size.
                            amount.setText(earned
                                    ? ("+ " + PassbookActivity.inr(f.bonusAmt))
                                    : getString(R.string.waiting_deposit));
                            amount.setTextColor(earned ? 0xFF16A34A : 0xFFB8912C);
                            amount.setTextSize(earned ? 14.5f : 11.5f);

                            container.addView(row);
                        }
                    }
                });
    }

    /** "How it works" — fill the three badges and wire a consistent vertical spacing. */
    private void showSteps(ReferralInfo r) {
        // Old rows are removed so only the three steps built below are shown.
        LinearLayout steps = findViewById(R.id.steps);
        steps.removeAllViews();

        // The last step names the minimum deposit and the reward.
        String[] texts = {
                getString(R.string.ref_step_1),
                getString(R.string.ref_step_2),
                getString(R.string.ref_step_3, PassbookActivity.inr(r.minDeposit), PassbookActivity.inr(r.bonus))
        };
        // Density converts the dp sizes to pixels: at density 3.0, the 14dp gap is 42px and the
        // 26dp badge is 78px square.
        float d = getResources().getDisplayMetrics().density;
        for (int i = 0; i < texts.length; i++) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only rows after the first get a top margin, so the gap sits between steps and not
            // above the first one.
            lp.topMargin = (i == 0) ? 0 : Math.round(14 * d);
            row.setLayoutParams(lp);

            TextView badge = new TextView(this);
            badge.setText(String.valueOf(i + 1));
            badge.setGravity(Gravity.CENTER);
            badge.setTextColor(0xFFFFFFFF);
            badge.setTextSize(13f);
            badge.setTypeface(null, Typeface.BOLD);
            badge.setBackgroundResource(R.drawable.bg_result_badge);
            Drawable bg = badge.getBackground();
            // mutate() keeps the badge recolour from changing other views that use the
            // bg_result_badge drawable.
            if (bg instanceof GradientDrawable) ((GradientDrawable) bg.mutate()).setColor(0xFF001F4E);
            LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(Math.round(26 * d), Math.round(26 * d));
            blp.setMarginEnd(Math.round(12 * d));
            badge.setLayoutParams(blp);

            TextView label = new TextView(this);
            label.setText(texts[i]);
            label.setTextColor(0xFF334155);
            label.setTextSize(13.5f);
            // Zero width with weight 1 gives the label all width left after the badge and its end
            // margin, so long step texts wrap instead of pushing the badge.
            label.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            row.addView(badge);
            row.addView(label);
            steps.addView(row);
        }
    }
}
