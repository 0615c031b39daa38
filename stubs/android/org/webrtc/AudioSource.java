// Stand-in for org.webrtc.AudioSource (WebRTC for Android): the microphone source; captures nothing here.
package org.webrtc;

public class AudioSource {
}
