/*
 * Shares state for the web page bridge: one LiveData holds the current WebViewObserver and another
 * carries outgoing messages. postMessage gives each message a new id from a static counter,
 * publishes it, and stores the caller's callback in mPromisesJava2JS under that id.
 */
package com.syvavel.gooplayer;

import androidx.core.util.Consumer;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.syvavel.player.common.Logger;
import com.google.gson.JsonElement;

import java.util.HashMap;

public class PlayerViewModel extends ViewModel {
    public static final String TAG = "PlayerObserverViewModel";

    private final MutableLiveData<WebViewObserver> observer = new MutableLiveData<>();
    private final MutableLiveData<JavaMessage> messages = new MutableLiveData<>();
    HashMap<Integer, Consumer<OnMessageResult>> mPromisesJava2JS = new HashMap<>();

    public LiveData<WebViewObserver> getWebViewObserver() {
        return observer;
    }

    public void setWebViewObserver(WebViewObserver newObserver) {
        observer.setValue(newObserver);
    }

    public LiveData<JavaMessage> getMessages() {
        return messages;
    }

    public void postMessage(String key, JsonElement payload, Consumer<OnMessageResult> promise) {
        Logger.d(TAG, "Message received from caller: " + key + " " + payload);
        // The counter is static, so ids keep rising across view model instances, starting at 1.
        JavaMessage.MESSAGE_ID_JAVA_2_JS++;
        int id = JavaMessage.MESSAGE_ID_JAVA_2_JS;
        // setValue must run on the main thread; observers that are inactive at that moment only
        // receive the latest message once they become active.
        messages.setValue(new JavaMessage(id, key, payload));
        mPromisesJava2JS.put(id, promise);
    }

    public static class JavaMessage {
        private static int MESSAGE_ID_JAVA_2_JS = 0;

        int id;
        String key;
        JsonElement payload;

        JavaMessage(int id, String key, JsonElement payload) {
            this.id = id;
            this.key = key;
            this.payload = payload;
        }
    }
}
