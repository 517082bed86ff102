/*
 * Answers a stats request from the web page by asking the WebRTC peer connection for a stats
 * report and replying with one JSON string. Each inbound-rtp entry whose "kind" is audio or video
 * becomes an "audio" or "video" object. The nominated candidate-pair becomes a "connection"
 * object, plus a "network" object with the RTT in milliseconds when that value is a Double.
 * Members are copied by stats2JSonObject, which applies a per-key converter from one of three
 * static tables filled once in the static block. The reply is sent from inside the getStats
 * callback, not from handle itself.
 */
package com.syvavel.gooplayer.handlers;

import androidx.webkit.JavaScriptReplyProxy;

import com.syvavel.player.common.Logger;
import com.syvavel.player.common.Utils;
import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;

public class GetStatsCommandHandler extends CommandHandler {
    private static final String TAG = "GetStats";

    /**
     * Shared converter instances, reused by many entries of the tables below.
     */
    static ConvertToInteger integerConvert = new ConvertToInteger();
    static ConvertToDouble floatConvert = new ConvertToDouble();

    /**
     * Makes a whole BigInteger from any Number via longValue, or from a base-10 string: "42" gives
     * 42, while "4.2" fails to parse and throws NumberFormatException.
     */
    static ConvertStatFunction<BigInteger> convertLongToInt = new ConvertStatFunction<BigInteger>() {
        @Override
        public BigInteger run(RTCStatsReport report, Object val) throws RuntimeException {
            // Any Number (framesReceived arrives as an Integer) is taken as a long; a String must
            // parse as a base-10 long.
            long resLong = (val instanceof Number) ? ((Number) val).longValue() : Long.parseLong((String) val);
            return BigInteger.valueOf(Math.round(resLong)) ;
        }
    };

    /**
     * For values that may carry a fraction: the string "1234567.6" parses to 1234567.6 and
     * Math.round makes it 1234568.
     */
    static ConvertStatFunction<BigInteger> convertDoubleToInt = new ConvertStatFunction<BigInteger>() {
        @Override
        public BigInteger run(RTCStatsReport report, Object val) throws RuntimeException {
            double resDouble = (val instanceof Number) ? (Double) val : Double.parseDouble((String) val);
            return BigInteger.valueOf(Math.round(resDouble)) ;
        }
    };

    /**
     * Each table maps a stat member name to the converter forced on it for one kind of entry.
     * Names not listed fall through to the type-based handling in stats2JSonObject.
     */
    private static final HashMap<String, ConvertStatFunction<? extends  Number>> fgForcedAudioStats2Number =
            new HashMap<String, ConvertStatFunction<? extends  Number>>();
    private static final HashMap<String, ConvertStatFunction<? extends  Number>> fgForcedVideoStats2Number =
            new HashMap<String, ConvertStatFunction<? extends  Number>>();
    private static final HashMap<String, ConvertStatFunction<? extends  Number>> fgForcedConnectionStats2Number =
            new HashMap<String, ConvertStatFunction<? extends  Number>>();

    static {
        fgForcedAudioStats2Number.put("bitrate", integerConvert);
        fgForcedAudioStats2Number.put("bytesRecv", integerConvert);
        fgForcedAudioStats2Number.put("jitter", floatConvert);
        fgForcedAudioStats2Number.put("pktLost", integerConvert);
        fgForcedAudioStats2Number.put("pktRecv1", integerConvert);

        fgForcedVideoStats2Number.put("bitrate", integerConvert);
        fgForcedVideoStats2Number.put("bytesRecv", integerConvert);
        fgForcedVideoStats2Number.put("fecPacketsDiscarded", integerConvert);
        fgForcedVideoStats2Number.put("fecPacketsReceived", integerConvert);
        // Counters using convertLongToInt accept any Number through longValue, not only one boxed
        // type.
        fgForcedVideoStats2Number.put("firCount", convertLongToInt);
        fgForcedVideoStats2Number.put("framesDecoded", convertLongToInt);
        fgForcedVideoStats2Number.put("framesReceived", convertLongToInt);
        fgForcedVideoStats2Number.put("jitter", floatConvert);
        fgForcedVideoStats2Number.put("jitterBufferDelay", floatConvert);
        fgForcedVideoStats2Number.put("jitterBufferEmittedCount", integerConvert);
        fgForcedVideoStats2Number.put("nackCount", convertLongToInt);
        fgForcedVideoStats2Number.put("pktLost", integerConvert);
        fgForcedVideoStats2Number.put("pktRecv1", integerConvert);
        fgForcedVideoStats2Number.put("pliCount", convertLongToInt);
        fgForcedVideoStats2Number.put("qpSum", integerConvert);
        fgForcedVideoStats2Number.put("totalDecodeTime", floatConvert);
        fgForcedVideoStats2Number.put("totalInterFrameDelay", floatConvert);
        fgForcedVideoStats2Number.put("totalProcessingDelay", floatConvert);
        fgForcedVideoStats2Number.put("totalSquaredInterFrameDelay", floatConvert);

        // The available bitrate is rounded to a whole number.
        fgForcedConnectionStats2Number.put("availableOutgoingBitrate", convertDoubleToInt);
        fgForcedConnectionStats2Number.put("bytesReceived", integerConvert);
        fgForcedConnectionStats2Number.put("bytesSent", integerConvert);
        fgForcedConnectionStats2Number.put("packetsReceived", integerConvert);
        fgForcedConnectionStats2Number.put("packetsSent", integerConvert);
        // WebRTC reports the round-trip time in seconds; this turns it into whole milliseconds,
        // e.g. 0.0456 gives 45.6 and rounds to 46.
        fgForcedConnectionStats2Number.put("currentRoundTripTime", new ConvertStatFunction<Number>() {
            @Override
            public Number run(RTCStatsReport report, Object val) throws NumberFormatException {
                double resDouble = (val instanceof Number) ? (Double) val : Double.parseDouble((String) val);
                return (int) Math.round(resDouble * 1000);
            }
        });
    }

