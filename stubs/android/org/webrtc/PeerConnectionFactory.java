// Stand-in for org.webrtc.PeerConnectionFactory (WebRTC for Android): builds peer connections and
// audio tracks. No native library is loaded and no media is captured or played.
package org.webrtc;

import android.content.Context;

/**
 * Every argument is ignored: initialize does nothing, and tracks and connections are built fresh
 * without reading context, id, source or constraints.
 */
public class PeerConnectionFactory {

    public static class InitializationOptions {
        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions();
            }
        }
    }

    public static class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory();
        }
    }

    public static void initialize(InitializationOptions options) {
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        return new PeerConnection(config, observer);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack();
    }
}
