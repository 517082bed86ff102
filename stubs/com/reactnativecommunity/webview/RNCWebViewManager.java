/*
 * Stands in for react-native-webview's RNCWebViewManager (11.x), which is not served: the view
 * manager of the RNCWebView component, with its WebView and WebViewClient, and the members that
 * CustomWebViewManager overrides or calls. Page loads are reported to JavaScript as view events.
 */
package com.reactnativecommunity.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class RNCWebViewManager extends ViewManager<WebView> {
    protected static final String REACT_CLASS = "RNCWebView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        RNCWebView webView = createRNCWebViewInstance(reactContext);
        webView.getSettings().setJavaScriptEnabled(true);
        return webView;
    }

    protected RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
        return new RNCWebView(reactContext);
    }

    /** The injectedJavaScript prop: run in each page once it has finished loading. */
    public void setInjectedJavaScript(WebView view, String injectedJavaScript) {
        ((RNCWebView) view).injectedJS = injectedJavaScript;
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView view) {
        view.setWebViewClient(new RNCWebViewClient());
    }

    protected static class RNCWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            super.onPageFinished(webView, url);
            RNCWebView reactWebView = (RNCWebView) webView;
            if (reactWebView.injectedJS != null && !reactWebView.injectedJS.isEmpty()) {
                reactWebView.evaluateJavascript("(function() {\n" + reactWebView.injectedJS + ";\n})();", null);
            }
            WritableMap event = Arguments.createMap();
            event.putString("url", url);
            // The event carries only url here; react-native-webview's load-finish event also
            // carries title, loading, canGoBack and canGoForward.
            reactWebView.dispatchEvent(webView, new Event(webView.getId(), "topLoadingFinish", event));
        }
    }

    protected static class RNCWebView extends WebView {
        private final ReactApplicationContext mReactApplicationContext;
        protected String injectedJS;

        public RNCWebView(ThemedReactContext reactContext) {
            super(reactContext);
            mReactApplicationContext = reactContext.getReactApplicationContext();
        }

        protected void dispatchEvent(WebView webView, Event event) {
            if (mReactApplicationContext.hasActiveCatalystInstance()) {
                event.dispatch(mReactApplicationContext.getJSModule(RCTEventEmitter.class));
            }
        }
    }
}
