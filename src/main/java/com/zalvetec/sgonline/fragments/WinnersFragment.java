/*
 * Shows a user's winnings from a remote call and lets them narrow the list by game family, bet
 * type, date range and free-text search, and change the order. getWinners turns each response item
 * into a string row, withDerived appends a computed family, bet type and reverted flag, and
 * applyFilters copies matching rows from the shared list into the adapter. Chips and date pickers
 * edit a pending copy of the filter state, and only Apply copies it into the selected state that
 * applyFilters reads. The search box reapplies filters on every keystroke. When the fetch yields
 * no rows, built-in sample rows are shown and the count line labels them as a sample.
 */
package com.zalvetec.sgonline.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import com.zalvetec.sgonline.ApiError;
import com.zalvetec.sgonline.LoadingDialog;
import com.zalvetec.sgonline.R;
import com.zalvetec.sgonline.adapters.AdptWinns;
import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.Winners;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

public class WinnersFragment extends Fragment {


    /**
     * These labels double as the keys applyFilters compares. "Oldest" has no branch there, so it
     * keeps the fetched order.
     */
    private static final String SORTS[] = {"Newest", "Oldest", "High Amount"};
    /**
     * Apart from "All", these labels must equal the strings familyOf returns, because the chip
     * filter and buildTypeChips compare them directly with row[IDX_FAMILY].
     */
    private static final String GAMES[] = {"All", "Main Games", "Starline", "Jackpot"};

    // derived parts appended in withDerived(): family, bet-type, reverted flag
    private static final int IDX_FAMILY = 9;
    private static final int IDX_BET = 10;
    /**
     * Also sets the row width: withDerived allocates IDX_REVERTED + 1, that is 12, slots per row.
     */
    static final int IDX_REVERTED = 11;

    SharedPreferences settings;
    SharedPreferences.Editor editor;
    private String umob, usessid;
    RecyclerView recyclerView;
    /**
     * Holds the last response body as returned, so it is null until a response arrives.
     */
    List<Winners> gameslist = new ArrayList<>();
    /**
     * Enriched rows that search, chips and sorting all read. The list is cleared at the start of
     * each fetch and refilled in onResponse. The adapter only ever receives a new filtered list
     * built by applyFilters.
     */
    private final List<String[]> list = new ArrayList<>();
    /**
     * Scratch values overwritten for each accepted item in onResponse; they only feed the array
     * built in the same iteration.
     */
    private String winAmount, closingBalance, winnerBalance, winDate, winTime, gameId, gameSelected, gameType, betAmount;
    int counter = 0;
    private AdptWinns adapter;
    View v;
    ProgressDialog progress;

