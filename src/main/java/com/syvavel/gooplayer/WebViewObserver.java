/*
 * Contract for the bridge: handle an incoming keyed message, and react when the page has loaded.
 */
package com.syvavel.gooplayer;

import androidx.webkit.JavaScriptReplyProxy;

import com.google.gson.JsonElement;

public interface WebViewObserver {

    OnMessageResult onMessage(JavaScriptReplyProxy reply, int id, String key, JsonElement payload);

    void onPageLoaded();
}
