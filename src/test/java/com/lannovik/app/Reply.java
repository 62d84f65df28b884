/*
 * Records how a MethodChannel.Result was answered so a test can read it after the call. Each
 * callback sets answered last, and error keeps only the code, dropping the message and details.
 */
package com.lannovik.app;

import io.flutter.plugin.common.MethodChannel;

/** Plays Dart's end of one method call: records how it was answered. */
public final class Reply implements MethodChannel.Result {
    public volatile boolean answered;
    public volatile boolean notImplemented;
    /**
     * Stays null after error or notImplemented, so a reader must check answered and errorCode
     * before trusting it.
     */
    public volatile Object value;
    public volatile String errorCode;

    @Override
    public void success(Object result) {
        value = result;
        answered = true;
    }

    @Override
    public void error(String code, String message, Object details) {
        errorCode = code;
        answered = true;
    }

    @Override
    public void notImplemented() {
        notImplemented = true;
        answered = true;
    }
}
