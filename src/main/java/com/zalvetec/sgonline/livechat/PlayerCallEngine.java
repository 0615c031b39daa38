/*
 * Runs the WebRTC audio leg of a call. openAndOffer builds one peer connection with a microphone
 * track and produces an SDP offer, which reaches the caller through onLocalOffer; the caller then
 * feeds back the remote answer and remote ICE candidates. Local candidates and connection outcomes
 * arrive on WebRTC threads and are reposted to the main thread through post. post drops any
 * callback whose connection is no longer the current pc, so a closed or replaced call cannot
 * report into the next one. The PeerConnectionFactory is created on first use and then shared
 * statically by every instance.
 */
package com.zalvetec.sgonline.livechat;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/** The audio peer connection of a support call. The player side always makes the offer.
 *  Listener callbacks arrive on the main thread. One instance serves call after call. */
public final class PlayerCallEngine {

    public interface Listener {
        void onLocalOffer(String sdp);

        void onLocalIce(JSONObject candidate);

        void onConnected();

        void onFailed(String reason);
    }

    /**
     * Built on the first openAndOffer and kept for the life of the process. initialize must run
     * before the builder is used.
     */
    private static PeerConnectionFactory factory;

    private final Context app;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The current connection, null between calls. post compares against it to discard stale
     * callbacks.
     */
    private PeerConnection pc;
    private AudioTrack track;
    private boolean muted;
    private boolean speaker;

    public PlayerCallEngine(Context context, Listener listener) {
        this.app = context.getApplicationContext();
        this.listener = listener;
    }

    /** Reads {urls (string or array), username, credential} entries; null gives an empty list. */
    public static List<PeerConnection.IceServer> parseIceServers(JSONArray arr) {
        List<PeerConnection.IceServer> out = new ArrayList<>();
        // A null array skips the loop and returns the empty list.
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            List<String> urls = new ArrayList<>();
            // "urls" may be an array or a single string. An entry with neither, or with only an
            // empty string, is skipped, since a server needs at least one URL.
            JSONArray u = o.optJSONArray("urls");
            if (u != null) {
                for (int j = 0; j < u.length(); j++) urls.add(u.optString(j));
            } else if (!o.optString("urls").isEmpty()) {
                urls.add(o.optString("urls"));
            }
            if (urls.isEmpty()) continue;
            out.add(PeerConnection.IceServer.builder(urls).setUsername(o.optString("username"))
                    .setPassword(o.optString("credential")).createIceServer());
        }
        return out;
    }

    /** Opens a fresh connection with the microphone track and sends its offer. */
    public void openAndOffer(List<PeerConnection.IceServer> ice) {
        // Closing first means a repeated open never keeps the previous connection alive, and it
        // also resets mute and speaker.
        close();
        if (factory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(app)
                    .createInitializationOptions());
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        // The observer is created before createPeerConnection returns, so it cannot name the
        // result directly. This one-slot array is filled right after and read when the callbacks
        // fire.
        final PeerConnection[] self = new PeerConnection[1];
        pc = self[0] = factory.createPeerConnection(new PeerConnection.RTCConfiguration(ice), new PeerConnection.Observer() {
            @Override
            public void onIceCandidate(IceCandidate candidate) {
                JSONObject json = new JSONObject();
                ChatSocket.put(json, "candidate", candidate.sdp);
                ChatSocket.put(json, "sdpMid", candidate.sdpMid);
                ChatSocket.put(json, "sdpMLineIndex", candidate.sdpMLineIndex);
                post(self[0], () -> listener.onLocalIce(json));
            }

            @Override
            public void onConnectionChange(PeerConnection.PeerConnectionState state) {
                // Only CONNECTED and FAILED are reported; other states such as DISCONNECTED pass
                // silently.
                if (state == PeerConnection.PeerConnectionState.CONNECTED) {
                    post(self[0], listener::onConnected);
                } else if (state == PeerConnection.PeerConnectionState.FAILED) {
                    post(self[0], () -> listener.onFailed("ice"));
                }
            }
        });
        track = factory.createAudioTrack("mic", factory.createAudioSource(new MediaConstraints()));
        pc.addTrack(track);
        offer();
    }

    public void onRemoteAnswer(String sdp) {
        if (pc != null) {
            // Ignored when no call is open, for example an answer that arrives after close.
            pc.setRemoteDescription(new Sdp(pc), new SessionDescription(SessionDescription.Type.ANSWER, sdp));
        }
    }

    public void onRemoteIce(JSONObject candidate) {
        if (pc != null && candidate != null) {
            // Reads the same keys onIceCandidate writes. Missing keys fall back to optString's
            // empty string and optInt's zero.
            pc.addIceCandidate(new IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), candidate.optString("candidate")));
        }
    }

    /** ICE restart with the servers the server sent on resume; a new offer follows. */
    public void restart(List<PeerConnection.IceServer> ice) {
        if (pc == null) return;
        // restartIce makes the next offer carry fresh ICE credentials, so the offer created right
        // after starts the restart.
        pc.setConfiguration(new PeerConnection.RTCConfiguration(ice));
        pc.restartIce();
        offer();
    }

    /** Ends the connection and resets mute and speaker for the next call. */
    public void close() {
        if (pc != null) pc.close();
        pc = null;
        track = null;
        muted = false;
        // Goes through setSpeaker so the system speakerphone is switched off as well, not only the
        // flag.
        setSpeaker(false);
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeakerOn() {
        return speaker;
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        // Disabling the track silences the microphone without renegotiation. The flag is kept even
        // when there is no track, but the next openAndOffer calls close, which clears it.
        if (track != null) track.setEnabled(!muted);
    }

    public void setSpeaker(boolean on) {
        speaker = on;
        AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setSpeakerphoneOn(on);
    }

    private void offer() {
        // Captures the connection so the success callback sets the description on the connection
        // that made the offer, and reports for it, even if pc changes meanwhile.
        PeerConnection conn = pc;
        conn.createOffer(new Sdp(conn) {
            @Override
            public void onCreateSuccess(SessionDescription desc) {
                // The offer is reported right after setLocalDescription is called, without waiting
                // for it to complete; if setting fails, the plain Sdp observer reports onFailed.
                conn.setLocalDescription(new Sdp(conn), desc);
                post(conn, () -> listener.onLocalOffer(desc.description));
            }
        }, new MediaConstraints());
    }

    /** Runs on the main thread, unless that connection has been closed or replaced by then. */
    private void post(PeerConnection conn, Runnable r) {
        main.post(() -> {
            // Compares references: once close sets pc to null or openAndOffer replaces it,
            // callbacks queued for the old connection are dropped.
            if (pc == conn) r.run();
        });
    }

    /** Reports SDP failures; successes need nothing more unless overridden. */
    private class Sdp implements SdpObserver {
        /**
         * The connection whose failures this observer reports, so that post can drop them once
         * that connection is stale.
         */
        private final PeerConnection conn;

        Sdp(PeerConnection conn) {
            this.conn = conn;
        }

        @Override
        public void onCreateSuccess(SessionDescription desc) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            post(conn, () -> listener.onFailed(error));
        }

        @Override
        public void onSetFailure(String error) {
            post(conn, () -> listener.onFailed(error));
        }
    }
}