    // --- filter state ---
    private String selectedGame = "All", selectedType = "All", selectedSort = "Newest";
    /**
     * Edited by chips and pickers while the panel is open; copied into the selected fields above
     * only by onApplyClick.
     */
    private String pendingGame = "All", pendingType = "All", pendingSort = "Newest";
    /**
     * Zero means no bound. Positive values are epoch millis: a From bound is the start of its day
     * and a To bound is the end of its day.
     */
    private long selectedFromMs = 0, selectedToMs = 0;
    private long pendingFromMs = 0, pendingToMs = 0;
    /**
     * Used both to label picked dates and to parse row dates in parseWinDate, so the date field of
     * a row must be in day-month-year form with dashes to be matched by a date range.
     */
    private final SimpleDateFormat dateFmt = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    /**
     * True when the current rows come from sampleWins rather than the server; read by applyFilters
     * for the adapter and the count text.
     */
    private boolean sample = false;
    private ViewGroup chipGroupGame, chipGroupType, chipGroupSort;
    private LinearLayout filterPanel;
    private TextView btnFilter, btnApply, btnCancel, dateFrom, dateTo, countView, emptyView;
    private EditText searchBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_winners, container, false);
        progress = new LoadingDialog(getContext());
        progress.setTitle("Loading");
        progress.setMessage("Wait while loading...");
        progress.setCancelable(false); // the user cannot dismiss the dialog

        recyclerView = v.findViewById(R.id.abgamesRecyclerWinner);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // filter UI refs
        searchBox = v.findViewById(R.id.search_win);
        chipGroupGame = v.findViewById(R.id.chip_group_win_game);
        chipGroupType = v.findViewById(R.id.chip_group_win_type);
        chipGroupSort = v.findViewById(R.id.chip_group_win_sort);
        countView = v.findViewById(R.id.filter_count_win);
        emptyView = v.findViewById(R.id.empty_win);
        filterPanel = v.findViewById(R.id.filter_panel_win);
        btnFilter = v.findViewById(R.id.btn_filter_win);
        btnApply = v.findViewById(R.id.btn_win_apply);
        btnCancel = v.findViewById(R.id.btn_win_cancel);
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onFilterButtonClick(view);
            }
        });
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onApplyClick(view);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelClick(view);
            }
        });
        dateFrom = v.findViewById(R.id.date_from_win);
        dateTo = v.findViewById(R.id.date_to_win);
        TextView dateClear = v.findViewById(R.id.date_clear_win);
        dateFrom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDateFromClick(view);
            }
        });
        dateTo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDateToClick(view);
            }
        });
        dateClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDateClearClick(view);
            }
        });

        // Starts with an empty list so applyFilters, which can run from the search box before data
        // arrives, always has an adapter to update.
        adapter = new AdptWinns(getContext(), new ArrayList<>());
        recyclerView.setAdapter(adapter);
        // Game and sort options are fixed, so their chips are built now. Type chips depend on the
        // loaded rows and are built in onResponse.
        buildGameChips();
        buildSortChips();
        // Live search — re-apply on every keystroke.
        searchBox.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {
            }

            public void onTextChanged(CharSequence s, int i, int b, int c) {
                applyFilters();
            }

            public void afterTextChanged(Editable s) {
            }
        });

        // Both values default to an empty string when absent and are passed unchanged to the
        // winners request.
        settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        editor = settings.edit();
        umob = settings.getString("umob", "");
        usessid = settings.getString("usessid", "");

        // Make sure the soft keyboard starts hidden.
        hideKeyboard(getActivity());

        // A fetch runs on every view creation, so returning to this fragment reloads the list.
        getWinners(umob, usessid);

        return v;
    }


    /**
     * Clears the rows, shows the blocking dialog and enqueues the request. The callback fills
     * list, or falls back to sample rows when nothing is accepted, then rebuilds the type chips
     * and reapplies filters. A null body or a failure shows an error in the empty view instead.
     */
    private void getWinners(String umob, String usessid) {
        list.clear();
        progress.show();
        Call<List<Winners>> call = UrlFile.getInstance().getMyApi().getWinns(umob, usessid);
        call.enqueue(new Callback<List<Winners>>() {
            @Override
            public void onResponse(Call<List<Winners>> call, Response<List<Winners>> response) {
                // The callback can arrive after the fragment is detached. Returning early avoids
                // touching views or resources that need a context.
                if (!isAdded() || getContext() == null) return; // user navigated away
                gameslist = response.body();
                if (gameslist == null) {
                    progress.dismiss();
                    showLoadError(null);
                    return;
                }
                for (int i = 0; i < gameslist.size(); i++) {
                    // Items are taken in response order until the first one whose status is
                    // "false"; that item and every later one are dropped.
                    if (!gameslist.get(i).getStatus().equals("false")) {
                        winAmount = gameslist.get(i).getWinamt();
                        closingBalance = gameslist.get(i).getCbal();
                        winnerBalance = gameslist.get(i).getWbal();
                        winDate = gameslist.get(i).getWdate();
                        winTime = gameslist.get(i).getWtime();
                        gameId = gameslist.get(i).getWgmid();
                        gameSelected = gameslist.get(i).getGmselected();
                        gameType = gameslist.get(i).getGametype();
                        betAmount = gameslist.get(i).getBetamt();
                        // nine raw fields (indices 0–8) plus the reverted flag at index 9
                        list.add(withDerived(new String[]{winAmount, closingBalance, winnerBalance, winDate, winTime, gameId, gameSelected, gameType, betAmount, gameslist.get(i).getReverted()}));
                    } else {
                        break;
                    }

                }

                // Empty result: show sample data, flagged so the count line labels it as a sample.
                sample = list.isEmpty();
                if (sample) {
                    for (String[] s : sampleWins())
                        list.add(withDerived(s));
                }

                // The dialog closes first. Type chips are then rebuilt from the complete list, and
                // the filters run with the committed selection, so a reload keeps whatever the
                // user last applied.
                progress.dismiss();
                buildTypeChips();
                applyFilters();
            }

            @Override
            public void onFailure(Call<List<Winners>> call, Throwable t) {
                if (!isAdded() || getContext() == null) return;
                progress.dismiss();
                // A null throwable (the null-body case above) and a real failure both go through
                // ApiError.message for the text.
                showLoadError(t);
            }
        });
    }

    /**
     * Static so any activity can use it; here it gets getActivity() during view creation.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // ============================================================================
    // Filtered winnings
    // ============================================================================

    /** Raw row plus the three derived parts appended at IDX_FAMILY/IDX_BET/IDX_REVERTED. */
    private String[] withDerived(String[] base9) {
        // An API row has ten items: the first nine are copied, and item nine becomes
        // row[IDX_REVERTED]. A sample row has nine items, so its reverted slot is "". Either way
        // the result has twelve slots, with family at 9 and bet type at 10.
        String[] row = new String[IDX_REVERTED + 1];
        System.arraycopy(base9, 0, row, 0, Math.min(base9.length, IDX_FAMILY));
        String family = familyOf(base9);
        row[IDX_FAMILY] = family;
        row[IDX_BET] = betTypeOf(base9, family);
        // the reverted flag, when the raw row carries one
        row[IDX_REVERTED] = base9.length > IDX_FAMILY ? safe(base9[IDX_FAMILY]) : "";
        return row;
    }

    /** Game family from the game type, falling back to the game name for Starline. */
    private String familyOf(String[] row) {
        // Order matters: a type containing both "jackpot" and "starline" is Jackpot. Starline is
        // also chosen when only the game name (row[5]) contains it, as in a name like "02:00 pm"
        // paired with type "Starline Single Digit (4)".
        String type = safe(row[7]).toLowerCase();
        if (type.contains("jackpot") || type.contains("andar-bahar")) return "Jackpot";
        if (type.contains("starline") || safe(row[5]).toLowerCase().contains("starline")) return "Starline";
        return "Main Games";
    }

    /**
     * Game type without its trailing "(number)", suffixed with the Open/Close session
     * for main games and prefixed with the family for Starline and Jackpot.
     */
    private String betTypeOf(String[] row, String family) {
        String game = safe(row[7]);
        // Compares the first nine characters, space included, ignoring case, so a type such as
        // "Starline Single Digit (4)" becomes "Single Digit (4)" before the bracket is stripped.
        // The Starline prefix is added back below, so the result is "Starline Single Digit".
        if (game.regionMatches(true, 0, "Starline ", 0, 9)) game = game.substring(9).trim();

        int lp = game.lastIndexOf(" (");
        // lp > 0 requires text before " (", so a type that is only a bracketed number is kept as
        // is.
        if (lp > 0 && game.endsWith(")")) {
            game = game.substring(0, lp).trim(); // Single Pana (128) -> Single Pana
        }

        String session = safe(row[6]);
        // Only Open or Close sessions are appended. "Double Pana (560)" with "Close" becomes
        // "Double Pana - Close". "Jodi (46)" with session "Jodi" stays "Jodi".
        if (family.equals("Main Games") && (session.equalsIgnoreCase("Open") || session.equalsIgnoreCase("Close"))) {
            game = game + " - " + session;
        }
        if (family.equals("Starline")) return "Starline " + game;
        // A Jackpot type is prefixed only when it lacks the word already, so the family never
        // appears twice.
        if (family.equals("Jackpot") && !game.toLowerCase().contains("jackpot")) return "Jackpot " + game;
        return game;
    }

    // --- filter chips ---
    private void buildGameChips() {
        // Cleared first so that rebuilding never duplicates chips.
        chipGroupGame.removeAllViews();
        for (final String g : GAMES)
            chipGroupGame.addView(makeChip(g, g.equals(pendingGame), view -> onGameChipClick(g, view)));
    }

    private void buildSortChips() {
        chipGroupSort.removeAllViews();
        for (final String s : SORTS)
            chipGroupSort.addView(makeChip(s, s.equals(pendingSort), view -> onSortChipClick(s, view)));
    }

    private void buildTypeChips() {
        chipGroupType.removeAllViews();
        // LinkedHashSet keeps first-seen order and drops repeated bet types; "All" is always the
        // first option.
        LinkedHashSet<String> opts = new LinkedHashSet<>();
        opts.add("All");
        for (String[] row : list) {
            // Uses pendingGame, not selectedGame, so the offered types follow the game chip being
            // edited before Apply.
            if (!pendingGame.equals("All") && !pendingGame.equals(row[IDX_FAMILY])) continue;
            if (!row[IDX_BET].isEmpty()) opts.add(row[IDX_BET]);
        }
        // If the chosen type is not offered for the new family, the choice falls back to "All".
        // Without this no type chip would show as selected.
        if (!opts.contains(pendingType)) pendingType = "All";
        for (final String o : opts)
            chipGroupType.addView(makeChip(o, o.equals(pendingType), view -> onTypeChipClick(o, view)));
    }

    void onGameChipClick(String g, View c) {
        pendingGame = g;
        markSelected(chipGroupGame, g);
        // Changing family changes which bet types exist, so the type chips are regenerated rather
        // than just re-marked.
        buildTypeChips();
    }

    void onTypeChipClick(String o, View c) {
        pendingType = o;
        markSelected(chipGroupType, o);
    }

    void onSortChipClick(String s, View c) {
        pendingSort = s;
        markSelected(chipGroupSort, s);
    }

    // Buffered filters: chips/dates edit PENDING state; only Apply commits.
    private void openFilterPanel() {
        // Each opening starts from the committed state, discarding edits left from a panel that
        // was toggled shut without Apply or Cancel.
        pendingGame = selectedGame;
        pendingType = selectedType;
        pendingSort = selectedSort;
        pendingFromMs = selectedFromMs;
        pendingToMs = selectedToMs;
        markSelected(chipGroupGame, pendingGame);
        buildTypeChips();
        markSelected(chipGroupSort, pendingSort);
        updateDateLabels();
        filterPanel.setVisibility(View.VISIBLE);
    }

    private void closeFilterPanel() {
        filterPanel.setVisibility(View.GONE);
    }

    void onFilterButtonClick(View view) {
        if (filterPanel.getVisibility() == View.VISIBLE) closeFilterPanel();
        else openFilterPanel();
    }

    /**
     * Commits all five pending values at once, refreshes the list, then updates the filter
     * button's active look.
     */
    void onApplyClick(View view) {
        selectedGame = pendingGame;
        selectedType = pendingType;
        selectedSort = pendingSort;
        selectedFromMs = pendingFromMs;
        selectedToMs = pendingToMs;
        applyFilters();
        updateFilterButton();
        closeFilterPanel();
    }

    /**
     * Restores pending from selected and redraws the chips and date labels, so the next opening
     * shows the committed filters.
     */
    void onCancelClick(View view) {
        pendingGame = selectedGame;
        pendingType = selectedType;
        pendingSort = selectedSort;
        pendingFromMs = selectedFromMs;
        pendingToMs = selectedToMs;
        markSelected(chipGroupGame, pendingGame);
        buildTypeChips();
        markSelected(chipGroupSort, pendingSort);
        updateDateLabels();
        closeFilterPanel();
    }

    void onDateFromClick(View view) {
        showDatePicker(true);
    }

    void onDateToClick(View view) {
        showDatePicker(false);
    }

    /**
     * Clears only the pending range; the list changes after Apply.
     */
    void onDateClearClick(View view) {
        pendingFromMs = 0;
        pendingToMs = 0;
        updateDateLabels();
    }

    private void updateDateLabels() {
        // Guards against a call made before the date views are looked up.
        if (dateFrom == null || dateTo == null) return;
        dateFrom.setText(pendingFromMs > 0 ? dateFmt.format(new Date(pendingFromMs)) : "From");
        dateTo.setText(pendingToMs > 0 ? dateFmt.format(new Date(pendingToMs)) : "To");
    }

    private void markSelected(ViewGroup group, String key) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View c = group.getChildAt(i);
            // Works because makeChip sets each chip's tag to its label, so the key must be the
            // exact label text.
            c.setSelected(key.equals(c.getTag()));
        }
    }

    // --- shared UI helpers ---
    private void showLoadError(Throwable t) {
        // The message is shown only when it is non-empty; otherwise the empty view is left as it
        // is.
        String msg = ApiError.message(getContext(), t);
        if (emptyView != null && !msg.isEmpty()) {
            emptyView.setText(msg);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    // --- filtering, search and sorting ---
    private void applyFilters() {
        // The query is trimmed and lowercased once; matching below is a plain substring check on
        // lowercased text.
        String q = searchBox.getText().toString().trim().toLowerCase();
        List<String[]> out = new ArrayList<>();
        for (String[] row : list) {
            if (!selectedGame.equals("All") && !selectedGame.equals(row[IDX_FAMILY])) continue;
            if (!selectedType.equals("All") && !selectedType.equals(row[IDX_BET])) continue;
            // A row whose date does not parse is excluded whenever any bound is set, and it is
            // kept when no bound is set. A row dated on the To day parses to that day's midnight,
            // which is before 23:59:59.999, so it is kept.
            if (selectedFromMs > 0 || selectedToMs > 0) {
                long ms = parseWinDate(row[3]);
                if (ms < 0) continue;
                if (selectedFromMs > 0 && ms < selectedFromMs) continue;
                if (selectedToMs > 0 && ms > selectedToMs) continue;
            }
            if (!q.isEmpty()) {
                // Searchable text combines game name, session, type, win amount, date, time and
                // family, so typing "pana" or "close" both match "Double Pana (560)" with session
                // Close.
                String hay = (row[5] + " " + row[6] + " " + row[7] + " " + row[0] + " " + row[3] + " " + row[4] + " " + row[IDX_FAMILY]).toLowerCase();
                if (!hay.contains(q)) continue;
            }
            out.add(row);
        }
        // "Newest" reverses the fetched order, and "Oldest" leaves it unchanged. "High Amount"
        // sorts by win amount, largest first.
        if (selectedSort.equals("Newest")) Collections.reverse(out);
        else if (selectedSort.equals("High Amount")) Collections.sort(out, (a, b) -> compareByAmount(a, b));
        adapter.setSample(sample);
        adapter.updateData(out);
        // One row reads "1 winning" and three read "3 winnings". Sample mode uses a string
        // resource that takes the count instead.
        countView.setText(sample ? getString(R.string.win_sample_count, out.size()) : out.size() + (out.size() == 1 ? " winning" : " winnings"));
        emptyView.setVisibility(out.isEmpty() ? View.VISIBLE : View.GONE);
    }

    int compareByAmount(String[] a, String[] b) {
        // Arguments are swapped to sort in descending order. For a = "9500" and b = "1600",
        // compare(1600, 9500) is negative, so 9500 comes first.
        return Double.compare(parseD(b[0]), parseD(a[0]));
    }

    private double parseD(String s) {
        try {
            // Null or non-numeric text yields 0, because the catch also covers the
            // NullPointerException from trim(), so such rows sort last.
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    private long parseWinDate(String s) {
        try {
            // Returns midnight of the parsed day in the default time zone; any parse failure gives
            // -1, which applyFilters treats as unmatched.
            return dateFmt.parse(s.trim()).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    private void showDatePicker(final boolean isFrom) {
        // The picker opens on the bound already chosen, or on today when that bound is unset.
        Calendar c = Calendar.getInstance();
        long existing = isFrom ? pendingFromMs : pendingToMs;
        if (existing > 0) c.setTimeInMillis(existing);
        DatePickerDialog dlg = new DatePickerDialog(getContext(), R.style.SGDatePicker, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker dp, int y, int m, int d) {
                Calendar sel = Calendar.getInstance();
                // From is pinned to 00:00:00.000 and To to 23:59:59.999, so a one-day range covers
                // the whole day.
                if (isFrom) sel.set(y, m, d, 0, 0, 0);
                else sel.set(y, m, d, 23, 59, 59);
                sel.set(Calendar.MILLISECOND, isFrom ? 0 : 999);
                if (isFrom) pendingFromMs = sel.getTimeInMillis();
                else pendingToMs = sel.getTimeInMillis();
                updateDateLabels();
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }

    private void updateFilterButton() {
        // The button shows as active when any committed filter differs from its default; the
        // search text is not counted.
        boolean active = !selectedGame.equals("All") || !selectedType.equals("All") || !selectedSort.equals("Newest") || selectedFromMs > 0 || selectedToMs > 0;
        if (btnFilter != null) btnFilter.setSelected(active);
    }

    // Pill chip: tag = label; selected state drawn by the ds_chip selector.
    private TextView makeChip(String label, boolean on, View.OnClickListener l) {
        // Builds a selectable pill whose tag equals its label, which markSelected relies on; the
        // background and text colors react to the selected state.
        TextView c = new TextView(getContext());
        c.setText(label);
        c.setTag(label);
        c.setTextSize(13);
        c.setSingleLine(true);
        c.setTypeface(c.getTypeface(), Typeface.BOLD);
        c.setGravity(Gravity.CENTER);
        c.setPadding(dp(14), dp(7), dp(14), dp(7));
        c.setBackgroundResource(R.drawable.ds_chip);
        c.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.ds_chip_text));
        c.setClickable(true);
        c.setFocusable(true);
        c.setSelected(on);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, dp(8), dp(8));
        c.setLayoutParams(lp);
        c.setOnClickListener(l);
        return c;
    }

    private int dp(float v) {
        // Converts dp to pixels, rounding to nearest. At density 1.5, dp(7) is 10.5 + 0.5 = 11
        // pixels.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    // --- sample rows, shown only when the API returns no winnings ---
    private String safe(String s) {
        // Maps null to "" and trims, so the derivation code can call string methods on any field.
        return s == null ? "" : s.trim();
    }

    private static String daysAgo(int d) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -d);
        // Dates are relative to today in the same dash format parseWinDate reads, so date filters
        // match the sample rows.
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(c.getTime());
    }

    /**
     * Each row has nine fields and no reverted flag. The types cover Main Games and Starline only,
     * so the Jackpot chip finds no sample rows.
     */
    private List<String[]> sampleWins() {
        List<String[]> s = new ArrayList<>();
        s.add(new String[]{"1600", "3420", "5020", daysAgo(6), "08:05:00 pm", "SRIDEVI NIGHT", "Close", "Double Pana (560)", "10"});
        s.add(new String[]{"9500", "1250", "10750", daysAgo(3), "09:35:00 pm", "MILAN DAY", "Jodi", "Jodi (46)", "100"});
        s.add(new String[]{"2800", "5240", "8040", daysAgo(1), "05:15:00 pm", "DELHI NIGHT", "Open", "Single Pana (128)", "20"});
        s.add(new String[]{"95", "8040", "8135", daysAgo(0), "02:20:00 pm", "02:00 pm", "Open", "Starline Single Digit (4)", "10"});
        s.add(new String[]{"950", "8135", "9085", daysAgo(0), "12:31:00 pm", "KALYAN MORNING", "Open", "Single Digit (7)", "100"});
        return s;
    }
}
