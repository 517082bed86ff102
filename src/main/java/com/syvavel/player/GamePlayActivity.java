/*
 * Runs one streamed game session: onCreate reads the game, the stream and the tuning options from
 * the intent extras, builds the controller manager and the stream decoder, and hands the decoder a
 * TextureView whose surface callbacks start, resume or rebuild playback. The lifecycle methods
 * pause and resume the decoder and the controllers. While paused, the activity arms an inactivity
 * kill timer through a bound service, and it broadcasts started, paused, resumed and stopped
 * events that carry the stream URL. Key and motion events go through a PlayerKeyManager, and the
 * PlayerInt and controller-manager adapters let other components call back into the activity.
 * Decoder stops, decoder errors, inactivity and destroy all lead to userLeaveGame, which stops
 * everything, sets the activity result and finishes.
 */
package com.syvavel.player;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syvavel.androidsdk.inputserver.InputServerService;
import com.syvavel.androidsdk.inputserver.InstrumentationUtils;
import com.syvavel.androidsdk.om.Game;
import com.syvavel.androidsdk.om.Stream;
import com.syvavel.androidsdk.om.metrics.Metric;
import com.syvavel.androidsdk.om.metrics.StreamMetrics;
import com.syvavel.androidsdk.om.virtualcontroller.VirtualController;
import com.syvavel.androidsdk.utils.Utils;
import com.syvavel.controller.gamecontroller.GameControllerManager;
import com.syvavel.controller.gamecontroller.sender.Sender;
import com.syvavel.controller.virtualPad.onFocus.VirtualPad;
import com.syvavel.gameplayer.GameStreamDecoder;
import com.syvavel.player.playerDependencies.ArgsPlayer;
import com.syvavel.player.playerDependencies.PlayerEvents;
import com.syvavel.player.playerDependencies.PlayerFragments;
import com.syvavel.player.playerDependencies.PlayerInt;
import com.syvavel.player.playerDependencies.keyManager.PlayerKeyManager;
import com.syvavel.player.playerDependencies.keyManager.PlayerKeyManagerInt;
import com.syvavel.player.playerDependencies.request.StatisticsSender;
import com.syvavel.player.playerDependencies.utility.ProtocolStream;
import com.syvavel.player.playerDependencies.utility.Utility;
import com.syvavel.services.UserInactiveService;
import com.syvavel.utils.Logger;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Listens to the render TextureView's surface events, so that surface availability and per-frame
 * updates drive decoder start and resume.
 */
