package com.zalvetec.sgonline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalvetec.sgonline.api.response.ChatMenuItem;
import com.zalvetec.sgonline.api.response.ChatMessage;
import com.zalvetec.sgonline.livechat.CallController;
import com.zalvetec.sgonline.livechat.ChatSocket;
import com.zalvetec.sgonline.livechat.LiveSession;
import com.zalvetec.sgonline.livechat.VoiceNoteDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import voicenote.VoiceNoteHost;

/**
 * The in-app support chat: messages with an agent over the live socket, voice notes, and a voice
 * call shown in a panel above the composer. While shown it holds the chat socket open.
 */
public class SupportChatActivity extends ShreeActivity
        implements VoiceNoteHost, CallController.Listener, ChatSocket.Listener {

    /** The resumed chat screen; read from the push thread. */
    private static volatile WeakReference<SupportChatActivity> shown = new WeakReference<>(null);

    Adapter adapter;
    private RecyclerView list;
    private EditText input;
    private CallController call;
    /** endedSeq of the last snapshot seen; -1 before the first, so an old outcome is not shown. */
    private int endedSeq = -1;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable stopTyping = new SupportChatRunnable(this, 6);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_chat);
        call = CallController.get(this);
        Toolbar toolbar = findViewById(R.id.toolbar_chat);
        toolbar.setNavigationOnClickListener(new SupportChatClickListener(this, 12));
        ViewCompat.setOnApplyWindowInsetsListener(toolbar, new InsetsListener(toolbar.getLayoutParams().height, 8));
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.chat_root), new WindowInsetsListener(3));
        list = findViewById(R.id.chat_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter = new Adapter(this));
        input = findViewById(R.id.chat_input);
        // Index = SupportChatClickListener kind; kind 6 (start a call) has no view of its own here.
        int[] ids = {R.id.chat_reply_cancel, R.id.chat_send, R.id.chat_human, R.id.chat_attach, R.id.chat_mic,
                R.id.chat_emoji, View.NO_ID, R.id.chat_call_answer, R.id.chat_call_mute, R.id.chat_call_speaker,
                R.id.chat_call_end, R.id.chat_call_panel};
        for (int k = 0; k < ids.length; k++) {
            View v = findViewById(ids[k]);
            if (v != null) v.setOnClickListener(new SupportChatClickListener(this, k));
        }
        String greeting = getIntent().getStringExtra("greeting");
        TextView sub = findViewById(R.id.chat_welcome_sub);
        if (sub != null) {
            sub.setText(greeting == null || greeting.trim().isEmpty() ? getString(R.string.chat_greeting_default) : greeting);
        }
        onAdapterChanged(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        LiveSession.get(this).addListener(this);
        LiveSession.get(this).acquire("chat");
        call.addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        shown = new WeakReference<>(this);
    }

    @Override
    public void onPause() {
        if (shown.get() == this) shown = new WeakReference<>(null);
        super.onPause();
    }

    @Override
    public void onStop() {
        call.removeListener(this);
        LiveSession.get(this).removeListener(this);
        LiveSession.get(this).release("chat");
        super.onStop();
    }

    private void show(int id, boolean on) {
        View v = findViewById(id);
        if (v != null) v.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    private void send(String action, String key, String value, int okText) {
        JSONObject frame = ChatSocket.put(new JSONObject(), "action", action);
        if (key != null) ChatSocket.put(frame, key, value);
        boolean sent = LiveSession.get(this).socket().call(frame);
        Toast.makeText(this, sent ? okText : R.string.chat_not_sent, Toast.LENGTH_SHORT).show();
    }

    /** The app's chosen language, else the phone's. */
    public static String appLang() {
        LocaleListCompat l = AppCompatDelegate.getApplicationLocales();
        return (l.isEmpty() ? Locale.getDefault() : l.get(0)).getLanguage();
    }

    public static boolean isVisible() {
        return shown.get() != null;
    }

    /** An open chat reloads its history for a chat push; false when no chat screen is open. */
    public static boolean onPush() {
        SupportChatActivity a = shown.get();
        if (a == null) return false;
        a.main.post(new SupportChatRunnable(a, 1));
        return true;
    }

    /** A broadcast was recalled: an open chat reloads its history, which no longer has it. */
    public static void onBcastRecall(Context context, long id) {
        onPush();
    }

    static WindowInsetsCompat applyInsets(int toolbarHeight, View v, WindowInsetsCompat insets) {
        return ReferralActivity.applyTopInset(toolbarHeight, v, insets);
    }

    /** Keeps the composer above the keyboard or the navigation bar. */
    static WindowInsetsCompat applyBottomInsets(View v, WindowInsetsCompat insets) {
        int bottom = insets.getInsets(WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.navigationBars()).bottom;
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
        return insets;
    }

    static void clearReplyTap(SupportChatActivity a, View v) {
        a.show(R.id.chat_reply_bar, false);
    }

    static void sendTap(SupportChatActivity a, View v) {
        String text = a.input.getText().toString().trim();
        if (text.isEmpty()) return;
        JSONObject frame = ChatSocket.put(new JSONObject(), "action", "message");
        if (LiveSession.get(a).socket().call(ChatSocket.put(frame, "text", text))) {
            a.input.setText("");
        } else {
            Toast.makeText(a, R.string.chat_not_sent, Toast.LENGTH_SHORT).show();
        }
    }

    static void escalateTap(SupportChatActivity a, View v) {
        a.send("escalate", null, null, R.string.chat_escalated);
    }

    static void pickImageTap(SupportChatActivity a, View v) {
    }

    /** Lets the keyboard close before the recording sheet opens. */
    static void composerVoiceTap(SupportChatActivity a, View v) {
        ((InputMethodManager) a.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        a.main.post(new SupportChatRunnable(a, 3));
    }

    static void focusInputTap(SupportChatActivity a, View v) {
        focusComposerFor(a);
    }

    static void onStartCallTap(SupportChatActivity a, View v) {
        if (!a.call.start()) Toast.makeText(a, R.string.chat_call_unavailable, Toast.LENGTH_SHORT).show();
    }

    static void answerTap(SupportChatActivity a, View v) {
        a.call.answer();
    }

    static void muteTap(SupportChatActivity a, View v) {
        a.call.setMuted(!a.call.snapshot().muted);
    }

    static void speakerTap(SupportChatActivity a, View v) {
        a.call.setSpeaker(!a.call.snapshot().speaker);
    }

    static void hangUpTap(SupportChatActivity a, View v) {
        a.call.hangUp();
    }

    static void callScreenTap(SupportChatActivity a, View v) {
        if (a.call.inCall()) a.call.showScreen();
    }

    static void backTap(SupportChatActivity a, View v) {
        a.getOnBackPressedDispatcher().onBackPressed();
    }

    static void finishTap(SupportChatActivity a, View v) {
        a.finish();
    }

    /** Shows the welcome card while there are no messages and keeps the newest in view. */
    static void onAdapterChanged(SupportChatActivity a) {
        int n = a.adapter.getItemCount();
        a.show(R.id.chat_welcome, n == 0);
        if (n > 0) a.list.scrollToPosition(n - 1);
    }

    static void loadHistoryOnPush(SupportChatActivity a) {
    }

    static void focusComposerFor(SupportChatActivity a) {
        a.input.requestFocus();
        ((InputMethodManager) a.getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(a.input, InputMethodManager.SHOW_IMPLICIT);
    }

    static void recordVoiceNoteNow(SupportChatActivity a) {
        VoiceNoteDialog.show(a, a, "composer", new SupportChatRecordListener(a, 0));
    }

    /** Hides the ended call's outcome, unless a new call has started since. */
    static void hideCallPanel(SupportChatActivity a) {
        if (!a.call.inCall()) a.show(R.id.chat_call_panel, false);
    }

    static void onSendTimeout(SupportChatActivity a) {
    }

    static void stopTypingFor(SupportChatActivity a) {
        a.show(R.id.chat_typing, false);
    }

    static void uploadComposedVoice(SupportChatActivity a, File f, long durationMs, String label) {
    }

    static void sendVoiceNote(SupportChatActivity a, File f, long durationMs, String label) {
    }

    static void refreshLinkFor(SupportChatActivity a, String canonical) {
        a.adapter.notifyDataSetChanged();
    }

    static void showMessages(SupportChatActivity a, ArrayList<ChatMessage> messages) {
        a.adapter.items.clear();
        a.adapter.items.addAll(messages);
        a.adapter.notifyDataSetChanged();
        onAdapterChanged(a);
    }

    static void menuItemTap(SupportChatActivity a, ChatMenuItem item, View v) {
    }

    @Override
    public void typeInstead() {
        main.post(new SupportChatRunnable(this, 2));
    }

    @Override
    public void onCallChanged(CallController.Snapshot s) {
        boolean ended = endedSeq >= 0 && s.endedSeq != endedSeq;
        endedSeq = s.endedSeq;
        show(R.id.chat_call_answer, s.state == CallController.State.RINGING_IN);
        TextView status = findViewById(R.id.chat_call_status);
        if (s.inCall()) {
            show(R.id.chat_call_panel, true);
            if (status != null) status.setText(s.state == CallController.State.RINGING_IN ? R.string.chat_call_incoming
                    : s.state == CallController.State.ACTIVE ? R.string.chat_call_in_progress : R.string.chat_calling);
        } else if (ended && !s.outcome.isEmpty()) {
            show(R.id.chat_call_panel, true);
            if (status != null) status.setText(s.outcome);
            main.postDelayed(new SupportChatRunnable(this, 4), 4000L);
        } else {
            show(R.id.chat_call_panel, false);
        }
    }

    @Override
    public boolean handlesNoAgent() {
        return true;
    }

    /** No agent took the call: offer a voice note instead. */
    @Override
    public void onNoAgent(String reason) {
        VoiceNoteDialog.show(this, this, reason, new SupportChatRecordListener(this, 1));
    }

    @Override
    public void onFrame(JSONObject frame) {
        if ("typing".equals(frame.optString("action"))) {
            show(R.id.chat_typing, true);
            main.removeCallbacks(stopTyping);
            main.postDelayed(stopTyping, 4000L);
        }
    }

    @Override
    public void onState(ChatSocket.State state) {
        Toolbar toolbar = findViewById(R.id.toolbar_chat);
        toolbar.setSubtitle(state == ChatSocket.State.RECONNECTING ? getString(R.string.chat_reconnecting) : null);
    }

    @Override
    public void onError(String reason) {
    }

    /** The message list. */
    public static class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        final SupportChatActivity activity;
        final ArrayList<ChatMessage> items = new ArrayList<>();

        Adapter(SupportChatActivity activity) {
            this.activity = activity;
        }

        public static class VH extends RecyclerView.ViewHolder {
            VH(View itemView) {
                super(itemView);
            }
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_theirs, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static void linkTap(Adapter a, String url, View v) {
            try {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                Toast.makeText(v.getContext(), R.string.chat_link_no_browser, Toast.LENGTH_SHORT).show();
            }
        }

        static void actionTap(Adapter a, String action, View v) {
        }

        static void rateDownTap(Adapter a, ChatMessage m, View v) {
        }

        static void rateUpTap(Adapter a, ChatMessage m, View v) {
        }

        static void retryRowTap(Adapter a, ChatMessage m, View v) {
        }

        static void retryMessageTap(Adapter a, ChatMessage m, View v) {
        }

        static void toggleAudioTap(View v, String url) {
        }

        static void requestLinkPreview(Adapter a, String url, VH holder) {
        }
    }
}
