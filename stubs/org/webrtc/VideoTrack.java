// Stand-in for org.webrtc.VideoTrack (the WebRTC library): a remote video track. Once the
// connection is up it hands each sink a frame of the size the remote description announces
// (a=framesize), and counts the frames for the stats.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class VideoTrack {
    final String id;
    final int width;
    final int height;
    private final List<VideoSink> sinks = new ArrayList<>();
    private boolean flowing;
    int framesReceived;

    VideoTrack(String id, int width, int height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
        if (flowing) {
            deliver(sink);
        }
    }

    void start() {
        flowing = true;
        if (width > 0 && height > 0) {
            framesReceived++;
        }
        for (VideoSink sink : new ArrayList<>(sinks)) {
            deliver(sink);
        }
    }

    void stop() {
        flowing = false;
        sinks.clear();
    }

    private void deliver(VideoSink sink) {
        if (width > 0 && height > 0) {
            sink.onFrame(width, height);
        }
    }

    @Override
    public String toString() {
        return "VideoTrack[" + id + " " + width + "x" + height + "]";
    }
}
