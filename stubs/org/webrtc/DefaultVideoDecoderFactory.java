// Stand-in for org.webrtc.DefaultVideoDecoderFactory (the WebRTC library): the video codecs the
// device's decoders (MediaCodecList) can decode, which the offer lists.
package org.webrtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class DefaultVideoDecoderFactory {
    private static final Map<String, String> CODECS = Map.of(
        "video/avc", "H264", "video/hevc", "H265", "video/x-vnd.on2.vp8", "VP8",
        "video/x-vnd.on2.vp9", "VP9", "video/av01", "AV1");

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }

    /**
     * Counts only MediaCodecList decoders, while the library's factory also offers its own
     * software decoders, such as VP8.
     */
    Set<String> getSupportedCodecs() {
        Set<String> codecs = new LinkedHashSet<>();
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                for (String type : info.getSupportedTypes()) {
                    if (CODECS.containsKey(type)) {
                        codecs.add(CODECS.get(type));
                    }
                }
            }
        }
        return codecs;
    }
}
