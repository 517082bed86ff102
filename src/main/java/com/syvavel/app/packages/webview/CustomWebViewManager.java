/*
 * Replaces the stock react-native-webview view manager with one registered as SyvavelRNCWebView,
 * whose WebView is driven by remote or gamepad keys. After each page load, the client injects
 * window.__blk.getActiveElement, and the key-handling scripts use it to find the focused element,
 * including inside iframes. CustomWebView's dispatchKeyEvent returns false without dispatching
 * while the soft keyboard is reported visible. Otherwise dispatchKeyEventCustom turns back/B into
 * synthetic Backspace events and D-pad keys into Arrow events in the page, and on devices with the
 * amazon.hardware.fire_tv feature an A press on an input can raise the soft keyboard. Keys it does
 * not claim go to the superclass.
 */
package com.syvavel.app.packages.webview;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidx.appcompat.view.ContextThemeWrapper;

import com.syvavel.app.logger.AppLogger;
import com.syvavel.app.R;
import com.syvavel.app.utils.KeyboardUtils;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.Event;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Exposed to React Native under REACT_CLASS; getName returns the same constant, so the module and
 * view names match.
 */
@ReactModule(name = CustomWebViewManager.REACT_CLASS)
public class CustomWebViewManager extends RNCWebViewManager {

    protected static final String REACT_CLASS = "SyvavelRNCWebView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    protected static class CustomWebViewClient extends RNCWebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {

