// Stand-in for org.webrtc.MediaConstraints (WebRTC for Android): no constraints are read.
package org.webrtc;

public class MediaConstraints {
}
