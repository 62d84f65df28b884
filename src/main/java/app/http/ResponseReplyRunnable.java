/*
 * Delivers a finished HTTP fetch to Flutter by completing a MethodChannel result with a map of
 * statusCode, body bytes and headers. It is a Runnable so the reply can be posted to the main
 * thread, where Flutter method results are expected.
 */
package app.http;

import kotlin.collections.MapsKt;

import kotlin.Pair;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

public final class ResponseReplyRunnable implements Runnable {
    public final byte[] body;
    public final HashMap headers;
    public final MethodChannel.Result result;
    public final int statusCode;

    public ResponseReplyRunnable(MethodChannel.Result result, int statusCode, byte[] body, HashMap headers) {
        this.result = result;
        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.result.success(MapsKt.mapOf(new Pair("statusCode", this.statusCode), new Pair("body", this.body), new Pair("headers", this.headers)));
    }
}
