package app.http;

import kotlin.jvm.functions.Function0;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.TreeMap;

/**
 * Answers each method on channel_main_method with the value of the handler registered under its
 * name; a name without a handler is not implemented.
 */
public final class MethodRouter implements MethodChannel.MethodCallHandler {
    public static MethodRouter instance;
    public TreeMap handlers;

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        Function0 handler = (Function0) this.handlers.get(methodCall.method);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        result.success(handler.invoke());
    }
}
