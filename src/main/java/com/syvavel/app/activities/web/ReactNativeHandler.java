/*
 * Carries JSON commands from the embedded web page to a fixed table of CommandHandler instances,
 * then sends their results back to the page. Messages reach handleMessage from two entry points:
 * the WebMessageListener callback, which carries a reply proxy, and onPostMessageLegacy, which has
 * none. handleMessage parses the message, looks up the handler and runs it on a cached thread
 * pool. Every answer goes through reply, which stamps the request id and clears the pending play
 * slot when it answers that id; send then posts it on the UI thread. A play command's id and proxy
 * are kept so that onPlayResult can answer it later, and onPause and onResume push id-less events.
 */
package com.syvavel.app.activities.web;

import android.net.Uri;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.syvavel.app.MainActivity;
import com.syvavel.app.activities.web.handlers.AISOnboardingHandler;
import com.syvavel.app.activities.web.handlers.CheckForUpdatesHandler;
import com.syvavel.app.activities.web.handlers.CommandHandler;
import com.syvavel.app.activities.web.handlers.ExitHandler;
import com.syvavel.app.activities.web.handlers.GetDeviceInfoHandler;
import com.syvavel.app.activities.web.handlers.GetInstallRefererHandler;
import com.syvavel.app.activities.web.handlers.GetPlayerVersionHandler;
import com.syvavel.app.activities.web.handlers.GetRefererHandler;
import com.syvavel.app.activities.web.handlers.PlayHandler;
import com.syvavel.app.activities.web.handlers.SetConfigHandler;
import com.syvavel.app.activities.web.handlers.SetImmersiveModeHandler;
import com.syvavel.app.activities.web.handlers.SetStartUrlHandler;
import com.syvavel.app.activities.web.handlers.SetUserHandler;
import com.syvavel.app.activities.web.handlers.amazon.AmazonGetPurchases;
import com.syvavel.app.activities.web.handlers.amazon.AmazonSigninHandler;
import com.syvavel.app.activities.web.handlers.amazon.AmazonSubscribeHandler;
import com.syvavel.app.logger.AppLogger;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The web app's bridge, window.ReactNativeWebView. A message {id, key, payload} runs the command
 * handler named by key off the UI thread; its Response goes back to the page with the id, through
 * the reply proxy, or on the legacy path as a "message" event on window.
 */
public class ReactNativeHandler implements WebViewCompat.WebMessageListener {
    public static final String TAG = "ReactNativeHandler";

    /**
     * Keyed by the message's "key". HashMap accepts a null lookup, so a message without a key gets
     * the unknown-command reply "Unknown command null".
     */
    private static final Map<String, CommandHandler> COMMANDS = new HashMap<>();

    static {
        COMMANDS.put("play", new PlayHandler());
        COMMANDS.put("exit", new ExitHandler());
        COMMANDS.put("getDeviceInfo", new GetDeviceInfoHandler());
        COMMANDS.put("setConfig", new SetConfigHandler());
        COMMANDS.put("checkForUpdates", new CheckForUpdatesHandler());
        COMMANDS.put("getInstallReferer", new GetInstallRefererHandler());
        COMMANDS.put("getPlayerVersion", new GetPlayerVersionHandler());
        COMMANDS.put("getReferer", new GetRefererHandler());
        COMMANDS.put("setImmersiveMode", new SetImmersiveModeHandler());
        COMMANDS.put("setStartUrl", new SetStartUrlHandler());
        COMMANDS.put("setUser", new SetUserHandler());
        COMMANDS.put("aisOnboarding", new AISOnboardingHandler());
        COMMANDS.put("amazonSignin", new AmazonSigninHandler());
        COMMANDS.put("amazonSubscribe", new AmazonSubscribeHandler());
        COMMANDS.put("amazonGetPurchases", new AmazonGetPurchases());
    }

    private final MainActivity mActivity;
    private final WebView mWebView;
    private final Gson mGson = new Gson();
    /**
     * Handlers run here so that a slow command does not hold up the thread that delivered the
     * message; threads are created as needed and reused.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /** The last reply proxy the page posted through; null on the legacy path. */
    private JavaScriptReplyProxy mReplyProxy;
    /**
     * The id and proxy of the play command still waiting for its result. handleMessage sets them,
     * and reply clears them once that id has been answered.
     */
    private Integer mPlayId;
    private JavaScriptReplyProxy mPlayReplyProxy;

