/*
 * Receives the outcome of a request as a result code, a message and typed data.
 */
package com.app.devlib.listeners;

public interface OnHttpRequestListener<T> {
    void onResult(int code, String msg, T data);
}
