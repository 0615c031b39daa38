/*
 * Lets the user build a slip of bids for one market and one game subtype, review it and send it.
 * onCreate reads the gmpos, gmtype, subgmtype and gmnm extras and shapes one shared form for the
 * subtype: number field, second field, points field, choice cards, spinner, checkboxes and digit
 * pad. Text watchers and editor-action handlers move focus between the fields, and for bulk
 * subtypes they add a bid as soon as the number is complete. addBid turns each entry into rows of
 * {number, points, type code} in betlist, which the bid list shows and the submit button totals.
 * submitBids opens a review dialog. confirmBet then deducts the total from the stored and shown
 * wallet, sends the bids through Retrofit and clears the slip, and the callbacks give points back
 * through restoreWallet and report through betResult or betFailed.
 */
package com.zalvetec.sgonline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zalvetec.sgonline.adapters.AdptPlayGames;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.PlayGames;
import com.zalvetec.sgonline.api.response.PlayKgGames;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity behind the bid form. It also listens for item clicks on the bid list and for selections
 * on the Family Jodi spinner. Most fields are view references looked up once in onCreate. The slip
 * state (betlist, choicemode, spcPoints) lasts as long as the activity.
 */
@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions", "unused"})
public class SetGamePoint extends ShreeActivity
        implements AdptPlayGames.ItemClickListener, AdapterView.OnItemSelectedListener {

    // Row that onCreate hides and that only Family Jodi (subtype 10) makes visible again.
    LinearLayout linearLayout5;
    // Row hidden by setupSpCommonPad and by Choice Pana (30); movePointsRowOnTop anchors it under
    // ll2.
    LinearLayout linearLayout1;
    // Row that movePointsRowOnTop places directly under the checkbox row, with ll1 and the add
    // button stacked beneath it.
    LinearLayout linearLayout2;
    // Row holding the second entry field; visible only for the two-field subtypes 16, 17 and 24 to
    // 29.
    LinearLayout linearLayout_closeAnk;
    // Main entry field. Its length filter is set per subtype in onCreate, and getMaxLength reads
    // it back. Its text watcher moves focus or auto-adds a bid once that length is reached.
    AutoCompleteTextView editTextNumber;
    ImageView imageViewback;
    // Opens the review dialog through submitBids. Its label carries the running bid count and
    // amount, and the same button is handed to AdptPlayGames.
    Button buttonSubmit;
    // Runs addBid. It is hidden for the bulk and pad subtypes, whose number watcher calls
    // performClick on it instead, and it is relabelled "Generate" for Choice Pana.
    Button buttonAdd;
    RadioGroup radioGroup;
    // Points per bid. The quick-amount chips write here, and addBid clears it after every add, so
    // the bulk watchers save its text beforehand and put it back.
    EditText editTextPoints;
    // Open and Close radios choose which code range addBid uses. Starline and Jackpot hide both
    // and check Open. A gmtype of "jd" hides Open and checks Close.
    RadioButton radioButtonOpen;
    RadioButton radioButtonClose;
    // Choice cards for Odd Even (9) and Red Jodi (11). A tap on cardViewe runs evenChoice and a
    // tap on cardViewo runs oddChoice. Red Jodi relabels cardViewo with "R" and cardViewe with
    // "C".
    CardView cardViewe, cardViewo;
    // Letter and label views inside the two cards; paintChoice recolours them and Red Jodi
    // rewrites their text.
    TextView textViewo, textViewe, textViewo1, textViewe1;
    // Read from the "umob" preference in onCreate and sent with every bid.
    String mobile;
    // Read from the "usessid" preference in onCreate and sent with every bid.
    String sessionId;
    // Bid list of the slip. addBid re-sets its adapter after each add, and confirmBet detaches the
    // adapter once the slip is cleared.
    RecyclerView recyclerView;
    // Built over betlist and the submit button. Newest-first ordering is switched on for subtypes
    // 12, 15, 18 and 19.
    AdptPlayGames adapter;
    TextView textViewName;
    TextView textViewSangam;
    // Label of the second field. applySangamMode and subtypes 17, 25 and 27 rewrite it.
    TextView textViewCloseAnkLabel;
    // SP, DP and TP filters for subtypes 6 and 30. If none is ticked when a bid is added, addBid
    // ticks SP.
    CheckBox checkBox_sp, checkBox_dp, checkBox_tp;
    // Family Jodi spinner. Its items come from elements, and the selected item picks which eight
    // jodis addBid adds.
    Spinner jd_spinner;
    // Shows the balance. WalletText.raw reads a number back from it, and slipRemaining, addBid,
    // submitBids and restoreWallet all compute from that figure rather than from the wallet field.
    TextView textViewWallet;
    // Game title. After the subtype switch, onCreate moves the market part before the last " - "
    // into the toolbar subtitle.
    TextView textViewTitle;
    // Info line for the choice cards and the spinner, listing the digits or jodis the current
    // choice covers.
    TextView textViewOe;
    // Digit-set fields for Choice Pana (30), for the left, middle and right positions of a pana;
    // an empty field accepts any digit there.
    EditText etChoiceLeft, etChoiceMid, etChoiceRight;
    // Second entry field. Depending on the subtype it holds a close ank, a right digit, a set of
    // digits or a pana.
    EditText editText_close_ank;
    // Default shared preferences, holding the wallet string, mobile and session id.
    SharedPreferences settings;
    // Single editor kept for the activity. confirmBet and restoreWallet write "wallet" with it and
    // call commit, which writes synchronously.
    SharedPreferences.Editor editor;
    // Intent extras naming market position, game type, subtype and market name; backToBetGrid
    // passes them back unchanged.
    String gmpos;
    String gmtype;
    // Drives almost every branch in this class. switch and equals calls on it mean it must be
    // non-null, and it must parse as an int wherever Integer.parseInt reads it.
    String subgmtype;
    // Must be non-null, because onCreate calls equals on it. A name containing "Starline", or
    // equal to "Jackpot", selects the draw-time clock and the back target.
    String gmnm;
    // Started in onResume and stopped in onPause.
    private BetClock betClock;
    // Wallet extra shown in textViewWallet at start, before any bid changes it.
    String walletText;
    // Maximum length of the number field for the current subtype, set in the onCreate switch and
    // applied as its LengthFilter.
    int length = 0;
    // Sum of the slip's points computed by submitBids. confirmBet copies it into bidTotal for the
    // reply callbacks.
    int totalamou = 0;
    // Loaded from the stored wallet in onCreate, then reloaded from the shown balance in addBid
    // and from storage in submitBids. addBid's first balance check compares against whatever value
    // it holds at that moment.
    float wallet = 0f;
    // Shown balance minus the slip total, computed in submitBids and written to storage by
    // confirmBet.
    float walletAfterBet = 0f;
    float balance = 0f;
    // In addBid, the new points plus every points value already in the slip. Example: slip 100 and
    // 200, new 150 gives 450.
    float bidAmount = 0f;
    // Float used as the loop index over betlist in addBid. It is reset to 0 after the loop so the
    // next call starts from the first bid.
    float i = 0;
    // The slip. Each entry is a String[3] of {number, points, type code}. Totals parse index 1,
    // and the JSON built in confirmBet sends index 0 as str2 and index 2 as str3.
    List<String[]> betlist = new ArrayList<>();
    // Spinner items for Family Jodi: a placeholder at position 0, then ten two-digit seeds whose
    // order matches onItemSelected positions 1 to 10.
    final List<String> elements = new ArrayList<>();
    // Card choice for subtypes 9 and 11: 0 none yet, 1 from evenChoice (even digits or cut jodis),
    // 2 from oddChoice (odd digits or red jodis).
    int choicemode = 0;
    // Holds a LoadingDialog. confirmBet shows it, and dismissProgress closes it when the result
    // dialogs appear.
    ProgressDialog progress;
    View parentLayout;
    // "Open" or "Close" from the radios, set in submitBids for the review dialog title.
    String ocstatus;
    // Set by applySangamMode. When true the number field holds a one-digit ank and the second
    // field a pana; addBid uses it for subtypes 24 and 26.
    private boolean sangamAnkPana = false;

    // Quick amounts that buildPointChips turns into chips; a tap writes the value into the points
    // field.
    private static final String[] POINT_CHIPS = {"10", "50", "100", "500", "1000"};
    // Subtypes that use both the number field and the second field: 16, 17 and 24 to 29. Their
    // number field advances to the second field rather than to points.
    private static final Set<String> TWO_FIELD_TYPES = new HashSet<>(Arrays.asList(
            "16", "17", "24", "25", "26", "27", "28", "29"));

    // Moves focus from the number field to the second field when that field is shown. From any
    // other field, or when the second field is hidden, focus goes to points. Nothing happens if
    // the target is not on screen, and the cursor is put after the existing text.
    private void advanceFrom(EditText current) {
        EditText next = null;
        if (current == editTextNumber && editText_close_ank.isShown()) {
            next = editText_close_ank;
        } else {
            next = editTextPoints;
        }
        if (next != null && next.isShown()) {
            next.requestFocus();
            next.setSelection(next.getText().length());
        }
    }

    // Only three-character limits are checked: a pana failing isValidPana is cleared, refocused
    // and flagged, and false stops the caller from advancing. Example: "210" fails because 2 > 1.
    // Any other length passes unchecked.
    private boolean entryOk(EditText field, int requiredLen) {
        if (requiredLen == 3 && !isValidPana(field.getText().toString())) {
            field.getText().clear();
            field.requestFocus();
            field.setError("Not a valid pana. Digits must not decrease, e.g. 120, 100, 000");
            return false;
        }
        return true;
    }

    // Returns the max of the first LengthFilter on the field, or -1 when there are no filters or
    // none is a length filter. Callers require mx > 0 before acting.
    private static int getMaxLength(EditText et) {
        if (et == null || et.getFilters() == null) return -1;
        for (InputFilter filter : et.getFilters()) {
            if (filter instanceof InputFilter.LengthFilter) {
                return ((InputFilter.LengthFilter) filter).getMax();
            }
        }
        return -1;
    }

    // Switches a half-sangam form between its two layouts. true gives a one-digit number field and
    // a three-digit second field. false gives three then one. Both fields are cleared so no old
    // text remains after the new filters apply. addBid reads the stored flag to decide which field
    // holds the pana.
    private void applySangamMode(boolean openIsPana) {
        sangamAnkPana = openIsPana;
        textViewName.setText(openIsPana ? "Open Ank : " : "Open Pana : ");
        textViewCloseAnkLabel.setText(openIsPana ? "Close Pana : " : "Close Ank : ");
        editTextNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(openIsPana ? 1 : 3)});
        editText_close_ank.setFilters(new InputFilter[]{new InputFilter.LengthFilter(openIsPana ? 3 : 1)});
        editTextNumber.getText().clear();
        editText_close_ank.getText().clear();
    }

    // Picks the grid to return to from gmnm: contains "Starline" goes to SelectKsGameActivity,
    // equals "Jackpot" goes to SelectJackpotGameActivity, anything else goes to
    // SelectKgGameActivity. CLEAR_TOP with SINGLE_TOP brings back an existing instance of that
    // grid. The four extras let it rebuild, and finish closes this form.
    void backToBetGrid() {
        Class<?> target = (gmnm != null && gmnm.contains("Starline"))
                ? SelectKsGameActivity.class
                : (gmnm != null && gmnm.equals("Jackpot"))
                    ? SelectJackpotGameActivity.class : SelectKgGameActivity.class;
        Intent back = new Intent(getApplicationContext(), target);
        back.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        back.putExtra("gmpos", gmpos);
        back.putExtra("gmtype", gmtype);
        back.putExtra("subgmtype", subgmtype);
        back.putExtra("gmnm", gmnm);
        startActivity(back);
        finish();
    }

    private void betFailed(String message) {
        // The progress dialog is closed before the finishing check, so it goes away even when no
        // result dialog is shown.
        dismissProgress();
        // Network callbacks can land after the user has left; building a dialog on a finishing
        // activity is skipped.
        if (isFinishing()) return;
        ResultDialog.failed(this)
                .title(getString(R.string.bet_failed_title))
                .message(message != null && !message.trim().isEmpty() ? message : getString(R.string.bet_unknown_body))
                .button(getString(android.R.string.ok), null)
                .show();
    }

    // Final report after a send, called once per submission. Zero accepted bids goes to the
    // failure dialog instead.
    private void betResult(int acceptedBids, int rejectedBids, int totalAmount, String market) {
        dismissProgress();
        if (isFinishing()) return;
        if (acceptedBids <= 0) {
            betFailed(getString(R.string.bet_none_body));
            return;
        }
        Haptics.confirm(this);
        ResultDialog dialog = ResultDialog.success(this)
                .title(getResources().getQuantityString(R.plurals.bet_placed_title, acceptedBids, acceptedBids))
                .message(rejectedBids > 0
                        ? getString(R.string.bet_partial_body, rejectedBids)
                        : getString(R.string.bet_placed_body));
        // With some bids refused, the dialog lists market, accepted count and accepted total. A
        // full success shows the emphasised style without details.
        if (rejectedBids > 0) {
            dialog.detail(getString(R.string.bet_market), market)
                    .detail(getString(R.string.bet_count), String.valueOf(acceptedBids))
                    .detail(getString(R.string.bet_total), "₹" + totalAmount);
        } else {
            dialog.emphasis();
        }
        // "Play more" returns to the grid through backToBetGrid; the secondary button opens
        // history.
        dialog.button(getString(R.string.bet_play_more), this::backToBetGrid)
                .secondary(getString(R.string.bet_view_history), this::openHistory);
        dialog.show();
    }

    // Pre-checks a multi-bid entry against the balance left after the current slip. Unparseable
    // points return false silently. Example: 48 bids at 10 need 480; with 400 remaining it toasts
    // "48 bids need 480 points, only 400 left" and returns false, so the caller adds nothing.
    private boolean affords(int bidCount, String pointsText) {
        float unit;
        try {
            unit = Float.parseFloat(pointsText);
        } catch (NumberFormatException e) {
            return false;
        }
        float toAdd = bidCount * unit;
        float remaining = slipRemaining();
        if (toAdd > remaining) {
            Toast.makeText(this, bidCount + " bids need " + (long) toAdd
                    + " points, only " + (long) remaining + " left", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    // Fills the pts_chips row when the layout has one. Each chip shows the amount with the rupee
    // sign and, when tapped, writes the bare number into the points field with the cursor at the
    // end.
    private void buildPointChips() {
        LinearLayout row = findViewById(R.id.pts_chips);
        if (row == null) return;
        LayoutInflater inflater = LayoutInflater.from(this);
        for (String v : POINT_CHIPS) {
            TextView chip = (TextView) inflater.inflate(R.layout.chip_amount, row, false);
            chip.setText("₹" + v);
            chip.setContentDescription(getString(R.string.cd_quick_points, v));
            chip.setOnClickListener(vv -> {
                // Writing the points text fires the points watcher, so for subtypes 2 to 8 a chip
                // tap with an incomplete number clears both fields.
                Haptics.tick(vv);
                editTextPoints.setText(v);
                editTextPoints.setSelection(editTextPoints.getText().length());
            });
            row.addView(chip);
        }
    }

    // Restacks the RelativeLayout rows: ll2 under the checkbox row, ll1 under ll2, and the add
    // button under ll1. addRule with BELOW replaces any earlier BELOW anchor on the same view.
    private void movePointsRowOnTop() {
        RelativeLayout.LayoutParams lp =
                (RelativeLayout.LayoutParams) linearLayout2.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.relcheckbx);
        linearLayout2.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams) linearLayout1.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.ll2);
        linearLayout1.setLayoutParams(lp);
        lp = (RelativeLayout.LayoutParams) buttonAdd.getLayoutParams();
        lp.addRule(RelativeLayout.BELOW, R.id.ll1);
        buttonAdd.setLayoutParams(lp);
    }

    // Balance left after the slip: the shown balance minus the sum of every bid's points. Points
    // that do not parse are skipped. If the shown balance does not parse, the result is 0.
    // Example: shown 500, slip 100 + 200 gives 200.
    private float slipRemaining() {
        float escrow = 0f;
        for (int a = 0; a < betlist.size(); a++) {
            try { escrow += Float.parseFloat(betlist.get(a)[1]); } catch (NumberFormatException e) {}
        }
        float remaining = 0f;
        try { remaining = Float.parseFloat(WalletText.raw(textViewWallet)) - escrow; }
        catch (NumberFormatException e) {}
        return remaining;
    }

    // Explains a slip larger than the balance. shortBy is the overrun, so escrow minus shortBy is
    // the balance itself. Example: balance 150, slip 200, shortBy 50 gives the arguments "200",
    // "150" and "50". The overrun is rounded up with ceil.
    private void lowBalance(float shortBy) {
        float escrow = 0f;
        for (int a = 0; a < betlist.size(); a++) {
            try { escrow += Float.parseFloat(betlist.get(a)[1]); } catch (NumberFormatException e) {}
        }
        ResultDialog.failed(this)
                .title(getString(R.string.bet_low_balance_title))
                .message(getString(R.string.bet_low_balance_body, money(escrow), money(escrow - shortBy),
                        money((float) Math.ceil(shortBy))))
                .button(getString(R.string.bet_add_money), this::openAddMoney)
                .secondary(getString(android.R.string.ok), null)
                .show();
    }

    // Opens the drawer screen on its add-money page; unlike openHistory this screen is not
    // finished here.
    void openAddMoney() {
        Intent i = new Intent(this, DrawerActivity.class);
        i.putExtra("open", "addmoney");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    // Whole values print without decimals and others with two, always with a '.' separator.
    // Example: 150.0 gives "150" and 12.5 gives "12.50".
    private static String money(float a) {
        return a == Math.floor(a) ? String.valueOf((long) a) : String.format(Locale.US, "%.2f", a);
    }

    // Adds points back to the shown balance, stores the sum and shows it again. Example: shown
    // 400, amount 100 gives 500.0 stored as "500.0". If the shown text does not parse, nothing
    // changes.
    private void restoreWallet(int amount) {
        try {
            float back = Float.parseFloat(WalletText.raw(textViewWallet)) + amount;
            editor.putString("wallet", String.valueOf(back));
            editor.commit();
            WalletText.show(textViewWallet, "" + back);
        } catch (NumberFormatException ignored) {}
    }

    // Opens the drawer screen on its history page and finishes this form.
    void openHistory() {
        Intent i = new Intent(this, DrawerActivity.class);
        i.putExtra("open", "history");
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        finish();
    }

    // dismiss can throw when the dialog's window is already gone, so any exception here is
    // ignored.
    private void dismissProgress() {
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_game_point);
        // System back goes straight to the grid. It does not show the delete-games confirmation
        // that the toolbar back button gives through clearClicked.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backToBetGrid();
            }
        });


        // Not cancelable, so the user cannot dismiss it while bids are being placed; it is shown
        // only by confirmBet.
        progress = new LoadingDialog(this);
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.setCancelable(false);
        parentLayout = findViewById(android.R.id.content);

        linearLayout5 = (LinearLayout)findViewById(R.id.ll5);
        // Hidden by default; only the Family Jodi case shows it again.
        linearLayout5.setVisibility(View.GONE);

        linearLayout1 = (LinearLayout)findViewById(R.id.ll1);

        linearLayout2 = (LinearLayout)findViewById(R.id.ll2);



        imageViewback = (ImageView)findViewById(R.id.form_Back);
        // The toolbar back arrow clears the inputs and asks before discarding a non-empty slip.
        imageViewback.setOnClickListener(this::clearClicked);

        // Extras are read before any view logic below, which branches on them.
        gmpos = getIntent().getStringExtra("gmpos");
        gmtype = getIntent().getStringExtra("gmtype");
        subgmtype = getIntent().getStringExtra("subgmtype");

        gmnm = getIntent().getStringExtra("gmnm");
        walletText = getIntent().getStringExtra("wallet");

        radioGroup = (RadioGroup)findViewById(R.id.rg);
        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        editor = settings.edit();

        buttonSubmit = (Button)findViewById(R.id.btn_submit);
        editTextPoints = (EditText)findViewById(R.id.editText_points);
        buildPointChips();

        buttonAdd = (Button)findViewById(R.id.btn_add);

        editTextNumber = (AutoCompleteTextView)findViewById(R.id.editText_digit);
        // Focus starts on the number field. Forms that hide it get focus moved later by
        // focusFirstEmptyField.
        editTextNumber.getText().clear();
        editTextNumber.requestFocus();

        radioButtonOpen = (RadioButton)findViewById(R.id.rb_coldfusion);
        radioButtonClose = (RadioButton)findViewById(R.id.rb_flex);

        cardViewe = (CardView)findViewById(R.id.cardbe);
        cardViewo = (CardView)findViewById(R.id.cardao);
        // Both choice cards start hidden; only Odd Even and Red Jodi show them.
        cardViewe.setVisibility(View.GONE);
        cardViewo.setVisibility(View.GONE);
        textViewo = (TextView)findViewById(R.id.tvacardo);
        textViewe = (TextView)findViewById(R.id.tvbcarde);
        textViewo1 = (TextView)findViewById(R.id.ivd1o);
        textViewe1 = (TextView)findViewById(R.id.ivd2e);
        textViewName = (TextView)findViewById(R.id.tvNameGame);
        textViewSangam = (TextView)findViewById(R.id.tv_type_sangam);

        textViewTitle = (TextView)findViewById(R.id.tooltitlegamepoint);
        textViewTitle.setSelected(true);

        textViewWallet = (TextView)findViewById(R.id.wallet_balance_setGamept);
        // Starline and Jackpot pass their draw time; other markets pass their game position.
        final boolean starline = (gmnm != null && (gmnm.contains("Starline") || gmnm.equals("Jackpot")));
        // The clock gets the Open radio as a callback plus either the market position or the draw
        // time, depending on the market kind.
        betClock = new BetClock((TextView) findViewById(R.id.bet_clock), this::isOpenRadioChecked,
                starline ? null : gmpos,
                starline ? getIntent().getStringExtra("gmtime") : null);
        textViewOe = (TextView)findViewById(R.id.tv_oenum);
        textViewOe.setVisibility(View.GONE);
        // The balance shown comes from the "wallet" extra, while the wallet field below comes from
        // stored preferences.
        WalletText.show(textViewWallet, walletText);

        checkBox_sp = (CheckBox)findViewById(R.id.cb_sp);
        checkBox_dp = (CheckBox)findViewById(R.id.cb_dp);
        checkBox_tp = (CheckBox)findViewById(R.id.cb_tp);

        // Checkboxes start hidden; subtypes 6 and 30 show them.
        checkBox_sp.setVisibility(View.GONE);
        checkBox_dp.setVisibility(View.GONE);
        checkBox_tp.setVisibility(View.GONE);
       etChoiceLeft = (EditText) findViewById(R.id.et_choice_left);
        etChoiceMid = (EditText) findViewById(R.id.et_choice_mid);
        etChoiceRight = (EditText) findViewById(R.id.et_choice_right);

        jd_spinner = findViewById(R.id.jd_spinner);
        editText_close_ank = findViewById(R.id.editText_close_ank);
        linearLayout_closeAnk = findViewById(R.id.ll_close_ank);
        textViewCloseAnkLabel = findViewById(R.id.tv_close_ank_label);
        // Spinner starts hidden; only Family Jodi shows it.
        jd_spinner.setVisibility(View.GONE);
        try {
            // The stored wallet is parsed first. An empty or non-numeric value throws before
            // "umob" and "usessid" are read, so mobile and sessionId stay null and wallet stays 0.
            wallet = Float.parseFloat(settings.getString("wallet", ""));
            balance = Float.parseFloat(settings.getString("wallet", ""));
            mobile = settings.getString("umob", "");
            sessionId = settings.getString("usessid", "");
        } catch(NumberFormatException e) {
            e.printStackTrace();
        }
        recyclerView = (RecyclerView)findViewById(R.id.game_list);
        recyclerView.setNestedScrollingEnabled(false);
        // Bids are listed top to bottom, one per row.
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built over betlist itself and is not attached here; addBid attaches it
        // after the first add.
        adapter = new AdptPlayGames(this, betlist, buttonSubmit);
        adapter.setClickListener(this);
        // Newest-first only for the bulk subtypes 12, 15, 18 and 19, which add bids one digit at a
        // time. addBid then marks the new rows and scrolls to the top.
        adapter.setNewestFirst("12".equals(subgmtype) || "15".equals(subgmtype)
                || "18".equals(subgmtype) || "19".equals(subgmtype));

        // Even card runs evenChoice and odd card runs oddChoice; both record the choice in
        // choicemode for addBid.
        cardViewe.setOnClickListener(this::evenChoice);
        cardViewo.setOnClickListener(this::oddChoice);

        // Exact names only. Open is checked while hidden, so addBid takes the open branch.
        if (gmnm.equals("Starline") || gmnm.equals("Jackpot")) {
            radioButtonOpen.setVisibility(View.GONE);
            radioButtonClose.setVisibility(View.GONE);
            radioButtonOpen.setChecked(true);
        }
        // Per-subtype reaction to the number field. Bulk and pad subtypes auto-add once the number
        // reaches its length. Fixed-length subtypes move focus to points. Pana and jodi subtypes
        // clear input that is not in the lists.
        editTextNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() >= 0) {
                   // Single Digit Bulk: each typed digit becomes a bid straight away.
                   if (subgmtype.equals("12")) {
                        if (editTextNumber.getText().length() == 1) {
                            // The slip size is recorded and the points text saved before
                            // performClick runs addBid, because addBid clears both fields.
                            // performClick calls the listener even though the add button is
                            // hidden. Recursion ends there: clearing the number fires this watcher
                            // again with no text, which matches no branch.
                            int before = betlist.size();
                            String keptPoints = editTextPoints.getText().toString();
                            buttonAdd.performClick();
                            editTextNumber.getText().clear();
                            // Putting the saved points back lets the user type digit after digit
                            // at the same amount.
                            if (!keptPoints.isEmpty()) {
                                editTextPoints.setText(keptPoints);
                                editTextPoints.setSelection(editTextPoints.getText().length());
                            }
                            // A grown slip means the bid went in, so focus returns to the number
                            // for the next digit. Otherwise addBid refused it, usually for missing
                            // or low points, and focus goes to points. The typed digit is cleared
                            // either way.
                            if (betlist.size() > before) {
                                editTextNumber.requestFocus();
                            } else {
                                editTextPoints.requestFocus();
                            }
                        }
                    } else if (subgmtype.equals("13")) {
                        // All in one: three characters move focus to points. One or two characters
                        // wait for the user, and addBid sorts digit, jodi or pana by length.
                        if (editTextNumber.getText().length() == 3) {
                            editTextPoints.requestFocus();
                        }

                    } else if (subgmtype.equals("21")) {
                        // Family Pana: a full three-digit pana moves focus to points; addBid
                        // validates it.
                        if (editTextNumber.getText().length() == 3) {
                            editTextPoints.requestFocus();
                        }

                    } else if (subgmtype.equals("14")) {
                        // Jodi Count: one digit moves focus to points.
                        if (editTextNumber.getText().length() == 1) {
                            editTextPoints.requestFocus();
                        }

                    } else if (subgmtype.equals("15")) {
                        // Jodi Bulk: each two-digit jodi is added at once, with the same save, add
                        // and restore steps as Single Digit Bulk.
                        if (editTextNumber.getText().length() == 2) {
                            int before = betlist.size();
                            String keptPoints = editTextPoints.getText().toString();
                            buttonAdd.performClick();
                            editTextNumber.getText().clear();
                            if (!keptPoints.isEmpty()) {
                                editTextPoints.setText(keptPoints);
                                editTextPoints.setSelection(editTextPoints.getText().length());
                            }
                            if (betlist.size() > before) {
                                editTextNumber.requestFocus();
                            } else {
                                editTextPoints.requestFocus();
                            }
                        }
                    } else if (subgmtype.equals("18")) {
                        // Single Pana Bulk: each digit is added at once. addBid turns it into
                        // every single pana whose digit sum ends in that digit.
                        if (editTextNumber.getText().length() == 1) {
                            int before = betlist.size();
                            String keptPoints = editTextPoints.getText().toString();
                            buttonAdd.performClick();
                            editTextNumber.getText().clear();
                            if (!keptPoints.isEmpty()) {
                                editTextPoints.setText(keptPoints);
                                editTextPoints.setSelection(editTextPoints.getText().length());
                            }
                            if (betlist.size() > before) {
                                editTextNumber.requestFocus();
                            } else {
                                editTextPoints.requestFocus();
                            }
                        }
                    } else if (subgmtype.equals("22") || subgmtype.equals("23") || subgmtype.equals("1")) {
                        // SP Common, DP Common and Single Digit: one digit is added at once. Taps
                        // on the digit pad arrive here through setText.
                        if (editTextNumber.getText().length() == 1) {
                            int before = betlist.size();
                            String keptPoints = editTextPoints.getText().toString();
                            buttonAdd.performClick();
                            editTextNumber.getText().clear();
                            if (!keptPoints.isEmpty()) {
                                editTextPoints.setText(keptPoints);
                                editTextPoints.setSelection(editTextPoints.getText().length());
                            }
                            if (betlist.size() > before) {
                                editTextNumber.requestFocus();
                            } else {
                                editTextPoints.requestFocus();
                            }
                        }
                    } else if (subgmtype.equals("19")) {
                        // Double Pana Bulk: each digit becomes every double pana whose digit sum
                        // ends in it.
                        if (editTextNumber.getText().length() == 1) {
                            int before = betlist.size();
                            String keptPoints = editTextPoints.getText().toString();
                            buttonAdd.performClick();
                            editTextNumber.getText().clear();
                            if (!keptPoints.isEmpty()) {
                                editTextPoints.setText(keptPoints);
                                editTextPoints.setSelection(editTextPoints.getText().length());
                            }
                            if (betlist.size() > before) {
                                editTextNumber.requestFocus();
                            } else {
                                editTextPoints.requestFocus();
                            }
                        }
                    } else if (subgmtype.equals("20")) {
                        // Two Digit Pana: each two-digit entry becomes ten panas through
                        // twoDigitPanas.
                        if (editTextNumber.getText().length() == 2) {
                            int before = betlist.size();
                            String keptPoints = editTextPoints.getText().toString();
                            buttonAdd.performClick();
                            editTextNumber.getText().clear();
                            if (!keptPoints.isEmpty()) {
                                editTextPoints.setText(keptPoints);
                                editTextPoints.setSelection(editTextPoints.getText().length());
                            }
                            if (betlist.size() > before) {
                                editTextNumber.requestFocus();
                            } else {
                                editTextPoints.requestFocus();
                            }
                        }

                    } else if (TWO_FIELD_TYPES.contains(subgmtype)) {
                        // Two-field subtypes advance only when the field is full to its filter
                        // length and, for three-digit fields, holds a valid pana. Example: Cycle
                        // Jodi has a limit of 10, so it advances after ten digits; shorter input
                        // waits for the keyboard's action key.
                        int mx = getMaxLength(editTextNumber);
                        if (mx > 0 && editTextNumber.getText().length() == mx
                                && entryOk(editTextNumber, mx)) {
                            advanceFrom(editTextNumber);
                        }

                    } else if (Integer.parseInt(subgmtype) == 3 && !CheckSingle() && editTextNumber.getText().length() > 2) {
                        // Single Pana: a complete entry not in getSinglePana is wiped and flagged.
                        // The invalid checks come before the advance branches further down, so
                        // those only run for entries that passed.
                        editTextNumber.getText().clear();
                        editTextNumber.setError("Not a single pana");

                    } else if (Integer.parseInt(subgmtype) == 4 && !CheckDouble() && editTextNumber.getText().length() > 2) {
                        // Double Pana: a complete entry not in getDoublePanna is wiped and
                        // flagged.
                        editTextNumber.getText().clear();
                        editTextNumber.setError("Not a double pana");

                    } else if (Integer.parseInt(subgmtype) == 5 && !CheckTriple() && editTextNumber.getText().length() > 2) {
                        // Triple Pana: a complete entry not in getTriplePana is wiped and flagged.
                        editTextNumber.getText().clear();
                        editTextNumber.setError("Not a triple pana");

                    } else if (Integer.parseInt(subgmtype) == 1 && editTextNumber.getText().length() > 0) {
                        editTextPoints.requestFocus();
                    } else if (Integer.parseInt(subgmtype) == 2  && !CheckJodi() && editTextNumber.getText().length() > 1) {
                        // Jodi: two characters that are not 00 to 99 are wiped.
                        editTextNumber.getText().clear();
                        editTextNumber.setError("Not a valid jodi (00-99)");
                    } else if (Integer.parseInt(subgmtype) == 6  && editTextNumber.getText().length() > 1) {
                        editTextNumber.getText().clear();

                    } else if (Integer.parseInt(subgmtype) == 7  && editTextNumber.getText().length() > 9) {
                        editTextNumber.getText().clear();

                    } else if (Integer.parseInt(subgmtype) == 8  && editTextNumber.getText().length() > 9) {
                        editTextNumber.getText().clear();

                    } else if (Integer.parseInt(subgmtype) == 3 && editTextNumber.getText().length() > 2) {
                        // Reached only after the list check above passed, so a complete valid pana
                        // moves focus to points. Subtypes 4, 5 and 2 follow the same pattern
                        // below.
                        editTextPoints.requestFocus();
                    } else if (Integer.parseInt(subgmtype) == 4 && editTextNumber.getText().length() > 2) {
                        editTextPoints.requestFocus();
                    } else if (Integer.parseInt(subgmtype) == 5 && editTextNumber.getText().length() > 2) {
                        editTextPoints.requestFocus();
                    } else if (Integer.parseInt(subgmtype) == 2  && editTextNumber.getText().length() > 1) {
                        editTextPoints.requestFocus();

            }else if (Integer.parseInt(subgmtype) == 6  && editTextNumber.getText().length() > 0) {
                        // SP DP TP: the single ank moves focus to points.
                        editTextPoints.requestFocus();
            }else if (Integer.parseInt(subgmtype) == 7  && editTextNumber.getText().length() > 9) {
                        editTextPoints.requestFocus();
                    } else if (Integer.parseInt(subgmtype) == 8  && editTextNumber.getText().length() > 9) {
                        editTextPoints.requestFocus();
                    }

                }
            }
        });
        // Second field: once full to its filter length, and valid if it is three digits long,
        // focus jumps to points with the cursor at the end.
        editText_close_ank.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                int mx = getMaxLength(editText_close_ank);
                if (mx > 0 && s.length() == mx && entryOk(editText_close_ank, mx)) {
                    editTextPoints.requestFocus();
                    editTextPoints.setSelection(editTextPoints.getText().length());
                }
            }
        });

        if (TWO_FIELD_TYPES.contains(subgmtype) || subgmtype.equals("7") || subgmtype.equals("8")) {
            // With IME_ACTION_NEXT the keyboard's action key fires the editor-action handlers
            // below and focus can move on.
            editTextNumber.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        // Next on the second field and on the three choice fields lets the action key move through
        // the form in order.
        editText_close_ank.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etChoiceLeft.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etChoiceMid.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        etChoiceRight.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        // Number field: its handler advances only for the two-field and motor subtypes and
        // declines the rest.
        editTextNumber.setOnEditorActionListener(this::numberEditorAction);
        // Second field: its handler validates a pana and then moves to points.
        editText_close_ank.setOnEditorActionListener(this::closeAnkEditorAction);
        // Each choice field's handler moves focus one step on: left to middle, middle to right,
        // right to points.
        etChoiceLeft.setOnEditorActionListener(this::choiceMidEditorAction);
        etChoiceMid.setOnEditorActionListener(this::choiceRightEditorAction);
        etChoiceRight.setOnEditorActionListener(this::pointsEditorAction);

        // For subtypes 2 to 8, typing points before the number is complete clears both fields and
        // sends the user back to the number. Example: Jodi with "4" typed, then points "1", leaves
        // both empty.
        editTextPoints.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(s.length() >= 0) {
                   // Jodi needs two digits, and Single, Double and Triple Pana need three.
                   if (subgmtype.equals("2") && editTextNumber.getText().toString().length() < 2) {
                        editTextNumber.getText().clear();
                        editTextPoints.getText().clear();
                        editTextNumber.requestFocus();

                    } else if (subgmtype.equals("3") && editTextNumber.getText().toString().length() < 3) {
                        editTextNumber.getText().clear();
                        editTextPoints.getText().clear();
                        editTextNumber.requestFocus();
                    } else if (subgmtype.equals("4") && editTextNumber.getText().toString().length() < 3) {
                        editTextNumber.getText().clear();
                        editTextPoints.getText().clear();
                        editTextNumber.requestFocus();
                    } else if (subgmtype.equals("5") && editTextNumber.getText().toString().length() < 3) {
                        editTextNumber.getText().clear();
                        editTextPoints.getText().clear();
                        editTextNumber.requestFocus();

                    } else if (subgmtype.equals("6") && editTextNumber.getText().toString().length() < 1) {
                        // SP DP TP only needs its number to be non-empty.
                        editTextNumber.getText().clear();
                        editTextPoints.getText().clear();
                        editTextNumber.requestFocus();

                    } else if (subgmtype.equals("7") && editTextNumber.getText().toString().length() < 4) {
                        // Motors need at least four digits before points are accepted.
                        editTextNumber.getText().clear();
                        editTextPoints.getText().clear();
                        editTextNumber.requestFocus();
                        editTextNumber.setError("Minimum 4 numbers");
                    } else if (subgmtype.equals("8") && editTextNumber.getText().toString().length() < 4) {
                        editTextNumber.getText().clear();
                        editTextPoints.getText().clear();
                        editTextNumber.requestFocus();
                        editTextNumber.setError("Minimum 4 numbers");
                    }
                }
            }
        });
        // The points field's action key returns to the number field for Single Digit Bulk only.
        editTextPoints.setOnEditorActionListener(this::bulkEditorAction);

        // For gmtype "jd" the Close radio is checked while Open is hidden, so addBid takes the
        // close branch.
        if(gmtype.equals("jd")) {
            radioButtonOpen.setVisibility(View.GONE);
            radioButtonClose.setChecked(true);
        }

        // Shapes the form per subtype: title text, label, number length and visibility of cards,
        // spinner, second field, pad and checkboxes. Subtypes that hide Close leave addBid only
        // the open branch.
        switch (subgmtype) {
            case "1":
                // Single Digit uses the digit pad; ll1 is hidden and each pad tap adds a bid
                // through the number watcher.
                textViewTitle.setText(gmnm + " - Single Digit");
                textViewName.setText("Single Digit : ");
                length = 1;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                buttonAdd.setVisibility(View.GONE);
                movePointsRowOnTop();
                setupSpCommonPad();
                break;
            case "2":
                // Jodi: the number field suggests 00 to 99 after one typed character.
                radioButtonClose.setVisibility(View.GONE);
                textViewTitle.setText(gmnm + " - Jodi");
                textViewName.setText("Jodi : ");
                length = 2;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                suggestjodi();
                break;
            case "3":
                textViewTitle.setText(gmnm + " - Single Pana");
                textViewName.setText("Single Pana : ");
                length = 3;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                // Single Pana suggests the single-pana list; the number watcher rejects anything
                // outside it.
                suggestsingle();
                break;
            case "4":
                textViewTitle.setText(gmnm + " - Double Pana");
                textViewName.setText("Double Pana : ");
                length = 3;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                suggestdouble();
                break;
            case "5":
                textViewTitle.setText(gmnm + " - Triple Pana");
                textViewName.setText("Triple Pana : ");
                length = 3;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                suggesttriple();
                break;
            case "6":
                // SP DP TP: one ank plus the checked lists; addBid adds every chosen pana whose
                // digit sum ends in the ank.
                textViewTitle.setText(gmnm + " - SP DP TP");
                textViewName.setText("SP DP TP : ");
                checkBox_sp.setVisibility(View.VISIBLE);
                checkBox_dp.setVisibility(View.VISIBLE);
                checkBox_tp.setVisibility(View.VISIBLE);
                length = 1;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                suggestsingle();
                break;
            case "7":
                // SP Motor takes up to nine digits; addBid bids every single pana built from them.
                textViewTitle.setText(gmnm + " - SP Motor");
                textViewName.setText("Single Pana : ");
                length = 9;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                break;
            case "8":
                // DP Motor takes up to nine digits; addBid bids every double pana built from them.
                textViewTitle.setText(gmnm + " - DP Motor");
                textViewName.setText("Double Pana : ");
                length = 9;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                break;
            case "9":
                // Odd Even: no number; the two cards choose the digit set and addBid needs only
                // points.
                textViewTitle.setText(gmnm + " - Odd Even");
                textViewName.setVisibility(View.GONE);
                textViewOe.setVisibility(View.VISIBLE);
                setChoiceInfo(getString(R.string.oe_prompt));
                cardViewe.setVisibility(View.VISIBLE);
                cardViewo.setVisibility(View.VISIBLE);
                editTextNumber.setVisibility(View.GONE);
                break;
            case "10":
                // Family Jodi: no number field. The add button appears only once a real spinner
                // entry is chosen.
                radioButtonClose.setVisibility(View.GONE);
                textViewTitle.setText(gmnm + " - Family Jodi");
                textViewName.setVisibility(View.GONE);
                jd_spinner.setVisibility(View.VISIBLE);
                linearLayout5.setVisibility(View.VISIBLE);
                buttonAdd.setVisibility(View.GONE);
                editTextNumber.setVisibility(View.GONE);
                // Position 0 is a placeholder; onItemSelected hides the add button while it is
                // selected.
                elements.add("--- Select Bid ---");
                elements.add("12");
                elements.add("13");
                elements.add("14");
                elements.add("15");
                elements.add("23");
                elements.add("24");
                elements.add("25");
                elements.add("34");
                elements.add("35");
                elements.add("45");
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, elements);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                jd_spinner.setOnItemSelectedListener(this);
                jd_spinner.setAdapter(adapter);

                break;
            case "11":
                // Red Jodi reuses the Odd Even cards: "R" on the odd card for the ten double
                // jodis, "C" on the even card for the ten cut jodis.
                radioButtonClose.setVisibility(View.GONE);
                textViewTitle.setText(gmnm + " - Red Jodi");
                textViewName.setVisibility(View.GONE);
                textViewOe.setVisibility(View.VISIBLE);
                setChoiceInfo(getString(R.string.rj_prompt));
                cardViewe.setVisibility(View.VISIBLE);
                textViewo1.setText("R");
                textViewo.setText(getString(R.string.rj_red));
                textViewe.setText(getString(R.string.rj_cut));
                textViewe1.setText("C");
                cardViewo.setVisibility(View.VISIBLE);
                editTextNumber.setVisibility(View.GONE);
                break;
            case "12":
                // Single Digit Bulk starts on points. Next on points jumps to the number field,
                // whose watcher adds a bid per digit.
                textViewTitle.setText(gmnm + " - Single Digit Bulk");
                textViewName.setText("Single Digit Bulk : ");
                length = 1;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                buttonAdd.setVisibility(View.GONE);
                editTextPoints.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                movePointsRowOnTop();
                editTextPoints.requestFocus();
                break;
            case "13":
                // All in one accepts one to three characters; addBid picks the code from the
                // length.
                textViewTitle.setText(gmnm + " - All in one");
                textViewName.setText("All in one : ");
                length = 3;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                break;
            case "14":
                radioButtonClose.setVisibility(View.GONE);
                // Jodi Count: one ank, expanded by jodiCountList.
                textViewTitle.setText(gmnm + " - Jodi Count");
                textViewName.setText("Jodi Count : ");
                length = 1;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                break;
            case "15":
                radioButtonClose.setVisibility(View.GONE);
                // Jodi Bulk: points first, then each two-digit jodi is added as it is typed.
                textViewTitle.setText(gmnm + " - Jodi Bulk");
                textViewName.setText("Jodi Bulk : ");
                length = 2;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                buttonAdd.setVisibility(View.GONE);
                editTextPoints.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                movePointsRowOnTop();
                editTextPoints.requestFocus();
                break;
            case "16":
                radioButtonClose.setVisibility(View.GONE);
                // Cycle Jodi: both fields take up to ten digits. addBid pairs every open digit
                // with every close digit.
                textViewTitle.setText(gmnm + " - Cycle Jodi");
                textViewName.setText("Enter Open Ank : ");
                linearLayout_closeAnk.setVisibility(View.VISIBLE);
                length = 10;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                editText_close_ank.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(10)
                });
                break;
            case "17":
                radioButtonClose.setVisibility(View.GONE);
                // Digit based Jodi: one left digit and one right digit, each given a one-character
                // limit.
                textViewTitle.setText(gmnm + " - Digit based Jodi");
                textViewName.setText("Left digit : ");
                linearLayout_closeAnk.setVisibility(View.VISIBLE);
                textViewCloseAnkLabel.setText("Right digit : ");
                length = 1;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                editText_close_ank.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(1)
                });
                break;
            case "18":
                // Single Pana Bulk takes one digit per bid, with points entered first.
                textViewTitle.setText(gmnm + " - Single Pana Bulk");
                textViewName.setText("Single Pana Bulk : ");
                length = 1;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                buttonAdd.setVisibility(View.GONE);
                editTextPoints.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                movePointsRowOnTop();
                editTextPoints.requestFocus();
                break;
            case "19":
                // Double Pana Bulk takes one digit per bid, with points entered first.
                textViewTitle.setText(gmnm + " - Double Pana Bulk");
                textViewName.setText("Double Pana Bulk : ");
                length = 1;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                buttonAdd.setVisibility(View.GONE);
                editTextPoints.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                movePointsRowOnTop();
                editTextPoints.requestFocus();
                break;
            case "20":
                // Two Digit Pana takes two digits, each entry expanding to ten panas.
                textViewTitle.setText(gmnm + " - Two Digit Pana");
                textViewName.setText("Two Digit Pana : ");
                length = 2;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                buttonAdd.setVisibility(View.GONE);
                editTextPoints.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                movePointsRowOnTop();
                editTextPoints.requestFocus();
                break;
            case "21":
                // Family Pana takes one three-digit pana; addBid validates it against the lists.
                textViewTitle.setText(gmnm + " - Family Pana");
                textViewName.setText("Family Pana : ");
                length = 3;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                break;
            case "22":
                // SP Common uses the digit pad; each tap adds every single pana containing the
                // tapped digit.
                textViewTitle.setText(gmnm + " - SP Common");
                textViewName.setText("SP Common : ");
                length = 1;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                buttonAdd.setVisibility(View.GONE);
                movePointsRowOnTop();

                setupSpCommonPad();
                break;
            case "23":
                // DP Common uses the same pad with the double-pana list.
                textViewTitle.setText(gmnm + " - DP Common");
                textViewName.setText("DP Common : ");
                length = 1;
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(length)
                });
                buttonAdd.setVisibility(View.GONE);
                movePointsRowOnTop();

                setupSpCommonPad();
                break;
            case "24":
                radioButtonClose.setVisibility(View.GONE);
                // Half Sangam A: pana in the number field, ank in the second field.
                textViewTitle.setText(gmnm + " - Half Sangam A");
                linearLayout_closeAnk.setVisibility(View.VISIBLE);
                applySangamMode(false);
                break;
            case "25":
                radioButtonClose.setVisibility(View.GONE);
                textViewTitle.setText(gmnm + " - Full Sangam");
                // Full Sangam: both fields take a three-digit pana.
                textViewName.setText("Open Pana : ");
                linearLayout_closeAnk.setVisibility(View.VISIBLE);
                textViewCloseAnkLabel.setText("Close Pana : ");
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(3)
                });
                editText_close_ank.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(3)
                });
                break;
            case "26":
                radioButtonClose.setVisibility(View.GONE);
                // Half Sangam B: ank in the number field, pana in the second field.
                textViewTitle.setText(gmnm + " - Half Sangam B");
                linearLayout_closeAnk.setVisibility(View.VISIBLE);
                applySangamMode(true);
                break;
            case "27":
                radioButtonClose.setVisibility(View.GONE);
                // Family Sangam: two panas, each expanded to its family in addBid.
                textViewTitle.setText(gmnm + " - Family Sangam");
                textViewName.setText("Open Pana : ");
                linearLayout_closeAnk.setVisibility(View.VISIBLE);
                textViewCloseAnkLabel.setText("Close Pana : ");
                editTextNumber.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(3)
                });
                editText_close_ank.setFilters(new InputFilter[]{
                        new InputFilter.LengthFilter(3)
                });
                break;
            case "28":
                radioButtonClose.setVisibility(View.GONE);
                // Family Half Sangam A: pana then ank, with the pana expanded to its family.
                textViewTitle.setText(gmnm + " - Family Half Sangam A");
                linearLayout_closeAnk.setVisibility(View.VISIBLE);
                applySangamMode(false);
                break;
            case "29":
                radioButtonClose.setVisibility(View.GONE);
                // Family Half Sangam B: ank then pana, with the pana expanded to its family.
                textViewTitle.setText(gmnm + " - Family Half Sangam B");
                linearLayout_closeAnk.setVisibility(View.VISIBLE);
                applySangamMode(true);
                break;
            case "30":
                // Choice Pana: the three digit-set fields replace the number field, and Generate
                // builds every matching pana from the checked lists.
                textViewTitle.setText(gmnm + " - Choice Pana SP DP TP");
                textViewName.setVisibility(View.GONE);
                editTextNumber.setVisibility(View.GONE);
                checkBox_sp.setVisibility(View.VISIBLE);
                checkBox_dp.setVisibility(View.VISIBLE);
                checkBox_tp.setVisibility(View.VISIBLE);
                findViewById(R.id.ll_choice).setVisibility(View.VISIBLE);
                buttonAdd.setText("Generate");
                movePointsRowOnTop();
                // After movePointsRowOnTop, ll1 is hidden and the choice row is anchored under
                // ll2, with the button under it. Each new BELOW rule replaces the earlier anchor.
                linearLayout1.setVisibility(View.GONE);
                View choice = findViewById(R.id.ll_choice);
                RelativeLayout.LayoutParams clp =
                        (RelativeLayout.LayoutParams) choice.getLayoutParams();
                clp.addRule(RelativeLayout.BELOW, R.id.ll2);
                choice.setLayoutParams(clp);
                RelativeLayout.LayoutParams blp =
                        (RelativeLayout.LayoutParams) buttonAdd.getLayoutParams();
                blp.addRule(RelativeLayout.BELOW, R.id.ll_choice);
                buttonAdd.setLayoutParams(blp);
                break;
        }

        TextView toolbarSub = (TextView) findViewById(R.id.tool_subtitle_gamepoint);
        // Splits "<market> - <game>" at the last " - ". Example: "ABC - Single Pana" gives the
        // title "Single Pana" and the subtitle "ABC". Titles without the separator give -1 and are
        // left whole.
        String fullTitle = textViewTitle.getText().toString();
        int sep = fullTitle.lastIndexOf(" - ");
        if (sep > 0 && toolbarSub != null) {
            textViewTitle.setText(fullTitle.substring(sep + 3));
            toolbarSub.setText(fullTitle.substring(0, sep));
        }
        textViewTitle.setSelected(true);
        if (toolbarSub != null) toolbarSub.setSelected(true);

        // The open/close row is removed when neither radio is visible, as for Starline, Jackpot
        // and the subtypes that hide Close on a "jd" game.
        View sgp = findViewById(R.id.linlaysgp);
        if (sgp != null && radioButtonOpen.getVisibility() != View.VISIBLE
                && radioButtonClose.getVisibility() != View.VISIBLE) {
            sgp.setVisibility(View.GONE);
        }

        // Posted so it runs once the views are attached and laid out, when isShown reflects the
        // visibility set above.
        editTextNumber.post(this::focusFirstEmptyField);

        // Add and submit are wired last, after every view they read has been configured.
        buttonAdd.setOnClickListener(this::addBid);
        buttonSubmit.setOnClickListener(this::submitBids);

    }

    private static void dismissDialog(androidx.appcompat.app.AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    // Acts only when the number field is not on screen, as in subtypes 9, 10, 11 and 30. Focus
    // goes to the left choice field if it is shown, otherwise to points.
    void focusFirstEmptyField() {
        if (!editTextNumber.isShown()) {
            if (etChoiceLeft.isShown()) {
                etChoiceLeft.requestFocus();
            } else if (editTextPoints.isShown()) {
                editTextPoints.requestFocus();
            }
        }
    }

    // Turns the number row into a ten-key pad for subtypes 1, 22 and 23. The hint matches what a
    // tap adds. The bid list is anchored under the pad.
    private void setupSpCommonPad() {
        linearLayout1.setVisibility(View.GONE);
        LinearLayout pad = findViewById(R.id.sp_pad);
        pad.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.sp_pad_hint)).setText(subgmtype.equals("1")
                ? "Tap a number to place a single digit"
                : subgmtype.equals("23")
                ? "Tap a number — adds all its double panas"
                : "Tap a number — adds all its single panas");
        // The bids list sits below the pad.
        RelativeLayout.LayoutParams rp =
                (RelativeLayout.LayoutParams) recyclerView.getLayoutParams();
        rp.addRule(RelativeLayout.BELOW, R.id.sp_pad);
        recyclerView.setLayoutParams(rp);
        final int[] ids = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3,
                R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        final int[] badges = {R.id.badge_0, R.id.badge_1, R.id.badge_2, R.id.badge_3,
                R.id.badge_4, R.id.badge_5, R.id.badge_6, R.id.badge_7, R.id.badge_8, R.id.badge_9};
        // Each key writes its digit into the hidden number field. The number watcher auto-adds
        // through performClick, and this handler sees the result by comparing the slip size.
        for (int k = 0; k <= 9; k++) {
            final String num = String.valueOf(k);
            final int slot = k;
            findViewById(ids[k]).setOnClickListener(v -> {
                hideKeyboard();
                int before = betlist.size();
                // Points are read before setText, because addBid clears the field during the add.
                String keptPoints = editTextPoints.getText().toString().trim();
                editTextNumber.setText(num);
                // Only a tap that added bids lights the key and updates its badge. The points are
                // added once per tap, not once per generated pana. Example: two taps on 3 at 10
                // show 20.
                if (betlist.size() > before) {
                    int points = 0;
                    // Unparseable or decimal points count as 0 on the badge.
                    try { points = Integer.parseInt(keptPoints); } catch (Exception ignored) {}
                    spcPoints[slot] += points;
                    v.setSelected(true);// stays lit with the slot's accrued total
                    TextView badge = findViewById(badges[slot]);
                    badge.setText(String.valueOf(spcPoints[slot]));
                    badge.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    // Clears the pad after a submission: counters to 0, keys unlit, badges hidden, points emptied.
    // Returns early when no pad is visible.
    private void resetSpCommonPad() {
        View pad = findViewById(R.id.sp_pad);
        if (pad == null || pad.getVisibility() != View.VISIBLE) return;
        Arrays.fill(spcPoints, 0);
        final int[] ids = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3,
                R.id.key_4, R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
        final int[] badges = {R.id.badge_0, R.id.badge_1, R.id.badge_2, R.id.badge_3,
                R.id.badge_4, R.id.badge_5, R.id.badge_6, R.id.badge_7, R.id.badge_8, R.id.badge_9};
        for (int k = 0; k <= 9; k++) {
            View key = findViewById(ids[k]);
            if (key != null) key.setSelected(false);
            View badge = findViewById(badges[k]);
            if (badge != null) badge.setVisibility(View.GONE);
        }
        editTextPoints.getText().clear();
    }

    // Points accrued per pad key, indexed by digit 0 to 9.
    private final int[] spcPoints = new int[10];

    // Resets the letter spacing and caps that onItemSelected applies to the same view.
    private void setChoiceInfo(String text) {
        textViewOe.setText(text);
        textViewOe.setLetterSpacing(0f);
        textViewOe.setAllCaps(false);
    }

    // Highlights one card and dims the other: true lights the odd/R card, false lights the even/C
    // card. Label colours and elevations are inverted to match.
    private void paintChoice(boolean ankLeft) {
        int inkPrimary = getColor(R.color.ds_on_surface);
        int surface = getColor(R.color.ds_surface);
        cardViewo.setCardBackgroundColor(ankLeft ? 0xFF001F4E : surface);
        cardViewe.setCardBackgroundColor(ankLeft ? surface : 0xFF001F4E);
        textViewo1.setTextColor(ankLeft ? 0xFFFFFFFF : 0xFF001F4E);
        textViewo.setTextColor(ankLeft ? 0xFFFFFFFF : inkPrimary);
        textViewe1.setTextColor(ankLeft ? 0xFF001F4E : 0xFFFFFFFF);
        textViewe.setTextColor(ankLeft ? inkPrimary : 0xFFFFFFFF);
        cardViewo.setCardElevation(ankLeft ? 10f : 1f);
        cardViewe.setCardElevation(ankLeft ? 1f : 10f);
    }

    // Shared editor-action step. Keys that are not Next, Done, Unspecified or Enter are declined.
    // The key-down half of Enter is consumed without moving, so one press moves focus once, on the
    // up event or the IME action.
    private boolean chainChoice(int actionId, KeyEvent event, EditText next) {
        if (!isGoOnKey(actionId, event)) return false;
        if (isKeyDown(event)) return true;
        if (next != null && next.isShown()) {
            next.requestFocus();
            next.setSelection(next.getText().length());
        }
        return true;
    }

    // An empty slot accepts any digit. Example: slot "12" with '2' matches, and with '5' does not.
    private static boolean choiceMatches(String slot, char ankDigit) {
        return slot.isEmpty() || slot.indexOf(ankDigit) >= 0;
    }

    // Keeps the first occurrence of each digit and drops everything else. Example: "3a33 1" gives
    // "31".
    private static String digitSet(String slot) {
        StringBuilder unique = new StringBuilder();
        for (int k = 0; k < slot.length(); k++) {
            char c = slot.charAt(k);
            if (c >= '0' && c <= '9' && unique.indexOf(String.valueOf(c)) < 0) {
                unique.append(c);
            }
        }
        return unique.toString();
    }

    // Adds every pana from the pool whose three positions match the left, middle and right digit
    // sets, with the current points and the given code. Example: left "1", middle "", right "9"
    // over singles yields 129, 139, 149, 159, 169, 179 and 189.
    private void addChoicePanas(List<String[]> out, List<String> pool,
                                String left, String mid, String right, String bidType) {
        String pointsText = editTextPoints.getText().toString();
        for (int k = 0; k < pool.size(); k++) {
            String pana = pool.get(k);
            if (pana.length() == 3
                    && choiceMatches(left, pana.charAt(0))
                    && choiceMatches(mid, pana.charAt(1))
                    && choiceMatches(right, pana.charAt(2))) {
                out.add(new String[]{pana, pointsText, bidType});
            }
        }
    }

    // Handed to BetClock as a method reference, so the clock reads the current radio state
    // whenever it asks.
    boolean isOpenRadioChecked() {
        return radioButtonOpen.isChecked();
    }

    // Exact membership tests of the number text against fixed lists; each call builds the list
    // again.
    private boolean CheckSingle() {
        ArrayList<String> singles = getSinglePana();
        return singles.contains(editTextNumber.getText().toString());
    }
    private boolean CheckDouble() {
        ArrayList<String> doubles = getDoublePanna();
        return doubles.contains(editTextNumber.getText().toString());
    }
    private boolean CheckTriple() {
        ArrayList<String> triples = getTriplePana();
        return triples.contains(editTextNumber.getText().toString());
    }
    private boolean CheckJodi() {
        ArrayList<String> jodis = getJD();
        return jodis.contains(editTextNumber.getText().toString());
    }

    // Fixed list of the 90 double panas. Each call returns a new ArrayList, so callers may change
    // it freely.
    public static ArrayList<String> getDoublePanna() {
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list,
                "100", "110", "166", "112", "113", "114", "115", "117", "116",
                "118", "119", "200", "229", "220", "122", "277", "133",
                "224", "144", "226", "155", "228", "300", "266", "177",
                "330", "188", "233", "199", "244", "227", "255", "337",
                "338", "339", "448", "223", "288", "225", "299", "335",
                "336", "355", "400", "366", "466", "377", "440", "388",
                "334", "344", "499", "445", "446", "447", "556", "449",
                "477", "559", "488", "399", "660", "599", "455", "500",
                "600", "557", "558", "577", "550", "588", "688", "779",
                "699", "799", "880", "566", "800", "667", "668", "669",
                "778", "788", "770", "889", "899", "700", "990", "900",
                "677");
        return list;
    }

    // All hundred two-digit jodis, 00 to 99, in order.
    public static ArrayList<String> getJD() {
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list,
                "00", "01", "02", "03", "04", "05", "06", "07", "08", "09",
                "10", "11", "12", "13", "14", "15", "16", "17", "18", "19",
                "20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
                "30", "31", "32", "33", "34", "35", "36", "37", "38", "39",
                "40", "41", "42", "43", "44", "45", "46", "47", "48", "49",
                "50", "51", "52", "53", "54", "55", "56", "57", "58", "59",
                "60", "61", "62", "63", "64", "65", "66", "67", "68", "69",
                "70", "71", "72", "73", "74", "75", "76", "77", "78", "79",
                "80", "81", "82", "83", "84", "85", "86", "87", "88", "89",
                "90", "91", "92", "93", "94", "95", "96", "97", "98", "99");
        return list;
    }

    // Fixed list of the 120 single panas, each with three different digits written with 0 sorted
    // last.
    public static ArrayList<String> getSinglePana() {
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list,
                "128", "129", "120", "130", "140", "123", "124", "125", "126",
                "127", "137", "138", "139", "149", "159", "150", "160",
                "134", "135", "136", "146", "147", "148", "158", "168",
                "169", "179", "170", "180", "145", "236", "156", "157",
                "167", "230", "178", "250", "189", "234", "190", "245",
                "237", "238", "239", "249", "240", "269", "260", "270",
                "235", "290", "246", "247", "248", "258", "259", "278",
                "279", "289", "280", "380", "345", "256", "257", "267",
                "268", "340", "350", "370", "470", "390", "346", "347",
                "348", "349", "359", "360", "369", "379", "389", "489",
                "480", "490", "356", "357", "358", "368", "378", "450",
                "460", "560", "570", "580", "590", "456", "367", "458",
                "459", "469", "479", "579", "589", "670", "680", "690",
                "457", "467", "468", "478", "569", "678", "679", "689",
                "789", "780", "790", "890", "567", "568", "578");
        return list;
    }

    // The ten triple panas, one per digit.
    public static ArrayList<String> getTriplePana() {
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list,
                "777", "444", "111", "888", "555", "222", "999", "666", "333", "000");
        return list;
    }

    private void suggestdouble() {
        ArrayAdapter<String> suggestions = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, getDoublePanna());
        // Threshold 1 opens the suggestion dropdown after the first character.
        editTextNumber.setThreshold(1);
        editTextNumber.setAdapter(suggestions);
    }

    private void suggestjodi() {
        ArrayAdapter<String> suggestions = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, getJD());
        editTextNumber.setThreshold(1);
        editTextNumber.setAdapter(suggestions);
    }

    private void suggestsingle() {
        ArrayAdapter<String> suggestions = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, getSinglePana());
        editTextNumber.setThreshold(1);
        editTextNumber.setAdapter(suggestions);
    }

    private void suggesttriple() {
        ArrayAdapter<String> suggestions = new ArrayAdapter<>(this, android.R.layout.select_dialog_item, getTriplePana());
        editTextNumber.setThreshold(1);
        editTextNumber.setAdapter(suggestions);
    }

    /** Count of distinct digits in a pana: 3 = Single, 2 = Double, 1 = Triple. */
    public static int panaType(String pana) {
        // Counts distinct characters. Example: "123" gives 3, "100" gives 2, "000" gives 1. addBid
        // maps 3, 2 and 1 to the SP, DP and TP codes.
        HashSet<Character> digits = new HashSet<>();
        for (int i = 0; i < pana.length(); i++) {
            digits.add(pana.charAt(i));
        }
        return digits.size();
    }

    public static boolean isValidPana(String pana) {
        // Anything that is not exactly three digits is rejected first. With 0 read as 10, "120"
        // passes (1 ≤ 2 ≤ 10), while "102" fails (10 > 2) and so does "210".
        if (pana == null || !pana.matches("\\d{3}")) return false;
        int a = pana.charAt(0) - '0';
        int b = pana.charAt(1) - '0';
        int c = pana.charAt(2) - '0';
        // Non-decreasing read left to right with 0 as 10: "120","100","000".
        return (a == 0 ? 10 : a) <= (b == 0 ? 10 : b)
                && (b == 0 ? 10 : b) <= (c == 0 ? 10 : c);
    }

    /** All 3-digit panas of the family of {@code pana}, sorted with 0 as 10. */
    public static ArrayList<String> familyPanas(String pana) {
        ArrayList<String> result = new ArrayList<>();
        // Returns an empty list for anything but three characters.
        if (pana == null || pana.length() != 3) return result;

        int[] digits = new int[3];
        for (int i = 0; i < 3; i++) {
            digits[i] = pana.charAt(i) - '0';
        }
        // XY5 substitution: each digit may stand or shift by +5; the LinkedHashSet
        // deduplicates panas reachable through more than one combination.
        Set<String> family = new LinkedHashSet<>();
        for (int a = 0; a < 2; a++) {
            for (int b = 0; b < 2; b++) {
                for (int c = 0; c < 2; c++) {
                    // Example: "123" varies 1/6, 2/7 and 3/8 and gives eight panas: 123, 128, 137,
                    // 178, 236, 268, 367 and 678. For "100" several combinations give the same
                    // pana, so only six remain: 100, 150, 155, 600, 560 and 556.
                    int x = (a == 0) ? digits[0] : (digits[0] + 5) % 10;
                    int y = (b == 0) ? digits[1] : (digits[1] + 5) % 10;
                    int z = (c == 0) ? digits[2] : (digits[2] + 5) % 10;
                    // Zero becomes 10 before sorting, so it ends up last and prints back as "0".
                    if (x == 0) x = 10;
                    if (y == 0) y = 10;
                    if (z == 0) z = 10;
                    int[] sorted = {x, y, z};
                    Arrays.sort(sorted);
                    StringBuilder built = new StringBuilder();
                    for (int value : sorted) {
                        built.append(value == 10 ? "0" : String.valueOf(value));
                    }
                    family.add(built.toString());
                }
            }
        }
        result.addAll(family);
        return result;
    }

    /** The ten panas made of the first two digits of {@code digits} plus each
     *  third digit 0-9, sorted with 0 as 10. */
    public static ArrayList<String> twoDigitPanas(String digits) {
        ArrayList<String> result = new ArrayList<>();
        // Input shorter than two characters gives an empty list; characters after the second are
        // ignored.
        if (digits == null || digits.length() < 2) return result;
        int a = digits.charAt(0) - '0';
        int b = digits.charAt(1) - '0';
        // Example: "12" gives 120, 112, 122, 123, 124 and so on up to 129. Every third digit makes
        // a different multiset, so the ten results are distinct.
        for (int c = 0; c <= 9; c++) {
            int x = (a == 0) ? 10 : a;
            int y = (b == 0) ? 10 : b;
            int z = (c == 0) ? 10 : c;
            int[] sorted = {x, y, z};
            Arrays.sort(sorted);
            StringBuilder built = new StringBuilder();
            for (int value : sorted) {
                built.append(value == 10 ? "0" : String.valueOf(value));
            }
            result.add(built.toString());
        }
        return result;
    }

    /** Single panas that contain the first digit of {@code ank}. */
    public static ArrayList<String> singlePanaCommon(String ank) {
        ArrayList<String> matched = new ArrayList<>();
        // Null or empty gives no panas; only the first character is matched. Example: "3" gives
        // every single pana containing a 3.
        if (ank == null || ank.isEmpty()) return matched;
        char needle = ank.charAt(0);
        ArrayList<String> pool = getSinglePana();
        for (int i = 0; i < pool.size(); i++) {
            String pana = pool.get(i);
            if (pana.indexOf(needle) >= 0) {
                matched.add(pana);
            }
        }
        return matched;
    }

    /** Single panas whose digit sum ends in {@code ank}. */
    public static ArrayList<String> singlePanaByAnk(String ank) {
        ArrayList<String> result = new ArrayList<>();
        if (ank == null || ank.isEmpty()) return result;
        // Throws NumberFormatException for non-digit input; callers pass the one-digit number
        // field. Example: "7" matches 124 (sum 7) and 890 (sum 17).
        int target = Integer.parseInt(ank) % 10;
        ArrayList<String> singles = getSinglePana();
        for (int i = 0; i < singles.size(); i++) { String pana = singles.get(i);
            int unit = ((pana.charAt(0) - '0') + (pana.charAt(1) - '0')
                    + (pana.charAt(2) - '0')) % 10;
            if (unit == target) {
                result.add(pana);
            }
        }
        return result;
    }

    /** Double panas that contain the first digit of {@code ank}. */
    public static ArrayList<String> doublePanaCommon(String ank) {
        // Double-pana version of singlePanaCommon. Example: "0" matches 100, 110, 200 and every
        // other double containing 0.
        ArrayList<String> matched = new ArrayList<>();
        if (ank == null || ank.isEmpty()) return matched;
        char needle = ank.charAt(0);
        ArrayList<String> pool = getDoublePanna();
        for (int i = 0; i < pool.size(); i++) {
            String pana = pool.get(i);
            if (pana.indexOf(needle) >= 0) {
                matched.add(pana);
            }
        }
        return matched;
    }

    /** Double panas whose digit sum ends in {@code ank}. */
    public static ArrayList<String> doublePanaByAnk(String ank) {
        ArrayList<String> result = new ArrayList<>();
        if (ank == null || ank.isEmpty()) return result;
        // Double-pana version of singlePanaByAnk. Example: target 0 matches 550 (sum 10) and 190
        // is not a double, so only doubles appear.
        int target = Integer.parseInt(ank) % 10;
        ArrayList<String> doubles = getDoublePanna();
        for (int i = 0; i < doubles.size(); i++) { String pana = doubles.get(i);
            int unit = ((pana.charAt(0) - '0') + (pana.charAt(1) - '0')
                    + (pana.charAt(2) - '0')) % 10;
            if (unit == target) {
                result.add(pana);
            }
        }
        return result;
    }

    // Set on the right choice field, so its action key moves focus to points.
    boolean pointsEditorAction(TextView v, int actionId, KeyEvent event) {
        return chainChoice(actionId, event, editTextPoints);
    }


    // An empty field returns false so the keyboard acts as usual. A one-digit or ten-digit limit
    // moves straight to points. A three-digit limit first goes through entryOk, and an invalid
    // pana is cleared with focus left on it.
    boolean closeAnkEditorAction(TextView v, int actionId, KeyEvent event) {
        if (!isGoOnKey(actionId, event)) return false;
        if (isKeyDown(event)) return true;
        if (editText_close_ank.getText().length() == 0) return false;
        int mx = getMaxLength(editText_close_ank);
        if (mx != 3 || entryOk(editText_close_ank, mx)) {
            editTextPoints.requestFocus();
        }
        return true;
    }

    // Set on the left choice field, moving focus to the middle one.
    boolean choiceMidEditorAction(TextView v, int actionId, KeyEvent event) {
        return chainChoice(actionId, event, etChoiceMid);
    }

    // Set on the middle choice field, moving focus to the right one.
    boolean choiceRightEditorAction(TextView v, int actionId, KeyEvent event) {
        return chainChoice(actionId, event, etChoiceRight);
    }

    // Only the two-field and motor subtypes handle the key here; the rest return false and get the
    // default action. For motors the second field is hidden, so advanceFrom goes to points.
    boolean numberEditorAction(TextView v, int actionId, KeyEvent event) {
        if (!isGoOnKey(actionId, event)) return false;
        if (isKeyDown(event)) return true;
        if (!TWO_FIELD_TYPES.contains(subgmtype)
                && !subgmtype.equals("7") && !subgmtype.equals("8")) return false;
        int mx = getMaxLength(editTextNumber);
        if (editTextNumber.getText().length() == 0) return false;
        if (mx != 3 || entryOk(editTextNumber, mx)) {
            advanceFrom(editTextNumber);
        }
        return true;
    }

    // Single Digit Bulk only: Next or Done on points returns to the number field for the next
    // digit.
    boolean bulkEditorAction(TextView v, int actionId, KeyEvent event) {
        if (subgmtype.equals("12") && (actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_DONE)) {
            editTextNumber.requestFocus();
            return true;
        }
        return false;
    }

    private static boolean isGoOnKey(int actionId, KeyEvent event) {
        // Enter from a hardware keyboard may arrive with an Unspecified action and a key event, so
        // both forms count.
        return actionId == EditorInfo.IME_ACTION_NEXT
                || actionId == EditorInfo.IME_ACTION_DONE
                || actionId == EditorInfo.IME_ACTION_UNSPECIFIED
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
    }

    private static boolean isKeyDown(KeyEvent event) {
        // Lets callers consume the down half of an Enter press and act on the up half.
        return event != null && event.getAction() == KeyEvent.ACTION_DOWN;
    }

    void evenChoice(View v) {
        // Odd Even lists the even digits; Red Jodi lists the ten cut jodis under the C card.
        if (subgmtype.equals("9")) {
            setChoiceInfo("0  2  4  6  8");
        } else if (subgmtype.equals("11")) {
            setChoiceInfo("16  61  27  72  38  83  49  94  50  05");
        }
        paintChoice(false);
        // 1 makes addBid add the even digits or the cut jodis.
        choicemode = 1;
    }

    void oddChoice(View v) {
        if (subgmtype.equals("9")) {
            setChoiceInfo("1  3  5  7  9");
        } else if (subgmtype.equals("11")) {
            setChoiceInfo("11  22  33  44  55  66  77  88  99  00");
        }
        paintChoice(true);
        // 2 makes addBid add the odd digits or the red jodis.
        choicemode = 2;
    }

    // Validates the current entry, expands it into one or more slip rows for the subtype and
    // Open/Close choice, then refreshes the list, resets the inputs and relabels submit with the
    // count and total. Points must parse as numbers, and whole numbers at that, for the
    // Integer.parseInt calls further on.
    void addBid(View v) {
        // Slip size before this add; the newest-first highlight starts at this index.
        int beforeAdd = betlist.size();
        boolean betNeedsAnk = editTextNumber.getText().toString().isEmpty();
        boolean betNeedsPoints = editTextPoints.getText().toString().isEmpty();
        // An empty number matters only when the field is on screen and the form is not Odd Even,
        // so the card, spinner and choice forms are not blocked.
        boolean showMeNumber = betNeedsAnk && !subgmtype.equals("9") && editTextNumber.isShown();

        if (showMeNumber) {
            editTextNumber.requestFocus();
            editTextNumber.setError("Enter Number");
        } else if (betNeedsPoints) {
            editTextPoints.requestFocus();
            editTextPoints.setError("Enter points");

        } else if ((Float.parseFloat(editTextPoints.getText().toString()) < 5)) {
            editTextPoints.requestFocus();
            editTextPoints.setError("Points must be greater than 5");

        } else if (wallet - Float.parseFloat(editTextPoints.getText().toString()) >= 0) {
            bidAmount = 0f;
            // The shown balance is reloaded for the slip-wide check below.
            wallet = Float.parseFloat(WalletText.raw(textViewWallet));
            bidAmount = Float.parseFloat(editTextPoints.getText().toString());
            buttonSubmit.setEnabled(true);

            // Adds every existing bid's points. Example: slip 100 + 200 and new points 150 give
            // 450. With shown balance 500, 500 - 450 = 50 allows the add; new points of 250 would
            // give -50 and open the low-balance dialog.
            while (i < betlist.size()) {
                bidAmount = bidAmount + Float.parseFloat(betlist.get((int) i)[1]);
                i++;
            }
            i = 0;
            // With an empty slip only the new points count; a decimal here throws
            // NumberFormatException.
            if (betlist.size() <= 0) {
                bidAmount = Integer.parseInt(editTextPoints.getText().toString());
            }

            // Over the balance: the dialog opens, both fields clear and nothing is added.
            if ((wallet - bidAmount) < 0) {
                ResultDialog.error(this, getString(R.string.sgp_low_balance_title),
                        getString(R.string.sgp_low_balance_body));
                editTextNumber.getText().clear();
                editTextPoints.getText().clear();
                editTextNumber.requestFocus();

            } else if ((wallet - Float.parseFloat(editTextPoints.getText().toString())) < 0) {
                ResultDialog.error(this, getString(R.string.sgp_low_balance_title),
                        getString(R.string.sgp_low_balance_body));
                editTextNumber.getText().clear();
                editTextPoints.getText().clear();
                editTextNumber.requestFocus();
            } else {


                // Each bid is a String[3] of {number, points, type code}. The open branch uses
                // codes 3, 4, 5, 6, 7 and the close branch uses 8, 9, 10, 11 for the same kinds of
                // entry. Sangams use 21, 22 and 23. With neither radio checked, no bid is added.
                // Choice Pana has no close branch: it is built here, with close codes on Close.
                if (radioButtonOpen.isChecked() == true || Integer.parseInt(subgmtype) == 30) {
                    // Single Digit: one row with the open digit code 3.
                    if (Integer.parseInt(subgmtype) == 1) {
                        betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "3"});
                    } else if (Integer.parseInt(subgmtype) == 12) {
                        betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "3"});
                    } else if (Integer.parseInt(subgmtype) == 18) {
                        // One row per single pana whose digit sum ends in the digit. Example: "7"
                        // includes 124 and 890.
                        ArrayList<String> ank = singlePanaByAnk(editTextNumber.getText().toString());
                        for (int t = 0; t < ank.size(); t++) {
                            betlist.add(new String[]{ank.get(t), editTextPoints.getText().toString(), "5"});
                        }
                    } else if (Integer.parseInt(subgmtype) == 19) {
                        ArrayList<String> ank = doublePanaByAnk(editTextNumber.getText().toString());
                        for (int t = 0; t < ank.size(); t++) {
                            betlist.add(new String[]{ank.get(t), editTextPoints.getText().toString(), "6"});
                        }
                    } else if (Integer.parseInt(subgmtype) == 20) {
                        // Ten rows, coded by distinct digits: three gives 5, two gives 6, one
                        // gives 7. Example: "12" makes 123 with 5 and 112 with 6; "11" makes 111
                        // with 7.
                        ArrayList<String> patt = twoDigitPanas(editTextNumber.getText().toString());
                        for (int t = 0; t < patt.size(); t++) {
                            String p = patt.get(t);
                            int type = panaType(p);
                            String pcode = (type == 3) ? "5" : (type == 2) ? "6" : "7";
                            betlist.add(new String[]{p, editTextPoints.getText().toString(), pcode});
                        }
                    } else if (Integer.parseInt(subgmtype) == 22) {
                        // One row per single pana containing the digit, all with code 5.
                        ArrayList<String> common = singlePanaCommon(editTextNumber.getText().toString());
                        for (int t = 0; t < common.size(); t++) {
                            betlist.add(new String[]{common.get(t), editTextPoints.getText().toString(), "5"});
                        }
                    } else if (Integer.parseInt(subgmtype) == 23) {
                        // One row per double pana containing the digit, all with code 6.
                        ArrayList<String> common = doublePanaCommon(editTextNumber.getText().toString());
                        for (int t = 0; t < common.size(); t++) {
                            betlist.add(new String[]{common.get(t), editTextPoints.getText().toString(), "6"});
                        }
                    } else if (Integer.parseInt(subgmtype) == 21) {
                        String pana = editTextNumber.getText().toString();
                        // The pana must be in one of the three lists. Example: "102" is in none
                        // and is refused with a toast, keeping both fields.
                        if (pana.length() != 3 || (!getSinglePana().contains(pana)
                                && !getDoublePanna().contains(pana) && !getTriplePana().contains(pana))) {
                            Toast.makeText(this, "Enter a valid 3 digit pana", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Each family member gets its own code. Example: "123" adds eight single
                        // panas with 5.
                        ArrayList<String> family = familyPanas(pana);
                        for (int t = 0; t < family.size(); t++) {
                            String p = family.get(t);
                            int type = panaType(p);
                            String pcode = (type == 3) ? "5" : (type == 2) ? "6" : "7";
                            betlist.add(new String[]{p, editTextPoints.getText().toString(), pcode});
                        }
                    } else if (Integer.parseInt(subgmtype) == 13) {
                        // Length picks the kind: one digit gives code 3, two digits code 4, and
                        // three digits the code of the first list containing it. Triples are
                        // checked first. Example: "100" gives 6.
                        String d = editTextNumber.getText().toString();
                        if (d.length() == 1) {
                            betlist.add(new String[]{d, editTextPoints.getText().toString(), "3"});
                        } else if (d.length() == 2) {
                            betlist.add(new String[]{d, editTextPoints.getText().toString(), "4"});
                        } else if (d.length() == 3) {
                            String code = getTriplePana().contains(d) ? "7"
                                    : getDoublePanna().contains(d) ? "6"
                                    : getSinglePana().contains(d) ? "5" : null;
                            if (code == null) {
                                Toast.makeText(this, "Enter a valid number / pana", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            betlist.add(new String[]{d, editTextPoints.getText().toString(), code});
                        }
                    } else if (Integer.parseInt(subgmtype) == 14) {
                        // Every jodi whose repeated digit sum reduces to the ank, all with code 4.
                        // Example: "1" adds 11 rows from 01 to 91.
                        ArrayList<String> jodiCount = jodiCountList(editTextNumber.getText().toString());
                        if (jodiCount.isEmpty()) {
                            Toast.makeText(this, "Enter a digit 0-9", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        for (int t = 0; t < jodiCount.size(); t++) {
                            betlist.add(new String[]{jodiCount.get(t), editTextPoints.getText().toString(), "4"});
                        }
                    } else if (Integer.parseInt(subgmtype) == 15) {
                        // Jodi Bulk adds the two typed digits as they stand, code 4.
                        betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "4"});
                    } else if (Integer.parseInt(subgmtype) == 16) {
                        // Pairs every open digit with every close digit. Example: "12" and "34"
                        // give 13, 14, 23 and 24; repeated digits repeat jodis.
                        String o = editTextNumber.getText().toString();
                        String c = editText_close_ank.getText().toString();
                        if (o.isEmpty() || c.isEmpty()) {
                            Toast.makeText(this, "Enter Open Ank and Close Ank", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        for (int t = 0; t < o.length(); t++) {
                            for (int u = 0; u < c.length(); u++) {
                                betlist.add(new String[]{"" + o.charAt(t) + c.charAt(u),
                                        editTextPoints.getText().toString(), "4"});
                            }
                        }
                        // Only the second field is cleared here; the common reset below clears the
                        // number and points.
                        editText_close_ank.getText().clear();
                    } else if (Integer.parseInt(subgmtype) == 17) {
                        String left = editTextNumber.getText().toString();
                        String right = editText_close_ank.getText().toString();
                        if (left.isEmpty() || right.isEmpty()) {
                            Toast.makeText(this, "Enter Left digit and Right digit", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Ten jodis starting with the left digit plus ten ending with the right
                        // digit. The LinkedHashSet keeps insertion order and drops the overlap.
                        // Example: left 3, right 7 gives 19 rows, since 37 appears once.
                        Set<String> jodis = new LinkedHashSet<>();
                        for (int d = 0; d <= 9; d++) {
                            jodis.add(left + d);
                        }
                        for (int d = 0; d <= 9; d++) {
                            jodis.add(d + right);
                        }
                        for (String jodi : jodis) {
                            betlist.add(new String[]{jodi, editTextPoints.getText().toString(), "4"});
                        }
                        editText_close_ank.getText().clear();
                    } else if (Integer.parseInt(subgmtype) == 24 || Integer.parseInt(subgmtype) == 26) {
                        String open = editTextNumber.getText().toString().trim();
                        String close = editText_close_ank.getText().toString().trim();
                        // sangamAnkPana tells which field holds the pana. A gives "pana-ank" with
                        // code 21, for example "120" and "3" give "120-3". B gives "ank-pana" with
                        // code 22.
                        String openPana = sangamAnkPana ? close : open;
                        String openAnk = sangamAnkPana ? open : close;
                        if (!isValidPana(openPana)) {
                            Toast.makeText(this, "Enter a valid 3-digit pana (e.g. 120, 100, 000)", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!openAnk.matches("\\d")) {
                            Toast.makeText(this, "Enter a single-digit ank", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String pno = sangamAnkPana ? "22" : "21";
                        String sangam = sangamAnkPana ? openAnk + "-" + openPana : openPana + "-" + openAnk;
                        betlist.add(new String[]{sangam, editTextPoints.getText().toString(), pno});
                        editText_close_ank.getText().clear();
                    } else if (Integer.parseInt(subgmtype) == 25) {
                        // Both fields must be valid panas. One row "open-close" with code 23, for
                        // example "120-345".
                        String open = editTextNumber.getText().toString().trim();
                        String close = editText_close_ank.getText().toString().trim();
                        if (!isValidPana(open) || !isValidPana(close)) {
                            Toast.makeText(this, "Enter valid open and close panas (e.g. 120, 100, 000)", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        betlist.add(new String[]{open + "-" + close, editTextPoints.getText().toString(), "23"});
                        editText_close_ank.getText().clear();
                    } else if (Integer.parseInt(subgmtype) == 27) {
                        String open = editTextNumber.getText().toString().trim();
                        String close = editText_close_ank.getText().toString().trim();
                        if (!isValidPana(open) || !isValidPana(close)) {
                            Toast.makeText(this, "Enter valid open and close panas (e.g. 120, 100, 000)", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Every open family member pairs with every close family member. Example:
                        // "123" (8) and "100" (6) give 48 rows. The whole batch is checked with
                        // affords and added only if the balance covers it.
                        ArrayList<String> opens = familyPanas(open);
                        ArrayList<String> closes = familyPanas(close);
                        ArrayList<String[]> sangam = new ArrayList<>();
                        for (int t = 0; t < opens.size(); t++) {
                            for (int u = 0; u < closes.size(); u++) {
                                sangam.add(new String[]{opens.get(t) + "-" + closes.get(u),
                                        editTextPoints.getText().toString(), "23"});
                            }
                        }
                        if (affords(sangam.size(), editTextPoints.getText().toString())) {
                            betlist.addAll(sangam);
                            editText_close_ank.getText().clear();
                        } else {
                            return;
                        }
                    } else if (Integer.parseInt(subgmtype) == 28 || Integer.parseInt(subgmtype) == 29) {
                        // The side comes from the subtype, not from sangamAnkPana. 28 pairs each
                        // family pana with the ank as "pana-ank" and code 21. 29 gives "ank-pana"
                        // and code 22. Example: 28 with "100" and "5" gives six rows, from "100-5"
                        // to "556-5".
                        boolean side = Integer.parseInt(subgmtype) == 29;
                        String open = editTextNumber.getText().toString().trim();
                        String close = editText_close_ank.getText().toString().trim();
                        String openPana = side ? close : open;
                        String openAnk = side ? open : close;
                        if (!isValidPana(openPana)) {
                            Toast.makeText(this, "Enter a valid 3-digit pana (e.g. 120, 100, 000)", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!openAnk.matches("\\d")) {
                            Toast.makeText(this, "Enter a single-digit ank", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        String pno = side ? "22" : "21";
                        ArrayList<String> panas = familyPanas(openPana);
                        ArrayList<String[]> sangam = new ArrayList<>();
                        for (int t = 0; t < panas.size(); t++) {
                            String p = panas.get(t);
                            sangam.add(new String[]{side ? openAnk + "-" + p : p + "-" + openAnk,
                                    editTextPoints.getText().toString(), pno});
                        }
                        if (affords(sangam.size(), editTextPoints.getText().toString())) {
                            betlist.addAll(sangam);
                            editText_close_ank.getText().clear();
                        } else {
                            return;
                        }
                    } else if (Integer.parseInt(subgmtype) == 30) {
                        // SP is ticked when no list is, so at least one list is searched.
                        boolean s = checkBox_sp.isChecked();
                        boolean d = checkBox_dp.isChecked();
                        boolean t = checkBox_tp.isChecked();
                        if (!s && !d && !t) {
                            checkBox_sp.setChecked(true);
                            s = true;
                        }
                        String l = digitSet(etChoiceLeft.getText().toString());
                        String m = digitSet(etChoiceMid.getText().toString());
                        String r = digitSet(etChoiceRight.getText().toString());
                        // At least one position needs a digit; otherwise every pana would match.
                        if (l.isEmpty() && m.isEmpty() && r.isEmpty()) {
                            Toast.makeText(this, "Enter at least one digit", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ArrayList<String[]> choice = new ArrayList<>();
                        // Codes follow the radio, not the branch: Open gives 5, 6, 7 and otherwise
                        // 9, 10, 11. Example: left 1, right 9 with SP and DP gives seven singles
                        // and 119 and 199.
                        if (s) {
                            addChoicePanas(choice, getSinglePana(), l, m, r, radioButtonOpen.isChecked() ? "5" : "9");
                        }
                        if (d) {
                            addChoicePanas(choice, getDoublePanna(), l, m, r, radioButtonOpen.isChecked() ? "6" : "10");
                        }
                        if (t) {
                            addChoicePanas(choice, getTriplePana(), l, m, r, radioButtonOpen.isChecked() ? "7" : "11");
                        }
                        if (choice.isEmpty()) {
                            Toast.makeText(this, "No pana matches those digits", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The generated batch is checked as a whole with affords before any row is
                        // added.
                        if (affords(choice.size(), editTextPoints.getText().toString())) {
                            betlist.addAll(choice);
                        } else {
                            return;
                        }
                    } else if (Integer.parseInt(subgmtype) == 2) {
                        // Jodi takes code 4; Single, Double and Triple Pana below take codes 5, 6
                        // and 7.
                        betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "4"});
                    } else if (Integer.parseInt(subgmtype) == 3) {
                            betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "5"});
                    } else if (Integer.parseInt(subgmtype) == 4) {
                            betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "6"});
                    } else if (Integer.parseInt(subgmtype) == 5) {
                            betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "7"});
                    } else if (Integer.parseInt(subgmtype) == 6) {
                        boolean ans2 = checkBox_sp.isChecked();
                        boolean ans3 = checkBox_dp.isChecked();
                        boolean ans4 = checkBox_tp.isChecked();

                        String tempText = editTextNumber.getText().toString();

                        // SP is ticked when none is, then the boxes are read again so the loops
                        // see it.
                        if(!ans2 && !ans3 && !ans4)
                        {
                            checkBox_sp.setChecked(true);
                        }
                        ans2 = checkBox_sp.isChecked();
                        ans3 = checkBox_dp.isChecked();
                        ans4 = checkBox_tp.isChecked();

                        // The last character of the digit sum is compared with the ank. Example:
                        // "7" adds 124 (sum 7) and 890 (sum 17).
                        if(ans2){
                            for(int i=0; i<getSinglePana().size(); i++) {
                                String curVal = getSinglePana().get(i);
                                String sum1 = curVal.substring(0,1);
                                String sum2 = curVal.substring(1,2);
                                String sum3 = curVal.substring(2,3);
                                int val = Integer.parseInt(sum1)+Integer.parseInt(sum2)+Integer.parseInt(sum3);
                                String finalVal = String.valueOf(val);
                                int last = finalVal.length()-1;
                                finalVal = finalVal.substring(last);
                                if(tempText.contains(finalVal)){
                                    betlist.add(new String[]{curVal, editTextPoints.getText().toString(), "5"});
                                }
                            }
                        }
                        if(ans3){
                            for(int i=0; i<getDoublePanna().size(); i++) {
                                String curVal = getDoublePanna().get(i);
                                String sum1 = curVal.substring(0,1);
                                String sum2 = curVal.substring(1,2);
                                String sum3 = curVal.substring(2,3);
                                int val = Integer.parseInt(sum1)+Integer.parseInt(sum2)+Integer.parseInt(sum3);
                                String finalVal = String.valueOf(val);
                                int last = finalVal.length()-1;
                                finalVal = finalVal.substring(last);
                                if(tempText.contains(finalVal)) {
                                    betlist.add(new String[]{curVal, editTextPoints.getText().toString(), "6"});
                                }
                            }
                        }
                        if(ans4){
                            for(int i=0; i<getTriplePana().size(); i++) {
                                String curVal = getTriplePana().get(i);
                                String sum1 = curVal.substring(0,1);
                                String sum2 = curVal.substring(1,2);
                                String sum3 = curVal.substring(2,3);
                                int val = Integer.parseInt(sum1)+Integer.parseInt(sum2)+Integer.parseInt(sum3);
                                String finalVal = String.valueOf(val);
                                int last = finalVal.length()-1;
                                finalVal = finalVal.substring(last);
                                if(tempText.contains(finalVal)) {
                                    betlist.add(new String[]{curVal, editTextPoints.getText().toString(), "7"});
                                }
                            }
                        }
                    } else if (Integer.parseInt(subgmtype) == 7) {
                        String tempText = editTextNumber.getText().toString();
                        // Fewer than four motor digits is refused with a toast and nothing is
                        // added.
                        if(tempText.length()<4){
                            Toast.makeText(SetGamePoint.this,"Motor length must be greater than 3",Toast.LENGTH_SHORT).show();
                            return ;
                        }
                        for(int i=0; i<getSinglePana().size(); i++) {
                            String curVal = getSinglePana().get(i);
                            String sum1 = curVal.substring(0,1);
                            String sum2 = curVal.substring(1,2);
                            String sum3 = curVal.substring(2,3);
                            // Every single pana whose three digits all appear in the motor.
                            // Example: "1234" adds 123, 124, 134 and 234.
                            if(tempText.contains(sum1)&&tempText.contains(sum2)&&tempText.contains(sum3)){
                                betlist.add(new String[]{curVal, editTextPoints.getText().toString(), "5"});
                            }
                        }

                    } else if (Integer.parseInt(subgmtype) == 8) {
                        String tempText = editTextNumber.getText().toString();
                        if(tempText.length()<4){
                            Toast.makeText(SetGamePoint.this,"Motor length must be greater than 3",Toast.LENGTH_SHORT).show();
                            return ;
                        }
                        for(int i=0; i<getDoublePanna().size(); i++) {
                            String curVal = getDoublePanna().get(i);
                            String sum1 = curVal.substring(0,1);
                            String sum2 = curVal.substring(1,2);
                            String sum3 = curVal.substring(2,3);
                            // Every double pana whose digits all appear in the motor. Example:
                            // "1234" includes 112 and 344.
                            if(tempText.contains(sum1)&&tempText.contains(sum2)&&tempText.contains(sum3)){
                                betlist.add(new String[]{curVal, editTextPoints.getText().toString(), "6"});
                            }
                        }

                    } else if (Integer.parseInt(subgmtype) == 9) {
                        // Odd and even each add five single-digit rows with code 3. With no card
                        // chosen, a toast appears, nothing is added, and the fields are still
                        // reset below.
                        if (choicemode == 2) {
                            betlist.add(new String[]{"1", editTextPoints.getText().toString(), "3"});
                            betlist.add(new String[]{"3", editTextPoints.getText().toString(), "3"});
                            betlist.add(new String[]{"5", editTextPoints.getText().toString(), "3"});
                            betlist.add(new String[]{"7", editTextPoints.getText().toString(), "3"});
                            betlist.add(new String[]{"9", editTextPoints.getText().toString(), "3"});
                        } else if (choicemode == 1) {
                            betlist.add(new String[]{"0", editTextPoints.getText().toString(), "3"});
                            betlist.add(new String[]{"2", editTextPoints.getText().toString(), "3"});
                            betlist.add(new String[]{"4", editTextPoints.getText().toString(), "3"});
                            betlist.add(new String[]{"6", editTextPoints.getText().toString(), "3"});
                            betlist.add(new String[]{"8", editTextPoints.getText().toString(), "3"});
                            }else if (choicemode == 0) {
                            Toast.makeText(SetGamePoint.this,"Please select Odd or Even",Toast.LENGTH_SHORT).show();
                        }
                    } else if (Integer.parseInt(subgmtype) == 10) {

                        // Each spinner seed adds its eight jodis with code 4, then the spinner
                        // goes back to the placeholder. That fires onItemSelected with position 0
                        // and hides the add button again.
                        if (jd_spinner.getSelectedItem().toString().equals("12")){
                            betlist.add(new String[]{"12", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"17", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"21", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"26", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"62", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"67", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"71", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"76", editTextPoints.getText().toString(), "4"});
                            jd_spinner.setSelection(0);
                            textViewOe.setVisibility(View.GONE);

                        }else if (jd_spinner.getSelectedItem().toString().equals("13")){
                            betlist.add(new String[]{"13", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"18", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"31", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"36", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"63", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"68", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"81", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"86", editTextPoints.getText().toString(), "4"});
                            jd_spinner.setSelection(0);
                            textViewOe.setVisibility(View.GONE);

                        }else if (jd_spinner.getSelectedItem().toString().equals("14")){
                            betlist.add(new String[]{"14", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"19", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"41", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"46", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"64", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"69", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"91", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"96", editTextPoints.getText().toString(), "4"});
                            jd_spinner.setSelection(0);
                            textViewOe.setVisibility(View.GONE);

                        }else if (jd_spinner.getSelectedItem().toString().equals("15")){
                            betlist.add(new String[]{"01", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"06", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"10", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"15", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"51", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"56", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"60", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"65", editTextPoints.getText().toString(), "4"});
                            jd_spinner.setSelection(0);
                            textViewOe.setVisibility(View.GONE);

                        }else if (jd_spinner.getSelectedItem().toString().equals("23")){
                            betlist.add(new String[]{"23", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"28", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"32", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"37", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"73", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"78", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"82", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"87", editTextPoints.getText().toString(), "4"});
                            jd_spinner.setSelection(0);
                            textViewOe.setVisibility(View.GONE);

                        }else if (jd_spinner.getSelectedItem().toString().equals("24")){
                            betlist.add(new String[]{"24", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"29", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"42", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"47", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"74", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"79", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"92", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"97", editTextPoints.getText().toString(), "4"});
                            jd_spinner.setSelection(0);
                            textViewOe.setVisibility(View.GONE);

                        }else if (jd_spinner.getSelectedItem().toString().equals("25")){
                            betlist.add(new String[]{"02", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"07", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"20", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"25", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"52", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"57", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"70", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"75", editTextPoints.getText().toString(), "4"});
                            jd_spinner.setSelection(0);
                            textViewOe.setVisibility(View.GONE);

                        }else if (jd_spinner.getSelectedItem().toString().equals("34")){
                            betlist.add(new String[]{"34", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"39", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"43", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"48", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"84", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"89", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"93", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"98", editTextPoints.getText().toString(), "4"});
                            jd_spinner.setSelection(0);
                            textViewOe.setVisibility(View.GONE);

                        }else if (jd_spinner.getSelectedItem().toString().equals("35")){
                            betlist.add(new String[]{"03", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"08", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"30", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"35", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"53", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"58", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"80", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"85", editTextPoints.getText().toString(), "4"});
                            jd_spinner.setSelection(0);
                            textViewOe.setVisibility(View.GONE);

                        }else if (jd_spinner.getSelectedItem().toString().equals("45")){
                            betlist.add(new String[]{"04", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"09", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"40", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"45", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"54", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"59", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"90", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"95", editTextPoints.getText().toString(), "4"});
                            jd_spinner.setSelection(0);
                            textViewOe.setVisibility(View.GONE);
                        }
                    }  else if (Integer.parseInt(subgmtype) == 11) {
                        // Red adds the ten double jodis and cut adds the ten listed pairs, all
                        // with code 4; with no card chosen nothing is added.
                        if (choicemode == 2) {
                            betlist.add(new String[]{"11", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"22", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"33", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"44", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"55", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"66", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"77", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"88", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"99", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"00", editTextPoints.getText().toString(), "4"});
                        } else if (choicemode == 1) {
                            betlist.add(new String[]{"16", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"61", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"27", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"72", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"38", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"83", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"49", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"94", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"50", editTextPoints.getText().toString(), "4"});
                            betlist.add(new String[]{"05", editTextPoints.getText().toString(), "4"});
                        }
                    }
                    // Setting the same adapter again makes the list rebind from betlist, showing
                    // the new rows.
                    recyclerView.setAdapter(adapter);
                } else if (radioButtonClose.isChecked() == true) {
                    if (Integer.parseInt(subgmtype) == 1) {
                        // Single Digit on Close: code 8.
                        betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "8"});
                    } else if (Integer.parseInt(subgmtype) == 12) {
                        betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "8"});
                    } else if (Integer.parseInt(subgmtype) == 18) {
                        // Single Pana Bulk on Close: same expansion, code 9.
                        ArrayList<String> ank = singlePanaByAnk(editTextNumber.getText().toString());
                        for (int t = 0; t < ank.size(); t++) {
                            betlist.add(new String[]{ank.get(t), editTextPoints.getText().toString(), "9"});
                        }
                    } else if (Integer.parseInt(subgmtype) == 19) {
                        // Double Pana Bulk on Close: same expansion, code 10.
                        ArrayList<String> ank = doublePanaByAnk(editTextNumber.getText().toString());
                        for (int t = 0; t < ank.size(); t++) {
                            betlist.add(new String[]{ank.get(t), editTextPoints.getText().toString(), "10"});
                        }
                    } else if (Integer.parseInt(subgmtype) == 20) {
                        ArrayList<String> patt = twoDigitPanas(editTextNumber.getText().toString());
                        for (int t = 0; t < patt.size(); t++) {
                            String p = patt.get(t);
                            int type = panaType(p);
                            // Two Digit Pana on Close: 9, 10 or 11 by distinct-digit count.
                            String pcode = (type == 3) ? "9" : (type == 2) ? "10" : "11";
                            betlist.add(new String[]{p, editTextPoints.getText().toString(), pcode});
                        }
                    } else if (Integer.parseInt(subgmtype) == 22) {
                        ArrayList<String> common = singlePanaCommon(editTextNumber.getText().toString());
                        for (int t = 0; t < common.size(); t++) {
                            betlist.add(new String[]{common.get(t), editTextPoints.getText().toString(), "9"});
                        }
                    } else if (Integer.parseInt(subgmtype) == 23) {
                        ArrayList<String> common = doublePanaCommon(editTextNumber.getText().toString());
                        for (int t = 0; t < common.size(); t++) {
                            betlist.add(new String[]{common.get(t), editTextPoints.getText().toString(), "10"});
                        }
                    } else if (Integer.parseInt(subgmtype) == 21) {
                        String pana = editTextNumber.getText().toString();
                        if (pana.length() != 3 || (!getSinglePana().contains(pana)
                                && !getDoublePanna().contains(pana) && !getTriplePana().contains(pana))) {
                            Toast.makeText(this, "Enter a valid 3 digit pana", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        ArrayList<String> family = familyPanas(pana);
                        for (int t = 0; t < family.size(); t++) {
                            String p = family.get(t);
                            int type = panaType(p);
                            String pcode = (type == 3) ? "9" : (type == 2) ? "10" : "11";
                            betlist.add(new String[]{p, editTextPoints.getText().toString(), pcode});
                        }
                    } else if (Integer.parseInt(subgmtype) == 13) {
                        // All in one on Close accepts a digit (8) or a pana (9, 10 or 11) and
                        // refuses a two-digit jodi with a toast.
                        String d = editTextNumber.getText().toString();
                        if (d.length() == 1) {
                            betlist.add(new String[]{d, editTextPoints.getText().toString(), "8"});
                        } else if (d.length() == 2) {
                            Toast.makeText(this, "Jodi is not allowed on Close", Toast.LENGTH_SHORT).show();
                            return;
                        } else if (d.length() == 3) {
                            String code = getTriplePana().contains(d) ? "11"
                                    : getDoublePanna().contains(d) ? "10"
                                    : getSinglePana().contains(d) ? "9" : null;
                            if (code == null) {
                                Toast.makeText(this, "Enter a valid number / pana", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            betlist.add(new String[]{d, editTextPoints.getText().toString(), code});
                        }
                    } else if (Integer.parseInt(subgmtype) == 3) {
                            // Single, Double and Triple Pana on Close take codes 9, 10 and 11.
                            betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "9"});
                    } else if (Integer.parseInt(subgmtype) == 4) {
                            betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "10"});
                    } else if (Integer.parseInt(subgmtype) == 5) {
                            betlist.add(new String[]{editTextNumber.getText().toString(), editTextPoints.getText().toString(), "11"});
                    } else if (Integer.parseInt(subgmtype) == 6) {
                        boolean ans2 = checkBox_sp.isChecked();
                        boolean ans3 = checkBox_dp.isChecked();
                        boolean ans4 = checkBox_tp.isChecked();
                        String tempText = editTextNumber.getText().toString();
                        // Same SP DP TP selection as on Open, with close codes.
                        if(!ans2 && !ans3 && !ans4)
                        {
                            checkBox_sp.setChecked(true);
                        }
                        ans2 = checkBox_sp.isChecked();
                        ans3 = checkBox_dp.isChecked();
                        ans4 = checkBox_tp.isChecked();

                        if(ans2){
                            for(int i=0; i<getSinglePana().size(); i++) {
                                String curVal = getSinglePana().get(i);
                                String sum1 = curVal.substring(0,1);
                                String sum2 = curVal.substring(1,2);
                                String sum3 = curVal.substring(2,3);
                                int val = Integer.parseInt(sum1)+Integer.parseInt(sum2)+Integer.parseInt(sum3);
                                String finalVal = String.valueOf(val);
                                int last = finalVal.length()-1;
                                finalVal = finalVal.substring(last);
                                if(tempText.contains(finalVal)){
                                    betlist.add(new String[]{curVal, editTextPoints.getText().toString(), "9"});
                                }
                            }
                        }
                        if(ans3){
                            for(int i=0; i<getDoublePanna().size(); i++) {
                                String curVal = getDoublePanna().get(i);
                                String sum1 = curVal.substring(0,1);
                                String sum2 = curVal.substring(1,2);
                                String sum3 = curVal.substring(2,3);
                                int val = Integer.parseInt(sum1)+Integer.parseInt(sum2)+Integer.parseInt(sum3);
                                String finalVal = String.valueOf(val);
                                int last = finalVal.length()-1;
                                finalVal = finalVal.substring(last);
                                if(tempText.contains(finalVal)) {
                                    betlist.add(new String[]{curVal, editTextPoints.getText().toString(), "10"});
                                }
                            }
                        }
                        if(ans4){
                            for(int i=0; i<getTriplePana().size(); i++) {
                                String curVal = getTriplePana().get(i);
                                String sum1 = curVal.substring(0,1);
                                String sum2 = curVal.substring(1,2);
                                String sum3 = curVal.substring(2,3);
                                int val = Integer.parseInt(sum1)+Integer.parseInt(sum2)+Integer.parseInt(sum3);
                                String finalVal = String.valueOf(val);
                                int last = finalVal.length()-1;
                                finalVal = finalVal.substring(last);
                                if(tempText.contains(finalVal)) {
                                    betlist.add(new String[]{curVal, editTextPoints.getText().toString(), "11"});
                                }
                            }
                        }
                    } else if (Integer.parseInt(subgmtype) == 7) {
                        String tempText = editTextNumber.getText().toString();
                        // Motors on Close apply the same four-digit minimum and digit match, with
                        // codes 9 and 10.
                        if(tempText.length()<4){
                            Toast.makeText(SetGamePoint.this,"Motor length must be greater than 3",Toast.LENGTH_SHORT).show();
                            return ;
                        }
                        for(int i=0; i<getSinglePana().size(); i++) {
                            String curVal = getSinglePana().get(i);
                            String sum1 = curVal.substring(0,1);
                            String sum2 = curVal.substring(1,2);
                            String sum3 = curVal.substring(2,3);
                            if(tempText.contains(sum1)&&tempText.contains(sum2)&&tempText.contains(sum3)){
                                betlist.add(new String[]{curVal, editTextPoints.getText().toString(), "9"});
                            }
                        }

                    } else if (Integer.parseInt(subgmtype) == 8) {
                        String tempText = editTextNumber.getText().toString();
                        if(tempText.length()<4){
                            Toast.makeText(SetGamePoint.this,"Motor length must be greater than 3",Toast.LENGTH_SHORT).show();
                            return ;
                        }
                        for(int i=0; i<getDoublePanna().size(); i++) {
                            String curVal = getDoublePanna().get(i);
                            String sum1 = curVal.substring(0,1);
                            String sum2 = curVal.substring(1,2);
                            String sum3 = curVal.substring(2,3);
                            if(tempText.contains(sum1)&&tempText.contains(sum2)&&tempText.contains(sum3)){
                                betlist.add(new String[]{curVal, editTextPoints.getText().toString(), "10"});
                            }
                        }

                    } else if (Integer.parseInt(subgmtype) == 9) {
                        if (choicemode == 2) {
                            // Odd Even on Close adds the same digits with code 8.
                            betlist.add(new String[]{"1", editTextPoints.getText().toString(), "8"});
                            betlist.add(new String[]{"3", editTextPoints.getText().toString(), "8"});
                            betlist.add(new String[]{"5", editTextPoints.getText().toString(), "8"});
                            betlist.add(new String[]{"7", editTextPoints.getText().toString(), "8"});
                            betlist.add(new String[]{"9", editTextPoints.getText().toString(), "8"});
                        } else if (choicemode == 1) {
                            betlist.add(new String[]{"0", editTextPoints.getText().toString(), "8"});
                            betlist.add(new String[]{"2", editTextPoints.getText().toString(), "8"});
                            betlist.add(new String[]{"4", editTextPoints.getText().toString(), "8"});
                            betlist.add(new String[]{"6", editTextPoints.getText().toString(), "8"});
                            betlist.add(new String[]{"8", editTextPoints.getText().toString(), "8"});}else if (choicemode == 0) {
                                Toast.makeText(SetGamePoint.this,"Please select Odd or Even",Toast.LENGTH_SHORT).show();
                            }
                    }
                    recyclerView.setAdapter(adapter);
                }
                // For newest-first lists the rows from beforeAdd onward are marked. The list jumps
                // to the top, where they appear, with a tap of haptic feedback.
                if (adapter.isNewestFirst() && betlist.size() > beforeAdd) {
                    adapter.markAdded(beforeAdd);
                    recyclerView.scrollToPosition(0);
                    recyclerView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
                // Count and total for the submit label are rebuilt from the whole slip after every
                // add.
                String bidCount = String.valueOf(betlist.size());
                int amount = 0;
                for (int j = 0; j < betlist.size(); j++) {
                    amount = amount + Integer.parseInt(betlist.get(j)[1]);
                }
                // Inputs are reset even when a branch added nothing, and focus returns to the
                // number field.
                editTextNumber.getText().clear();
                editTextPoints.getText().clear();
                editTextNumber.requestFocus();
                buttonSubmit.setText("SUBMIT (Bids : " + bidCount + ", Amt : " + amount + ")");
            }
        }
        else {
            // The first balance check failed, so the dialog opens and the inputs are cleared.
            ResultDialog.error(this,getString(R.string.sgp_low_balance_title),getString(R.string.sgp_low_balance_body));
            editTextNumber.getText().clear();
            editTextPoints.getText().clear();
            editTextNumber.requestFocus();
        }
    }

    /** The jodis bid for a Jodi Count of {@code ank}; empty for anything but a single digit. */
    public static ArrayList<String> jodiCountList(String ank) {
        ArrayList<String> bids = new ArrayList<>();
        switch (ank) {
            case "0":
                String[] zeros = {"00"};
                for (String bid : zeros) {
                    bids.add(bid);
                }
                break;
            case "1":
                String[] ones = {"01", "10", "19", "28", "37", "46", "55", "64", "73", "82", "91"};
                for (String bid : ones) {
                    bids.add(bid);
                }
                break;
            case "2":
                String[] twos = {"02", "11", "20", "29", "38", "47", "56", "65", "74", "83", "92"};
                for (String bid : twos) {
                    bids.add(bid);
                }
                break;
            case "3":
                String[] threes = {"03", "12", "21", "30", "39", "48", "57", "66", "75", "84", "93"};
                for (String bid : threes) {
                    bids.add(bid);
                }
                break;
            case "4":
                String[] fours = {"04", "13", "22", "31", "40", "49", "58", "67", "76", "85", "94"};
                for (String bid : fours) {
                    bids.add(bid);
                }
                break;
            case "5":
                String[] fives = {"05", "14", "23", "32", "41", "50", "59", "68", "77", "86", "95"};
                for (String bid : fives) {
                    bids.add(bid);
                }
                break;
            case "6":
                String[] sixes = {"06", "15", "24", "33", "42", "51", "60", "69", "78", "87", "96"};
                for (String bid : sixes) {
                    bids.add(bid);
                }
                break;
            case "7":
                String[] sevens = {"07", "16", "25", "34", "43", "52", "61", "70", "79", "88", "97"};
                for (String bid : sevens) {
                    bids.add(bid);
                }
                break;
            case "8":
                String[] eights = {"08", "17", "26", "35", "44", "53", "62", "71", "80", "89", "98"};
                for (String bid : eights) {
                    bids.add(bid);
                }
                break;
            case "9":
                String[] nines = {"09", "18", "27", "36", "45", "54", "63", "72", "81", "90", "99"};
                for (String bid : nines) {
                    bids.add(bid);
                }
                break;
        }
        return bids;
    }

    // Opens the review dialog for a non-empty slip. The button is disabled first so a second tap
    // cannot open another dialog.
    void submitBids(View view) {
        buttonSubmit.setEnabled(false);

        // A slip over the shown balance is stopped here, whatever addBid let through. Example:
        // balance 150, slip 200 makes lowBalance report 50 short.
        if (betlist.size() != 0 && slipRemaining() < 0f) {
            buttonSubmit.setEnabled(true);
            hideKeyboard(this);
            lowBalance(-slipRemaining());
            return;
        }
        String market = gmnm;
        if (betlist.size() != 0) {
            hideKeyboard(this);
            final ViewGroup viewGroup = findViewById(android.R.id.content);
            final View dialogView = LayoutInflater.from(this).inflate(R.layout.game_dialog, viewGroup, false);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            // Not cancelable, so only Cancel or Save closes it.
            final AlertDialog alertDialog = builder.create();
            if (alertDialog.getWindow() != null) {
                alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            final TextView noOfGame = dialogView.findViewById(R.id.no_of_game);
            final TextView totalGameAmount = dialogView.findViewById(R.id.total_game_amount);
            final TextView walletAmount = dialogView.findViewById(R.id.wallet_amount);
            final TextView afterDeduction = dialogView.findViewById(R.id.after_deduction);
            final TextView gDtitle = dialogView.findViewById(R.id.game_title);

            // Title suffix from the radios; Jackpot gets a fixed title instead.
            if (radioButtonOpen.isChecked() == true) {
                ocstatus = "Open";

            } else if (radioButtonClose.isChecked() == true) {
                ocstatus = "Close";
            }
            gDtitle.setText(gmnm.equals("Jackpot") ? "Bombay Jackpot" : market + " " + ocstatus);
            noOfGame.setText(String.valueOf(betlist.size()));
            // Total recomputed from the slip; confirmBet reads it as the amount to deduct and to
            // put back on failure.
            totalamou = 0;
            for (int i = 0; i < betlist.size(); i++) {
                totalamou = totalamou + Integer.parseInt(betlist.get(i)[1]);
            }
            totalGameAmount.setText(String.valueOf(totalamou));

            try {
                // The stored wallet is reloaded, but the after-deduction figure below is based on
                // the shown balance.
                wallet = Float.parseFloat(settings.getString("wallet", ""));

            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            walletAmount.setText(textViewWallet.getText());
            // Example: shown 500, slip 300 gives 200 after deduction; confirmBet stores this
            // figure.
            walletAfterBet = Float.parseFloat(WalletText.raw(textViewWallet)) - totalamou;
            WalletText.show(afterDeduction, String.valueOf(walletAfterBet));

            RecyclerView reviewList = dialogView.findViewById(R.id.bid_list);
            // The review list shows the same betlist rows. The dialog is sized after show, once it
            // has a window.
            BidReviewAdapter.attach(reviewList, betlist);
            alertDialog.show();
            BidReviewAdapter.sizeDialog(alertDialog);
            // Cancel leaves the slip untouched and enables submit again.
            dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> {
                buttonSubmit.setEnabled(true);
                alertDialog.dismiss();
            });
            // Save hands off to confirmBet, which sends the bids and closes this dialog.
            dialogView.findViewById(R.id.btn_save).setOnClickListener(v -> confirmBet(
                    dialogView, gDtitle, alertDialog, v));
        }
    }

    // Deducts and sends the slip, then clears the form straight away without waiting for replies.
    // The counts and total for the callbacks are captured first, because betlist is cleared once
    // the requests are queued.
    void confirmBet(View dialogView, TextView marketTitle, AlertDialog alertDialog,
                            View saveButton) {
        // Message shows the number of bids being placed, in singular or plural form.
        progress.setMessage(getResources().getQuantityString(
                R.plurals.bet_placing, betlist.size(), betlist.size()));
        progress.show();
        // Disabled so the same bids cannot be submitted twice.
        dialogView.findViewById(R.id.btn_save).setEnabled(false);
        // The deducted balance is stored and shown before any reply arrives, so a relaunch reads
        // the lower figure. commit writes synchronously. deleteGames puts bidTotal back unless the
        // reply's status is "true"; the Jackpot replies put back the points of each refused bid.
        editor.putString("wallet", String.valueOf(walletAfterBet));
        editor.commit();

        // The shown balance drops at once; restoreWallet later adds back whatever was refused.
        WalletText.show(textViewWallet, walletAfterBet + "");
        // Captured before the list is cleared, for the batch reply.
        int bidCount = betlist.size();
        final int bidTotal = totalamou;
        // Market line from the review title, captured before the dialog is dismissed.
        final String marketLine = marketTitle.getText().toString();
        // Bids are sent in reverse of their slip order.
        Collections.reverse(betlist);
        JSONArray jsonArray = new JSONArray();
        try {
            if (gmnm.equals("Jackpot")) {
                // One-element arrays give the anonymous callbacks counters they can change.
                // Retrofit delivers Android callbacks on the main thread, one after another.
                final int[] done = {0};
                final int[] rejected = {0};
                // Points of the refused bids: given back to the wallet and left out of the total.
                final int[] refused = {0};
                // Number of requests; the callback that brings done up to it produces the single
                // result.
                final int sent = betlist.size();
                for (int i = 0; i < betlist.size(); i++) {
                    // Each bid's points are parsed now, so its callback knows what to give back
                    // after the list is gone.
                    final int points = Integer.parseInt(betlist.get(i)[1]);
                    // Jackpot sends one request per bid with points, market position and number,
                    // instead of a single batch.
                    UrlFile.getInstance()
                        .getMyApi()
                        .sendGames(mobile, sessionId, betlist.get(i)[1], gmpos, betlist.get(i)[0], "ab")
                        .enqueue(new Callback<PlayGames>() {
                            @Override
                            public void onFailure(Call<PlayGames> call, Throwable t) {
                                // A transport failure counts the bid as refused.
                                rejected[0]++;
                                refused[0] += points;
                                // Only the last reply acts: one wallet refund for all refused
                                // points, then one result dialog. Example: bids of 10, 20 and 30
                                // with the 20 refused restore 20 and report 2 accepted, 1 refused,
                                // 40 total.
                                if (++done[0] == sent) {
                                restoreWallet(refused[0]);
                                betResult(sent - rejected[0], rejected[0], bidTotal - refused[0], marketLine);
                                }
                            }

                            @Override
                            public void onResponse(Call<PlayGames> call, Response<PlayGames> response) {
                                PlayGames body = response.body();
                                // A missing body or any status other than "true" counts the bid as
                                // refused.
                                if (body == null || body.getStatus() == null || !body.getStatus().equals("true")) {
                                    rejected[0]++;
                                    refused[0] += points;
                                }
                                if (++done[0] == sent) {
                                restoreWallet(refused[0]);
                                betResult(sent - rejected[0], rejected[0], bidTotal - refused[0], marketLine);
                                }
                            }
                        });
                }
            } else if (gmnm.equals("Starline")) {
                for (int i = 0; i < betlist.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    // Batch row: str1 market ("ks" plus position), str2 number, str3 type code,
                    // str4 points, str5 mobile, str6 session.
                    jsonObject.put("str1", "ks" + gmpos);
                    jsonObject.put("str2", betlist.get(i)[0]);
                    jsonObject.put("str3", betlist.get(i)[2]);
                    jsonObject.put("str4", betlist.get(i)[1]);
                    jsonObject.put("str5", mobile);
                    jsonObject.put("str6", sessionId);
                    jsonArray.put(jsonObject);
                }
                // One request for the whole Starline slip.
                deleteGames(jsonArray.toString(), bidCount, bidTotal, marketLine);
            } else {
                for (int i = 0; i < betlist.size(); i++) {
                    JSONObject jsonObject = new JSONObject();
                    // Other markets use the "kg" prefix and add the subtype as str7.
                    jsonObject.put("str1", "kg" + gmpos);
                    jsonObject.put("str2", betlist.get(i)[0]);
                    jsonObject.put("str3", betlist.get(i)[2]);
                    jsonObject.put("str4", betlist.get(i)[1]);
                    jsonObject.put("str5", mobile);
                    jsonObject.put("str6", sessionId);
                    jsonObject.put("str7", subgmtype);
                    jsonArray.put(jsonObject);
                }
                deleteGames(jsonArray.toString(), bidCount, bidTotal, marketLine);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON error reports the generic failure without sending anything.
            betFailed(getString(R.string.bet_unknown_body));
        }
        // The slip, the list, the submit label and the pad are reset whatever the replies turn out
        // to be.
        betlist.clear();
        recyclerView.setAdapter(null);
        buttonSubmit.setText("SUBMIT");
        resetSpCommonPad();
        editTextNumber.requestFocus();
        // Submit is enabled again for the next slip.
        buttonSubmit.setEnabled(true);
        alertDialog.dismiss();
    }

    // The toolbar back action. Both inputs are cleared first. A non-empty slip asks before going
    // back, since leaving drops the bids; an empty one returns straight to the grid.
    void clearClicked(View v) {
        editTextPoints.getText().clear();
        editTextNumber.getText().clear();
        if (betlist.size() != 0) {
            final ViewGroup viewGroup = findViewById(android.R.id.content);
            final View dialogView = LayoutInflater.from(this)  .inflate(R.layout.first_popup, viewGroup, false);
            final androidx.appcompat.app.AlertDialog.Builder builder =
                    new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(dialogView);
            builder.setCancelable(false);
            final androidx.appcompat.app.AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogView.setBackground(getResources().getDrawable(R.drawable.ds_dialog_card));
            TextView text = dialogView.findViewById(R.id.card_title);
            text.setText("Do you want to delete added games?");
            text.setTextSize(20);

            TextView otime = dialogView.findViewById(R.id.card_otime);
            otime.setText("YES");
            // YES leaves through backToBetGrid, which finishes this screen and drops the slip.
            otime.setOnClickListener(vv -> backToBetGrid());
            TextView ctime = dialogView.findViewById(R.id.card_ctime);
            ctime.setText("NO");
            // NO only closes the prompt, keeping the slip.
            ctime.setOnClickListener(vv -> dismissDialog(alertDialog, vv));
            alertDialog.show();
        }
        else
        {
            backToBetGrid();
        }

    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Same as the static version, for this activity's own window.
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // Row taps in the bid list do nothing here.
    @Override
    public void onItemClick(View view, int position) {
    }
    // Spinner selection for Family Jodi. Position 0 is the placeholder and hides the add button.
    // Positions 1 to 10 show the eight jodis of that seed and reveal the button. The lists match
    // the ones addBid adds.
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (i == 0) {
            buttonAdd.setVisibility(View.GONE);
        }
        else if (i == 1) {
            textViewOe.setVisibility(View.VISIBLE);
            textViewOe.setLetterSpacing(0.10f);
            // Seed 12, whose rows addBid adds for this selection.
            textViewOe.setText(" 12, 17, 21, 26, 62, 67, 71, 76 ");
            buttonAdd.setVisibility(View.VISIBLE);

        } else if (i == 2) {
            textViewOe.setVisibility(View.VISIBLE);
            textViewOe.setLetterSpacing(0.10f);
            textViewOe.setText(" 13, 18, 31, 36, 63, 68, 81, 86 ");
            buttonAdd.setVisibility(View.VISIBLE);

        } else if (i == 3) {
            textViewOe.setVisibility(View.VISIBLE);
            textViewOe.setLetterSpacing(0.10f);
            textViewOe.setText(" 14, 19, 41, 46, 64, 69, 91, 96 ");
            buttonAdd.setVisibility(View.VISIBLE);

        } else if (i == 4) {
            textViewOe.setVisibility(View.VISIBLE);
            textViewOe.setLetterSpacing(0.10f);
            textViewOe.setText(" 01, 06, 10, 15, 51, 56, 60, 65 ");
            buttonAdd.setVisibility(View.VISIBLE);

        } else if (i == 5) {
            textViewOe.setVisibility(View.VISIBLE);
            textViewOe.setLetterSpacing(0.10f);
            textViewOe.setText(" 23, 28, 32, 37, 73, 78, 82, 87 ");
            buttonAdd.setVisibility(View.VISIBLE);

        } else if (i == 6) {
            textViewOe.setVisibility(View.VISIBLE);
            textViewOe.setLetterSpacing(0.10f);
            textViewOe.setText(" 24, 29, 42, 47, 74, 79, 92, 97 ");
            buttonAdd.setVisibility(View.VISIBLE);

        } else if (i == 7) {
            textViewOe.setVisibility(View.VISIBLE);
            textViewOe.setLetterSpacing(0.10f);
            textViewOe.setText(" 02, 07, 20, 25, 52, 57, 70, 75 ");
            buttonAdd.setVisibility(View.VISIBLE);

        } else if (i == 8) {
            textViewOe.setVisibility(View.VISIBLE);
            textViewOe.setLetterSpacing(0.10f);
            textViewOe.setText(" 34, 39, 43, 48, 84, 89, 93, 98 ");
            buttonAdd.setVisibility(View.VISIBLE);

        } else if (i == 9) {
            textViewOe.setVisibility(View.VISIBLE);
            textViewOe.setLetterSpacing(0.10f);
            textViewOe.setText(" 03, 08, 30, 35, 53, 58, 80, 85 ");
            buttonAdd.setVisibility(View.VISIBLE);

        } else if (i == 10) {
            textViewOe.setVisibility(View.VISIBLE);
            textViewOe.setLetterSpacing(0.10f);
            textViewOe.setText(" 04, 09, 40, 45, 54, 59, 90, 95 ");
            buttonAdd.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onPause() {
        // The clock is stopped before the activity pauses.
        if (betClock != null) {
            betClock.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarted after super.onResume on every return to the screen, including the first.
        if (betClock != null) {
            betClock.start();
        }
    }

    // Sends the whole batch as one JSON string. Success reports every bid as accepted. A reply
    // with a status other than "true" puts bidTotal back and shows the server message. A transport
    // failure or an empty body puts it back too and shows the generic failure.
    public void deleteGames(String betString, final int bidCount, final int bidTotal,
                            final String marketLine) {
        // Single batch request built in confirmBet.
        UrlFile.getInstance()
            .getMyApi()
            .gamesDelete(betString)
            .enqueue(new Callback<PlayKgGames>() {
                @Override
                public void onFailure(Call<PlayKgGames> call, Throwable t) {
                    // Transport failure: the full total goes back to the wallet.
                    restoreWallet(bidTotal);
                    betFailed(getString(R.string.bet_unknown_body));
                }

                @Override
                public void onResponse(Call<PlayKgGames> call, Response<PlayKgGames> response) {
                    PlayKgGames body = response.body();
                    // A reply without a body or status cannot be read, so the full total goes back
                    // and the generic failure appears.
                    if (body == null || body.getStatus() == null) {
                        restoreWallet(bidTotal);
                        betFailed(getString(R.string.bet_unknown_body));
                        return;
                    }
                    if (body.getStatus().equals("true")) {
                        // Status "true" counts every bid as accepted, with none refused, and keeps
                        // the deduction.
                        betResult(bidCount, 0, bidTotal, marketLine);
                    } else {
                        restoreWallet(bidTotal);
                        // Any other status gives back the full total and shows the server's
                        // message, or the generic text when that is blank.
                        betFailed(body.getMessage());
                    }
                }
            });
    }

}
