package com.zalvetec.sgonline.livechat;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;

import com.zalvetec.sgonline.R;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/** One-call state machine, shared by every screen and the call service.
 *  Drives the PlayerCallEngine, the ringer, and CallService.
 *
 *  Signaling rides the chat socket of the LiveSession. */
public final class CallController {

    private static final String TAG = "CallController";
    /** How long a call may ring unanswered. */
    private static final long RING_TIMEOUT_MS = 45_000L;
    /** A dying negotiation must not leave the call hanging forever. */
    private static final long CONNECT_TIMEOUT_MS = 30_000L;

    /**
     * Created once under the class lock in get().
     */
    private static CallController instance;

    /** Process-wide instance shared by every screen and service. */
    public static synchronized CallController get(Context context) {
        if (instance == null) {
            // Holds the application context, so no screen's context is kept alive by the
            // singleton.
            instance = new CallController(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Outgoing calls go CALLING, then optionally QUEUED, then CONNECTING, then ACTIVE, which can
     * go to RECONNECTING and back. Incoming calls go RINGING_IN, then CONNECTING. Every return to
     * IDLE passes through end(), except a failed invite in start().
     */
    public enum State { IDLE, CALLING, QUEUED, RINGING_IN, CONNECTING, ACTIVE, RECONNECTING }

    /** Immutable view the UI renders. */
    public static final class Snapshot {
        public final State state;
        public final String agent;
        /** elapsedRealtime when talking began; 0 if not yet. */
        public final long activeSince;
        public final boolean muted;
        public final boolean speaker;
        /** What ended the last call, for the status line. */
        public final String outcome;
        /** Bumps every time a call ends. */
        public final int endedSeq;

        /** Queue position as last reported by the server; 0 when not queued. */
        public final int position;

        public Snapshot(State state, String agent, long activeSince, boolean muted,
                 boolean speaker, String outcome, int endedSeq, int position) {
            this.state = state;
            this.agent = agent;
            this.activeSince = activeSince;
            this.muted = muted;
            this.speaker = speaker;
            this.outcome = outcome;
            this.endedSeq = endedSeq;
            this.position = position;
        }

        public boolean inCall() {
            return state != State.IDLE;
        }
    }

    public interface Listener {
        void onCallChanged(Snapshot snapshot);

        /** The call ended without an agent; the player may leave a voice
         *  note instead. Only called on listeners that handle it. */
        default void onNoAgent(String reason) {
        }

        /** Whether this listener takes no-agent outcomes. */
        default boolean handlesNoAgent() {
            return false;
        }
    }

    private final Context app;
    private final LiveSession live;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private State state = State.IDLE;
    /**
     * Empty between calls. Frames without a callId are still accepted; see onCallFrame.
     */
    private String callId = "";   // hex id sent with every frame
    private String agent = "";
    private String outcome = "";
    private int endedSeq = 0;
    /** Our spot in the queue as last reported by the server. */
    private int position = 0;
    /** A no-agent outcome no listener could take. Held briefly and offered
     *  to the next listener that handles it. */
    private String pendingNoAgent;
    private long pendingNoAgentAt;
    private long activeSince = 0L;
    private PlayerCallEngine engine;
    /** ICE servers from the incoming ring, used when answering. */
    private java.util.List<org.webrtc.PeerConnection.IceServer> ringIceServers =
            new java.util.ArrayList<>();

    private MediaPlayer ringPlayer;

    /**
     * Does nothing outside CALLING and RINGING_IN, so a late run after the state has moved on is
     * harmless.
     */
    private final Runnable ringTimeout = () -> {
        if (state == State.CALLING) {
            end(true, str(R.string.chat_call_unavailable), true);
            offerNote("no_answer");
        } else if (state == State.RINGING_IN) {
            // No decline frame is sent.
            end(false, str(R.string.chat_call_missed), false);
        }
    };
    /**
     * Ends the call and sends an end frame, but only while negotiating. In other states a stale
     * post does nothing.
     */
    private final Runnable connectTimeout = () -> {
        if (state == State.CONNECTING || state == State.RECONNECTING) {
            end(true, str(R.string.chat_call_failed), false);
        }
    };

    private final PlayerCallEngine.Listener engineListener = new PlayerCallEngine.Listener() {
        @Override
        public void onLocalOffer(String sdp) {
            live.socket().call(ChatSocket.put(frame("offer"), "sdp", sdp));
        }

        @Override
        public void onLocalIce(JSONObject candidate) {
            live.socket().call(ChatSocket.put(frame("ice"), "candidate", candidate));
        }

        @Override
        public void onConnected() {
            // Ignores a connect that arrives after end() or outside negotiation.
            if (state != State.CONNECTING && state != State.RECONNECTING) {
                return;
            }
            // Duration counts from the first connect: set once, never reset by
            // reconnect round-trips.
            if (activeSince == 0L) {
                activeSince = SystemClock.elapsedRealtime();
            }
            state = State.ACTIVE;
            main.removeCallbacks(connectTimeout);
            changed();
        }

        @Override
        public void onFailed(String reason) {
            if (inCall()) {
                end(true, app.getString(R.string.chat_call_failed), false);
            }
        }
    };

    private CallController(Context app) {
        this.app = app;
        this.live = LiveSession.get(app);
    }

    public State state() {
        return state;
    }

    public boolean inCall() {
        return state != State.IDLE;
    }

    public Snapshot snapshot() {
        // Mute and speaker are read live from the engine, and both are false when no engine
        // exists.
        return new Snapshot(state, agent, activeSince, engine != null && engine.isMuted(),
                engine != null && engine.isSpeakerOn(), outcome, endedSeq, position);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
        // A new listener gets the current snapshot at once and needs no separate first read.
        listener.onCallChanged(snapshot());
        // Hand a held no-agent outcome to a listener that takes the role,
        // if it is less than a minute old.
        if (pendingNoAgent != null && listener.handlesNoAgent()) {
            String reason = pendingNoAgent;
            pendingNoAgent = null;
            // The held outcome is cleared even when it is too old to deliver. Past 60 s it is
            // dropped.
            if (SystemClock.elapsedRealtime() - pendingNoAgentAt < 60_000L) {
                listener.onNoAgent(reason);
            }
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * The CopyOnWriteArrayList lets a listener remove itself during the callback without breaking
     * the loop.
     */
    private void changed() {
        Snapshot snap = snapshot();
        for (Listener listener : listeners) {
            listener.onCallChanged(snap);
        }
    }

    /** Place an outgoing call. Opens the call screen. */
    public boolean start() {
        if (inCall() || !live.socket().isLive()) {
            return false;
        }
        // Takes a random UUID's 32 hex digits without dashes and keeps the first 16.
        callId = java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        agent = "";
        activeSince = 0L;
        outcome = "";
        state = State.CALLING;
        // Acquires before the invite. A failed send releases the same "call" tag and returns to
        // IDLE, so acquire and release stay paired. Every other path releases in end().
        live.acquire("call");
        if (!live.socket().call(frame("invite"))) {
            state = State.IDLE;
            live.release("call");
            return false;
        }
        // Removing before posting ensures at most one ring timeout is pending.
        main.removeCallbacks(ringTimeout);
        main.postDelayed(ringTimeout, RING_TIMEOUT_MS);
        showScreen();
        changed();
        return true;
    }

    /** Handle a ring pushed by the socket. */
    private void onIncomingRing(JSONObject json) {
        // A second ring during any call is dropped with no reply.
        if (inCall()) {
            return;   // already in a call
        }
        callId = json.optString("callId", "");
        agent = json.optString("agent", "");
        ringIceServers = PlayerCallEngine.parseIceServers(json.optJSONArray("iceServers"));
        activeSince = 0L;
        outcome = "";
        state = State.RINGING_IN;
        live.acquire("call");
        CallService.hideIncomingCall(app);
        startRingtone();
        main.removeCallbacks(ringTimeout);
        main.postDelayed(ringTimeout, RING_TIMEOUT_MS);
        changed();
    }

    public void answer() {
        if (state != State.RINGING_IN) {
            return;
        }
        // Arms the connect watchdog before sending accept, so a lost accept still ends the call
        // after 30 s.
        stopRingtone();
        main.removeCallbacks(ringTimeout);
        state = State.CONNECTING;
        armConnectTimeout();
        live.socket().call(frame("accept"));
        openEngine(ringIceServers);
        CallService.start(app);
        showScreen();
        changed();
    }

    public void decline() {
        if (state != State.RINGING_IN) {
            return;
        }
        // end() sends a decline frame, since the state is still RINGING_IN.
        end(true, app.getString(R.string.chat_call_missed), false);
    }

    public void hangUp() {
        if (!inCall()) {
            return;
        }
        end(true, app.getString(R.string.chat_call_ended), false);
    }

    public void setMuted(boolean muted) {
        if (engine != null) {
            engine.setMuted(muted);
            changed();
        }
    }

    public void setSpeaker(boolean speaker) {
        if (engine != null) {
            engine.setSpeaker(speaker);
            changed();
        }
    }

    /** Bring up the in-call screen. */
    public void showScreen() {
        Intent intent = new Intent(app, PlayerCallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        app.startActivity(intent);
    }

    /** Handles a call frame from the chat socket. */
    public void onCallFrame(JSONObject json) {
        String action = json.optString("action", "");
        Log.i(TAG, "frame " + action + " in " + state);
        if ("ring".equals(action)) {
            onIncomingRing(json);
            return;
        }
        // When idle, every frame other than ring is ignored.
        if (!inCall()) {
            return;
        }
        String frameCall = json.optString("callId", "");
        // A frame with no callId passes this check.
        if (!frameCall.isEmpty() && !frameCall.equals(callId)) {
            return;   // stale frame from another call
        }
        switch (action) {
            case "accept":
                // An accept outside CALLING/QUEUED must not resurrect an
                // ended call.
                if ((state == State.CALLING || state == State.QUEUED)) {
                    main.removeCallbacks(ringTimeout);
                    agent = json.optString("agent", "");
                    state = State.CONNECTING;
                    armConnectTimeout();
                    openEngine(PlayerCallEngine.parseIceServers(json.optJSONArray("iceServers")));
                    CallService.start(app);
                    changed();
                }
                break;
            case "queued":
                // The server parked our call in its queue.
                if (state == State.CALLING || state == State.QUEUED) {
                    main.removeCallbacks(ringTimeout);   // no ring timeout while queued
                    position = json.optInt("position", 0);
                    state = State.QUEUED;
                    changed();
                }
                break;
            case "answer": {
                // Reads engine once into a local and skips the frame if there is none yet.
                PlayerCallEngine current = engine;
                if (current != null) {
                    current.onRemoteAnswer(json.optString("sdp", ""));
                }
                break;
            }
            case "ice": {
                PlayerCallEngine current = engine;
                if (current != null) {
                    current.onRemoteIce(json.optJSONObject("candidate"));
                }
                break;
            }
            case "busy": {
                String reason = json.optString("reason", "");
                Log.i(TAG, "busy: " + reason);
                // The server sent busy, so no end frame goes back. The busy reason becomes the
                // note key.
                end(false, app.getString(R.string.chat_call_unavailable), true);
                offerNote(reason);
                break;
            }
            case "reconnecting":
                // Media stalled: allow 60 s for the peer to come back.
                if (state == State.ACTIVE || state == State.CONNECTING) {
                    state = State.RECONNECTING;
                    main.removeCallbacks(connectTimeout);
                    // Allows 60 s here instead of CONNECT_TIMEOUT_MS.
                    main.postDelayed(connectTimeout, 60_000L);
                    changed();
                }
                break;
            case "resumed": {
                PlayerCallEngine current = engine;
                if (current != null) {
                    // The engine restarts whatever the call state is.
                    current.restart(PlayerCallEngine.parseIceServers(json.optJSONArray("iceServers")));
                }
                if (state == State.RECONNECTING) {
                    // Show ACTIVE only if the call had connected; otherwise
                    // back to CONNECTING so the connect timeout still applies.
                    state = activeSince > 0L ? State.ACTIVE : State.CONNECTING;
                }
                // Rearmed in every state. In ACTIVE the timeout finds nothing to end.
                armConnectTimeout();
                changed();
                break;
            }
            case "decline":
            case "end":
                // The label is chosen before end() resets the state, and no frame is sent back.
                end(false, app.getString(state == State.RINGING_IN
                        ? R.string.chat_call_missed : R.string.chat_call_ended), false);
                break;
            default:
                break;
        }
    }

    /** Offers a no-agent outcome to the listeners that handle it. If none
     *  does, holds it for the next such listener to be added. */
    private void offerNote(String reason) {
        // Every listener that handles no-agent gets the outcome. It is held only when none does,
        // and a newer held outcome replaces an older one.
        boolean handled = false;
        for (Listener listener : listeners) {
            if (listener.handlesNoAgent()) {
                listener.onNoAgent(reason);
                handled = true;
            }
        }
        if (!handled) {
            pendingNoAgent = reason;
            pendingNoAgentAt = SystemClock.elapsedRealtime();
        }
    }

    /** Socket down: end any call. */
    public void onSocketDead() {
        if (inCall()) {
            // No frame: the socket is down.
            end(false, app.getString(R.string.chat_call_failed), false);
        }
    }

    /** Socket error: fail a call still calling out rather than waiting for
     *  the ring timeout. */
    public void onSocketError(String reason) {
        // Only an outgoing call that is still ringing fails here. A connected call is left to the
        // other socket callbacks.
        if (state == State.CALLING) {
            end(false, reason, false);
        }
    }

    /** Socket reconnecting or stopped: fail a call still calling out. */
    public void onSocketState(ChatSocket.State socketState) {
        if ((socketState == ChatSocket.State.RECONNECTING
                || socketState == ChatSocket.State.STOPPED)
                && state == State.CALLING) {
            end(false, app.getString(R.string.chat_call_failed), false);
        }
    }

    /** Caller chose to leave a voice note while calling or queued: end the
     *  call with no status line and offer the note. */
    public void leaveForVoiceNote() {
        if (state != State.CALLING && state != State.QUEUED) {
            return;
        }
        // The empty message gives an empty status line. activeSince is 0 before connect, so no
        // duration is appended.
        end(true, "", true);
        offerNote("player_chose_note");
    }

    private JSONObject frame(String action) {
        JSONObject json = new JSONObject();
        ChatSocket.put(json, "action", action);
        ChatSocket.put(json, "callId", callId);
        return json;
    }

    /** Connect watchdog: a negotiation that never connects must not hang. */
    private void armConnectTimeout() {
        main.removeCallbacks(connectTimeout);
        main.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
    }

    private void end(boolean notify, String message, boolean dismissAgentPhone) {
        // A repeated call returns here, so the frame, teardown and release happen once per call.
        if (!inCall()) {
            return;
        }
        if (notify) {
            // The frame type is decided before the state resets to IDLE.
            String action = state == State.RINGING_IN ? "decline" : "end";
            live.socket().call(frame(action));
        }
        stopRingtone();
        main.removeCallbacks(ringTimeout);
        main.removeCallbacks(connectTimeout);
        if (engine != null) {
            engine.close();
        }
        CallService.stop(app);
        // Computed before activeSince is cleared. For example, 125 s of talk gives 125.
        long seconds = activeSince > 0
                ? (SystemClock.elapsedRealtime() - activeSince) / 1000L : 0L;
        // Reset everything the ended call held and emit its outcome.
        state = State.IDLE;
        activeSince = 0L;
        callId = "";
        position = 0;
        // A call that connected adds its duration to the status line.
        outcome = seconds > 0 ? message + " · " + fmt(seconds) : message;
        // Lets the UI tell a new ending from a repeated snapshot with the same outcome.
        endedSeq++;
        changed();

        // Released last, after listeners have already seen IDLE.
        live.release("call");
    }

    /** m:ss */
    public static String fmt(long seconds) {
        // 125 gives "2:05" and 59 gives "0:59". Locale.US keeps the digits ASCII.
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    private void openEngine(java.util.List<org.webrtc.PeerConnection.IceServer> ice) {
        // The engine object is reused across calls. end() closes it but keeps the reference, so
        // openAndOffer is called on the same instance.
        if (engine == null) {
            engine = new PlayerCallEngine(app, engineListener);
        }
        engine.openAndOffer(ice);
    }

    private void startRingtone() {
        // Stops any earlier player first, so only one ring player exists.
        stopRingtone();
        MediaPlayer player = null;
        try {
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            if (uri == null) {
                // Falls back when the user has no actual default ringtone set.
                uri = android.provider.Settings.System.DEFAULT_RINGTONE_URI;
            }
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(app, uri);
            player.setLooping(true);
            player.prepare();
            player.start();
            ringPlayer = player;
        } catch (Exception e) {
            if (player != null) player.release();
            // A ringtone failure is only logged. The call still rings logically and vibration is
            // still tried.
            Log.w(TAG, "ringtone: " + e.getMessage());
        }
        try {
            Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // VibrationEffect is API 26; before it the same pattern repeats from index 0.
                if (android.os.Build.VERSION.SDK_INT < 26) vibrator.vibrate(new long[]{0, 800, 800}, 0); else
                vibrator.vibrate(Vibrations.waveform(new long[]{0, 800, 800}));
            }
        } catch (Exception e) {
            // no vibrator is fine
        }
    }

    private void stopRingtone() {
        try {
            if (ringPlayer != null) {
                ringPlayer.stop();
                ringPlayer.release();
            }
        } catch (Exception e) {
            // already released
        }
        // Cleared even when stop or release threw, so the next start begins fresh.
        ringPlayer = null;
        try {
            Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.cancel();
            }
        } catch (Exception e) {
            // no vibrator is fine
        }
    }

    private String str(int id) {
        return app.getString(id);
    }
}
