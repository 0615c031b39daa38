// Stand-in for org.webrtc.PeerConnection (WebRTC for Android): signalling only, no media. An offer is
// a minimal audio SDP; once the remote answer is set the connection reports CONNECTED. Callbacks run
// on the caller's thread.
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No ICE work happens: onIceCandidate is never called, the configuration and ICE servers are
 * ignored, setLocalDescription always succeeds, and restartIce only reports CONNECTING for a
 * connected peer, which then stays there. close() sets CLOSED without calling the observer; after
 * it, createOffer and setRemoteDescription fail with "closed" and addIceCandidate returns false.
 * Each offer bumps the session version in its o= line.
 */
public class PeerConnection {

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String url) {
            return new Builder(Collections.singletonList(url));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = new ArrayList<>(urls);
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onConnectionChange(PeerConnectionState newState);
    }

    private final Observer observer;
    private PeerConnectionState state = PeerConnectionState.NEW;
    private int version;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.observer = observer;
    }

    public RtpSender addTrack(MediaStreamTrack track) {
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
        if (state == PeerConnectionState.CLOSED) {
            sdp.onCreateFailure("closed");
            return;
        }
        sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER,
                "v=0\r\no=- " + hashCode() + " " + (++version) + " IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                        + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=sendrecv\r\n"));
    }

    public void setLocalDescription(SdpObserver sdp, SessionDescription desc) {
        sdp.onSetSuccess();
    }

    public void setRemoteDescription(SdpObserver sdp, SessionDescription desc) {
        if (state == PeerConnectionState.CLOSED) {
            sdp.onSetFailure("closed");
            return;
        }
        sdp.onSetSuccess();
        if (desc.type == SessionDescription.Type.ANSWER) {
            change(PeerConnectionState.CONNECTED);
        }
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return state != PeerConnectionState.CLOSED;
    }

    public boolean setConfiguration(RTCConfiguration config) {
        return true;
    }

    public void restartIce() {
        if (state == PeerConnectionState.CONNECTED) {
            change(PeerConnectionState.CONNECTING);
        }
    }

    public void close() {
        state = PeerConnectionState.CLOSED;
    }

    private void change(PeerConnectionState next) {
        state = next;
        observer.onConnectionChange(next);
    }
}
