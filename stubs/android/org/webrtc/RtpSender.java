// Stand-in for org.webrtc.RtpSender (WebRTC for Android): the sender a track is added with.
package org.webrtc;

public class RtpSender {
}