@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
public class GamePlayActivity extends AppCompatActivity
        implements TextureView.SurfaceTextureListener, ArgsPlayer
{
    private static final String TAG                         = "GamePlayActivity";
    // Sent only from onResume after a pause. Like the public actions below, it goes through the
    // application context with the stream's RTSP address under the "url" extra.
    private static final String BROADCAST_STREAM_RESUMED    = "com.syvavel.player.STREAM_RESUMED";

    // These three actions are broadcast app-wide with getApplicationContext().sendBroadcast, and
    // each carries the stream's RTSP address under "url".
    public static final String  BROADCAST_STREAM_PAUSED     = "com.syvavel.player.STREAM_PAUSED";
    public static final String  BROADCAST_STREAM_STARTED    = "com.syvavel.player.STREAM_STARTED";
    public static final String  BROADCAST_STREAM_STOPPED    = "com.syvavel.player.STREAM_STOPPED";

    // Both periods are in milliseconds: one second is 1000 and one minute is 60 000.
    public static final int     PERIOD_ONE_SECOND           = 1000;
    public static final int     PERIOD_ONE_MINUTE           = 1000 * 60;

    // Set to true in onCreate once the extras are parsed, and cleared in userLeaveGame. It gates
    // startGame after decoder init, isStreamActive, and the stop report, so the stop report can be
    // sent only once.
    private boolean mStreamIsReady      = false;
    // Created in onCreateInit. It stays null only when the activity starts without extras.
    private GameStreamDecoder   mStreamDecoder  = null;
    // Parsed from the "GameId" extra. Its id, protocol, input port and RTSP address feed the
    // decoder, the controller manager, the broadcasts and the player events.
    private Stream              streamData      = null;
    // Set to true first thing in onPause and cleared in onResume after the resumed broadcast.
    // While it is true, dispatchKeyEvent and dispatchGenericMotionEvent drop events.
    private boolean             mPaused         = false;
    // Check that onCreate and onStart is finished
    private boolean             isOnCreateInited = false;
    // onStartActivity polls until onCreateInit has set the flag above, and onResumeActivity polls
    // until this one is set, so the resume work waits for the start work.
    private boolean             isOnStartInited = false;

    // game render surface
    private TextureView         mGameRenderer   = null;

    // Set by recreateTextureAndAssign. The next onSurfaceTextureAvailable then resumes the paused
    // decoder on the new view instead of calling restoreFromCache, and clears the flag.
    private boolean isOnRecreateSurface = false;

    // Built in onCreateInit only when a game was parsed, so it can stay null. Most callers check
    // it before use.
    protected GameControllerManager gameControllerManager;

    // Read from the "remoteStream" extra. When it is true, userLeaveGame skips userExit and the
    // virtual pad gets 2 instead of 1 as its last argument.
    private boolean remoteStream = false;
    // Cleared at the start of userLeaveGame, so the onPause that follows finish() does not arm the
    // inactivity kill timer.
    private boolean mShouldScheduleInactiveTimer = true;

    // Read from the FEATURE_INPUT_SERVER extra. Together with the TV-device check, it controls the
    // input server service and the two VG receivers.
    private boolean mFeatureInputServer = false;

    // Virtual Controller Input
    private BroadcastReceiver mVGInputBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Registered only in onResume when the input server feature is on and the device is a
            // TV. It forwards the raw command and the sender address unchanged.
            String remoteIp = intent.getStringExtra("remoteIp");
            String data = intent.getStringExtra("data");
            sendFormattedInputCommand(data, remoteIp);
        }
    };

    // Virtual Controller Exit
    private BroadcastReceiver mVGExitBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Tells the controller manager that a remote sender left. The broadcast is ignored
            // when there is no manager or no remoteIp extra.
            String remoteIp = intent.getStringExtra("remoteIp");
            if (gameControllerManager != null && remoteIp != null) {
                gameControllerManager.onVGExit(remoteIp);
            }
        }
    };

    // Set by mConnection once the bind completes, and reset to null on disconnect. It is null
    // until then, which is why onPause and onResume check it.
    private UserInactiveService mUserInactiveService;
    // True only when bindService succeeded in onCreate. userLeaveGame unbinds and clears it, so
    // the unbind happens once.
    private boolean mShouldUnbindAppInactiveService;
    // Built lazily in sendFormattedInputCommand on the background thread's looper. onStop quits
    // the thread and nulls both fields, so the next command creates a fresh pair.
    private Handler mVGInputHandler;
    private HandlerThread mVGInputHandlerThread;

    // A new receiver is created on each onPause that schedules the timer. onResume and
    // userLeaveGame unregister it.
    private BroadcastReceiver mAppInactiveBroadcastReceiver;
    // Bound in onCreate with BIND_AUTO_CREATE. The binder is the service's LocalBinder, so the
    // cast gives direct access to the service instance in the same process.
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the service, cast the IBinder and get the service instance
            UserInactiveService.LocalBinder binder = (UserInactiveService.LocalBinder) service;
            mUserInactiveService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // A null service makes onPause skip scheduling and onResume skip cancel.
            mUserInactiveService = null;
        }
    };

    // Activity Definitions
    // id debug for put text
    private TextView        tvDebugMode;
    // logger for send keys
    private ScrollView      mScrollViewDebugMode;
    // Read from the "debugMode" extra. It decides whether the debug overlay appears and whether
    // the controller manager gets addLinesDebug as its line callback.
    private boolean         isDebugMode;
    // Set from the extras in onCreate, or replaced later through setFrgInterface. This field and
    // playerEvents may be null and are checked before use.
    private PlayerFragments playerFragments;
    private PlayerEvents    playerEvents;
    // Built by initPlayerInt during onCreate, and passed to fragments, events and statistics as
    // their way back into this activity.
    private PlayerInt       playerInt;
    // Created only in startGame, on non-TV devices that have a game. When it is null, the virtual
    // controller methods do nothing.
    private VirtualPad      virtualPad;
    private Game            game;
    // Shown while restoreFromCache resumes a paused decoder, and hidden again when the renderer
    // reports that playback started.
    private ProgressBar     mProgressSpinner;
    // Decoder callbacks: size updates rescale motion input, the renderer start hides the spinner,
    // stops and errors leave the game, and texture requests rebuild the surface.
    private GameStreamDecoder.GameStreamDecoderListener mStreamDecoderListener = new GameStreamDecoder.GameStreamDecoderListener() {
        @Override
        public void onGameStreamVideoSizeUpdated(int videoWidth, int videoHeight, int displayWidth, int displayHeight, int videoOffsetX, int videoOffsetY) {

            Logger.INSTANCE.d(TAG, "onGameStreamVideoSizeUpdated");

            // Updates with a zero or negative video size are ignored. The display size reaches the
            // pad only when it is positive too.
            if (videoWidth > 0 && videoHeight > 0) {
                // Fine-tune the UI layout
                if (displayWidth > 0 && displayHeight > 0 && virtualPad != null) {
                    virtualPad.setDisplaySize(displayWidth, displayHeight);
                }
                // The video size comes from the decoder's getters rather than from the callback
                // arguments. The renderer view's current size and the offsets go along with it, so
                // the manager can rescale motion input to the video area.
                gameControllerManager.setMotionRescale(
                        mStreamDecoder.getVideoWidth(),
                        mStreamDecoder.getVideoHeight(),
                        displayWidth,
                        displayHeight,
                        mGameRenderer.getWidth(),
                        mGameRenderer.getHeight(),
                        videoOffsetX,
                        videoOffsetY);


            }
        }

        @Override
        public void onGameStreamVideoRendererStarts(boolean isTCP) {

            Logger.INSTANCE.i(TAG, "stream is playing");

            // The first rendered frame ends the loading state, and playerEvents is told that this
            // stream id is playing.
            mProgressSpinner.setVisibility(View.GONE);
            if (playerEvents != null) playerEvents.sendIsPlaying(playerInt, streamData.getId());

        }

        @Override
        public void onGameStreamDecoderStopped(boolean userRequested, String stopReason, String msg) {

            Logger.INSTANCE.i(TAG, "onGameStreamDecoderStopped " + stopReason + " " + msg);

            // A user stop leaves with a null reason and RESULT_OK. A stopReason equal to
            // NETWORK_ERROR's code leaves as NETWORK_ERROR, and any other code leaves as
            // UNKNOWN_ERROR, with msg as the detail.
            if (userRequested) {
                userLeaveGame(null, null);

            } else if (StopReason.NETWORK_ERROR.stringCode.equals(stopReason)) {
                userLeaveGame(StopReason.NETWORK_ERROR, msg);

            } else {
                userLeaveGame(StopReason.UNKNOWN_ERROR, msg);

            }
        }

        @Override
        public void onGameStreamDecoderError(String code, String msg) {

            Logger.INSTANCE.e(TAG, code);
            // The detail is "code msg". A null msg leaves just the code followed by a space.
            userLeaveGame(StopReason.DECODER_ERROR, String.format("%s %s", code, msg == null ? "" : msg));
        }

        @Override
        public void getNumberPlayerAndSocket() {
            // The decoder asks for the active player and socket counts. When no controller manager
            // exists, -1 and -1 are sent instead.
            if(mStreamDecoder != null) {
                if (gameControllerManager != null) {
                    mStreamDecoder.sendNumberPlayerSocketActive(gameControllerManager.getNumberPlayerActive(), gameControllerManager.getNumberSocketActive());
                }
                else {
                    // No Controller Manager available
                    mStreamDecoder.sendNumberPlayerSocketActive(-1, -1);
                }
            }
        }

        @Override
        public void recreateTexture() {
            // The decoder asks for a new surface, and the stream then resumes through
            // onSurfaceTextureAvailable.
            recreateTextureAndAssign();
        }
    };

    // Custom PlayerKeyManager
    protected PlayerKeyManager playerKeyManager;

    private boolean mVirtualBackButtonPressed = false;

    private int oldCurrentOrientation;

    private Handler mHandler;

    private TextView mPerfText;
    private TextView mJitterText;

    private boolean mShowPerfs;

    private boolean mShowFps;
    private boolean mShowBitrate;

    private boolean mShowJitter;

    private Instrumentation mInstrumentation = new Instrumentation();

    // used to hold the last state of the axis for InstrumentationUtils
    private boolean[] mLastLeftAxisState = {false, false, false, false};
    private boolean[] mLastRightAxisState = {false, false, false, false};

    //----------------------------------------------------------------
    // Interface Textureview
    //----------------------------------------------------------------

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Logger.INSTANCE.i(TAG, "onSurfaceTextureAvailable");

        // After a rebuild, the new view's surface resumes the decoder that
        // recreateTextureAndAssign paused. Otherwise restoreFromCache handles a decoder that is
        // paused on return from the background.
        if(isOnRecreateSurface) {
            Logger.INSTANCE.i(TAG, "recreateTextureAndAssign -> resume");
            mStreamDecoder.resume(mGameRenderer);
            isOnRecreateSurface = false;

        }else {
            Logger.INSTANCE.i(TAG, "restoreFromCache");
            restoreFromCache(surface);
        }
        // Either way, a decoder that is missing, never initialised or stopped goes to initDecoder,
        // which retries until the stream data and the surface are ready.
        if (mStreamDecoder != null) {
            if(mStreamDecoder.isUninitialized() || mStreamDecoder.isStopped())
                initDecoder();
        }
        else {
            initDecoder();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Logger.INSTANCE.i(TAG, "onSurfaceTextureDestroyed ");
        // Returning true lets the TextureView release the SurfaceTexture itself once it is
        // destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // Called for every rendered frame, but restoreFromCache does nothing unless the decoder is
        // paused, so normal frames pass straight through.
        restoreFromCache(surface);
    }

    /**
     * restore from cache
     *
     * @param surface the surface texture to attach to the renderer
     */
    private void restoreFromCache(SurfaceTexture surface) {
        // set mGameRenderer when return from background
        if (mStreamDecoder != null && mStreamDecoder.isPaused()) {
            // Acts only when the decoder is paused and either the stream or the decoder is not
            // ready. It then shows the spinner, looks up the current renderer by id, and resumes
            // the decoder on it.
            if (!mStreamIsReady || !mStreamDecoder.isReady()){
                mProgressSpinner.setVisibility(View.VISIBLE);
                Logger.INSTANCE.d(TAG, "onSurfaceTextureUpdated return");
                mGameRenderer = null;
                mGameRenderer = findViewById(R.id.gamerenderer);
                if(surface != null) {
                    // The view's surface is replaced only when it differs from the one passed in.
                    // The listener is set again so later callbacks reach this activity.
                    if (!mGameRenderer.getSurfaceTexture().equals(surface)) {
                        Logger.INSTANCE.d(TAG, "setSurfaceTexture");
                        mGameRenderer.setSurfaceTexture(surface);
                    }
                }
                mGameRenderer.setSurfaceTextureListener(this);
                Logger.INSTANCE.d(TAG, "mGameRenderer = " + mGameRenderer);
                // restore game from cache
                mStreamDecoder.resume(mGameRenderer);
            }
        }
    }

    /**
     * Replace the render surface with a new TextureView and listen to it,
     * the stream is resumed once the new surface is available
     */
    protected void recreateTextureAndAssign() {

        // pause the decoder, it is resumed in onSurfaceTextureAvailable
        Logger.INSTANCE.d(TAG, "recreateTextureAndAssign -> pause");
        // The flag set next makes the following onSurfaceTextureAvailable call resume instead of
        // restoreFromCache.
        mStreamDecoder.pause();
        isOnRecreateSurface = true;

        mGameRenderer = findViewById(R.id.gamerenderer);
        final ConstraintLayout container = (ConstraintLayout)mGameRenderer.getParent();

        // The old view is removed from its ConstraintLayout parent. The replacement reuses
        // R.id.gamerenderer with MATCH_PARENT in both directions, so every later lookup by id
        // finds the new view.
        container.removeView(mGameRenderer);

        final TextureView surface = new TextureView(this);
        surface.setId(R.id.gamerenderer);
        ViewGroup.LayoutParams params = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT);
        surface.setLayoutParams(params);
        container.addView(surface);

        // Looked up again by id, which now returns the view that was just added.
        mGameRenderer = findViewById(R.id.gamerenderer);

        // listen to the surface
        mGameRenderer.setSurfaceTextureListener(this);
    }

    /**
     * Method for init decoder
     */
    private void initDecoder() {
        // The work is posted with a 0 ms delay on a Handler tied to the calling thread's looper.
        // It retries every 200 ms while streamData is null or the renderer's surface is not yet
        // available, and it does nothing once the decoder has left its uninitialised state.
        new Handler().postDelayed(() -> {

            if (streamData != null) {
                // Start the stream only if it's not already started
                if (mStreamDecoder.isUninitialized()) {
                    if (mGameRenderer.isAvailable()) {
                        // run this in the UI thread
                        runOnUiThread(() -> {
                            // The protocol string picks the transport flag: TCP gives true, UDP
                            // gives false, and any other value falls back to TCP (true).
                            if (streamData.getProtocol().equals(ProtocolStream.TCP.getProtocol())) {
                                Logger.INSTANCE.i(TAG, "protocol = TCP");
                                mStreamDecoder.init(mGameRenderer, true);

                            } else if (streamData.getProtocol().equals(ProtocolStream.UDP.getProtocol())) {
                                Logger.INSTANCE.i(TAG, "protocol = UDP");
                                mStreamDecoder.init(mGameRenderer, false);

                            } else {
                                Logger.INSTANCE.i(TAG, "protocol = TCP");
                                mStreamDecoder.init(mGameRenderer, true);

                            }

                            // After init, the game starts right away only if onCreate already
                            // marked the stream ready. Otherwise onResumeInit starts it later.
                            if (mStreamIsReady) startGame();

                        });

                    } else new Handler().postDelayed(this::initDecoder, 200);

                }

            } else new Handler().postDelayed(this::initDecoder, 200);

        }, 0);
    }

    //----------------------------------------------------------------
    // Interface Activity
    //----------------------------------------------------------------

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Full screen
        setTheme(_getThemeResId());

        //--------------------------------------------------------------------------------------------------
        // Create View Activity
        //--------------------------------------------------------------------------------------------------
        super.onCreate(savedInstanceState);

        // The no-title feature is requested before setContentView, because window features must be
        // set before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_play);
        // setup rendering

        mGameRenderer = findViewById(R.id.gamerenderer);
        // The listener is attached at once, so surface availability can trigger decoder init.
        mGameRenderer.setSurfaceTextureListener(GamePlayActivity.this);

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        boolean isTVDevice = Utils.isTVDevice(this);
        if (!isTVDevice) {
            // Non-TV devices are unmuted.
            Utility.unMute(this);
        }

        //
        // Parse game details from Bundle
        //
        streamData = null;
        // The starting orientation is saved so that onConfigurationChanged reacts only to a real
        // rotation.
        oldCurrentOrientation = getResources().getConfiguration().orientation;
        setViewForPlayer();
        Bundle b = getIntent().getExtras();
        if (b != null) {

            // Both extras are stored as Serializable, so each needs a cast to its interface.
            playerFragments = (PlayerFragments)b.getSerializable("playerFragment");
            playerEvents    = (PlayerEvents)b.getSerializable("playerEvents");

            // init Custom PlayerKeyManager
            initPlayerKeyManager();

            String gameJSON = b.getString("Game", "");
            Gson gson = new Gson();
            game = gson.fromJson(gameJSON, Game.class);
            String streamJson = b.getString("GameId", "");
            streamData = gson.fromJson(streamJson, Stream.class);
            isDebugMode = b.getBoolean("debugMode", false); // get debug mode if available
            remoteStream = b.getBoolean("remoteStream", false);
            // The level is applied to the app Logger here. onCreateInit reads it again to set the
            // decoder's own level.
            int logLevel = b.getInt("logLevel", Logger.LOG_LEVEL_INFO);
            Logger.INSTANCE.setLogLevel(logLevel);
            // The INPUT_METHOD integer is mapped through InputMethod.methodForValue. An unknown
            // value gives null and falls back to MESSAGE_SENDER. The result goes into a static
            // field on Sender, so every user of that field sees it.
            int methodValue = b.getInt("INPUT_METHOD", InputMethod.MESSAGE_SENDER.value);
            InputMethod inputMethod = InputMethod.methodForValue(methodValue);
            Sender.inputMethod = (inputMethod == null) ? InputMethod.MESSAGE_SENDER : inputMethod;
            Logger.INSTANCE.d(TAG, "Using input method: " + Sender.inputMethod);

            // The stream is marked ready as soon as the extras are parsed, even though the decoder
            // has not been initialised yet.
            mStreamIsReady =  true;
            if (!isTVDevice && game != null) {
                // Orientation follows the game's video shape, and a square video gets portrait. TV
                // devices, and a player without its game, keep their default orientation.
                if (game.getVideoWidth() > game.getVideoHeight()) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            }

            // Read before onCreateInit, because startInputServerService inside it checks this
            // flag.
            mFeatureInputServer = b.getBoolean("FEATURE_INPUT_SERVER", false);
            onCreateInit(b);

        } else {
            Logger.INSTANCE.e(TAG, "Init Player with no arguments!");
            // finish() does not return, so onCreate keeps running. The b != null checks below keep
            // the indicator flags false in that case.
            finish();
        }

        //----------------------------------------------------------------
        // Set spinner progress to evaluate
        //----------------------------------------------------------------
        mProgressSpinner = findViewById(R.id.play_page_spinner);
        // The spinner's indeterminate drawable is tinted with the accent colour using MULTIPLY.
        mProgressSpinner.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
        mProgressSpinner.setVisibility(View.GONE);

        // playerInt has to exist before the indicator lookups below, which reach the renderer
        // through it.
        initPlayerInt();

        mShowPerfs = b != null && b.getBoolean("SHOW_PERFS_INDICATOR", false);
        mShowFps = b != null && b.getBoolean("SHOW_FPS_INDICATOR", false);
        mShowBitrate = b != null && b.getBoolean("SHOW_BITRATE_INDICATOR", false);
        mShowJitter = b != null && b.getBoolean("SHOW_JITTER", false);

        // The indicator views are looked up in the renderer's parent and may be missing from the
        // layout, so each one is null-checked. The perf text is visible when perfs, fps or bitrate
        // is requested.
        mPerfText = ((ViewGroup) playerInt.getGameRenderer().getParent()).findViewById(R.id.perf_text);
        if(mPerfText != null) {
            mPerfText.setVisibility(mShowPerfs || mShowFps || mShowBitrate ? View.VISIBLE : View.GONE);
        }

        // The jitter text follows its own flag. The shared perf_container is visible only when
        // some indicator is requested and at least one of the two views exists.
        mJitterText = ((ViewGroup) playerInt.getGameRenderer().getParent()).findViewById(R.id.jitter_text);
        if (mJitterText != null) {
            mJitterText.setVisibility(mShowJitter ? View.VISIBLE : View.GONE);
        }

        ((ViewGroup) playerInt.getGameRenderer().getParent()).findViewById(R.id.perf_container).setVisibility((mShowPerfs || mShowFps || mShowBitrate || mShowJitter) && (mPerfText != null || mJitterText != null) ? View.VISIBLE : View.GONE);

        // The bind result decides whether userLeaveGame later unbinds. A failed bind leaves
        // mShouldUnbindAppInactiveService false.
        Intent intent = new Intent(this, UserInactiveService.class);
        if(bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            mShouldUnbindAppInactiveService = true;
        } else {
            Logger.INSTANCE.e(TAG, "Error: The requested service doesn't " +
                    "exist, or this client isn't allowed access to it.");
        }
    }

    // Applied before super.onCreate. Subclasses can override it to choose another theme.
    protected int _getThemeResId() {
        return R.style.AppCompatNoActionBar;
    }

    // Applies immersive sticky fullscreen and keeps the screen on. It runs again from
    // onResumeActivity, onBackPressed and closeFragment.
    public void setViewForPlayer() {
        Logger.INSTANCE.d(TAG, "setViewForPlayer");
        //--------------------------------------------------------------------------------------------------
        // Full screen
        //--------------------------------------------------------------------------------------------------
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_FULLSCREEN
                |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY );

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    // Reads the decoder tuning from the bundle. Optional values use -1 or null to mean "not given"
    // and reach the decoder only when present, while the stats report delay defaults to 3000 ms.
    private void onCreateInit(Bundle b) {
        //
        // Parse Parameters from Bundle
        //
        int logLevel = b.getInt("logLevel", Logger.LOG_LEVEL_INFO);
        int rtpDelay = b.getInt("rtpDelay", -1);
        String udpOption = b.getString("udpOption", null);
        int statReportDelay = b.getInt("STATS_REPORT_DELAY", 3000);
        String gstreamerAudioProtocol = b.getString("GSTREAMER_AUDIO_PROTOCOL", null);
        int GStreamerAudioPort = b.getInt("GSTREAMER_AUDIO_PORT", -1);
        String gstreamerDebugLogs = b.getString("GSTREAMER_DEBUG_LOGS", null);

        if (game != null) {
            // init input manager
            Logger.INSTANCE.d(TAG, "Create GameControllerManger for game " + game.getName());
            // The game's maximum gamepad count sizes the controller manager.
            int controllerCount = game.getMaxGamepad();

            // The debug line callback is passed only in debug mode; otherwise it is null.
            this.gameControllerManager = GameControllerManager.getInstance(isDebugMode ? this::addLinesDebug : null, controllerCount, new MethodGameControllerManager());
            this.gameControllerManager.setContext(this);
            int inputPort = streamData.getInputPort();
            // The stream's input port is forwarded only when it is positive, so 0 or a negative
            // value leaves it unset here.
            if (inputPort > 0) {
                this.gameControllerManager.setInputPort(inputPort);
            }
        }

        // init stream decoder
        mStreamDecoder = new GameStreamDecoder();
        // The listener is attached before any init, so every decoder callback reaches this
        // activity.
        mStreamDecoder.setGameStreamDecoderListener(mStreamDecoderListener);

        String strLogLevel;
        // Maps the Logger level to the decoder's level name, for example LOG_LEVEL_INFO to "info".
        // Any unlisted value lands on the default label, which shares the WARN case and gives
        // "warn".
        switch (logLevel) {
            case Logger.LOG_LEVEL_VERBOSE: {
                strLogLevel = "verbose";
                break;

            } case Logger.LOG_LEVEL_DEBUG: {
                strLogLevel = "debug";
                break;

            } case Logger.LOG_LEVEL_INFO: {
                strLogLevel = "info";
                break;

            } default:
            case Logger.LOG_LEVEL_WARN: {
                strLogLevel = "warn";
                break;

            } case Logger.LOG_LEVEL_ERROR: {
                strLogLevel = "error";
                break;
            }
        }

        mStreamDecoder.setLogLevel(strLogLevel);

        // -1 is the "not given" value from the bundle default, so the decoder keeps whatever it
        // had.
        if (rtpDelay != -1) {
            mStreamDecoder.setRTPDelay(rtpDelay);
        }

        if (udpOption != null) {
            mStreamDecoder.setUDPOPtion(udpOption);
        }

        if (gstreamerAudioProtocol != null) {
            // The audio protocol string is converted through audioProtocolForValue before it
            // reaches the decoder.
            GStreamerAudioProtocol gStreamerAudioProtocol = GStreamerAudioProtocol.audioProtocolForValue(gstreamerAudioProtocol);
            mStreamDecoder.setGStreamerAudioProtocol(gStreamerAudioProtocol);
        }

        if (GStreamerAudioPort != -1) {
            mStreamDecoder.setGStreamerAudioPort(GStreamerAudioPort);
        }

        if (gstreamerDebugLogs != null) {
            mStreamDecoder.setGStreamerDebugLogs(gstreamerDebugLogs);
        }

        // Always set, with 3000 when the extra is missing.
        mStreamDecoder.setStatReportDelay(statReportDelay);

        // Lets onStartActivity stop polling and run onStartInit.
        isOnCreateInited = true;

        // Started here and stopped in onDestroy, both under the same feature and TV condition.
        startInputServerService();
    }

    // The start and stop checks use the same condition, feature flag plus TV device, but are
    // separate hooks so subclasses can override each one.
    protected boolean shouldStartInputServerService() {
        return mFeatureInputServer && Utils.isTVDevice(this);
    }

    protected boolean shouldStopInputServerService() {
        return mFeatureInputServer && Utils.isTVDevice(this);
    }

    protected void startInputServerService() {
        if (shouldStartInputServerService()) {
            Intent intent = new Intent(this, InputServerService.class);
            startService(intent);
        }
    }

    protected void stopInputServerService() {
        if (shouldStopInputServerService()) {
            Intent intent = new Intent(this, InputServerService.class);
            stopService(intent);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start work may have to wait for onCreateInit, so it goes through the polling method.
        onStartActivity();
    }

    /**
     * launch onStart Game
     */
    private void onStartActivity(){
        // Polls every 100 ms until the game is parsed and onCreateInit has run. The
        // isOnStartInited guard makes onStartInit run once.
        if(game != null && isOnCreateInited){
            if (!isOnStartInited) onStartInit();
        }else{
            new Handler().postDelayed(this::onStartActivity, 100);
        }
    }

    /**
     * onstart config
     */

    private void onStartInit() {
        // The listener is attached again to whichever view currently holds the renderer id.
        mGameRenderer = findViewById(R.id.gamerenderer);
        mGameRenderer.setSurfaceTextureListener(this);

        isOnStartInited = true;
    }



    @Override
    protected void onResume() {

        super.onResume();

        // A fresh main-thread Handler is created on each resume. closeFragment posts through it.
        mHandler = new Handler();

        // The resume work may poll until onStartInit has run, but the steps after this call run
        // right away on every resume.
        onResumeActivity();

        //----------------------------------------------------------------
        // Cancel user inactivity timer
        //----------------------------------------------------------------
        Logger.INSTANCE.i(TAG, "return off cache cancel kill app process");
        // Returning cancels the pending inactivity kill, stops the service, and removes the
        // KILL_STREAM receiver that onPause registered.
        if (mUserInactiveService != null) {
            mUserInactiveService.cancel();
        }

        stopService(new Intent(this, UserInactiveService.class));
        if(mAppInactiveBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppInactiveBroadcastReceiver);
        }

        // The resumed broadcast goes out only when an onPause came before, and mPaused is cleared
        // after it so input is accepted again.
        if (mPaused) {
            Intent intent = new Intent();
            intent.putExtra("url", streamData.getRtsp());
            intent.setAction(BROADCAST_STREAM_RESUMED);
            getApplicationContext().sendBroadcast(intent);
            mPaused = false;
        }

        // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts out. onStop unregisters both
        // receivers under the same condition, so registrations stay paired.
        if (mFeatureInputServer && Utils.isTVDevice(this)) {
            ContextCompat.registerReceiver(this, mVGInputBroadcastReceiver, new IntentFilter("com.syvavel.player.VG_INPUT"), ContextCompat.RECEIVER_NOT_EXPORTED);
            ContextCompat.registerReceiver(this, mVGExitBroadcastReceiver, new IntentFilter("com.syvavel.player.VG_EXIT"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Launch Game when create and start game without finish
     */
    private void onResumeActivity() {
        Logger.INSTANCE.i(TAG, "onResumeActivity");
        // The listener is re-attached on each resume so surface callbacks reach the current view.
        mGameRenderer = findViewById(R.id.gamerenderer);
        mGameRenderer.setSurfaceTextureListener(this);

        setViewForPlayer();
        // Polls every 100 ms until onStartInit has run. The steps below run on every call, retries
        // included.
        if(game != null && isOnStartInited){

            onResumeInit();

        }else{
            new Handler().postDelayed(this::onResumeActivity, 100);
        }

        mGameRenderer.setVisibility(View.VISIBLE);
        // In debug mode the overlay is created if it does not exist yet.
        if (isDebugMode) showTextKeySend();

        GameControllerManager gameControllerManager = getGameControllerManager();
        if(gameControllerManager != null) gameControllerManager.resume();

    }

    /**
     * Launch Game when resume
     */
    private void onResumeInit(){

        Logger.INSTANCE.i(TAG, "onResumeInit");
        // Starts at once when both the stream and the decoder are ready. Otherwise a decoder that
        // is not paused goes through waitToStartGame, and a paused one is left for the surface
        // callbacks to resume.
        if (mStreamIsReady && mStreamDecoder.isReady()) {
            startGame();
        } else if (!mStreamDecoder.isPaused()) {
            waitToStartGame();
        }
    }

    @Override
    protected void onPause() {

        Logger.INSTANCE.i(TAG, "onPause");

        // Set before anything else, so key and motion events are dropped while the activity
        // pauses.
        mPaused = true;
        if (mStreamDecoder != null){
            if (mStreamDecoder.isRunning()) {
                // Only a running decoder is paused. Stopped or uninitialised decoders are left as
                // they are.
                mStreamDecoder.pause(); // stop rendering/sending event
            }
        }

        GameControllerManager gameControllerManager = getGameControllerManager();
        if(gameControllerManager != null) gameControllerManager.pause();

        //----------------------------------------------------------------
        // Launch user inactivity timer
        //----------------------------------------------------------------

        mGameRenderer.setVisibility(View.INVISIBLE);

        // The kill timer is armed only when no leave is in progress and the service is bound.
        // DUE_DATE is the current time plus 90 000 ms, in epoch milliseconds.
        if (mShouldScheduleInactiveTimer && mUserInactiveService != null) {

            Calendar kickAt = GregorianCalendar.getInstance();
            kickAt.add(Calendar.SECOND, 90); // launch dueAt in 1 minn 30
            Intent intent = new Intent(this, UserInactiveService.class);
            intent.putExtra("DUE_DATE", kickAt.getTimeInMillis());
            intent.putExtra("STREAM_ID", streamData.getId());
            startService(intent);

            mAppInactiveBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // KILL_STREAM comes through LocalBroadcastManager. It leaves the game as
                    // USER_INACTIVE only when its STREAM_ID matches this stream, so kills for
                    // other streams are ignored.
                    if (streamData != null && streamData.getId().equals(intent.getStringExtra("STREAM_ID"))) {
                        Logger.INSTANCE.i(TAG, "Inactive in cache kill app");
                        userLeaveGame(StopReason.USER_INACTIVE, null);
                    }
                }
            };
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                    mAppInactiveBroadcastReceiver,
                    new IntentFilter("KILL_STREAM"));
            Logger.INSTANCE.i(TAG, "Schedule kill timer");
        }

        // The paused broadcast is sent before super.onPause, whether or not the timer was armed.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STREAM_PAUSED);
        intent.putExtra("url", streamData.getRtsp());
        getApplicationContext().sendBroadcast(intent);
        super.onPause();
    }

    @Override
    public void onStop () {

        Logger.INSTANCE.i(TAG, "onStop");

        // Same condition as the registration in onResume, so each unregister matches a register.
        if (mFeatureInputServer && Utils.isTVDevice(this)) {
            unregisterReceiver(mVGInputBroadcastReceiver);
            unregisterReceiver(mVGExitBroadcastReceiver);
        }

        // Stop the VG Input HandlerThread
        if (mVGInputHandlerThread != null) {
            // quit drops any input commands still queued. Nulling both fields makes
            // sendFormattedInputCommand build a new thread on the next call.
            mVGInputHandlerThread.quit();
            mVGInputHandlerThread = null;
            mVGInputHandler = null;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Logger.INSTANCE.i(TAG, "onDestroy");
        // The screen is allowed to lock before the session is torn down.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        try {
            // Destroy reports a stop with a null reason. An IllegalStateException escaping
            // userLeaveGame is logged instead of thrown.
            userLeaveGame(null, null);
        } catch(IllegalStateException exception) {
            Logger.INSTANCE.e(TAG, "No need to stop GameDecoder: it isn't started...");
        }
        stopInputServerService();
        super.onDestroy();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // have an attribute to compare last orientation, do nothing if it's the same
        int newCurrentOrientation = newConfig.orientation;
        // Only an actual change of orientation goes on, and the new value is saved for the next
        // comparison.
        if (newCurrentOrientation != oldCurrentOrientation) {
            oldCurrentOrientation = newCurrentOrientation;

            // The aspect ratio is adjusted only when the decoder has been initialised and has not
            // stopped.
            if (mStreamDecoder != null && !mStreamDecoder.isUninitialized() && !mStreamDecoder.isStopped()) {
                // wait 200ms for get new size for textview
                new Handler().postDelayed(() -> mStreamDecoder.adjustAspectRatio(), 200);

            }
        }
    }

    //----------------------------------------------------------------
    // Interface Player
    //----------------------------------------------------------------

    protected boolean setFrgInterface(PlayerFragments playerFragments, PlayerEvents playerEvents) {

        // Replaces both handlers, then builds a new key manager. It always returns true.
        this.playerFragments = playerFragments;
        this.playerEvents    = playerEvents;
        // init Custom PlayerKeyManager
        initPlayerKeyManager();

        return true;

    }

    /**
     * If no streamId or stream not ready leave.
     * @return boolean
     */
    @Override
    public boolean isStreamActive() {
        // True when the stream has an id and the ready flag is set. Because userLeaveGame clears
        // the flag, input is refused once leaving has started.
        return streamData.getId() != null && mStreamIsReady;
    }

    /**
     * Start the game when the decoder is ready, otherwise init the decoder
     */
    private void waitToStartGame() {
        // A ready decoder starts at once. Otherwise initDecoder initialises it and starts the game
        // itself when the stream is ready.
        if (mStreamDecoder.isReady()) {
            startGame();

        } else {
            initDecoder();
        }
    }

    //--------------------------------------------------------
    // Start the game
    //--------------------------------------------------------
    private void startGame() {
        // The order is: open the controller connection, add the pad, start the decoder, attach
        // statistics, then broadcast STARTED. UnknownHostException is caught before IOException
        // because it is a subclass of it.
        Logger.INSTANCE.i(TAG, "START GAME");
        //----------------------------------------------------------------
        // Start the control
        //----------------------------------------------------------------
        try {
            // Any failure to open the control connection leaves the game with a localised
            // message, so the decoder below is not started in that case.
            gameControllerManager.launchStream(streamData.getRtsp());

        } catch (NullPointerException e1) {
            e1.printStackTrace();
            // A NullPointerException here leaves as UNKNOWN_ERROR with the "stream url not
            // available" text. The two network failures below leave as NETWORK_ERROR with their
            // own texts.
            userLeaveGame(StopReason.UNKNOWN_ERROR, getString(R.string.stream_url_is_not_available));
            return;

        } catch (UnknownHostException e2) {
            e2.printStackTrace();
            userLeaveGame(StopReason.NETWORK_ERROR, getString(R.string.server_adresse_is_unknow));
            return;

        } catch (IOException e3) {
            e3.printStackTrace();
            userLeaveGame(StopReason.NETWORK_ERROR, getString(R.string.cannot_connect_to_the_server));
            return;

        }

        //----------------------------------------------------------------
        // Set virtual controller
        //----------------------------------------------------------------
        if (!Utils.isTVDevice(this)) {
            if (game != null) {
                // The on-screen pad exists only on non-TV devices that have a game.
                virtualPad = createVirtualPad();
                virtualPad.show();
            }
        }
        // The decoder plays the same RTSP address that the controller connection opened.
        mStreamDecoder.start(streamData.getRtsp());

        //----------------------------------------------------------------
        // Start the stream in mix panel
        //----------------------------------------------------------------
        if (playerEvents != null) playerEvents.sendMixPanel(playerInt, "GameMenu");
        // send stats to service
        mStreamDecoder.setStatisticsSenderListener(new StatisticsSender(playerInt));

        // The STARTED broadcast goes out after the decoder start call, with the same URL extra.
        Intent intent = new Intent();
        intent.putExtra("url", streamData.getRtsp());
        intent.setAction(BROADCAST_STREAM_STARTED);
        getApplicationContext().sendBroadcast(intent);
    }

    protected VirtualPad createVirtualPad() {
        // The pad sits in frg_pad, takes the server video size from the decoder and its ratio from
        // the renderer's current size, and gets 2 for remote streams or 1 otherwise.
        VirtualPad virtualPad = new VirtualPad(this, game)
                .showIn(R.id.frg_pad)
                .setWidthServer(mStreamDecoder.getVideoWidth())
                .setHeightServer(mStreamDecoder.getVideoHeight())
                .ratio(mGameRenderer.getWidth(), mGameRenderer.getHeight())
                .setGameControllerManager(gameControllerManager, remoteStream ? 2 : 1);

        // A video taller than it is wide switches the pad to portrait, for example 720 wide and
        // 1280 high.
        if (mStreamDecoder.getVideoHeight() > mStreamDecoder.getVideoWidth()) {
            virtualPad.setToPortrait();
        }
        return virtualPad;
    }

    //--------------------------------------------------------
    // Stop the game
    //--------------------------------------------------------
    private void stopGame() {

        // Controllers are released before the decoder stops, and either one may be null.
        if (gameControllerManager != null) {
            Logger.INSTANCE.i(TAG, "stopGame");
            gameControllerManager.release();
        }

        if (mStreamDecoder != null) {
            mStreamDecoder.stop();
        }
    }

    /**
     * return Game Model
     * @return the current game
     */
    protected Game getGame() {
        return game;
    }

    //----------------------------------------------------------------
    // Text area for debug
    //----------------------------------------------------------------
    private void showTextKeySend() {

        // Built once, because the null scroll view guard stops a second build. A text view inside
        // a scroll view is added to player_container.
        if (isDebugMode && mScrollViewDebugMode == null) {
            //Press On virtual pad add on Textview key send to server.
            ViewGroup containerPlayer = findViewById(R.id.player_container);
            this.mScrollViewDebugMode = new ScrollView(this);
            this.tvDebugMode = new TextView(this);
            tvDebugMode.setLayoutParams(new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            tvDebugMode.setMovementMethod(new ScrollingMovementMethod());
            tvDebugMode.setText("Debug mode activated !!!");
            tvDebugMode.setBackgroundColor(getResources().getColor(R.color.black_tran_5));
            tvDebugMode.setTextColor(Color.WHITE);
            tvDebugMode.setTextSize(12);
            this.mScrollViewDebugMode.addView(tvDebugMode);
            containerPlayer.addView(this.mScrollViewDebugMode);
            addLinesDebug("If you want best performance launch player in release mode !");
        }
    }

    private void addLinesDebug(final String line) {

        if (isDebugMode) {
            runOnUiThread(() -> {
                // Creates the overlay on first use. The scroll is posted so it runs after this
                // append, and trimming is queued behind it.
                if(tvDebugMode == null) showTextKeySend();
                tvDebugMode.append(System.getProperty("line.separator"));
                tvDebugMode.append(line);
                mScrollViewDebugMode.post(() -> mScrollViewDebugMode.smoothScrollTo(0, tvDebugMode.getBottom()));

                new Handler().postDelayed(this::clearTextView, 0);
            });
        }
    }

    private void clearTextView() {
        String[] lines = tvDebugMode.getText().toString().split(System.getProperty("line.separator"));
        int maxLine = 500;
        int maxLineToKeep = 50;
        if (lines.length > maxLine) {
            String newText = "";
            int fromLines = lines.length - maxLineToKeep;
            for (int i = fromLines; i < lines.length; i++) {
                newText = newText.concat(lines[i] + System.getProperty("line.separator"));
            }
            setLinesDebug(newText);
        }
    }
    private void setLinesDebug(final String line) {
        // The text is replaced on the UI thread.
        runOnUiThread(() -> tvDebugMode.setText(line));
    }

    //----------------------------------------------------------------
    // Show dialog
    //----------------------------------------------------------------

    /**
     * Show the leave game dialog.
     */
    public void dialogLeaveGame() {
        // Called without a key event.
        dialogLeaveGame(null);
    }

    public void dialogLeaveGame(KeyEvent event) {

        // Reports "GameMenu" and shows the leave fragment in player_loader_container, passing the
        // key event that triggered it, if any. Each step is skipped when its handler is null.
        if (playerEvents != null) {
            playerEvents.sendMixPanel(playerInt, "GameMenu");
        }

        if (playerFragments != null) {
            playerFragments.showLeaveGameFrg(playerInt, R.id.player_loader_container, event);
        }
    }


    //----------------------------------------------------------------
    // player interface
    //----------------------------------------------------------------


    /**
     * user leave game, when press leave game
     * stops the controllers and the decoder, reports the stop and finishes the activity
     */
    protected void userLeaveGame(final StopReason reason, final String errorMessage) {

        Logger.INSTANCE.i(TAG, "User leave game: " + reason + " (" + errorMessage + ")");

        // Cleared first, so the onPause that follows finish() does not arm the kill timer.
        mShouldScheduleInactiveTimer = false;

        // Controllers are told about the exit only for local streams.
        if (gameControllerManager != null && !remoteStream) {
            gameControllerManager.userExit();
        }

        try {
            // An IllegalStateException from stopGame is logged, and the leave carries on.
            stopGame();
        } catch (IllegalStateException exception) {
            Logger.INSTANCE.e(TAG, "No need to stop GameDecoder: it isn't started...");
        }


        // warn the stream is stopped
        if (streamData.getId() != null && mStreamIsReady && playerEvents != null){
            Logger.INSTANCE.d(TAG, "Sending sendStopPlaying");
            // With a reason, the stop message is its code, or "code: message" when there is a
            // message, and the last flag is false. Without a reason, the raw message is sent with
            // the flag true.
            if (reason != null) {
                playerEvents.sendStopPlaying(playerInt, streamData.getId(), errorMessage == null ? reason.stringCode : String.format("%s: %s", reason.stringCode, errorMessage), false);

            } else {
                playerEvents.sendStopPlaying(playerInt, streamData.getId(), errorMessage, true);

            }
        }

        // Clearing readiness here blocks a second stop report and stops further input.
        mStreamIsReady = false;

        // Unbinds only when onCreate's bind succeeded, then clears the flag so the unbind is not
        // repeated.
        if (mShouldUnbindAppInactiveService) {
            unbindService(mConnection);
            mShouldUnbindAppInactiveService = false;
        }

        if(mAppInactiveBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mAppInactiveBroadcastReceiver);



        // The result and finish run through runOnUiThread, so callers on other threads can use
        // this method too.
        runOnUiThread(() -> {

            // set the activity result and finish
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("GameId", game == null ? null : game.getId());
            intent.putExtras(extras);
            // With a reason, the result code is reason.integerCode, and error_message is always
            // formatted as "code: message". Without a reason, the result is RESULT_OK. Both carry
            // the game id under "GameId".
            if (reason != null) {
                intent.putExtra("error_message", String.format("%s: %s", reason.stringCode, errorMessage));
                intent.putExtra("error_cause", reason.stringCode);
                setResult(reason.integerCode, intent);
            } else {
                setResult(Activity.RESULT_OK, intent);
            }

            finish();

            // The STOPPED broadcast is sent right after finish(), inside the same UI-thread task.
            Intent stoppedIntent = new Intent();
            stoppedIntent.putExtra("url", streamData.getRtsp());
            stoppedIntent.setAction(BROADCAST_STREAM_STOPPED);
            getApplicationContext().sendBroadcast(stoppedIntent);
        });
    }

    /**
     * return false if no fragment is visible
     *
     * @return true if a fragment is visible
     */
    protected boolean checkFragmentAreVisible() {

        // Returns true at the first visible fragment and skips null entries.
        List<Fragment> allFrg = getSupportFragmentManager().getFragments();
        for (Fragment frg : allFrg) {
            if (frg != null && frg.isVisible()) {
                Logger.INSTANCE.v(TAG, "Visible fragment : " + frg + "(" + frg.getTag() + ")");
                return true;
            }
        }
        Logger.INSTANCE.v(TAG, "No visible fragment");
        return false;
    }

    /**
     * resume for inactive user
     */
    protected void inactiveUserReturn() {
        // Pops the top back-stack entry, for example the inactivity fragment.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * Close Fragment
     */
    public void closeFragment() {
        getSupportFragmentManager().popBackStack();
        // Fullscreen is applied again in a posted task through mHandler, which onResume creates.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setViewForPlayer();
            }
        });
    }

    /**
     * display player Metrics with json data
     *
     * @param json the metrics as JSON
     */
    protected void sendMetrics(String json) {
        // The raw JSON goes to playerEvents first. A parse failure only skips the indicator
        // update.
        if(playerEvents != null) playerEvents.sendMetrics(playerInt, json);

        StreamMetrics metrics;
        try {
            metrics = new Gson().fromJson(json, StreamMetrics.class);
        } catch (Exception e) {
            Logger.INSTANCE.e(TAG, "Error parsing JSON", e);
            return;
        }

        // Set bitrate, fps and performance preset status
        if (mPerfText != null) {
            // Perfs, or fps together with bitrate, shows both values, for example bitrate 4500 and
            // felt fps 60 give "4500kbps 60fps". A single flag shows just its own value.
            if (mShowPerfs || (mShowFps && mShowBitrate)) {
                Metric videoMetrics = metrics.getVideoMetrics();
                mPerfText.setText(String.format(Locale.getDefault(), "%dkbps %dfps", videoMetrics.getBitrate(), videoMetrics.getFeltFps()));
            } else if (mShowFps) {
                Metric videoMetrics = metrics.getVideoMetrics();
                mPerfText.setText(String.format(Locale.getDefault(), "%dfps", videoMetrics.getFeltFps()));
            } else if (mShowBitrate) {
                Metric videoMetrics = metrics.getVideoMetrics();
                mPerfText.setText(String.format(Locale.getDefault(), "%dkbps", videoMetrics.getBitrate()));
            }
        }

        if (mShowJitter && mJitterText != null) {
            // The raw jitter is divided by 90 and printed with six decimals. For example, 900
            // gives 10.0, which shows as "Jitter: 10.000000ms" in the error colour.
            float jitterMs = metrics.getVideoMetrics().getJitter() / (float) 90;
            mJitterText.setText(String.format(Locale.getDefault(), "Jitter: %fms", jitterMs));

            // Set level of the title
            if (jitterMs >= 10) {
                // At 10 or more the error colour is used, from 8 up to 10 the warn colour (720
                // gives 8.0), and below 8 the info colour.
                mJitterText.setTextColor(getResources().getColor(R.color.jitter_error, null));
            } else if (jitterMs >= 8){
                mJitterText.setTextColor(getResources().getColor(R.color.jitter_warn, null));
            } else {
                mJitterText.setTextColor(getResources().getColor(R.color.jitter_info, null));
            }
        }
    }

    //--------------------------------------------------------
    // connfiguration
    //--------------------------------------------------------
    @Override
    public void onBackPressed() {
        Logger.INSTANCE.i(TAG, "Back button pressed");
        int count = getSupportFragmentManager().getBackStackEntryCount();
        Logger.INSTANCE.d(TAG, "Fragments counts ?" + count);
        // Back only pops one fragment and reapplies fullscreen. super.onBackPressed is never
        // called, so Back with no fragment does nothing.
        if (count >= 1) {
            getSupportFragmentManager().popBackStack();
            setViewForPlayer();
        }
    }

    //--------------------------------------------------------
    // SDK keyEvent and Motion
    //--------------------------------------------------------

    /**
     * All key events are sent to the PlayerKeyManager
     * @param event the event dispatches
     * @return true if the event was consumed
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Events are refused with false until the stream is active, and while the activity is
        // paused.
        if (!isStreamActive()) {
            Log.d("GamePlayActivity", "Ignore motion event since stream not active");
            return false;
        }
        if(mPaused){
            Log.d("GamePlayActivity", "Ignore motion event since activity paused");
            return false;
        }
        if(playerKeyManager != null){
            return playerKeyManager.dispatchKeyEvent(event);
        }else{
            // The key manager is created on demand, and the event is dispatched again once through
            // the new manager.
            initPlayerKeyManager();
            return dispatchKeyEvent(event);
        }
    }


    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        if (!isStreamActive()) {
            Log.d("GamePlayActivity", "Ignore motion event since stream not active");
            return false;
        }
        if(mPaused){
            Log.d("GamePlayActivity", "Ignore motion event since activity paused");
            return false;
        }
        if(playerKeyManager != null){
            // Each motion event gets an identifier built from createEventIdentifier("Motion").
            return playerKeyManager.dispatchGenericMotionEvent(GameControllerManager.createEventIdentifier("Motion"), event);
        }else{
            initPlayerKeyManager();
            return dispatchGenericMotionEvent(event);
        }
    }

    /**
     * need super for game controller return super
     * @param event the motion event
     * @return the result of the default dispatch
     */
    protected boolean superDispatchGenericMotionEvent(MotionEvent event) {
        // Calls the base Activity dispatch directly, so the key manager can fall back to default
        // handling without re-entering this class's override.
        return super.dispatchGenericMotionEvent(event);
    }

    /**
     * Need super call when event consume are not game event
     * @param event the key event
     * @return the result of the default dispatch
     */
    protected boolean superDispatchKeyEvents(KeyEvent event) {
        // Same purpose as above, for key events that are not game input.
        return super.dispatchKeyEvent(event);
    }

    protected GameControllerManager getGameControllerManager() {
        return gameControllerManager;
    }

    protected List<VirtualController> getVirtualControllers() {
        // Returns null instead of an empty list when there is no game or it has no controllers.
        if (game == null || game.getVirtualControllers() == null || game.getVirtualControllers().isEmpty()) {
            return null;
        }

        return game.getVirtualControllers();
    }

    protected void replaceVirtualController(String virtualControllerId) {
        // Every controller whose id matches is applied, in list order.
        for (VirtualController virtualController : getVirtualControllers()) {
            if (virtualController.getId().equals(virtualControllerId)) {
                replaceVirtualController(virtualController);
            }
        }
    }

    protected void replaceVirtualController(VirtualController virtualController) {
        // The pad change runs on the UI thread. Without a pad this method and the show and hide
        // variants below do nothing.
        if (virtualPad != null) {
            runOnUiThread(() -> {
                virtualPad.changeVirtualController(virtualController);
            });
        }
    }

    protected void dismissVirtualController() {
        if (virtualPad != null) {
            runOnUiThread(() -> {
                virtualPad.hideVirtualController();
            });
        }
    }

    protected void showVirtualController() {
        if (virtualPad != null) {
            runOnUiThread(() -> {
                virtualPad.show();
            });
        }
    }

    protected void hideVirtualController() {
        if (virtualPad != null) {
            runOnUiThread(() -> {
                virtualPad.hideVirtualController();
            });
        }
    }

    protected VirtualController getVirtualControllerSelected() {
        if (virtualPad != null) {
            return virtualPad.getVirtualControllerSelected();
        }

        return null;
    }

    protected void changeVirtualPad() {
        if (playerFragments != null) {
            playerFragments.showChangeVirtualPadFrg(playerInt, R.id.player_loader_container);
        }
    }

    public PlayerInt getPlayerInt() {
        return playerInt;
    }

    // Gives the controller manager callbacks into the activity. The hide and show requests are
    // forwarded to the activity's own methods.
    private class MethodGameControllerManager implements GameControllerManager.MethodInterface {
        @Override
        public boolean checkIsAmazonFireTv() {
            return Utility.checkIsAmazonFireTv(GamePlayActivity.this);
        }

        @Override
        public void dismissVirtualController() {
            GamePlayActivity.this.dismissVirtualController();
        }

        @Override
        public void hideVirtualController() {
            GamePlayActivity.this.hideVirtualController();
        }

        @Override
        public void onNewGamepadConnected(InputDevice gamepad) {
            // A newly connected gamepad is reported with this activity's PlayerInt and the current
            // stream id.
            playerEvents.onNewGamepadConnected(GamePlayActivity.this.getPlayerInt(), GamePlayActivity.this.streamData.getId(), gamepad);
        }

        @Override
        public void showVirtualController() {
            GamePlayActivity.this.showVirtualController();
        }
    }

    private void initPlayerInt(){
        // Each PlayerInt method delegates to the activity. getGameRenderer returns the current
        // field, so it follows views rebuilt by recreateTextureAndAssign.
        playerInt = new PlayerInt() {
            @Override
            public void userLeaveGame() {
                GamePlayActivity.this.userLeaveGame(null, null);
            }

            @Override
            public void inactiveUserReturn() {
                GamePlayActivity.this.inactiveUserReturn();
            }

            @Override
            public AppCompatActivity getActivity() {
                return GamePlayActivity.this;
            }

            @Override
            public VirtualController getVirtualControllerSelected() {
                return GamePlayActivity.this.getVirtualControllerSelected();
            }

            @Override
            public void closeFragment() {
                GamePlayActivity.this.closeFragment();
            }

            @Override
            public void changeVirtualPad() {
                GamePlayActivity.this.changeVirtualPad();
            }

            @Override
            public void replaceVirtualController(String virtualControllerId) {
                GamePlayActivity.this.replaceVirtualController(virtualControllerId);
            }

            @Override
            public void replaceVirtualController(VirtualController virtualController) {
                GamePlayActivity.this.replaceVirtualController(virtualController);
            }

            @Override
            public void dialogLeaveGame() {
                GamePlayActivity.this.dialogLeaveGame();
            }

            @Override
            public boolean setFrgInterface(PlayerFragments playerFragments, PlayerEvents playerEvents) {
                return GamePlayActivity.this.setFrgInterface(playerFragments, playerEvents);
            }

            @Override
            public TextureView getGameRenderer() {
                return GamePlayActivity.this.mGameRenderer;
            }

            @Override
            public void sendMetrics(String json) {
                GamePlayActivity.this.sendMetrics(json);
            }

            @Override
            public Game getGame() {
                return GamePlayActivity.this.getGame();
            }

            @Override
            public void dismissVirtualController() {
                GamePlayActivity.this.dismissVirtualController();
            }

            @Override
            public List<VirtualController> getVirtualControllers() {
                return GamePlayActivity.this.getVirtualControllers();
            }

        };
    }

    /**
     * Create the PlayerKeyManager that receives the key and motion events
     * @return the new PlayerKeyManager
     */
    @SuppressWarnings("unchecked")
    protected PlayerKeyManager initPlayerKeyManager(){
        // Each call builds a new manager. Its callbacks read gameControllerManager and
        // playerFragments when called, so later changes to those fields are seen.
        playerKeyManager = new PlayerKeyManager(new PlayerKeyManagerInt() {
            @Override
            public GameControllerManager getGameControllerManager() {
                return GamePlayActivity.this.gameControllerManager;
            }

            @Override
            public boolean checkFragmentAreVisible() {
                return GamePlayActivity.this.checkFragmentAreVisible();
            }

            @Override
            public boolean superDispatchKeyEvent(KeyEvent event) {
                // Routed to superDispatchKeyEvents, which skips this class's dispatchKeyEvent and
                // so avoids recursion.
                return GamePlayActivity.this.superDispatchKeyEvents(event);
            }

            @Override
            public boolean superDispatchGenericMotionEvent(MotionEvent event) {
                return GamePlayActivity.this.superDispatchGenericMotionEvent(event);
            }

            @Override
            public void onBackPressed() {
                GamePlayActivity.this.onBackPressed();
            }

            @Override
            public PlayerFragments getPlayerFragments() {
                return GamePlayActivity.this.playerFragments;
            }

            @Override
            public void dialogLeaveGame(KeyEvent keyEvent) {
                GamePlayActivity.this.dialogLeaveGame(keyEvent);
            }

            @Override
            public GamePlayActivity getContext() {
                return GamePlayActivity.this;
            }

            @Override
            public PlayerInt getPlayerInt() {
                return GamePlayActivity.this.getPlayerInt();
            }

        });
        // The manager is stored in the field and also returned.
        return playerKeyManager;
    }

    public PlayerFragments getPlayerFragments() {
        return playerFragments;
    }

    public void sendFormattedInputCommand(final String data, final String remoteIp) {
        // Send Presses/Touches to the controller manager only when no fragment is visible
        if (!checkFragmentAreVisible()) {
            if (getGameControllerManager() != null) {
                getGameControllerManager().sendInputCommand(GameControllerManager.createEventIdentifier(), data, remoteIp);
            }
        }
        else {
            // The thread and its Handler are created on first use and reused for every later
            // command until onStop quits the thread.
            if (mVGInputHandler == null) {
                if (mVGInputHandlerThread == null) {
                    mVGInputHandlerThread = new HandlerThread("VGInputHandlerThread");
                    mVGInputHandlerThread.start();
                }
                // A new Handler is built on the existing thread's looper when only the Handler was
                // missing.
                mVGInputHandler = new Handler(mVGInputHandlerThread.getLooper());
            }
            mVGInputHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The single background thread runs the posted commands one at a time. The two
                    // axis-state arrays persist between commands, so each command sees the state
                    // the previous one left.
                    InstrumentationUtils.handleCommand(mInstrumentation, data, mLastLeftAxisState, mLastRightAxisState, true, true);
                }
            });
        }
    }
}
