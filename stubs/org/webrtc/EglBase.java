// Stand-in for org.webrtc.EglBase (the WebRTC library): the GL context shared by the decoder and
// the renderer. Nothing is drawn here, so the context only ties the two together.
package org.webrtc;

public class EglBase {
    public static class Context {
    }

    private final Context context = new Context();

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }
}
