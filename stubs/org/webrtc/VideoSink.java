// Stand-in for org.webrtc.VideoSink (the WebRTC library): receives a remote track's decoded frames
// (here just their size).
package org.webrtc;

public interface VideoSink {
    void onFrame(int width, int height);
}
