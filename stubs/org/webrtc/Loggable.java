// Stand-in for org.webrtc.Loggable (the WebRTC library): receives the library's log lines.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
