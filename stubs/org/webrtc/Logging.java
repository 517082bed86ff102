// Stand-in for org.webrtc.Logging (the WebRTC library): passes the stand-in's log lines at or
// above the injected threshold to the Loggable given to PeerConnectionFactory.initialize.
package org.webrtc;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static Loggable sLoggable;
    private static Severity sThreshold = Severity.LS_NONE;

    static void inject(Loggable loggable, Severity threshold) {
        sLoggable = loggable;
        sThreshold = threshold;
    }

    static void log(Severity severity, String tag, String message) {
        if (sLoggable != null && severity.ordinal() >= sThreshold.ordinal()) {
            sLoggable.onLogMessage(message, severity, tag);
        }
    }
}
