// Stand-in for org.webrtc.DataChannel (the WebRTC library): only named by PeerConnection.Observer;
// this stand-in opens no data channels.
package org.webrtc;

public class DataChannel {
}
