package com.syvavel.app.run;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the start, not of the app: Robolectric's WebView runs no page, so this shadow plays the
 * page engine's part. It calls the WebViewClient's page callbacks, answers evaluateJavascript
 * callbacks as a page would, keeps the legacy bridge's queue (window.ReactNativeWebView.messagesIn)
 * once the app has injected it, and records what the app dispatches on window.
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

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        String value = "null";
        if (script.contains("messagesIn : []")) {
            bridgeInjected = true;
        } else if (script.contains("messagesIn.splice(0)")) {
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
            }
        }
        if (callback != null) {
            String answer = value;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
        }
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