    public ReactNativeHandler(MainActivity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @Override
    public void onPostMessage(@NonNull WebView view, @NonNull WebMessageCompat message, @NonNull Uri sourceOrigin,
                              boolean isMainFrame, @NonNull JavaScriptReplyProxy replyProxy) {
        // Kept so that sendEvent reaches the page through the most recent proxy.
        mReplyProxy = replyProxy;
        handleMessage(message.getData(), replyProxy);
    }

    public void onPostMessageLegacy(String message) {
        handleMessage(message, null);
    }

    private void handleMessage(String data, JavaScriptReplyProxy replyProxy) {
        AppLogger.d(TAG, "message " + data);
        // For example, {"id":7,"key":"getDeviceInfo"} gives id 7, key "getDeviceInfo" and a
        // JsonNull payload. "id" must be present, while "key" and "payload" may be left out.
        JsonObject message = JsonParser.parseString(data).getAsJsonObject();
        int id = message.get("id").getAsInt();
        String key = message.has("key") ? message.get("key").getAsString() : null;
        JsonElement payload = message.has("payload") ? message.get("payload") : JsonNull.INSTANCE;

        CommandHandler handler = COMMANDS.get(key);
        if (handler == null) {
            reply(id, failure("Unknown command " + key), replyProxy);
            return;
        }
        // Recorded before the handler starts, so a result delivered through onPlayResult finds the
        // id. A later play replaces an earlier one that is still pending.
        if ("play".equals(key)) {
            mPlayId = id;
            mPlayReplyProxy = replyProxy;
        }
        mExecutor.execute(() -> {
            try {
                // A handler can fail in two ways: by completing its future exceptionally, which
                // whenComplete turns into a failure Response, or by throwing before it returns a
                // future, which the catch below handles. Either way the page gets a reply carrying
                // the same id.
                handler.handle(mActivity, payload).whenComplete((response, error) ->
                    reply(id, error == null ? response : failure(error.toString()), replyProxy));
            } catch (RuntimeException e) {
                AppLogger.e(TAG, "Command " + key + " failed", e);
                reply(id, failure(e.toString()), replyProxy);
            }
        });
    }

    /**
     * Builds the error Response shared by every failure path: status RESULT_KO, errorCode "-1" and
     * the given text.
     */
    private static CommandHandler.Response failure(String message) {
        CommandHandler.Response response = new CommandHandler.Response();
        response.status = CommandHandler.RESULT_KO;
        response.errorCode = "-1";
        response.errorMessage = message;
        return response;
    }

    /** Answers the pending play command with the player's result. */
    public void onPlayResult(CommandHandler.Response response) {
        // With no pending play there is no id to answer, so the result is logged and dropped.
        if (mPlayId == null) {
            AppLogger.w(TAG, "Play result without a pending play");
            return;
        }
        reply(mPlayId, response, mPlayReplyProxy);
    }

    private void reply(int id, CommandHandler.Response response, JavaScriptReplyProxy replyProxy) {
        // The Response's fields become a JSON object, and "id" is added so the page can match the
        // answer to its request.
        JsonObject answer = mGson.toJsonTree(response).getAsJsonObject();
        answer.addProperty("id", id);
        // Answering the pending play's id ends the wait, whether the answer comes from
        // onPlayResult or from the play handler's own completion. A second result for that id then
        // finds mPlayId null and is dropped.
        if (mPlayId != null && mPlayId == id) {
            mPlayId = null;
            mPlayReplyProxy = null;
        }
        send(answer, replyProxy);
    }

    private void send(JsonObject message, JavaScriptReplyProxy replyProxy) {
        String data = message.toString();
        // WebView calls go through the UI thread, while replies are produced on executor threads.
        mActivity.runOnUiThread(() -> {
            if (replyProxy != null) {
                replyProxy.postMessage(data);
            } else {
                // toJson encodes the JSON text again as a JavaScript string literal, so its quotes
                // cannot end the script early. The page's event data is the same string the proxy
                // path would post.
                mWebView.evaluateJavascript("window.dispatchEvent(new MessageEvent('message', {data: "
                    + mGson.toJson(data) + "}));", null);
            }
        });
    }

    /**
     * Events carry "event" and no "id", so the page can tell them from replies. They use the last
     * proxy seen, or the legacy path if no proxy has been seen.
     */
    private void sendEvent(String event) {
        JsonObject message = new JsonObject();
        message.addProperty("event", event);
        send(message, mReplyProxy);
    }

    public void onPause() {
        sendEvent("onPause");
    }

    public void onResume() {
        sendEvent("onResume");
    }
}
