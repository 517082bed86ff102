// Stand-in for org.webrtc.PeerConnection (the WebRTC library, whose native code can't load on the
// JVM): the receiving end of a call, worked out from what it is given. createOffer writes an offer
// with one recvonly section per kind the constraints ask for (audio: opus; video: the codecs of the
// decoder factory); setLocalDescription gathers a host candidate on a UDP socket bound to the
// loopback address; setRemoteDescription checks the answer against the offer and makes the remote
// stream of its msid tracks; the connection is checking once both descriptions are set, and
// connected once a remote candidate is known: then the video tracks deliver their frames. getStats
// reports the negotiated codecs, the frames received and the candidate pairs. It contacts no server
// and carries no media. Callbacks come afterwards on the main looper, none after close().
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Negotiates only as the offering side, unlike the library's class, whose signaling states also
 * include HAVE_REMOTE_OFFER and the two pranswer states, so here a remote offer or a local answer
 * is always rejected; ICE reaches CONNECTED as soon as both candidates exist, with no connectivity
 * check, where the library needs a check to succeed and can also report COMPLETED or FAILED.
 */
public class PeerConnection {
    private static final String TAG = "PeerConnection";
    private static final String AUDIO_CODEC = "opus/48000/2";
    private static final String[] DIRECTIONS = {"sendrecv", "sendonly", "recvonly", "inactive"};

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public static class IceServer {
        private final String mUrl;

        private IceServer(String url) {
            mUrl = url;
        }

        public static Builder builder(String url) {
            return new Builder(url);
        }

        public static class Builder {
            private final String mUrl;

            private Builder(String url) {
                mUrl = url;
            }

            public IceServer createIceServer() {
                return new IceServer(mUrl);
            }
        }

        @Override
        public String toString() {
            return mUrl;
        }
    }

    /**
     * Of these, the stub only calls onSignalingChange, onIceConnectionChange,
     * onIceGatheringChange, onIceCandidate and onAddStream, while the library can call all of
     * them.
     */
    public interface Observer {
        void onSignalingChange(SignalingState signalingState);

        void onIceConnectionChange(IceConnectionState iceConnectionState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState iceGatheringState);

        void onIceCandidate(IceCandidate iceCandidate);

        void onIceCandidatesRemoved(IceCandidate[] iceCandidates);

        void onAddStream(MediaStream mediaStream);

        void onRemoveStream(MediaStream mediaStream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();
    }

    /** One media section of an SDP: its m= line and its a= attributes. */
    private static class Section {
        final String[] mLine;
        final List<String> attributes = new ArrayList<>();

        Section(String line) {
            mLine = line.substring(2).split(" ");
        }

        /** The rest of the first attribute that starts with prefix, e.g. "mid:"; null if none. */
        String attribute(String prefix) {
            for (String attribute : attributes) {
                if (attribute.startsWith(prefix)) {
                    return attribute.substring(prefix.length());
                }
            }
            return null;
        }

        String mid() {
            return attribute("mid:");
        }

        /** True when the remote end sends media in this section. */
        boolean sends() {
            String direction = "sendrecv";
            for (String d : DIRECTIONS) {
                direction = attributes.contains(d) ? d : direction;
            }
            return !"0".equals(mLine[1]) && direction.startsWith("send");
        }
    }

    /**
     * Callbacks go to the main looper, whereas the library calls observers on its own signaling
     * thread.
     */
    private final Handler mCallbacks = new Handler(Looper.getMainLooper());
    private final Observer mObserver;
    private final List<String> mVideoCodecs;
    private final SecureRandom mRandom = new SecureRandom();
    private SignalingState mSignalingState = SignalingState.STABLE;
    private IceConnectionState mIceState = IceConnectionState.NEW;
    private List<Section> mLocal;
    private List<Section> mRemote;
    private IceCandidate mLocalCandidate;
    private final List<IceCandidate> mRemoteCandidates = new ArrayList<>();
    private final Map<String, VideoTrack> mTracks = new LinkedHashMap<>();
    private DatagramSocket mSocket;

