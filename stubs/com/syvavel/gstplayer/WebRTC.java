/*
 * Stands in for com.syvavel.gstplayer.WebRTC, the app's JNI facade over the native GStreamer
 * WebRTC pipeline (webrtcbin), whose library can't load on the JVM. It works from what it is
 * given: createOffer writes a receive-only offer with one section per kind the page asks for (the
 * codecs set by setMediaCodecs; no audio when audio is disabled) and a host candidate on a UDP
 * socket bound to the loopback address; setRemoteDescription checks the answer against the offer.
 * Once both descriptions are set it reports the state and the remote streams (as native log lines)
 * and asks for a surface; once a remote candidate is known and a surface is set, the first frame
 * comes at the size the answer gives (a=framesize:<pt> <w>-<h>), and the engine is ready. getStats
 * reports the negotiated codecs, the inbound streams and the candidate pairs. Log lines at or
 * below the level set (GStreamer's GST_DEBUG form) go to the log listener. It contacts no server
 * and carries no media (Robolectric's SurfaceHolder hands a null Surface: nothing is drawn).
 * Callbacks come afterwards on the main looper; after close() only errors.
 */
package com.syvavel.gstplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.gson.JsonObject;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebRTC {
    private static final int WARNING = 2, INFO = 4, DEBUG = 5;
    private static final Pattern LEVEL = Pattern.compile("(?:^|,)(?:\\*:)?(\\d)(?=,|$)");
    private static final Pattern FRAME_SIZE = Pattern.compile("a=framesize:\\d+ (\\d+)-(\\d+)");
    private static final Pattern MID = Pattern.compile("a=mid:(\\S+)");
    private static long sStart = -1;

    public interface FrameResizeListener {
        void onFrameResize(int width, int height);
    }

    public interface CreateSurfaceListener {
        void createSurface();
    }

    public interface NativeLogListener {
        void log(String timestamp, int level, String file, String func, int line, String category, String msg);
    }

    /** The outcome of an asynchronous call: its result (an SDP, the stats as JSON, or null), or an error. */
    public interface ResultListener {
        void onSuccess(String result);

        void onError(String error);
    }

    private final Handler mCallbacks = new Handler(Looper.getMainLooper());
    private final SecureRandom mRandom = new SecureRandom();
    private int mLogLevel = WARNING;
    private int mFramesPerBuffer;
    private int mSampleRate;
    private boolean mAudioLowLatency;
    private String mAudioCodec = "OPUS";
    private String mVideoCodec = "H264";
    private boolean mAudioDisabled;
    private String mAudioPattern;
    private CreateSurfaceListener mCreateSurfaceListener;
    private NativeLogListener mLogListener;
    private FrameResizeListener mResizeListener;
    private Runnable mReadyListener;
    /** Media sections as "<kind> <payload type> <codec>", in offer order (the index is the mid). */
    private final List<String> mOffered = new ArrayList<>();
    private String[] mAnswer;
    private final List<String> mRemoteCandidates = new ArrayList<>();
    private DatagramSocket mSocket;
    private boolean mConnected;
    private boolean mSurfaceSet;
    private boolean mClosed;
    private int mFrameWidth;
    private int mFrameHeight;
    private int mWidth;
    private int mHeight;

    /** Loads GStreamer and its plugins for the app: before any WebRTC is made. */
    public static void init(Context context) {
        sStart = SystemClock.elapsedRealtime();
    }

    public WebRTC() {
        if (sStart < 0) {
            throw new IllegalStateException("GStreamer is not initialised");
        }
    }

    public void setFramesPerBuffer(int framesPerBuffer) {
        mFramesPerBuffer = framesPerBuffer;
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = sampleRate;
    }

    public void setAudioLowLatency(boolean audioLowLatency) {
        mAudioLowLatency = audioLowLatency;
    }

    /** The codecs offered, e.g. "OPUS" and "H264"; null keeps the current one. */
    public void setMediaCodecs(String audioCodec, String videoCodec) {
        mAudioCodec = audioCodec != null ? audioCodec : mAudioCodec;
        mVideoCodec = videoCodec != null ? videoCodec : mVideoCodec;
    }

    /** A GST_DEBUG level, alone or as "*:<level>" in a list; anything else keeps the current one. */
    public void setLogLevel(String logLevel) {
        Matcher matcher = LEVEL.matcher(logLevel != null ? logLevel : "");
        if (matcher.find()) {
            mLogLevel = Integer.parseInt(matcher.group(1));
        }
    }

    public void disableAudio(boolean disable) {
        mAudioDisabled = disable;
    }

    /** Plays a test tone of this wave (audiotestsrc) instead of the stream's audio. */
    public void useAudioPattern(String pattern) {
        mAudioPattern = pattern;
    }

    public void setCreateSurfaceListener(CreateSurfaceListener listener) {
        mCreateSurfaceListener = listener;
    }

    public void setNativeLogListener(NativeLogListener listener) {
        mLogListener = listener;
    }

    public void setFrameResizeListener(FrameResizeListener listener) {
        mResizeListener = listener;
    }

    /** Called once the first frame is shown. */
    public void setOnReadyListener(Runnable listener) {
        mReadyListener = listener;
    }

    public void setPeerId(int peerId) {
        log(INFO, "peer " + peerId);
    }

    /** The STUN and TURN servers (only host candidates are gathered here). */
    public void setIceServers(List<String> urls) {
        log(INFO, "ICE servers " + urls);
    }

    /** The window to draw in; the video starts once the connection is up. */
    public void setSurface(Surface surface) {
        mSurfaceSet = true;
        log(DEBUG, "surface " + surface);
        play();
    }

    public void createOffer(boolean receiveVideo, boolean receiveAudio, ResultListener listener) {
        if (mClosed || !mOffered.isEmpty()) {
            fail(listener, mClosed ? "Closed" : "An offer is already made");
            return;
        }
        if (receiveAudio && !mAudioDisabled) {
            mOffered.add("audio 96 " + mAudioCodec + "/48000/2");
        }
        if (receiveVideo) {
            mOffered.add("video " + (96 + mOffered.size()) + " " + mVideoCodec + "/90000");
        }
        try {
            mSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        } catch (SocketException e) {
            mOffered.clear();
            fail(listener, "No host candidate: " + e.getMessage());
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + (mRandom.nextLong() & Long.MAX_VALUE)
            + " 0 IN IP4 0.0.0.0\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int mid = 0; mid < mOffered.size(); mid++) {
            sdp.append(' ').append(mid);
        }
        String ufrag = token(8);
        String pwd = token(24);
        sdp.append("\r\n");
        for (int mid = 0; mid < mOffered.size(); mid++) {
            String[] section = mOffered.get(mid).split(" ");
            sdp.append("m=").append(section[0]).append(" 9 UDP/TLS/RTP/SAVPF ").append(section[1])
                .append("\r\nc=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                .append("\r\na=setup:actpass\r\na=mid:").append(mid).append("\r\na=recvonly\r\na=rtcp-mux\r\na=rtpmap:")
                .append(section[1]).append(' ').append(section[2]).append("\r\n");
            if (mid == 0) {
                // Host candidate priority (RFC 8445): type preference 126, local preference 65535, component 1.
                sdp.append("a=candidate:1 1 UDP ").append((126 << 24) | (65535 << 8) | 255).append(" 127.0.0.1 ")
                    .append(mSocket.getLocalPort()).append(" typ host\r\na=end-of-candidates\r\n");
            }
        }
        log(INFO, "local description set: offer with " + mOffered);
        String offer = sdp.toString();
        post(() -> listener.onSuccess(offer));
    }

    public void setRemoteDescription(String sdp, ResultListener listener) {
        if (mOffered.isEmpty() || mAnswer != null) {
            fail(listener, "Called in wrong state: " + (mAnswer != null ? "stable" : "no local offer"));
            return;
        }
        String[] sections = sdp.split("\r?\nm=");
        if (sections.length - 1 != mOffered.size()) {
            fail(listener, "The answer has " + (sections.length - 1) + " media sections, the offer " + mOffered.size());
            return;
        }
        for (int mid = 0; mid < mOffered.size(); mid++) {
            String[] offered = mOffered.get(mid).split(" ");
            String section = sections[mid + 1];
            Matcher sectionMid = MID.matcher(section);
            if (!section.startsWith(offered[0] + " ") || !sectionMid.find() || !sectionMid.group(1).equals(String.valueOf(mid))) {
                fail(listener, "Media section " + mid + " doesn't match the offer's " + offered[0]);
                return;
            }
            if (sends(section) && !section.contains("a=rtpmap:" + offered[1] + " " + offered[2].split("/")[0])) {
                fail(listener, "The answer has no codec of the offer for mid " + mid);
                return;
            }
        }
        mAnswer = sections;
        post(() -> listener.onSuccess(null));
        log(INFO, "remote description set: signaling state stable, ICE connection checking");
        for (int mid = 0; mid < mOffered.size(); mid++) {
            for (String line : sections[mid + 1].split("\r?\n")) {
                if (line.startsWith("a=candidate:")) {
                    mRemoteCandidates.add(line.substring(2));
                }
            }
            if (!sends(sections[mid + 1])) {
                continue;
            }
            String[] offered = mOffered.get(mid).split(" ");
            log(INFO, "stream " + mid + ": " + offered[0] + " " + offered[2]);
            if ("audio".equals(offered[0])) {
                log(DEBUG, "audio sink: " + mSampleRate + " Hz, " + mFramesPerBuffer + " frames per buffer, low latency "
                    + mAudioLowLatency + (mAudioPattern != null ? ", test tone " + mAudioPattern : ""));
            } else {
                Matcher size = FRAME_SIZE.matcher(sections[mid + 1]);
                mFrameWidth = size.find() ? Integer.parseInt(size.group(1)) : 0;
                mFrameHeight = mFrameWidth > 0 ? Integer.parseInt(size.group(2)) : 0;
                log(DEBUG, "video sink needs a window");
                post(() -> mCreateSurfaceListener.createSurface());
            }
        }
        play();
    }

    public void addIceCandidate(String sdpMid, int sdpMLineIndex, String candidate, ResultListener listener) {
        if (mAnswer == null || mClosed) {
            fail(listener, "The remote description is not set");
        } else if (candidate == null || !candidate.startsWith("candidate:")) {
            fail(listener, "Malformed candidate " + candidate);
        } else if (sdpMLineIndex < 0 || sdpMLineIndex >= mOffered.size()) {
            fail(listener, "No media section " + sdpMLineIndex + " (mid " + sdpMid + ")");
        } else {
            mRemoteCandidates.add(candidate);
            post(() -> listener.onSuccess(null));
            play();
        }
    }

    /** The size of the frames shown so far; 0 before the first. */
    public int getVideoWidth() {
        return mWidth;
    }

    public int getVideoHeight() {
        return mHeight;
    }

    /** The stats as a JSON object of objects (by id), each with its "type". */
    public void getStats(ResultListener listener) {
        if (mOffered.isEmpty() || mClosed) {
            fail(listener, "No session");
            return;
        }
        JsonObject stats = new JsonObject();
        for (int mid = 0; mid < mOffered.size(); mid++) {
            String[] offered = mOffered.get(mid).split(" ");
            JsonObject codec = new JsonObject();
            codec.addProperty("type", "codec");
            codec.addProperty("payloadType", Integer.parseInt(offered[1]));
            codec.addProperty("mimeType", offered[0] + "/" + offered[2].split("/")[0]);
            codec.addProperty("clockRate", Integer.parseInt(offered[2].split("/")[1]));
            stats.add("codec_" + mid, codec);
            if (mAnswer == null || !sends(mAnswer[mid + 1])) {
                continue;
            }
            JsonObject inbound = new JsonObject();
            inbound.addProperty("type", "inbound-rtp");
            inbound.addProperty("kind", offered[0]);
            inbound.addProperty("mid", String.valueOf(mid));
            inbound.addProperty("codecId", "codec_" + mid);
            if ("video".equals(offered[0]) && mWidth > 0) {
                inbound.addProperty("frameWidth", mWidth);
                inbound.addProperty("frameHeight", mHeight);
            }
            stats.add("inbound_" + mid, inbound);
        }
        for (int i = 0; i < mRemoteCandidates.size(); i++) {
            JsonObject pair = new JsonObject();
            pair.addProperty("type", "candidate-pair");
            pair.addProperty("localCandidateId", "127.0.0.1:" + mSocket.getLocalPort());
            pair.addProperty("remoteCandidateId", mRemoteCandidates.get(i));
            pair.addProperty("state", mConnected && i == 0 ? "succeeded" : "in-progress");
            pair.addProperty("nominated", mConnected && i == 0);
            stats.add("pair_" + i, pair);
        }
        String json = stats.toString();
        post(() -> listener.onSuccess(json));
    }

    public void close() {
        mClosed = true;
        if (mSocket != null) {
            mSocket.close();
        }
        log(INFO, "pipeline stopped");
    }

    /** Connects once a remote candidate is known, then shows the first frame once a window is set. */
    private void play() {
        if (mClosed || mAnswer == null || mRemoteCandidates.isEmpty()) {
            return;
        }
        if (!mConnected) {
            mConnected = true;
            log(INFO, "ICE connection connected with " + mRemoteCandidates.get(0));
        }
        if (mSurfaceSet && mFrameWidth > 0 && mWidth == 0) {
            mWidth = mFrameWidth;
            mHeight = mFrameHeight;
            log(INFO, "first frame " + mWidth + "x" + mHeight);
            int width = mWidth;
            int height = mHeight;
            post(() -> {
                if (mResizeListener != null) {
                    mResizeListener.onFrameResize(width, height);
                }
                if (mReadyListener != null) {
                    mReadyListener.run();
                }
            });
        }
    }

    /** True when the remote end sends media in this answer section. */
    private static boolean sends(String section) {
        return !"0".equals(section.split(" ")[1]) && !section.contains("a=recvonly") && !section.contains("a=inactive");
    }

    private void fail(ResultListener listener, String error) {
        log(WARNING, error);
        mCallbacks.post(() -> listener.onError(error));
    }

    private void post(Runnable callback) {
        mCallbacks.post(() -> {
            if (!mClosed) {
                callback.run();
            }
        });
    }

    /** A log line from the caller's place, as GStreamer's debug log gives it (time since init). */
    private void log(int level, String message) {
        if (mLogListener == null || level > mLogLevel) {
            return;
        }
        long nanos = (SystemClock.elapsedRealtime() - sStart) * 1_000_000L;
        String time = String.format(Locale.US, "%d:%02d:%02d.%09d", nanos / 3_600_000_000_000L,
            nanos / 60_000_000_000L % 60, nanos / 1_000_000_000L % 60, nanos % 1_000_000_000L);
        StackTraceElement at = new Throwable().getStackTrace()[1];
        mLogListener.log(time, level, at.getFileName(), at.getMethodName(), at.getLineNumber(), "webrtc", message);
    }

    private String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return token.toString();
    }
}
