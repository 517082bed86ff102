/*
 * Runs a native stream decoder that renders video onto a TextureView's surface and reports events
 * through a listener. A State field drives the lifecycle. init builds the surface, handler and
 * decoder thread; start runs internalStart on that thread, which creates the native context under
 * mLockState and then launches a second thread for the native pull loop. pause, resume and stop
 * act on the native context from the caller's thread. Messages passed to sendMessageToHandler are
 * dispatched by InternalHandler, which stores the video size, fits the view and forwards
 * callbacks.
 */
package com.syvavel.gameplayer;

import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import android.view.TextureView;

import com.syvavel.player.GStreamerAudioProtocol;
import com.syvavel.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class GameStreamDecoder implements Runnable {

    static {
        // Loads the gameplayer native library once, when the class is initialized; the jni methods
        // below cannot run without it.
        System.loadLibrary("gameplayer");
    }

    /**
     * Transitions in this class: init moves Uninitialized or Stopped to Configured, and the
     * decoder thread moves Configured to Starting, then to Running, or back to Configured when
     * native init fails. pause and resume switch between Running and Paused, and stop ends
     * Starting, Running or Paused in Stopped. Stopping is held only during the native release
     * inside stop.
     */
    public enum State {
        Uninitialized,
        Configured,
        Starting,
        Running,
        Paused,
        Stopping,
        Stopped
    }

    public static class MalformedStreamException extends Exception {
        public MalformedStreamException() {}

        public MalformedStreamException(String error) { super(error); }
    }

    public static class GameStreamDecoderException extends Exception {
        public GameStreamDecoderException() {}

        public GameStreamDecoderException(String error) { super(error); }
    }
    private GStreamerAudioProtocol gStreamerAudioProtocol = null;
    private int gStreamerAudioPort = 6999;
    private String gStreamerDebugLogs = "*:5";

    private static final String TAG = "GameStreamDecoder";
    /**
     * Message codes for InternalHandler. They are private, so anything posting through
     * sendMessageToHandler from outside this class must use the same numbers.
     */
    private static final int HANDLER_MSG_VIDEO_INFO = 33;
    private static final int HANDLER_MSG_STATISTICS = 1;
    private static final int HANDLER_MSG_RENDERING_STARTS = 2;
    private static final int HANDLER_MSG_REQUEST_CLOSE = 8;
    private static final int HANDLER_MSG_DECODER_ERROR = 4;
    private static final int HANDLER_MSG_GAME_EXIT = 16;
    private static final int HANDLER_MSG_GET_NUMBER_PLAYER_SOCKET = 32;
    private static final int HANDLER_MSG_RECREATE_TEXTURE = 34;
    private static final int HANDLER_MSG_PLAYER_LOG = 35;

    private Thread mDecoderThread = null;
    private Thread mPullThread = null;
    private State mState = State.Uninitialized;
    /**
     * A separate monitor from the instance lock that the synchronized public methods take;
     * internalStart and internalRun run on the decoder thread and take only this one.
     */
    private final Object mLockState = new Object();
    private String mUrl = null;
    private boolean mPreferTcp = false;
    private TextureView mView = null;
    private Surface mSurface = null; /*< Surface used by underlying native decoder */
    private File mTmpLogFile = null;

    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private int mVideoFramerate = 30;

    private GameStreamDecoderListener mListener = null;

    /**
     * -1 means there is no native context; stop and sendNumberPlayerSocketActive check for it
     * before calling native code.
     */
    private long mNativeContext = -1; // Native decoder context
    private InternalHandler mHandler = null;
    private StatisticsListener mStatsSenderListener = null;

    private int mRTPDelay = -1;
    private String mUDPOption = null;
    private int mStatReportDelay = 3000;

    /**
     * True after init, and also after a failed native init, until the decoder thread moves the
     * state on.
     */
    public boolean isReady() { return mState == State.Configured; }
    public boolean isRunning() { return mState == State.Running; }
    public boolean isPaused() { return mState == State.Paused; }
    public boolean isUninitialized() { return mState == State.Uninitialized; }
    public boolean isStopped() { return mState == State.Stopped; }

    public int getVideoWidth() { return mVideoWidth; }
    public int getVideoHeight() { return mVideoHeight; }

    public void setGameStreamDecoderListener(GameStreamDecoderListener listener) {
        mListener = listener;
    }

    public void setStatisticsSenderListener(StatisticsListener listener) {
        mStatsSenderListener = listener;
    }

    /** Thread entry point */
    @Override
    public void run() {
        internalStart();
    }

    /**
     * Allowed only from Uninitialized or Stopped and only with an available SurfaceTexture; the
     * decoder thread is created here but not started.
     */
    public synchronized void init(TextureView view, boolean isTcpProtocol) {

        synchronized (mLockState) {
            if (mState != State.Uninitialized && mState != State.Stopped) {
                // Cannot call this when decoder is currently running
                throw new IllegalStateException("VideoDecoder already configured!");
            }
            if (view == null || !view.isAvailable()) {
                // SurfaceTexture must be available to create the decoder surface
                throw new IllegalStateException("SurfaceTexture not available !");
            }
            mPreferTcp = isTcpProtocol;
            mDecoderThread = new Thread(this);
            mView = view;
            // The Surface wraps the view's current SurfaceTexture and is what the native decoder
            // is given to draw into.
            mSurface = new Surface(mView.getSurfaceTexture());
            mHandler = new InternalHandler(this);
            mState = State.Configured;
        }
    }

    public synchronized void start(String url) {
        mUrl = url;
        // mUrl is stored even when this check throws. start needs Configured, which init sets and
        // a failed native init restores.
        if (mState != State.Configured) {
            throw new IllegalStateException("GameStreamDecoder is not configured!");
        }
        // internalStop clears the thread reference, so a retry after a failed init gets a fresh
        // thread; a Thread cannot be started twice.
        if (mDecoderThread == null)
            mDecoderThread = new Thread(this);
        mDecoderThread.start();
    }

    public synchronized void pause() {
        // There is no state check here, and Paused is set after the native call, whose int result
        // is ignored.
        jniPauseDecoder(mNativeContext);
        mState = State.Paused;
    }

    public synchronized void resume(TextureView view) {
        Logger.INSTANCE.debug(TAG, "GameStreamDecoder::resume " + view);
        Logger.INSTANCE.debug(TAG, "GameStreamDecoder::resume " + view.getSurfaceTexture());
        mView = view;
        // The view and surface are switched to the given TextureView before the Paused check, and
        // the native decoder then resumes onto this new surface.
        mSurface = new Surface(mView.getSurfaceTexture());
        if (mState != State.Paused)
            throw new IllegalStateException("GameStreamDecoder is not paused");
        jniResumeDecoder(mNativeContext, mSurface);
        mState = State.Running;
    }

    /**
     * From Running or Paused the native context is released. From Starting it is released only if
     * one was created. Any other state throws. The surface is released after the context.
     */
    public synchronized void stop() {
        if (mState == State.Running || mState == State.Paused) {
            mState = State.Stopping;
            jniStopAndReleaseDecoder(mNativeContext);
            mNativeContext = -1;
            synchronized(mLockState) {
                mState = State.Stopped;
            }
        }
        else if (mState == State.Starting) {
            synchronized(mLockState) {
                // Holding mLockState makes stop wait for internalInit to return, so the context is
                // either the new one or -1 after a failed init. Setting Stopped here also makes
                // internalRun return without starting the pull thread.
                if (mNativeContext != -1) {
                    jniStopAndReleaseDecoder(mNativeContext);
                    mNativeContext = -1;
                }
                mState = State.Stopped;
            }
        }
        else {
            throw new IllegalStateException("GameStreamDecoder is not running");
        }
        if (mSurface != null) mSurface.release();
    }


    /** Initialize native components and allocate required resources */
    private void internalStart() {
        if (mState != State.Configured)
            throw new IllegalStateException("GameStreamDecoder is not configured!");

        synchronized(mLockState) {
            mState = State.Starting;
            // Native init runs under mLockState, so a concurrent stop() in Starting cannot read
            // mNativeContext until jniInitDecoderContext has returned.
            internalInit();
        }

        // Any state other than Starting skips the pull loop and logs the init-failure message,
        // whether it is Configured after a failed init or Stopped by a concurrent stop.
        if (mState == State.Starting) {
            // Start running main pull loop
            internalRun();
        }
        else {
            // Failed to initialize, request shutdown
            Logger.INSTANCE.error(TAG, "Init has failed, exit decoder...");
        }

        // cleanup, stopping tasks and releasing resources
        internalStop();
    }

    private void internalInit() throws UnknownError {
        int[] dims = new int[2];

        try {
            // On IOException the file stays null, and a null log path is passed to native init.
            mTmpLogFile = File.createTempFile("gst_", "_log");
        } catch (IOException e) {
            e.printStackTrace();
        }

        String audioProtocol = gStreamerAudioProtocol == null ? null : gStreamerAudioProtocol.value;
        Logger.INSTANCE.debug(TAG, String.format(Locale.getDefault(), "Using GStreamer conf %s (%d)|%s", audioProtocol, gStreamerAudioPort, gStreamerDebugLogs));

        // Setup and initialize native GStreamer decoder
        mNativeContext = jniInitDecoderContext(mUrl, mSurface, dims, mPreferTcp, mRTPDelay, mUDPOption, mStatReportDelay, audioProtocol, gStreamerAudioPort, mTmpLogFile == null ? null : mTmpLogFile.getAbsolutePath(), gStreamerDebugLogs);
        // A result of -1 from native init means failure; going back to Configured lets start be
        // called again on this instance.
        if (mNativeContext == -1) {
            mState = State.Configured;
            Logger.INSTANCE.error(TAG, "Init has failed, return to configured state...");
        }


    }

    private void internalRun() {
            // The pull thread reads mNativeContext when it runs, after internalInit has set it;
            // the loop's return value is ignored.
            mPullThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    jniRunPullLoop(mNativeContext);
                }
            });

        // The state is set to Running and the thread started under one lock, so stop() never sees
        // Running before the pull thread exists; a stop() since internalStart's check wins.
        synchronized(mLockState) {
            if (mState != State.Starting) return;
            mState = State.Running;
            mPullThread.start();
        }
    }

    /**
     * Clearing the thread references lets a later start() create fresh threads. The surface stays
     * for the pull loop and a retry after a failed init; stop() releases it.
     */
    private void internalStop() {
        mPullThread = null;
        mDecoderThread = null;
    }

    /**
     * Letterboxes the video inside the view by scaling the TextureView content and centering it.
     * For a 1280x720 video in a 2400x1080 view, aspectRatio is 0.5625 and newh is 1350, which is
     * not below 1080, so the height stays 1080, the width becomes 1920 and xoff is 240. In a
     * 1080x2000 view, newh is 607, so the width stays 1080, the height is 607 and yoff is 696.
     */
    public void adjustAspectRatio() {
        int viewWidth = mView.getWidth();
        int viewHeight = mView.getHeight();
        double aspectRatio = (double) mVideoHeight / mVideoWidth;

        int newWidth, newHeight;
        int newh = (int) (viewWidth * aspectRatio);
        if (viewHeight > newh) {
            newWidth = viewWidth;
            newHeight = newh;
        } else {
            newHeight = viewHeight;
            newWidth = (int) (viewHeight / aspectRatio);
        }
        int xoff = (viewWidth - newWidth) / 2;
        int yoff = (viewHeight - newHeight) / 2;

        Logger.INSTANCE.info(TAG, "video=" + mVideoWidth + " x " + mVideoHeight + " view=" + viewWidth + " x " + viewHeight + " newView=" + newWidth + " x " + newHeight + " off= " + xoff + "," + yoff);

        Matrix txform = new Matrix();
        mView.getTransform(txform);
        // setScale replaces the whole matrix read back above, so any earlier transform is dropped.
        // The scale is relative to the view size, and postTranslate then centers the result.
        txform.setScale((float) newWidth / viewWidth, (float) newHeight / viewHeight);
        txform.postTranslate(xoff, yoff);

        mView.setTransform(txform);

        // Notify listener of the new video size
        if (mListener != null) {
            mListener.onGameStreamVideoSizeUpdated(mVideoWidth, mVideoHeight, newWidth, newHeight, xoff, yoff);
        }
    }

    /** Send player number and socket to the native decoder */
    public void sendNumberPlayerSocketActive(int number, int socket) {
        if (mNativeContext != -1) {
            jniSendNumberPlayerSocketActive(mNativeContext, number, socket);
        } else {
            Logger.INSTANCE.error(TAG, "sendNumberPlayerSocketActive without native context");
        }
    }

    public void setLogLevel(String level) { jniSendLogLevel(level); }

    /*
     * Interfaces and classes
     */
    public interface GameStreamDecoderListener {
        void onGameStreamVideoRendererStarts(boolean isTCP);
        void onGameStreamDecoderError(String gstStackTrace, String errorMessage);
        void onGameStreamDecoderStopped(boolean stopRequested, String errorName, String errorString);
        void onGameStreamVideoSizeUpdated(int srcWidth, int srcHeight, int viewWidth, int viewHeight, int xoff, int yoff);
        void recreateTexture();
        void getNumberPlayerAndSocket();
    }

    public interface StatisticsListener {
        void onStatisticsUpdated(long timestamp, String jsonStats);
    }

    /*
     * Builder pattern used to configure decoder
     */
    public GameStreamDecoder setRTPDelay(int rtpDelay) {
        this.mRTPDelay = rtpDelay;
        return this;
    }

    public GameStreamDecoder setUDPOPtion(String udpOption) {
        this.mUDPOption = udpOption;
        return this;
    }

    public GameStreamDecoder setStatReportDelay(int delay) {
        this.mStatReportDelay = delay;
        return this;
    }

    public GameStreamDecoder setGStreamerAudioProtocol(GStreamerAudioProtocol gStreamerAudioProtocol) {
        this.gStreamerAudioProtocol = gStreamerAudioProtocol;
        return this;
    }

    public GameStreamDecoder setGStreamerAudioPort(int gStreamerAudioPort) {
        this.gStreamerAudioPort = gStreamerAudioPort;
        return this;
    }

    public GameStreamDecoder setGStreamerDebugLogs(String gStreamerDebugLogs) {
        this.gStreamerDebugLogs = gStreamerDebugLogs;
        return this;
    }

    /* Post a message to the internal handler */
    public void sendMessageToHandler(int what, Bundle data) {
        Message handlerMessage = Message.obtain(mHandler);
        handlerMessage.what = what;
        handlerMessage.setData(data);
        handlerMessage.sendToTarget();
    }

    private static class InternalHandler extends Handler {
        private GameStreamDecoder decoder;

        InternalHandler(GameStreamDecoder s) {
            // The no-argument Handler constructor binds to the current thread's Looper, so init
            // must run on a thread that has one, such as the main thread.
            super();
            decoder = s;
        }

        @Override
        public void handleMessage(Message msg){
            switch(msg.what) {
                case HANDLER_MSG_GET_NUMBER_PLAYER_SOCKET:
                    if (decoder.mListener != null) {
                        decoder.mListener.getNumberPlayerAndSocket();
                    }
                    break;
                case HANDLER_MSG_RENDERING_STARTS:
                    Bundle databundle = msg.getData();
                    if (decoder.mListener != null && databundle != null) {
                        decoder.mListener.onGameStreamVideoRendererStarts(databundle.getBoolean("protocolIsTcp"));
                    }
                    break;
                case HANDLER_MSG_DECODER_ERROR:
                    Bundle errBundle = msg.getData();
                    if (decoder.mListener != null && errBundle != null) {
                        decoder.mListener.onGameStreamDecoderError(errBundle.getString("msg"), errBundle.getString("extra_data"));
                    }
                    break;
                case HANDLER_MSG_GAME_EXIT:
                    if (decoder.mListener != null) {
                        // A game exit is reported as a requested stop with no error name or text,
                        // while the close request below reports false with the bundle's code and
                        // message.
                        decoder.mListener.onGameStreamDecoderStopped(true, null, null);
                    }
                    break;
                case HANDLER_MSG_STATISTICS:
                    Bundle statsBundle = msg.getData();
                    if (decoder.mStatsSenderListener != null && statsBundle != null) {
                        decoder.mStatsSenderListener.onStatisticsUpdated(statsBundle.getLong("timestamp"), statsBundle.getString("json"));
                    }
                    break;
                case HANDLER_MSG_REQUEST_CLOSE:
                    if (decoder.mListener != null) {
                        Bundle b = msg.getData();
                        decoder.mListener.onGameStreamDecoderStopped(false,
                                b == null ? null : b.getString("code"),
                                b != null ? b.getString("message") : null);
                    }
                    break;
                case HANDLER_MSG_VIDEO_INFO:
                    Bundle infoBundle = msg.getData();
                    decoder.mVideoWidth = infoBundle.getInt("width");
                    decoder.mVideoHeight = infoBundle.getInt("height");

                    Logger.INSTANCE.info(TAG, "Receive video info width=" + decoder.mVideoWidth+ " heigth=" + decoder.mVideoHeight);

                    // Posting to the view runs adjustAspectRatio on the view's UI thread with the
                    // sizes just stored.
                    decoder.mView.post(new Runnable() {
                        public void run() {
                            decoder.adjustAspectRatio();
                        }
                    });
                    break;
                case HANDLER_MSG_RECREATE_TEXTURE:
                    if (decoder.mListener != null) {
                        // The surface reference is cleared only when a listener exists to recreate
                        // the texture.
                        decoder.mSurface = null;
                        decoder.mListener.recreateTexture();
                    }
                    break;
                case HANDLER_MSG_PLAYER_LOG:
                    Bundle logBundle = msg.getData();
                    int levelLog = logBundle.getInt("level");
                    // Levels 1 and 2 both log as errors, 3 as a warning, 4 as info and 5 as debug;
                    // any other value, such as 0 or 6, logs as verbose.
                    if (levelLog == 1) {
                        Logger.INSTANCE.error("LiveMedia_log", logBundle.getString("log"));
                    } else if (levelLog == 2) {
                        Logger.INSTANCE.error("LiveMedia_log", logBundle.getString("log"));
                    } else if (levelLog == 3) {
                        Logger.INSTANCE.warn("LiveMedia_log", logBundle.getString("log"));
                    } else if (levelLog == 4) {
                        Logger.INSTANCE.info("LiveMedia_log", logBundle.getString("log"));
                    } else if (levelLog == 5) {
                        Logger.INSTANCE.debug("LiveMedia_log", logBundle.getString("log"));
                    } else {
                        Logger.INSTANCE.verbose("LiveMedia_log", logBundle.getString("log"));
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }

    }

    /* Native methods */
    private native long jniInitDecoderContext(String str, Object surface_texture, int[] widthAndHeight, boolean isTCPmode, int rtp_delay, String udp_option, int stat_delay, String audioProtocol, int audioPort, String debug_log_file_path, String debug_logs);

    /**
     * Callers in this class ignore the int results of these native calls.
     */
    private native int jniRunPullLoop(long nativeDecoderContext);

    private native int jniPauseDecoder(long nativeDecoderContext);

    private native int jniStopPullLoop(long nativeDecoderContext);

    private native int jniResumeDecoder(long nativeDecoderContext, Object surface_texture);

    private native int jniStopAndReleaseDecoder(long nativeDecoderContext);

    private native int jniSendNumberPlayerSocketActive(long nativeDecoderContext, int number, int socket);

    private native int jniSendLogLevel(String level);
}
