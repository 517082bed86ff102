package com.syvavel.app.run;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the start, not of the app: the player's page and the part of its WebView engine that
 * Robolectric lacks. Robolectric's WebView can't run addWebMessageListener and reports
 * WEB_MESSAGE_LISTENER unsupported; the shadows below report it supported once listenerSupported
 * is switched on (the app's page, set up before, keeps the legacy bridge PageWebView plays) and
 * record the listeners. postMessage delivers a message as the page does through window.android;
 * toPage holds what the player posts back through the reply proxy.
 */
public class PlayerPage {
    private static final Map<WebView, PlayerPage> PAGES = new IdentityHashMap<>();
    private static boolean sListenerSupported;

    private final WebView mWebView;
    private final Set<String> mOrigins;
    private final WebViewCompat.WebMessageListener mListener;
    /** Answers and events the player posted to the page, in order. */
    public final List<String> toPage = Collections.synchronizedList(new ArrayList<>());
    private final JavaScriptReplyProxy mReplyProxy = new JavaScriptReplyProxy() {
        @Override
        public void postMessage(String message) {
            toPage.add(message);
        }

        @Override
        public void postMessage(byte[] message) {
            toPage.add(new String(message, StandardCharsets.UTF_8));
        }
    };

    private PlayerPage(WebView webView, Set<String> origins, WebViewCompat.WebMessageListener listener) {
        mWebView = webView;
        mOrigins = origins;
        mListener = listener;
    }

    /** Whether the engine offers WebMessageListener from now on; switching it off also forgets the pages. */
    public static void listenerSupported(boolean supported) {
        sListenerSupported = supported;
        if (!supported) {
            PAGES.clear();
        }
    }

    /** The page shown in webView, once its listener is registered; else null. */
    public static PlayerPage of(WebView webView) {
        return PAGES.get(webView);
    }

    /** The device has a hardware H.264 decoder: call before MediaCodecList is first read (Robolectric's starts empty). */
    public static void addH264Decoder() {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("c2.device.avc.decoder")
            .setIsHardwareAccelerated(true)
            .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible})
                .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                .build())
            .build());
    }

    /** The page posts message on window.android from the origin of the URL the WebView loaded; false if not heard. */
    public boolean postMessage(String message) {
        Uri url = Uri.parse(((ShadowWebView) Shadow.extract(mWebView)).getLastLoadedUrl());
        String origin = url.getScheme() + "://" + url.getHost() + (url.getPort() != -1 ? ":" + url.getPort() : "");
        if (!mOrigins.contains(origin) && !mOrigins.contains("*")) {
            return false;
        }
        mListener.onPostMessage(mWebView, new WebMessageCompat(message), Uri.parse(origin), true, mReplyProxy);
        return true;
    }

    @Implements(WebViewFeature.class)
    public static class Feature {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return sListenerSupported && WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature);
        }
    }

    @Implements(WebViewCompat.class)
    public static class Listener {
        @Implementation
        protected static void addWebMessageListener(WebView webView, String jsObjectName, Set<String> allowedOriginRules,
                                                    WebViewCompat.WebMessageListener listener) {
            if ("android".equals(jsObjectName)) {
                PAGES.put(webView, new PlayerPage(webView, allowedOriginRules, listener));
            }
        }
    }
}
