/*
 * Collects a subject and a body from two text fields and checks their trimmed lengths against
 * minimums. It then posts them through the Retrofit API, together with the mobile number and
 * session id read from default shared preferences. The `sending` flag and a non-cancelable loading
 * dialog keep one request in flight at a time, and both are reset at the start of either Retrofit
 * callback. The body watcher refreshes a character counter, and each watcher clears a stale field
 * error once its text meets the minimum. A successful reply empties the form and shows a
 * confirmation dialog.
 */
package com.zalvetec.sgonline;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.zalvetec.sgonline.api.files.UrlFile;
import com.zalvetec.sgonline.api.response.IdeaSent;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Suggestion box: lets the signed-in player send an idea made of a subject and a body.
 */
public class IdeaActivity extends ShreeActivity {

    /**
     * Limits in characters. The minimums are compared with trimmed text, both in submit and in the
     * watchers that clear errors. BODY_MAX is shown as the counter's upper bound.
     */
    private static final int SUBJECT_MIN = 3;
    private static final int SUBJECT_MAX = 80;
    private static final int BODY_MIN    = 10;
    private static final int BODY_MAX    = 1000;

    private EditText etSubject;
    private EditText etBody;
    private TextView tvCount;

    private ProgressDialog progress;
    private SharedPreferences settings;
    /**
     * True from just before the request is enqueued until either callback runs. While it is set,
     * submit returns at once, so repeated taps send nothing extra.
     */
    private boolean sending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_idea);

        settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Not cancelable, so the user cannot close the spinner while a request is pending; in this
        // class it is hidden through dismiss().
        progress = new LoadingDialog(this);
        progress.setCancelable(false);

        etSubject = findViewById(R.id.et_idea_subject);
        etBody    = findViewById(R.id.et_idea_body);
        tvCount   = findViewById(R.id.tv_idea_count);

        // Pad the toolbar below the status bar and grow it by the same amount.
        Toolbar toolbar = findViewById(R.id.toolbar_idea);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Reads the height once, before any insets arrive, so every inset pass starts from the
        // original value rather than an already grown one. Example: a 56 px toolbar with a 24 px
        // status bar becomes 80 px, and a second pass still gives 80, not 104.
        int toolbarHeight = toolbar.getLayoutParams().height;
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, (v, insets) -> {
            int statusHeight = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setPadding(v.getPaddingLeft(), statusHeight, v.getPaddingRight(), v.getPaddingBottom());
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = toolbarHeight + statusHeight;
            v.setLayoutParams(lp);
            return insets;
        });
        // Asks the framework to dispatch insets again so the listener above runs for this toolbar.
        ViewCompat.requestApplyInsets(toolbar);

        // Fills the counter with the body's current length before any typing happens.
        count();

        etBody.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
            @Override public void afterTextChanged(final Editable s) {
                count();
                // Only clears an error that is already shown and never sets one, so errors come
                // only from submit. It uses the trimmed length, as submit does, so a body of ten
                // spaces keeps its error.
                if (etBody.getError() != null && s.toString().trim().length() >= BODY_MIN) {
                    etBody.setError(null);
                }
            }
        });

        etSubject.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
            @Override public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
            @Override public void afterTextChanged(final Editable s) {
                if (etSubject.getError() != null && s.toString().trim().length() >= SUBJECT_MIN) {
                    etSubject.setError(null);
                }
            }
        });

        findViewById(R.id.btn_idea_submit).setOnClickListener(v -> submit());
    }

    private void count() {
        // Counts raw characters, including leading and trailing spaces, while submit checks the
        // trimmed text.
        int len = etBody.getText().length();
        // Locale.US fixes the digit format; the format arguments are the current length and then
        // BODY_MAX.
        tvCount.setText(String.format(Locale.US, getString(R.string.idea_count), len, BODY_MAX));
    }

    /**
     * The checks run in a fixed order (subject empty, subject short, body empty, body short) and
     * stop at the first failure, so each tap puts an error and focus on one field only. Example:
     * the subject "ab" fails the minimum of 3 before the body is looked at.
     */
    void submit() {
        if (sending) return;

        String subject = etSubject.getText().toString().trim();
        String body    = etBody.getText().toString().trim();

        if (subject.isEmpty()) {
            etSubject.setError(getString(R.string.idea_err_subject));
            etSubject.requestFocus();
            return;
        }
        if (subject.length() < SUBJECT_MIN) {
            etSubject.setError(getString(R.string.idea_err_subject_min));
            etSubject.requestFocus();
            return;
        }
        if (body.isEmpty()) {
            etBody.setError(getString(R.string.idea_err_body));
            etBody.requestFocus();
            return;
        }
        if (body.length() < BODY_MIN) {
            etBody.setError(getString(R.string.idea_err_body_min));
            etBody.requestFocus();
            return;
        }

        // Drops every non-digit from the stored mobile, such as spaces, dashes or a leading plus.
        // Missing keys give empty strings, which are sent as they are.
        String mobile = settings.getString("umob", "").replaceAll("\\D", "");
        String sessid = settings.getString("usessid", "");

        // Set before enqueueing, so a second tap during the call is ignored.
        sending = true;
        progress.show();

        UrlFile.getInstance().getMyApi()
                .submitIdea(mobile, sessid, subject, body)
                .enqueue(new Callback<IdeaSent>() {
                    @Override
                    public void onResponse(final Call<IdeaSent> call, final Response<IdeaSent> response) {
                        // Each callback clears the flag and hides the dialog first, so the form is
                        // usable again whatever the outcome.
                        sending = false;
                        dismiss();
                        IdeaSent r = response.body();
                        // A null body, which Retrofit returns for non-2xx responses, gets the same
                        // offline message as a network failure.
                        if (r == null) {
                            ResultDialog.error(IdeaActivity.this, getString(R.string.idea_failed_title),
                                    getString(R.string.idea_offline));
                            return;
                        }
                        // A parsed reply with status false shows the message from the server.
                        if (!r.status) {
                            ResultDialog.error(IdeaActivity.this, getString(R.string.idea_failed_title), r.message);
                            return;
                        }
                        // Delivered: reset the form and confirm.
                        etSubject.setText("");
                        etBody.setText("");
                        // setText fires the watchers, but they clear an error only once the length
                        // reaches its minimum. An empty field never does, so the errors are
                        // cleared here explicitly.
                        etSubject.setError(null);
                        etBody.setError(null);
                        etSubject.clearFocus();
                        etBody.clearFocus();
                        count();
                        ResultDialog.success(IdeaActivity.this)
                                .title(getString(R.string.idea_sent_title))
                                .message(getString(R.string.idea_sent_body))
                                .show();
                    }

                    @Override
                    public void onFailure(final Call<IdeaSent> call, final Throwable t) {
                        sending = false;
                        dismiss();
                        ResultDialog.error(IdeaActivity.this, getString(R.string.idea_failed_title),
                                getString(R.string.idea_offline));
                    }
                });
    }

    private void dismiss() {
        try {
            // Also runs from onDestroy, so a closing screen takes its dialog with it. Dismissing
            // can throw once the window is gone, so any exception is swallowed.
            if (progress != null && progress.isShowing()) progress.dismiss();
        } catch (Exception ignored) {}
    }

    @Override
    public void onDestroy() {
        // Hides the dialog before the window goes away. A callback arriving later still calls
        // dismiss, which acts only while the dialog is showing.
        dismiss();
        super.onDestroy();
    }
}
