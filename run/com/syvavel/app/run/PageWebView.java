package com.syvavel.app.run;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the start, not of the app: Robolectric's WebView runs no page, so this shadow plays the
 * page engine's part. It calls the WebViewClient's page callbacks, answers evaluateJavascript
 * callbacks as a page would, keeps the legacy bridge's queue (window.ReactNativeWebView.messagesIn)
 * once the app has injected it, and records what the app dispatches on window, the other scripts
 * it runs and the native keys that reach the page.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {
    private static final Pattern MESSAGE_EVENT =
        Pattern.compile("new MessageEvent\\('message', \\{data: (\".*\")\\}\\)", Pattern.DOTALL);
    private static final Pattern CUSTOM_EVENT =
        Pattern.compile("window\\.dispatchEvent\\((new CustomEvent\\(.*\\))\\);", Pattern.DOTALL);

    @RealObject
    private WebView webView;
    private boolean bridgeInjected;
    private final List<String> messagesIn = new ArrayList<>();
    /** Messages the app dispatched on window (answers and events), in order. */
    public final List<String> toPage = new ArrayList<>();
    /** The app's other scripts (its key events among them), in order. */
    public final List<String> scripts = new ArrayList<>();
    /** Native keys the page received, as "keydown DPAD_CENTER"; none is consumed, as this page has no key handler. */
    public final List<String> keys = new ArrayList<>();
    /** How often the app polled the legacy bridge's queue. */
    public int polls;

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String value = "null";
        if (script.contains("messagesIn : []")) {
            bridgeInjected = true;
        } else if (script.contains("messagesIn.splice(0)")) {
            polls++;
            JsonArray drained = new JsonArray();
            messagesIn.forEach(drained::add);
            messagesIn.clear();
            value = drained.toString();
        } else {
            Matcher matcher = MESSAGE_EVENT.matcher(script);
            if (matcher.find()) {
                toPage.add(JsonParser.parseString(matcher.group(1)).getAsString());
            } else if ((matcher = CUSTOM_EVENT.matcher(script)).find()) {
                toPage.add(matcher.group(1));
            } else {
                scripts.add(script);
            }
        }
        if (callback != null) {
            String answer = value;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
        }
    }

    /** Robolectric's engine measures, places and focuses nothing; this one does as a view does, so the page takes keys. */
    @Implementation
    protected void onMeasure(int widthSpec, int heightSpec) {
        webView.new PrivateAccess().setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), View.MeasureSpec.getSize(heightSpec));
    }

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return webView.new PrivateAccess().super_setFrame(left, top, right, bottom);
    }

    @Implementation
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return webView.new PrivateAccess().super_requestFocus(direction, previouslyFocusedRect);
    }

    @Implementation
    public View findFocus() {
        return webView.isFocused() ? webView : null;
    }

    @Implementation
    protected boolean dispatchKeyEvent(KeyEvent event) {
        keys.add((event.getAction() == KeyEvent.ACTION_DOWN ? "keydown " : "keyup ") + name(event.getKeyCode()));
        return false;
    }

    /** The key's name (Robolectric's KeyEvent.keyCodeToString knows few). */
    private static String name(int keyCode) {
        for (Field field : KeyEvent.class.getFields()) {
            if (field.getName().startsWith("KEYCODE_") && field.getType() == int.class && ReflectionHelpers.getStaticField(field).equals(keyCode)) {
                return field.getName().substring("KEYCODE_".length());
            }
        }
        return String.valueOf(keyCode);
    }

    /** The page at url has committed and finished loading. */
    public void loadPage(String url) {
        WebViewClient client = getWebViewClient();
        client.onPageStarted(webView, url, null);
        client.onPageCommitVisible(webView, url);
        client.onPageFinished(webView, url);
    }

    /** The page calls window.ReactNativeWebView.postMessage(message); false if it has no bridge. */
    public boolean postMessage(String message) {
        if (bridgeInjected) {
            messagesIn.add(message);
        }
        return bridgeInjected;
    }
}
