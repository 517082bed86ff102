/* Stands in for React Native's IllegalViewOperationException: a view call JavaScript may not make. */
package com.facebook.react.uimanager;

public class IllegalViewOperationException extends RuntimeException {
    public IllegalViewOperationException(String message) {
        super(message);
    }
}
