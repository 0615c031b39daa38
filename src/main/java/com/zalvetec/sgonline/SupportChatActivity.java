/*
 * Runs the support chat screen: it sends frames over the shared live-session socket and draws the
 * server's frames into one message list held by the adapter. An outgoing message is added at once
 * with a random cid, marked sending or not sent, and later replaced by the server's echo matched
 * by id or cid; a history frame replaces the whole list but keeps my messages the server has not
 * stored yet. onStart and onStop pair the socket hold and the listeners, while onResume and
 * onPause set the static reference that push handlers read from another thread. Snapshots from
 * CallController drive the call panel above the composer, and a call no agent takes opens the
 * voice note sheet.
 */
package com.zalvetec.sgonline;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.media.MediaPlayer;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.LocaleListCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvetec.sgonline.api.response.ChatMenuItem;
import com.zalvetec.sgonline.api.response.ChatMessage;
import com.zalvetec.sgonline.livechat.CallController;
import com.zalvetec.sgonline.livechat.ChatSocket;
import com.zalvetec.sgonline.livechat.LinkPreviews;
import com.zalvetec.sgonline.livechat.LiveSession;
import com.zalvetec.sgonline.livechat.VoiceNoteDialog;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;

import okio.BufferedSource;
import okio.Okio;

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
    /** A sent message the server has not echoed by then shows as not sent. */
    static final long SEND_TIMEOUT_MS = 15_000L;
    /**
     * One shared parser for the message, history and menu payloads of incoming frames.
     */
    private static final Gson GSON = new Gson();

    /**
     * The adapter's items list is the only store of rows; every change edits it and then calls
     * notifyDataSetChanged.
     */
    Adapter adapter;
    private RecyclerView list;
    private EditText input;
    /**
     * Taken in onCreate; this screen listens to it only between onStart and onStop.
     */
    private CallController call;
    /** endedSeq of the last snapshot seen; -1 before the first, so an old outcome is not shown. */
    private int endedSeq = -1;
    /**
     * Work posted from the push thread and the delayed timers all runs on the main thread through
     * this handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single instance, so onFrame can remove it and post it again, restarting the typing
     * countdown on every typing frame.
     */
    private final Runnable stopTyping = new SupportChatRunnable(this, 6);
    /**
     * Registered as a field initializer, before the activity starts, as the Activity Result API
     * requires.
     */
    private final ActivityResultLauncher<String> pickImage = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                // The picker gives a null uri when cancelled; a picked image is read and sent
                // under the key "image".
                if (uri != null) sendFile("image", new ChatMessage(), new JSONObject(), uri);
            });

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
        // A view missing from the layout gives null and gets no listener; the View.NO_ID entry
        // always gives null.
        for (int k = 0; k < ids.length; k++) {
            View v = findViewById(ids[k]);
            if (v != null) v.setOnClickListener(new SupportChatClickListener(this, k));
        }
        // A missing or blank greeting extra falls back to the default greeting.
        String greeting = getIntent().getStringExtra("greeting");
        TextView sub = findViewById(R.id.chat_welcome_sub);
        if (sub != null) {
            sub.setText(greeting == null || greeting.trim().isEmpty() ? getString(R.string.chat_greeting_default) : greeting);
        }
        // Run once at creation so the welcome card shows while the list is still empty.
        onAdapterChanged(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        LiveSession.get(this).addListener(this);
        // The "chat" hold keeps the live socket open while this screen is started; onStop releases
        // it with the same tag.
        LiveSession.get(this).acquire("chat");
        call.addListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set on resume, so the push thread only finds a chat that is in the foreground.
        shown = new WeakReference<>(this);
    }

    @Override
    public void onPause() {
        // Cleared only when it still refers to this screen, so a pause of one instance never
        // clears another instance that is showing.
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

    /**
     * A one-off action frame with an optional key; no row is added, only a toast with okText when
     * the socket takes the frame, or chat_not_sent when it does not.
     */
    private void send(String action, String key, String value, int okText) {
        JSONObject frame = ChatSocket.put(new JSONObject(), "action", action);
        if (key != null) ChatSocket.put(frame, key, value);
        boolean sent = LiveSession.get(this).socket().call(frame);
        Toast.makeText(this, sent ? okText : R.string.chat_not_sent, Toast.LENGTH_SHORT).show();
    }

    /** The app's chosen language, else the phone's. */
    public static String appLang() {
        // The list is empty when the app follows the system language.
        LocaleListCompat l = AppCompatDelegate.getApplicationLocales();
        return (l.isEmpty() ? Locale.getDefault() : l.get(0)).getLanguage();
    }

    public static boolean isVisible() {
        // True while some chat screen is between onResume and onPause.
        return shown.get() != null;
    }

    /** An open chat reloads its history for a chat push; false when no chat screen is open. */
    public static boolean onPush() {
        // Called off the main thread; the history request is posted to the main handler.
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
        // The union of keyboard and navigation bar gives the larger bottom: with a 48 px bar and
        // an 800 px keyboard the padding is 800, and 48 once the keyboard closes.
        int bottom = insets.getInsets(WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.navigationBars()).bottom;
        // The padding is replaced, not added, so repeated inset passes do not stack.
        v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom);
        return insets;
    }

    static void clearReplyTap(SupportChatActivity a, View v) {
        a.show(R.id.chat_reply_bar, false);
    }

    static void sendTap(SupportChatActivity a, View v) {
        // Whitespace-only input sends nothing and leaves the field as it is.
        String text = a.input.getText().toString().trim();
        if (text.isEmpty()) return;
        a.input.setText("");
        a.sendText(text);
    }

    private void sendText(String text) {
        ChatMessage m = new ChatMessage();
        m.text = text;
        post(m, ChatSocket.put(new JSONObject(), "text", text));
    }

    /** Shows my message as sending and sends it with a new cid; the server's echo replaces it. */
    private void post(ChatMessage m, JSONObject frame) {
        // The row is added before the send, so a send that fails still shows the message with a
        // way to retry it.
        m.from = "me";
        m.cid = UUID.randomUUID().toString();
        m.at = System.currentTimeMillis();
        // The frame gains the action "message" and the cid, which the server's echo carries back
        // for upsert to match.
        m.frame = ChatSocket.put(ChatSocket.put(frame, "action", "message"), "cid", m.cid);
        adapter.items.add(m);
        resend(m);
    }

    void resend(ChatMessage m) {
        // Uptime, not wall time, so a change to the phone's clock does not move the 15 s timeout
        // that onSendTimeout checks.
        m.sentAt = SystemClock.uptimeMillis();
        // State 1 is sending, 2 is not sent; each accepted send posts a timeout, which scans every
        // sending message, so one timer can also fail others whose 15 s have passed.
        m.state = LiveSession.get(this).socket().call(m.frame) ? 1 : 2;
        if (m.state == 2) Toast.makeText(this, R.string.chat_not_sent, Toast.LENGTH_SHORT).show();
        else main.postDelayed(new SupportChatRunnable(this, 5), SEND_TIMEOUT_MS);
        adapter.notifyDataSetChanged();
        onAdapterChanged(this);
    }

    /** A photo or voice note goes in the frame under key, as base64. */
    private void sendFile(String key, ChatMessage m, JSONObject frame, Uri uri) {
        // The whole file is read into memory and base64-encoded without line breaks; on a read
        // error only the toast shows and no row is added.
        try (BufferedSource in = Okio.buffer(Okio.source(getContentResolver().openInputStream(uri)))) {
            ChatSocket.put(frame, key, Base64.encodeToString(in.readByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            Toast.makeText(this, R.string.chat_upload_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        // Only an image keeps its local uri for the preview; a voice note's uri is set by
        // sendVoice.
        if (key.equals("image")) m.image = uri.toString();
        post(m, frame);
    }

    private void sendVoice(File f, long durationMs, String label) {
        ChatMessage m = new ChatMessage();
        // The local file uri lets the note play in its row before the server echoes it.
        m.audio = Uri.fromFile(f).toString();
        m.duration = durationMs;
        sendFile("audio", m, ChatSocket.put(ChatSocket.put(new JSONObject(), "duration", durationMs), "label", label),
                Uri.fromFile(f));
    }

    /** Puts a message from the server in id order, in place of the one with its id or cid; mine still
     *  sending stay last. */
    private void upsert(ChatMessage m) {
        // Drops any row with the same id or the same cid, so the echo takes the place of my
        // sending copy.
        ArrayList<ChatMessage> items = adapter.items;
        for (int i = items.size() - 1; i >= 0; i--) {
            ChatMessage o = items.get(i);
            if (o.id == m.id || m.cid != null && m.cid.equals(o.cid)) items.remove(i);
        }
        int at = items.size();
        while (at > 0 && (items.get(at - 1).id == 0 || items.get(at - 1).id > m.id)) at--;
        items.add(at, m);
        adapter.notifyDataSetChanged();
        onAdapterChanged(this);
    }

    private void rate(ChatMessage m, int rating) {
        // The rating is stored on the row only once the socket takes the frame, so a failed send
        // leaves the rate buttons shown (they show while rating is 0).
        JSONObject frame = ChatSocket.put(ChatSocket.put(new JSONObject(), "action", "rate"), "id", m.id);
        if (!LiveSession.get(this).socket().call(ChatSocket.put(frame, "rating", rating))) {
            Toast.makeText(this, R.string.chat_not_sent, Toast.LENGTH_SHORT).show();
            return;
        }
        m.rating = rating;
        adapter.notifyDataSetChanged();
    }

    /** The quick-help menu the server sends with the history. */
    private void showMenu(ChatMenuItem[] menu) {
        ViewGroup box = findViewById(R.id.chat_menu);
        box.removeAllViews();
        // 10 dp in pixels: at density 2.75 that is 27.5, rounded to 28.
        int pad = Math.round(10 * getResources().getDisplayMetrics().density);
        for (ChatMenuItem item : menu) {
            TextView t = new TextView(this);
            t.setText(item.title);
            t.setBackgroundResource(R.drawable.bg_chat_menu_item);
            t.setPadding(pad, pad, pad, pad);
            t.setOnClickListener(new ClickRouter(-1, this, item));
            box.addView(t);
        }
        // The menu's scroll area is hidden when the server sent no items.
        show(R.id.chat_menu_scroll, menu.length > 0);
    }

    static void escalateTap(SupportChatActivity a, View v) {
        // Escalation only toasts the outcome; no row is added to the list.
        a.send("escalate", null, null, R.string.chat_escalated);
    }

    static void pickImageTap(SupportChatActivity a, View v) {
        a.pickImage.launch("image/*");
    }

    /** Lets the keyboard close before the recording sheet opens. */
    static void composerVoiceTap(SupportChatActivity a, View v) {
        ((InputMethodManager) a.getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
        // Opening the sheet is posted, so it runs after the current click and after the keyboard's
        // hide request.
        a.main.post(new SupportChatRunnable(a, 3));
    }

    static void focusInputTap(SupportChatActivity a, View v) {
        focusComposerFor(a);
    }

    /** A call needs the microphone: without it, ask for it and say why. */
    private boolean micReady() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The tap is not repeated after the grant; the user taps again.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 0);
        Toast.makeText(this, R.string.chat_call_mic_needed, Toast.LENGTH_LONG).show();
        return false;
    }

    static void onStartCallTap(SupportChatActivity a, View v) {
        // No unavailable toast when the microphone is missing, since micReady already showed its
        // own.
        if (a.micReady() && !a.call.start()) Toast.makeText(a, R.string.chat_call_unavailable, Toast.LENGTH_SHORT).show();
    }

    static void answerTap(SupportChatActivity a, View v) {
        if (a.micReady()) a.call.answer();
    }

    static void muteTap(SupportChatActivity a, View v) {
        // Mute and speaker each flip the value from the controller's current snapshot.
        a.call.setMuted(!a.call.snapshot().muted);
    }

    static void speakerTap(SupportChatActivity a, View v) {
        a.call.setSpeaker(!a.call.snapshot().speaker);
    }

    static void hangUpTap(SupportChatActivity a, View v) {
        a.call.hangUp();
    }

    static void callScreenTap(SupportChatActivity a, View v) {
        // The panel opens the call screen only while a call is on.
        if (a.call.inCall()) a.call.showScreen();
    }

    static void backTap(SupportChatActivity a, View v) {
        // Goes through the dispatcher so any registered back callbacks see the press.
        a.getOnBackPressedDispatcher().onBackPressed();
    }

    static void finishTap(SupportChatActivity a, View v) {
        a.finish();
    }

    /** Shows the welcome card while there are no messages and keeps the newest in view. */
    static void onAdapterChanged(SupportChatActivity a) {
        // The welcome card shows only for an empty list, and a non-empty list scrolls to its
        // newest row.
        int n = a.adapter.getItemCount();
        a.show(R.id.chat_welcome, n == 0);
        if (n > 0) a.list.scrollToPosition(n - 1);
    }

    static void loadHistoryOnPush(SupportChatActivity a) {
        // The reply comes back as a "history" frame handled in onFrame.
        LiveSession.get(a).socket().call(ChatSocket.put(new JSONObject(), "action", "history"));
    }

    static void focusComposerFor(SupportChatActivity a) {
        a.input.requestFocus();
        ((InputMethodManager) a.getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(a.input, InputMethodManager.SHOW_IMPLICIT);
    }

    static void recordVoiceNoteNow(SupportChatActivity a) {
        // The "composer" reason tells the sheet it was opened from the composer rather than after
        // a missed call.
        VoiceNoteDialog.show(a, a, "composer", new SupportChatRecordListener(a, 0));
    }

    /** Hides the ended call's outcome, unless a new call has started since. */
    static void hideCallPanel(SupportChatActivity a) {
        // Runs 4 s after an ended call's outcome is shown; a call started since keeps the panel
        // up.
        if (!a.call.inCall()) a.show(R.id.chat_call_panel, false);
    }

    static void onSendTimeout(SupportChatActivity a) {
        // A message sent at uptime 1 000 ms and still sending at 16 000 ms has waited 15 000 ms
        // and becomes not sent.
        long now = SystemClock.uptimeMillis();
        for (ChatMessage m : a.adapter.items) {
            if (m.state == 1 && now - m.sentAt >= SEND_TIMEOUT_MS) m.state = 2;
        }
        a.adapter.notifyDataSetChanged();
    }

    static void stopTypingFor(SupportChatActivity a) {
        a.show(R.id.chat_typing, false);
    }

    static void uploadComposedVoice(SupportChatActivity a, File f, long durationMs, String label) {
        a.sendVoice(f, durationMs, label);
    }

    /** A note left when no agent took the call; its label tells the agent why. */
    static void sendVoiceNote(SupportChatActivity a, File f, long durationMs, String label) {
        a.sendVoice(f, durationMs, label);
    }

    static void refreshLinkFor(SupportChatActivity a, String canonical) {
        // Rebinds all rows so a link title that has arrived replaces the empty one.
        a.adapter.notifyDataSetChanged();
    }

    static void showMessages(SupportChatActivity a, ArrayList<ChatMessage> messages) {
        // The same list instance is refilled, since the adapter and upsert hold on to it.
        a.adapter.items.clear();
        a.adapter.items.addAll(messages);
        a.adapter.notifyDataSetChanged();
        onAdapterChanged(a);
    }

    /** An item runs its action, or sends its question. */
    static void menuItemTap(SupportChatActivity a, ChatMenuItem item, View v) {
        // An item with an action behaves like a message's action button; otherwise its text is
        // sent as my message.
        if (item.action != null && !item.action.isEmpty()) Adapter.actionTap(a.adapter, item.action, v);
        else a.sendText(item.text);
    }

    @Override
    public void typeInstead() {
        // Posted, since the voice note host may call this from outside the main thread's current
        // frame.
        main.post(new SupportChatRunnable(this, 2));
    }

    @Override
    public void onCallChanged(CallController.Snapshot s) {
        // An outcome shows only for a change after the first snapshot: a first snapshot with
        // endedSeq 2 only records it, and a later one with 3 counts as a call that ended.
        boolean ended = endedSeq >= 0 && s.endedSeq != endedSeq;
        endedSeq = s.endedSeq;
        // The answer button is shown only while a call is ringing in.
        show(R.id.chat_call_answer, s.state == CallController.State.RINGING_IN);
        TextView status = findViewById(R.id.chat_call_status);
        if (s.inCall()) {
            show(R.id.chat_call_panel, true);
            if (status != null) status.setText(s.state == CallController.State.RINGING_IN ? R.string.chat_call_incoming
                    : s.state == CallController.State.ACTIVE ? R.string.chat_call_in_progress : R.string.chat_calling);
        } else if (ended && !s.outcome.isEmpty()) {
            show(R.id.chat_call_panel, true);
            if (status != null) status.setText(s.outcome);
            // The outcome stays 4 s, then hideCallPanel runs.
            main.postDelayed(new SupportChatRunnable(this, 4), 4000L);
        } else {
            show(R.id.chat_call_panel, false);
        }
    }

    @Override
    public boolean handlesNoAgent() {
        // This screen always takes the no-agent case itself, with the voice note sheet in
        // onNoAgent.
        return true;
    }

    /** No agent took the call: offer a voice note instead. */
    @Override
    public void onNoAgent(String reason) {
        VoiceNoteDialog.show(this, this, reason, new SupportChatRecordListener(this, 1));
    }

    @Override
    public void onFrame(JSONObject frame) {
        // optString gives "" for a missing action, so such frames match no branch and are ignored.
        String action = frame.optString("action");
        if ("typing".equals(action)) {
            show(R.id.chat_typing, true);
            main.removeCallbacks(stopTyping);
            // Typing frames keep pushing the 4 s hide back; the indicator hides 4 s after the last
            // one.
            main.postDelayed(stopTyping, 4000L);
        } else if ("message".equals(action)) {
            ChatMessage m = GSON.fromJson(frame.optString("message"), ChatMessage.class);
            // Any message not from me hides the typing indicator; echoes of mine leave it.
            if (!"me".equals(m.from)) stopTypingFor(this);
            upsert(m);
        } else if ("history".equals(action)) {
            // A missing "messages" key reads as an empty list.
            ArrayList<ChatMessage> list = GSON.fromJson(frame.optString("messages", "[]"),
                    new TypeToken<ArrayList<ChatMessage>>() { }.getType());
            // Mine not yet on the server stay, after the history.
            for (ChatMessage m : adapter.items) {
                boolean known = false;
                // A local row counts as known when the history holds a message with its cid.
                for (ChatMessage h : list) known |= m.cid != null && m.cid.equals(h.cid);
                // Only rows never echoed (id 0) and absent from the history are kept, after it; an
                // echoed row is replaced by its copy in the history.
                if (m.id == 0 && !known) list.add(m);
            }
            showMessages(this, list);
            showMenu(GSON.fromJson(frame.optString("menu", "[]"), ChatMenuItem[].class));
        }
    }

    @Override
    public void onState(ChatSocket.State state) {
        Toolbar toolbar = findViewById(R.id.toolbar_chat);
        // The subtitle shows only while reconnecting; null removes it in every other state.
        toolbar.setSubtitle(state == ChatSocket.State.RECONNECTING ? getString(R.string.chat_reconnecting) : null);
    }

    @Override
    public void onError(String reason) {
    }

    /** The message list. */
    public static class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        /** The voice note playing now, and its play button. */
        private static MediaPlayer player;
        /**
         * Static, so one voice note plays at a time across all chat lists; it holds the url of the
         * playing note.
         */
        private static String playing;
        /**
         * A weak reference lets the old play button be unselected without keeping a destroyed row
         * alive.
         */
        private static WeakReference<View> playingView = new WeakReference<>(null);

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

        /** 0 mine, 1 theirs, 2 a request to rate the chat. */
        @Override
        public int getItemViewType(int position) {
            // A "me" sender gives type 0, "rate" type 2, and any other sender, null included, type
            // 1.
            String from = items.get(position).from;
            return "me".equals(from) ? 0 : "rate".equals(from) ? 2 : 1;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            int layout = viewType == 0 ? R.layout.item_chat_mine : viewType == 2 ? R.layout.item_chat_rate : R.layout.item_chat_theirs;
            return new VH(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        }

        /** Sets the text and hides the view when there is none; null when the row has no such view. */
        private static TextView text(View row, int id, CharSequence s) {
            TextView t = row.findViewById(id);
            if (t == null) return null;
            t.setText(s);
            // A null or empty value hides the view, so rows without a sender label or time leave
            // no gap.
            t.setVisibility(s == null || s.length() == 0 ? View.GONE : View.VISIBLE);
            return t;
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            ChatMessage m = items.get(position);
            View row = holder.itemView;
            // A rate row shows only its prompt and buttons and skips the message fields below.
            if (getItemViewType(position) == 2) {
                ((TextView) row.findViewById(R.id.chat_rate_title)).setText(m.rating == 0 ? R.string.chat_rate_prompt : R.string.chat_rate_thanks);
                // Buttons show only while the rating is 0; after a vote the title thanks the user.
                row.findViewById(R.id.chat_rate_buttons).setVisibility(m.rating == 0 ? View.VISIBLE : View.GONE);
                row.findViewById(R.id.chat_rate_down).setOnClickListener(new ChatMessageClickListener(this, m, 0));
                row.findViewById(R.id.chat_rate_up).setOnClickListener(new ChatMessageClickListener(this, m, 1));
                return;
            }
            text(row, R.id.chat_body, m.text);
            // The device's 12- or 24-hour time format.
            text(row, R.id.chat_time, DateFormat.getTimeFormat(activity).format(new Date(m.at)));
            text(row, R.id.chat_who, "agent".equals(m.from) ? activity.getString(R.string.chat_from_agent)
                    : "broadcast".equals(m.from) ? activity.getString(R.string.chat_announcement) : "");
            // Sending and not sent show words; any other state shows a check mark.
            TextView ticks = text(row, R.id.chat_ticks, m.state == 1 ? activity.getString(R.string.chat_sending)
                    : m.state == 2 ? activity.getString(R.string.chat_not_sent) : "\u2713");
            if (ticks != null) {
                ticks.setTextColor(ContextCompat.getColor(activity, m.state == 2 ? R.color.chat_ticks_failed : R.color.chat_ticks_read));
                // Tapping the ticks retries, but retryRowTap acts only on a not-sent message.
                ticks.setOnClickListener(new ChatMessageClickListener(this, m, 3));
            }
            row.findViewById(R.id.chat_bubble).setOnClickListener(new ChatMessageClickListener(this, m, 2));
            ImageView image = row.findViewById(R.id.chat_image);
            image.setVisibility(m.image == null ? View.GONE : View.VISIBLE);
            if (m.image != null) Glide.with(image).load(m.image).into(image);
            boolean voice = m.audio != null;
            row.findViewById(R.id.chat_audio).setVisibility(voice ? View.VISIBLE : View.GONE);
            // Duration in whole seconds: 65 400 ms gives 65.
            text(row, R.id.chat_audio_label, voice ? CallController.fmt(m.duration / 1000L) : "");
            View play = row.findViewById(R.id.chat_audio_play);
            play.setOnClickListener(new TextClickListener(m.audio, 0));
            // Marks the note that is playing, so a rebound row keeps its play state.
            play.setSelected(voice && m.audio.equals(playing));
            // Only the first web address in the text gets a link card.
            Matcher link = Patterns.WEB_URL.matcher(m.text == null ? "" : m.text);
            String url = link.find() ? LinkPreviews.canonical(link.group()) : null;
            row.findViewById(R.id.chat_link).setVisibility(url == null ? View.GONE : View.VISIBLE);
            if (url != null) {
                String title = LinkPreviews.title(url);
                text(row, R.id.chat_link_title, title);
                text(row, R.id.chat_link_site, Uri.parse(url).getHost());
                row.findViewById(R.id.chat_link).setOnClickListener(new SupportChatAdapterClickListener(this, url, 0));
                // With no cached title the preview is requested after the row is laid out; the
                // card shows no title until then.
                if (title == null) row.post(new DeferredCall(this, url, holder, 0));
            }
            TextView action = text(row, R.id.chat_action, m.action == null ? "" : actionLabel(m.action));
            if (action != null) action.setOnClickListener(new SupportChatAdapterClickListener(this, m.action, 1));
        }

        /** The button label of an action: the string chat_open_<action>, or chat_call. */
        private String actionLabel(String action) {
            // getIdentifier gives 0 for a missing string, and then the raw action is shown:
            // "wallet" looks for chat_open_wallet.
            int id = "call".equals(action) ? R.string.chat_call
                    : activity.getResources().getIdentifier("chat_open_" + action, "string", activity.getPackageName());
            return id == 0 ? action : activity.getString(id);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        static void linkTap(Adapter a, String url, View v) {
            try {
                v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException e) {
                // Thrown when no app can open the address.
                Toast.makeText(v.getContext(), R.string.chat_link_no_browser, Toast.LENGTH_SHORT).show();
            }
        }

        /** "call" places a call, "update" checks for an update, any other opens that screen of the app. */
        static void actionTap(Adapter a, String action, View v) {
            SupportChatActivity c = a.activity;
            if ("call".equals(action)) {
                onStartCallTap(c, v);
            } else if ("update".equals(action)) {
                c.startActivity(new Intent(c, UpdateActivity.class).putExtra("fromChat", true));
            } else {
                // CLEAR_TOP brings a running DrawerActivity forward with the "open" extra and
                // closes what is above it, this chat included.
                c.startActivity(new Intent(c, DrawerActivity.class).putExtra("open", action).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
        }

        static void rateDownTap(Adapter a, ChatMessage m, View v) {
            a.activity.rate(m, -1);
        }

        static void rateUpTap(Adapter a, ChatMessage m, View v) {
            a.activity.rate(m, 1);
        }

        static void retryRowTap(Adapter a, ChatMessage m, View v) {
            if (m.state == 2) a.activity.resend(m);
        }

        static void retryMessageTap(Adapter a, ChatMessage m, View v) {
            retryRowTap(a, m, v);
        }

        /** Plays a voice note, or stops it when it is the one playing. */
        static void toggleAudioTap(View v, String url) {
            // Checked before the state is cleared: tapping the playing note stops it and returns
            // without starting again.
            boolean again = url.equals(playing);
            if (player != null) player.release();
            View was = playingView.get();
            if (was != null) was.setSelected(false);
            player = null;
            playing = null;
            if (again) return;
            MediaPlayer p = new MediaPlayer();
            try {
                p.setDataSource(v.getContext(), Uri.parse(url));
            } catch (IOException e) {
                // A source that cannot be set releases the player, and nothing stays marked as
                // playing.
                p.release();
                return;
            }
            // Prepared off the main thread; playback starts once ready.
            p.setOnPreparedListener(MediaPlayer::start);
            p.setOnCompletionListener(done -> {
                // On completion of the current player, toggling the same url again finds it
                // playing, which releases it and unselects the button.
                if (player == done) toggleAudioTap(v, url);
            });
            p.prepareAsync();
            player = p;
            playing = url;
            playingView = new WeakReference<>(v);
            v.setSelected(true);
        }

        static void requestLinkPreview(Adapter a, String url, VH holder) {
            // The title is cached by LinkPreviews, for the next bind of the row to show.
            LinkPreviews.load(url, new SupportChatRecordListener(a.activity, 0));
        }
    }
}