            // Defines window.__blk.getActiveElement. When the top document's focus is on body or
            // an iframe and at least one frame exists, it returns the active element of the first
            // frame whose focus is not its body. Reading a frame's document can throw, as for a
            // cross-origin frame, so errors are logged and the top-level active element is
            // returned instead.
            String js = "window.__blk = {\n" +
                    "    getActiveElement : () => {\n" +
                    "        // Check if the active element is in the main web or no\n" +
                    "        if( (document.body === document.activeElement ||\n" +
                    "            document.activeElement instanceof HTMLIFrameElement) && window.frames.length>0){\n" +
                    "\n" +
                    "            // Search in iframes\n" +
                    "            try{\n" +
                    "                for(let i = 0 ; i <  window.frames.length; i++){\n" +
                    "                    const iframe = window.frames[i];\n" +
                    "                    const e = iframe.document.activeElement;\n" +
                    "                    if (e !== iframe.document.body){\n" +
                    "                        return e;\n" +
                    "                    }\n" +
                    "\n" +
                    "                }\n" +
                    "             }\n" +
                    "             catch(e){\n" +
                    "                console.error('Caught', e);\n" +
                    "             }\n" +
                    "        }\n" +
                    "         return  document.activeElement;\n" +
                    "    }\n" +
                    "}\n";
            // Runs on every page finish, so each newly loaded document gets its own __blk; the
            // callback only logs the script result.
            webView.evaluateJavascript(js, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    AppLogger.i(REACT_CLASS, "onReceiveValue " + s);
                }
            });
            // The superclass runs after the injection, so the library's own page-finished handling
            // still happens.
            super.onPageFinished(webView, url);
        }
    }

    @Override
    public void setInjectedJavaScript(WebView view, String injectedJavaScript) {
        super.setInjectedJavaScript(view, injectedJavaScript);
    }

    /**
     * WebView subclass that tracks soft keyboard visibility and remaps remote and gamepad keys
     * into DOM keyboard events.
     */
    protected static class CustomWebView extends RNCWebView implements KeyboardUtils.SoftKeyboardToggleListener {

        private static final String TAG = "CustomWebView";
        /**
         * Last visibility reported by onToggleSoftKeyboard; while true, key and generic motion
         * events are returned as unhandled without reaching the page.
         */
        private boolean mKeyboardVisible = false;

        public CustomWebView(ThemedReactContext context) {
            super(context);

            // Registered on attach and removed on detach, so the view only hears keyboard changes
            // while it is in a window; getRootView gives the window's root only once the view is
            // attached.
            this.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.setTag(REACT_CLASS);
                    KeyboardUtils.addKeyboardToggleListener(v.getRootView(), CustomWebView.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    KeyboardUtils.removeKeyboardToggleListener(CustomWebView.this);
                }
            });
        }

        @Override
        protected void dispatchEvent(WebView webView, Event event) {
            super.dispatchEvent(webView, event);
        }

        @Override
        public void onToggleSoftKeyboard(boolean isVisible) {
            AppLogger.i(TAG, "onToggleSoftKeyboard" + isVisible);
            mKeyboardVisible = isVisible;
            // When the keyboard closes, every input in the top-level document is blurred, so
            // dispatchArrowEvent no longer sees a focused input there; the query does not reach
            // inputs inside iframes.
            if (!isVisible) {
                String js = "document.querySelectorAll(\"input\").forEach((e) => e.blur());";
                this.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {

                    }
                });
            }
        }

        /**
         * Logging wrapper; this and the other focus overrides below return the superclass result
         * unchanged.
         */
        @Override
        public View findFocus() {
            View f = super.findFocus();
            AppLogger.i(TAG, "findFocus: " + f);

            return f;
        }

        @Override
        public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
            boolean res = super.requestFocus(direction, previouslyFocusedRect);
            AppLogger.i(TAG, "requestFocus: " + res);
            return res;
        }

        @Override
        public View focusSearch(View focused, int direction) {
            View r = super.focusSearch(focused, direction);
            AppLogger.i(TAG, "focusSearch: " + r);
            return r;
        }


        /**
         * Mirrors dispatchKeyEvent: while the keyboard is visible, generic motion events such as
         * joystick input are reported unhandled and not passed on.
         */
        @Override
        public boolean dispatchGenericMotionEvent(MotionEvent ev) {
            AppLogger.i(TAG, "dispatchKeyEvent: " + ev);

            if (mKeyboardVisible) {
                return false;
            }
            return super.dispatchGenericMotionEvent(ev);
        }


        /**
         * Handles one key code and action pair and returns false untouched when the event does not
         * match. On a match it returns true at once and decides later: the page script returns
         * false when the top-level active element is an input, and the callback then hands the
         * event to RNCWebView's dispatchKeyEvent, skipping this class's override so it is not
         * remapped again. Example: DPAD_UP with ACTION_DOWN gives keydown, ArrowUp, 38; because 38
         * is an up/down code, a focused input is blurred before native handling.
         */
        private boolean dispatchArrowEvent(KeyEvent event, int keyCode, int action) {
            if (event.getKeyCode() == keyCode && event.getAction() == action) {
                String eventName = event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup";
                String eventKey = "";

                // DOM keyCode values for the four arrows; -1 would remain only for codes outside
                // the switch, and every caller passes one of the four.
                int eventKeyCode = -1;
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        eventKey = "ArrowLeft";
                        eventKeyCode = 37;
                        break;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        eventKey = "ArrowRight";
                        eventKeyCode = 39;
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                        eventKey = "ArrowUp";
                        eventKeyCode = 38;
                        break;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        eventKey = "ArrowDown";
                        eventKeyCode = 40;
                        break;
                }

                // The key code fills three placeholders, two for the up/down test and one in the
                // event; Locale.US keeps the digits ASCII. The synthetic event is dispatched on
                // the top-level document, not on the document holding the active element.
                String js = String.format(Locale.US, "" +
                        "    (function() {\n" +
                        "        const activeElement = window.__blk.getActiveElement();\n" +
                        "        const doc = activeElement ? activeElement.ownerDocument : document;\n" +
                        "        if (document.activeElement.nodeName?.toLowerCase() === 'input'){\n" +
                        "            if (%d == 38 || %d == 40){\n" +
                        "                document.activeElement.blur();\n" +
                        "            }\n" +
                        "            return false;\n" +
                        "         }else{\n" +
                        "             const e = new KeyboardEvent('%s',{key:'%s',keyCode:%d});\n" +
                        "             document.dispatchEvent(e);\n" +
                        "             return true;\n" +
                        "        }\n" +
                        "    })();\n", eventKeyCode, eventKeyCode, eventName, eventKey, eventKeyCode);
                this.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String s) {
                        // evaluateJavascript delivers the JSON-encoded result, so a boolean false
                        // arrives as the string false.
                        if ("false".equals(s)) {
                            CustomWebView.super.dispatchKeyEvent(event);
                        }
                    }
                });

                return true;
            }
            return false;
        }


        /**
         * Counts consecutive back/B key-down events. Any event that reaches the else branch resets
         * it, so holding the key sends repeat:false first and then repeat:true. Example: three
         * downs and then an up give repeat false, true, true, followed by a keyup and a reset to
         * 0.
         */
        private int repeatCount = 0;

        /**
         * Main-thread handler that the Timer task uses to post the soft keyboard toggle.
         */
        private final Handler mMainHandler = new Handler(Looper.getMainLooper());

        /**
         * Returns true when an event was turned into page JavaScript and must not reach the
         * WebView; false lets dispatchKeyEvent pass it to the superclass. The checks run in order:
         * game URL, back/B, the eight arrow pairs, then the A button, which always ends by
         * returning false.
         */
        public boolean dispatchKeyEventCustom(KeyEvent event) {
            String url = this.getUrl();

            // A URL ending in /play skips all remapping, including the repeat counter and the
            // A-button state.
            if (url != null && url.endsWith("/play")) {
                // Handle the keyevent in the game directly
                return false;
            }

            // Back and gamepad B become a ctrl+Backspace keydown dispatched on the active
            // element's own document, so iframe content receives it; returning true keeps the key
            // from the superclass.
            if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) && event.getAction() == KeyEvent.ACTION_DOWN) {

                String js = String.format(Locale.US, "" +
                        "    (function() {\n" +
                        "        const activeElement = window.__blk.getActiveElement();\n" +
                        "        const doc = activeElement ? activeElement.ownerDocument : document;\n" +
                        "                                           doc.dispatchEvent(new KeyboardEvent('keydown',{key:'Backspace',keyCode:8,ctrlKey:true,repeat:%s}));\n" +
                        "\n" +
                        "    })();\n", repeatCount > 0);
                // Incremented after formatting, so the first down of a press is sent with
                // repeat:false.
                repeatCount++;
                this.evaluateJavascript(js, null);
                return true;
            } else {

                repeatCount = 0;
                // The matching release sends a keyup on the same document and is consumed as well.
                if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_B) && event.getAction() == KeyEvent.ACTION_UP) {
                    String js = "" +
                            "    (function() {\n" +
                            "        const activeElement = window.__blk.getActiveElement();\n" +
                            "        const doc = activeElement ? activeElement.ownerDocument : document;\n" +
                            "        doc.dispatchEvent(new KeyboardEvent('keyup',{key:'Backspace',keyCode:8,ctrlKey:true}));\n" +
                            "\n" +
                            "   })();\n";
                    this.evaluateJavascript(js, null);
                    return true;
                }
            }

            if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN)) {
                return true;
            }

            if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP)) {
                return true;
            }


            if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN)) {
                return true;
            }

            if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP)) {
                return true;
            }

            if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN)) {
                return true;
            }

            if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP)) {
                return true;
            }
            // pressed to move down in virtual keyboard


            if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN)) {
                return true;
            }

            if (dispatchArrowEvent(event, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP)) {
                return true;
            }


            // On Fire TV, remember whether an input was focused when A was pressed
            if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && event.getAction() == KeyEvent.ACTION_DOWN && getContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
                // The answer arrives asynchronously; only the first answer since the last reset is
                // stored.
                String js = "" +
                        "                            (function() {\n" +
                        "                                const activeElement = window.__blk.getActiveElement();\n" +
                        "                                console.log('>>active', activeElement);\n" +
                        "return activeElement?.role === 'input-wrapper' || activeElement?.tagName.toLowerCase() === 'input';\n" +
                        "                            })();\n";
                this.evaluateJavascript(js, value -> {
                    if (inputFocusedOnKeyDown == null) {
                        inputFocusedOnKeyDown = "true".equals(value);
                    }
                });
                // The A key-down is not consumed and continues to the superclass dispatchKeyEvent.
                return false;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_BUTTON_A && event.getAction() == KeyEvent.ACTION_UP && getContext().getPackageManager().hasSystemFeature("amazon.hardware.fire_tv")) {
                Log.i(TAG, "INPUT FOC" + (inputFocusedOnKeyDown == null ? "null" : inputFocusedOnKeyDown));
                // Focus is checked again at key-up only when an input was focused at key-down. If
                // the down-time answer has not arrived yet, the field is still null and no
                // keyboard is requested.
                if (inputFocusedOnKeyDown != null && inputFocusedOnKeyDown) {
                    String js = "" +
                            "    (function() {\n" +
                            "        const activeElement = window.__blk.getActiveElement();\n" +
                            "        console.log('<<active', activeElement);\n" +
                            "        return activeElement?.role === 'input-wrapper' || activeElement?.tagName.toLowerCase() === 'input';\n" +
                            "    })();\n";
                    this.evaluateJavascript(js, value -> {
                        Log.i(TAG, "Show virtual ? " + value);
                        if ("true".equals(value)) {

                            // In order to display the keyboard use InputMethodManager.SHOW_FORCED
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    // The toggle waits 300 ms on a Timer thread and is then posted
                                    // to the main looper, so InputMethodManager is called from the
                                    // UI thread.
                                    mMainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.i(TAG, "Show virtual");
                                            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                        }
                                    });
                                }
                            }, 300);
                        }
                    });
                }
                // Reset after every A release on these devices, so the next press starts with no
                // stored answer.
                inputFocusedOnKeyDown = null;

            }
            return false;
        }

        /**
         * Null means there is no key-down answer yet; true or false is the page's answer to
         * whether an input or input-wrapper was focused at A-down.
         */
        private Boolean inputFocusedOnKeyDown;


        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            AppLogger.i(TAG, "dispatchKeyEvent: " + mKeyboardVisible + " " + event);

            // While the soft keyboard is visible, every key event returns false here without
            // reaching the page or the WebView.
            if (mKeyboardVisible) {
                return false;
            }

            if (dispatchKeyEventCustom(event)) {
                AppLogger.i(TAG, "Handled by JS");
                // handled by JS, do nothing
                return true;
            }
            return super.dispatchKeyEvent(event);
        }


        /**
         * Same logging-only pattern as focusSearch(View, int).
         */
        @Override
        public View focusSearch(int direction) {
            View r = super.focusSearch(direction);
            AppLogger.i(TAG, "focusSearch: " + r);
            return r;
        }

        @Override
        public boolean isFocused() {
            boolean r = super.isFocused();
            AppLogger.i(TAG, "isFocused: " + r);
            return r;
        }
    }


    @Override
    protected RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
        // Rebuilds the React context with its base context wrapped in the R.style.Webview theme,
        // keeping the application context, module name and surface id, so only the theme changes.
        ThemedReactContext newCtx = new ThemedReactContext(reactContext.getReactApplicationContext(), new ContextThemeWrapper(reactContext.getBaseContext(), R.style.Webview), reactContext.getModuleName(), reactContext.getSurfaceId());
        RNCWebView view = new CustomWebView(newCtx);
        view.getSettings();
        String userAgent = view.getSettings().getUserAgentString();
        // Removing the wv token hides the WebView marker from pages; for example (Linux; Android;
        // wv) becomes (Linux; Android).
        userAgent = userAgent.replace("; wv)", ")");
        view.getSettings().setUserAgentString(userAgent);
        // Focus is requested at creation so key events go to this view. The default focus
        // highlight is turned off on API 26 and later, where setDefaultFocusHighlightEnabled
        // exists.
        view.requestFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            view.setDefaultFocusHighlightEnabled(false);
        }
        return view;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
        // Installs CustomWebViewClient, whose page-finished hook injects __blk; the superclass
        // version of this method is not called.
        view.setWebViewClient(new CustomWebViewClient());
    }
}
