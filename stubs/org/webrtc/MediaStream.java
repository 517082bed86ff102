// Stand-in for org.webrtc.MediaStream (the WebRTC library): the remote tracks that share one msid.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaStream {
    private final String id;
    public final List<VideoTrack> videoTracks = new ArrayList<>();

    MediaStream(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "MediaStream[" + id + " " + videoTracks + "]";
    }
}
