/*
 * Immutable reply value: a message key, a status, and an optional text and result object, readable
 * through the public final fields or the getters.
 */
package com.syvavel.gooplayer;

/**
 * Result after message has been treated.
 * Needed to send back informations (status/messaage/result) to caller
 */
public class OnMessageResult {
    /**
     * Same numbers as CommandHandler's RESULT_OK and RESULT_KO, 0 and 1.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_KO = 1;

    public final String key;
    public final String message;
    public final Object result;
    public final int status;

    /**
     * Short form for a bare status reply, with message and result left null.
     */
    public OnMessageResult(String key, int status) {
        this(key, status, null, null);
    }

    public OnMessageResult(String key, int status, String message, Object result) {
        this.key = key;
        this.message = message;
        this.result = result;
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public Object getResult() {
        return result;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String toString() {
        // Null fields print as the word null, e.g. message='null' for the short form.
        return "OnMessageResult{" +
                "key='" + key + '\'' +
                ", status=" + status +
                ", message='" + message + '\'' +
                ", result=" + result +
                '}';
    }
}