    PeerConnection(List<IceServer> iceServers, Observer observer, Iterable<String> videoCodecs) {
        mObserver = observer;
        mVideoCodecs = new ArrayList<>();
        videoCodecs.forEach(mVideoCodecs::add);
        Logging.log(Logging.Severity.LS_INFO, TAG, "ICE servers " + iceServers + " (only host candidates are gathered)");
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        List<String> kinds = new ArrayList<>();
        if (constraints.isTrue("OfferToReceiveAudio")) {
            kinds.add("audio");
        }
        if (constraints.isTrue("OfferToReceiveVideo")) {
            kinds.add("video");
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + (mRandom.nextLong() & Long.MAX_VALUE)
            + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\na=group:BUNDLE");
        for (int i = 0; i < kinds.size(); i++) {
            sdp.append(' ').append(i);
        }
        sdp.append("\r\n");
        String ufrag = token(8);
        String pwd = token(24);
        int payloadType = 96;
        for (int i = 0; i < kinds.size(); i++) {
            String kind = kinds.get(i);
            List<String> codecs = new ArrayList<>();
            if ("audio".equals(kind)) {
                codecs.add(AUDIO_CODEC);
            } else {
                mVideoCodecs.forEach(codec -> codecs.add(codec + "/90000"));
            }
            if (codecs.isEmpty()) {
                fail(observer, "No " + kind + " decoder to receive with", false);
                return;
            }
            StringBuilder types = new StringBuilder();
            StringBuilder rtpmaps = new StringBuilder();
            for (String codec : codecs) {
                types.append(' ').append(payloadType);
                rtpmaps.append("a=rtpmap:").append(payloadType++).append(' ').append(codec).append("\r\n");
            }
            sdp.append("m=").append(kind).append(" 9 UDP/TLS/RTP/SAVPF").append(types).append("\r\n")
                .append("c=IN IP4 0.0.0.0\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(pwd)
                .append("\r\na=setup:actpass\r\na=mid:").append(i).append("\r\na=recvonly\r\na=rtcp-mux\r\n").append(rtpmaps);
        }
        SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, sdp.toString());
        post(() -> observer.onCreateSuccess(offer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        if (mSignalingState != SignalingState.STABLE || description.type != SessionDescription.Type.OFFER) {
            fail(observer, "Called in wrong state: " + mSignalingState, true);
            return;
        }
        mLocal = parse(description.description);
        setSignalingState(SignalingState.HAVE_LOCAL_OFFER);
        post(observer::onSetSuccess);
        if (mLocal.isEmpty()) {
            return;
        }
        post(() -> mObserver.onIceGatheringChange(IceGatheringState.GATHERING));
        try {
            // The socket is never read or written, so no STUN check runs over it, unlike the
            // library.
            mSocket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
            Section first = mLocal.get(0);
            // Host candidate priority (RFC 8445): type preference 126, local preference 65535, component 1.
            IceCandidate candidate = new IceCandidate(first.mid(), 0, "candidate:1 1 udp " + ((126 << 24) | (65535 << 8) | 255)
                + " " + mSocket.getLocalAddress().getHostAddress() + " " + mSocket.getLocalPort()
                + " typ host generation 0 ufrag " + first.attribute("ice-ufrag:"));
            mLocalCandidate = candidate;
            post(() -> mObserver.onIceCandidate(candidate));
        } catch (SocketException e) {
            Logging.log(Logging.Severity.LS_WARNING, TAG, "No host candidate: " + e);
        }
        post(() -> mObserver.onIceGatheringChange(IceGatheringState.COMPLETE));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        if (mSignalingState != SignalingState.HAVE_LOCAL_OFFER || description.type != SessionDescription.Type.ANSWER) {
            fail(observer, "Called in wrong state: " + mSignalingState, true);
            return;
        }
        List<Section> remote = parse(description.description);
        if (!mids(remote).equals(mids(mLocal))) {
            fail(observer, "The answer's media " + mids(remote) + " don't match the offer's " + mids(mLocal), true);
            return;
        }
        for (int i = 0; i < remote.size(); i++) {
            if (remote.get(i).sends() && codec(remote.get(i), mLocal.get(i)) == null) {
                fail(observer, "The answer has no codec of the offer for mid " + remote.get(i).mid(), true);
                return;
            }
        }
        mRemote = remote;
        setSignalingState(SignalingState.STABLE);
        post(observer::onSetSuccess);
        Map<String, MediaStream> streams = new LinkedHashMap<>();
        for (int i = 0; i < remote.size(); i++) {
            Section section = remote.get(i);
            for (String attribute : section.attributes) {
                if (attribute.startsWith("candidate:")) {
                    mRemoteCandidates.add(new IceCandidate(section.mid(), i, attribute));
                }
            }
            String msid = section.attribute("msid:");
            if (!section.sends() || msid == null) {
                continue;
            }
            String[] ids = msid.split(" ");
            MediaStream stream = streams.computeIfAbsent(ids[0], MediaStream::new);
            if ("video".equals(section.mLine[0])) {
                // a=framesize:<payload type> <width>-<height>
                String[] size = section.attribute("framesize:") != null ? section.attribute("framesize:").split("[ -]") : new String[] {"", "0", "0"};
                VideoTrack track = new VideoTrack(ids[ids.length - 1], Integer.parseInt(size[1]), Integer.parseInt(size[2]));
                mTracks.put(section.mid(), track);
                stream.videoTracks.add(track);
            }
        }
        streams.values().forEach(stream -> post(() -> mObserver.onAddStream(stream)));
        setIceState(IceConnectionState.CHECKING);
        connectIfReady();
    }

    public void addIceCandidate(IceCandidate candidate, AddIceObserver observer) {
        String error = null;
        if (mSignalingState == SignalingState.CLOSED || mRemote == null) {
            error = "The remote description is not set";
        } else if (!candidate.sdp.startsWith("candidate:")) {
            error = "Malformed candidate " + candidate.sdp;
        } else if (!mids(mRemote).contains(candidate.sdpMid)) {
            error = "No media section with mid " + candidate.sdpMid;
        }
        if (error != null) {
            String reason = error;
            Logging.log(Logging.Severity.LS_WARNING, TAG, reason);
            post(() -> observer.onAddFailure(reason));
            return;
        }
        mRemoteCandidates.add(candidate);
        post(observer::onAddSuccess);
        connectIfReady();
    }

    /**
     * The report holds no local-candidate, remote-candidate or transport objects, unlike the
     * library's report, so the candidate-pair ids point at nothing here.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        Map<String, RTCStats> stats = new LinkedHashMap<>();
        for (int i = 0; mRemote != null && i < mRemote.size(); i++) {
            Section section = mRemote.get(i);
            String codec = codec(section, mLocal.get(i));
            if (codec == null) {
                continue;
            }
            String[] parts = codec.split("[ /]");
            String codecId = "CIT" + section.mid() + "_" + parts[0];
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("payloadType", Long.valueOf(parts[0]));
            members.put("mimeType", section.mLine[0] + "/" + parts[1]);
            members.put("clockRate", Long.valueOf(parts[2]));
            stats.put(codecId, new RTCStats("codec", codecId, members));
            if (!section.sends()) {
                continue;
            }
            members = new LinkedHashMap<>();
            members.put("kind", section.mLine[0]);
            members.put("mid", section.mid());
            members.put("codecId", codecId);
            VideoTrack track = mTracks.get(section.mid());
            if (track != null) {
                members.put("trackIdentifier", track.id);
                members.put("framesReceived", track.framesReceived);
                // Here framesDecoded always equals framesReceived, while the library counts
                // decoded frames on their own.
                members.put("framesDecoded", (long) track.framesReceived);
                if (track.framesReceived > 0) {
                    members.put("frameWidth", (long) track.width);
                    members.put("frameHeight", (long) track.height);
                }
            }
            stats.put("IT" + section.mid(), new RTCStats("inbound-rtp", "IT" + section.mid(), members));
        }
        for (int i = 0; mLocalCandidate != null && i < mRemoteCandidates.size(); i++) {
            boolean nominated = i == 0 && mIceState == IceConnectionState.CONNECTED;
            Map<String, Object> members = new LinkedHashMap<>();
            members.put("localCandidateId", "local-candidate-0");
            members.put("remoteCandidateId", "remote-candidate-" + i);
            members.put("state", nominated ? "succeeded" : "in-progress");
            members.put("nominated", nominated);
            stats.put("CP" + i, new RTCStats("candidate-pair", "CP" + i, members));
        }
        RTCStatsReport report = new RTCStatsReport(stats);
        post(() -> callback.onStatsDelivered(report));
    }

    public void close() {
        mSignalingState = SignalingState.CLOSED;
        mIceState = IceConnectionState.CLOSED;
        if (mSocket != null) {
            mSocket.close();
        }
        mTracks.values().forEach(VideoTrack::stop);
    }

    public void dispose() {
        close();
    }

    private void connectIfReady() {
        if (mIceState == IceConnectionState.CHECKING && mLocalCandidate != null && !mRemoteCandidates.isEmpty()) {
            setIceState(IceConnectionState.CONNECTED);
            post(() -> mTracks.values().forEach(VideoTrack::start));
        }
    }

    private void setSignalingState(SignalingState state) {
        mSignalingState = state;
        post(() -> mObserver.onSignalingChange(state));
    }

    private void setIceState(IceConnectionState state) {
        mIceState = state;
        post(() -> mObserver.onIceConnectionChange(state));
    }

    private void fail(SdpObserver observer, String error, boolean set) {
        Logging.log(Logging.Severity.LS_WARNING, TAG, error);
        post(() -> {
            if (set) {
                observer.onSetFailure(error);
            } else {
                observer.onCreateFailure(error);
            }
        });
    }

    private void post(Runnable callback) {
        mCallbacks.post(() -> {
            if (mSignalingState != SignalingState.CLOSED) {
                callback.run();
            }
        });
    }

    private String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) {
            token.append(chars.charAt(mRandom.nextInt(chars.length())));
        }
        return token.toString();
    }

    private static List<Section> parse(String sdp) {
        List<Section> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new Section(line));
            } else if (line.startsWith("a=") && !sections.isEmpty()) {
                sections.get(sections.size() - 1).attributes.add(line.substring(2));
            }
        }
        return sections;
    }

    private static List<String> mids(List<Section> sections) {
        List<String> mids = new ArrayList<>();
        sections.forEach(section -> mids.add(section.mid()));
        return mids;
    }

    /** The answer's first payload type that the offer listed, as "<type> <rtpmap>"; null if none. */
    private static String codec(Section answer, Section offer) {
        List<String> offered = List.of(offer.mLine).subList(3, offer.mLine.length);
        for (int i = 3; i < answer.mLine.length; i++) {
            String rtpmap = answer.attribute("rtpmap:" + answer.mLine[i] + " ");
            if (offered.contains(answer.mLine[i]) && rtpmap != null) {
                return answer.mLine[i] + " " + rtpmap;
            }
        }
        return null;
    }
}
