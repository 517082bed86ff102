/*
 * Finds the first hardware-listed H.264 decoder on the device and reports the highest frame rate
 * it can reach at four standard sizes. The method walks every codec from MediaCodecList, skips
 * encoders and anything that does not handle AVC, then asks the decoder's video capabilities for
 * the achievable frame-rate range at 720, 1080, 2160 and 4320 lines. Each size that yields an
 * upper bound becomes a {name, fps} map in the codec's "resolutions" list. It stops after the
 * first matching decoder, so the returned list holds at most one entry, or is null when none
 * matched.
 */
package com.syvavel.androidsdk.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VideoUtils {
    public final static String TAG = "VideoUtils";

    public static List<Map<String, Object>> getHWVideoInfo(Logger _Logger) {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);

        List<Map<String,Object>> result = new ArrayList<>();
        int count = mcl.getCodecInfos().length;
        _Logger.i(TAG, "count: " + count);
        for (int i = 0; i < count; i++) {
            MediaCodecInfo mci = mcl.getCodecInfos()[i];
            // Only decoders are reported, since the result describes playback capability.
            if (mci.isEncoder()) {
                continue;
            }
            _Logger.i(TAG, "Codec: " + mci.getName());

            // A codec qualifies if any of its supported types is either the standard AVC MIME
            // string or the "video/h264" alias.
            boolean WantedCodec = false;
            for (int j = 0; j < mci.getSupportedTypes().length; j++) {
                if (mci.getSupportedTypes()[j].equals(MediaFormat.MIMETYPE_VIDEO_AVC) || mci.getSupportedTypes()[j].equals("video/h264")) {
                    WantedCodec = true;
                }
            }
            if (!WantedCodec) {
                continue;
            }

            MediaCodecInfo.CodecCapabilities cap = mci.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaCodecInfo.VideoCapabilities videoCaps = cap.getVideoCapabilities();

            Map<String,Object> codecInfos = new HashMap<>();
            // The map is added to the result before any resolution is filled in, so a matching
            // decoder whose four lookups all fail still makes the result non-empty, with an empty
            // "resolutions" list.
            result.add(codecInfos);
            codecInfos.put("codec", "h264");
            List<Map<String,Object>> resolutions = new ArrayList<>();
            codecInfos.put("resolutions", resolutions);

            try {
                // getAchievableFrameRatesFor throws IllegalArgumentException for sizes the decoder
                // does not support; each size has its own try so one failure does not hide the
                // others.
                Range<Double> fps720 = videoCaps.getAchievableFrameRatesFor(1280, 720);
                if (fps720 != null && fps720.getUpper() != null) {
                    _Logger.i(TAG, "codec: 720 max " + fps720.getUpper().toString());

                    Map<String,Object> res720 = new HashMap<>(2);
                    res720.put("name", "720");
                    // intValue truncates the upper bound, so an upper bound of 59.7 fps is stored
                    // as 59.
                    res720.put("fps", fps720.getUpper().intValue());
                    resolutions.add(res720);
                }
            } catch (IllegalArgumentException e) {
                _Logger.e(TAG, "failed to compute fps", e);
            }

            try {
                Range<Double> fps1080 = videoCaps.getAchievableFrameRatesFor(1920, 1080);
                if (fps1080 != null && fps1080.getUpper() != null) {
                    _Logger.i(TAG, "codec: 1080 max " + fps1080.getUpper().toString());

                    Map<String,Object> res1080 = new HashMap<>(2);
                    res1080.put("name", "1080");
                    res1080.put("fps", fps1080.getUpper().intValue());
                    resolutions.add(res1080);
                }
            } catch (IllegalArgumentException e) {
                _Logger.e(TAG, "failed to compute fps", e);
            }

            try {
                Range<Double> fps2160 = videoCaps.getAchievableFrameRatesFor(3840, 2160);
                if (fps2160 != null && fps2160.getUpper() != null) {
                    _Logger.i(TAG, "codec: 2160 max " + fps2160.getUpper().toString());

                    Map<String,Object> res2160 = new HashMap<>(2);
                    res2160.put("name", "2160");
                    res2160.put("fps", fps2160.getUpper().intValue());
                    resolutions.add(res2160);
                }
            } catch (IllegalArgumentException e) {
                _Logger.i(TAG, "failed to compute fps", e);
            }

            try {
                Range<Double> fps4320 = videoCaps.getAchievableFrameRatesFor(7680, 4320);
                if (fps4320 != null && fps4320.getUpper() != null) {
                    _Logger.w(TAG, "codec: 4320 max " + fps4320.getUpper().toString());

                    Map<String,Object> res4320 = new HashMap<>(2);
                    res4320.put("name", "4320");
                    res4320.put("fps", fps4320.getUpper().intValue());
                    resolutions.add(res4320);
                }
            } catch (IllegalArgumentException e) {
                _Logger.i(TAG, "failed to compute fps", e);
            }
            // Only the first qualifying decoder is examined; later ones are never checked.
            break;
        }
        if (result.isEmpty()) {
            return null;
        }
        return result;
    }
}
