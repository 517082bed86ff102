// Stand-in for org.webrtc.RendererCommon (the WebRTC library): the renderer's scaling types and events.
package org.webrtc;

public class RendererCommon {
    public enum ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL }

    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
