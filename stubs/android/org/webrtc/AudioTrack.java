// Stand-in for org.webrtc.AudioTrack (WebRTC for Android): the microphone track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
}
