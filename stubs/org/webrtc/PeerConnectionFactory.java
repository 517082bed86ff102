// Stand-in for org.webrtc.PeerConnectionFactory (the WebRTC library, whose native code can't load
// on the JVM): takes the injected logger and the video decoder factory, and makes PeerConnections.
package org.webrtc;

import android.content.Context;

import java.util.List;

/**
 * Unlike the library, builder(context) ignores its context and createPeerConnectionFactory works
 * without initialize having run, where the library throws IllegalStateException.
 */
public class PeerConnectionFactory {
    private final DefaultVideoDecoderFactory mVideoDecoderFactory;

    public static class InitializationOptions {
        private final Loggable mLoggable;
        private final Logging.Severity mSeverity;

        InitializationOptions(Loggable loggable, Logging.Severity severity) {
            mLoggable = loggable;
            mSeverity = severity;
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private Loggable mLoggable;
            private Logging.Severity mSeverity = Logging.Severity.LS_NONE;

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                mLoggable = loggable;
                mSeverity = severity;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(mLoggable, mSeverity);
            }
        }
    }

    public static class Builder {
        private DefaultVideoDecoderFactory mVideoDecoderFactory;

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            mVideoDecoderFactory = factory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(mVideoDecoderFactory);
        }
    }

    private PeerConnectionFactory(DefaultVideoDecoderFactory videoDecoderFactory) {
        mVideoDecoderFactory = videoDecoderFactory;
    }

    public static void initialize(InitializationOptions options) {
        Logging.inject(options.mLoggable, options.mSeverity);
    }

    public static Builder builder() {
        return new Builder();
    }

    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers, PeerConnection.Observer observer) {
        return new PeerConnection(iceServers, observer, mVideoDecoderFactory.getSupportedCodecs());
    }
}