    /**
     * Copies every member of one stats entry into rtcStats. A forced converter wins; otherwise
     * Numbers and Booleans keep their type and anything else is cast to String. A value of any
     * other type fails that cast, is caught below and logged, and that member is left out while
     * the rest are still copied.
     */
    private void stats2JSonObject(RTCStatsReport report, Map<String, Object> statsAsMap, JsonObject rtcStats, Map<String, ConvertStatFunction<? extends Number>> forcedConverters) {
        for (Map.Entry<String, Object> aMember : statsAsMap.entrySet()) {
            Object value = aMember.getValue();
            String key = aMember.getKey();
            ConvertStatFunction<? extends Number> converter = forcedConverters.get(key);
            // A value that cannot be converted (e.g. a non-numeric string) makes the conversion throw;
            // log it and go on with the other stats.
            try {
                if (converter != null) {
                    rtcStats.addProperty(key, converter.run(report, value));

                } else if (value instanceof Number) {
                    rtcStats.addProperty(key, (Number) value);

                } else if (value instanceof Boolean) {
                    rtcStats.addProperty(key, (Boolean) value);

                } else {
                    rtcStats.addProperty(key, (String) value);
                }

            } catch (RuntimeException e) {
                Logger.e(TAG, "Caught error parsing stat " + key + " - " + value, e);
            }
        }
    }


    @Override
    public void handle(final JavaScriptReplyProxy proxy, final int requestId, JsonObject commandObject) throws Exception {
        // Without a peer connection the request is answered at once with RESULT_KO.
        if (mPeerConnection == null) {
            Utils.sendResult(proxy, requestId, RESULT_KO, "No Peer conx", null);
            return;
        }

        // The callback runs once the report is ready, so the reply can only be sent from inside
        // it.
        mPeerConnection.getStats((RTCStatsReport report) -> {
            JsonObject jobj = new JsonObject();
            // Every entry is visited. If two inbound-rtp entries share a kind, the one met later
            // replaces the earlier under the same key, since adding a member with an existing name
            // replaces it.
            for (Map.Entry<String, RTCStats> stat : report.getStatsMap().entrySet()) {
                String kind = stat.getValue().getType();
                if ("inbound-rtp".equals(kind)) {
                    Map<String, Object> statsAsMap = stat.getValue().getMembers();
                    Object mediaType = statsAsMap.get("kind");
                    if ("audio".equals(mediaType) || "video".equals(mediaType)) {
                        JsonObject mediaStats = new JsonObject();
                        stats2JSonObject(report, statsAsMap, mediaStats, "video".equals(mediaType) ? fgForcedVideoStats2Number : fgForcedAudioStats2Number);
                        jobj.add((String) mediaType, mediaStats);
                    }
                    // An inbound-rtp entry is never a candidate-pair, so the rest of the loop body
                    // is skipped.
                    continue;
                }
                if ("candidate-pair".equals(kind)) {
                    Map<String, Object> statsAsMap = stat.getValue().getMembers();
                    Object nominated = statsAsMap.get("nominated");
                    // Only the nominated pair is reported; pairs whose "nominated" is false or
                    // missing are skipped.
                    if (nominated instanceof Boolean && (Boolean) nominated == true) {
                        Object RTT = stat.getValue().getMembers().get("currentRoundTripTime");
                        if (RTT instanceof Double) {
                            JsonObject netStats = new JsonObject();
                            // network.rtt keeps the fraction, e.g. 0.0456 s gives 45.6, while
                            // connection.currentRoundTripTime holds the rounded 46.
                            netStats.addProperty("rtt", Double.valueOf((Double) RTT * 1000));
                            jobj.add("network", netStats);
                        }

                        JsonObject candidateStats = new JsonObject();
                        stats2JSonObject(report, statsAsMap, candidateStats, fgForcedConnectionStats2Number);
                        jobj.add("connection", candidateStats);
                    }
                }
            }
            // Sent even when no entry matched, in which case the payload is "{}".
            Utils.sendResult(proxy, requestId, RESULT_OK, null, jobj.toString());
        });
    }

    /**
     * Contract for a forced converter; the report is passed in, but none of the converters shown
     * here reads it.
     */
    interface ConvertStatFunction<T extends Number> {
        T run(RTCStatsReport report, Object val) throws RuntimeException;
    }

    /**
     * A Number is returned cast to BigInteger; a string is parsed as a base-10 integer of any
     * size, e.g. "123456789012345678901".
     */
    static class ConvertToInteger implements ConvertStatFunction<BigInteger> {
        @Override
        public BigInteger run(RTCStatsReport report, Object val) {
            if (val instanceof Number) {
                return (BigInteger) val;
            }
            return new BigInteger((String) val);
        }
    }

    /**
     * A Number is returned cast to Double; a string goes through Double.parseDouble, e.g. "0.012"
     * gives 0.012.
     */
    static class ConvertToDouble implements ConvertStatFunction<Double> {
        @Override
        public Double run(RTCStatsReport report, Object val) {
            if (val instanceof Number) {
                return (Double) val;
            }
            return Double.parseDouble((String) val);
        }
    }
}
