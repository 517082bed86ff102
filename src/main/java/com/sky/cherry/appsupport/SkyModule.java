/*
 * A React Native module that binds to the app support controller service when it is constructed
 * and registers a view listener with it. When the service reports a view change, a PIP view type
 * mutes the tagged WebView in the current activity and a FULLSCREEN view type unmutes it. Both
 * work by dispatching a muteWebView DOM event whose detail is true or false. The service reference
 * is set on connect and cleared on disconnect, and the listener must exist before the connection
 * callback runs, because that callback registers it.
 */
package com.sky.cherry.appsupport;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class SkyModule extends ReactContextBaseJavaModule {
    // debug
    private static final String TAG = "SkyModule";
    // service
    private static final String APPSUPPORT_CONTROLLER_PACKAGE = "com.sky.cherry.appsupport";
    /**
     * The action is the AIDL interface's fully qualified class name, so the intent only resolves
     * to a service whose intent filter lists that name.
     */
    private static final String APPSUPPORT_BIND_ACTION = ICherryAppSupport.class.getName();
    public static boolean mAppSupportBound = false;

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private ICherryAppSupport mCherryAppSupport;
    /**
     * Binder stub handed to the service, which calls back through it with view changes.
     */
    private ICherryAppSupportViewListener mCherryAppSupportViewListener;

    public SkyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.d(TAG, "Init");

        // Bind the ICherryAppSupport controller service using an explicit Intent.
        ServiceConnection mAppServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.i(TAG, "onServiceConnected to App Support controller");
                // asInterface wraps the raw binder in a proxy, or returns the local object when
                // the service lives in the same process.
                mCherryAppSupport = ICherryAppSupport.Stub.asInterface(service);

                try {
                    // If registration fails, the module stays connected but gets no view
                    // callbacks, because the RemoteException is only logged.
                    mCherryAppSupport.registerDeviceViewListener(mCherryAppSupportViewListener);
                } catch (RemoteException e) {
                    Log.e(TAG, "registerDeviceViewListener failed", e);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Log.i(TAG, "onServiceDisconnected to App Support controller");
                // Nothing is re-registered here; when the system reconnects the bound service,
                // onServiceConnected runs again and registers the listener afresh.
                mCherryAppSupport = null;
            }
        };

        mCherryAppSupportViewListener = new ICherryAppSupportViewListener.Stub() {
            @Override
            public void onViewChanged(String appName, Coordinates coordinates) throws RemoteException {
                Log.i(TAG, String.format("Received callback onViewChanged: %s", appName));

                // The two checks are independent, and equals is called on the literal, so a null
                // or any other view type does nothing.
                if ("PIP".equals(coordinates.newViewType)) {
                    Log.d(TAG, "PIP");
                    mute();
                }

                if ("FULLSCREEN".equals(coordinates.newViewType)) {
                    Log.d(TAG, "FULLSCREEN");
                    unmute();
                }
            }
        };

        // Setting the package makes the intent explicit, which Android requires for bindService
        // since API 21. Bound once the listener exists, as the connection registers it.
        Intent mAppServiceIntent = new Intent(APPSUPPORT_BIND_ACTION).setPackage(APPSUPPORT_CONTROLLER_PACKAGE);
        // BIND_AUTO_CREATE starts the service if it is not running; the connection callbacks
        // arrive later, not during this call.
        reactContext.bindService(mAppServiceIntent, mAppServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void mute() {
        Log.d(TAG, "MUTE");
        // With no foreground activity there is no view tree to search, so the event is dropped
        // rather than queued.
        if (getCurrentActivity() == null) {
            return;
        }
        ViewGroup root = getCurrentActivity().findViewById(android.R.id.content);
        // The lookup searches the content root for a view with this tag; if none is found, the
        // event is dropped.
        final WebView webView = root.findViewWithTag("SyvavelRNCWebView");
        if (webView == null) {
            return;
        }

        // Posting runs the script on the WebView's UI thread, since onViewChanged can arrive on a
        // binder thread and WebView must only be used from its own thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Page code listening on window for muteWebView receives detail true here.
                String cmd = "window.dispatchEvent(new CustomEvent('muteWebView', {detail: true}));";
                // The script's return value is not used.
                webView.evaluateJavascript(cmd, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                    }
                });
            }
        });
    }

    private void unmute() {
        Log.d(TAG, "UNMUTE");
        if (getCurrentActivity() == null) {
            return;
        }
        ViewGroup root = getCurrentActivity().findViewById(android.R.id.content);
        final WebView webView = root.findViewWithTag("SyvavelRNCWebView");
        if (webView == null) {
            return;
        }

        webView.post(new Runnable() {
            @Override
            public void run() {
                // Same path as mute, but detail is false.
                String cmd = "window.dispatchEvent(new CustomEvent('muteWebView', {detail: false}));";
                webView.evaluateJavascript(cmd, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String result) {
                    }
                });
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript reaches this module under this name through NativeModules.
        return "SkyModule";
    }
}
