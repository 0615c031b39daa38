// Stand-in for org.webrtc.MediaStreamTrack (WebRTC for Android): a track that can be switched off;
// it carries no media here.
package org.webrtc;

public class MediaStreamTrack {
    public boolean setEnabled(boolean enable) {
        return true;
    }
}
