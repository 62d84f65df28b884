/*
 * Serves several Flutter method channels from one class, with kind choosing which methods it
 * answers. Kind 0 requests the notification permission, 1 asks for VPN consent, 2 answers state
 * and ABI queries, and any other value runs HTTP fetches. Unknown method names on each channel get
 * notImplemented. The VPN consent result is parked in the activity's pendingResult, to be answered
 * when the activity result with request code 1001 arrives. Fetches are handed, together with their
 * result, to the activity's executor.
 */
package app.http;

import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import compat.PermissionCompat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import com.lannovik.app.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class VpnChannelHandler implements MethodChannel.MethodCallHandler {
    // Selects which channel this handler serves.
    public final int kind;
    public final MainActivity activity;

    public VpnChannelHandler(MainActivity mainActivity, int kind) {
        this.kind = kind;
        this.activity = mainActivity;
    }

    @Override // io.flutter.plugin.common.MethodChannel.MethodCallHandler
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        MainActivity mainActivity = this.activity;
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(methodCall, "call");
                Intrinsics.checkNotNullParameter(result, "result");
                if (!Intrinsics.areEqual(methodCall.method, "requestPostNotifications")) {
                    result.notImplemented();
                    return;
                }
                // Before Android 13 notifications need no runtime permission, so the request is
                // skipped. Either way the result is TRUE at once, not the user's answer.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        && PermissionCompat.checkSelfPermission(mainActivity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1002 is what the activity's permission callback will see for
                    // this request.
                    PermissionCompat.requestPermissions(mainActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1002);
                }
                result.success(Boolean.TRUE);
                return;
            }
            case 1: {
                Intrinsics.checkNotNullParameter(methodCall, "call");
                Intrinsics.checkNotNullParameter(result, "result");
                if (!Intrinsics.areEqual(methodCall.method, "requestPermission")) {
                    result.notImplemented();
                    return;
                }
                // VpnService.prepare returns null when consent is already given, so the call
                // succeeds right away.
                Intent prepare = VpnService.prepare(mainActivity);
                if (prepare == null) {
                    result.success(Boolean.TRUE);
                    return;
                }
                // The result is kept on the activity and answered when the consent screen returns
                // with request code 1001. A second request made before then replaces the stored
                // result.
                mainActivity.pendingResult = result;
                mainActivity.startActivityForResult(prepare, 1001);
                return;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(methodCall, "call");
                Intrinsics.checkNotNullParameter(result, "result");
                String method = methodCall.method;
                if (method != null) {
                    switch (method) {
                        case "getVpnConnectedAtMs": {
                            long connectedAtMs = 0L;
                            try {
                                // A missing key yields 0.
                                connectedAtMs = mainActivity.getSharedPreferences("lannovik_state", Context.MODE_PRIVATE)
                                        .getLong("lannovik.connected_at_ms", 0L);
                            } catch (Exception e) {
                                // Falls back to 0 when the stored state cannot be read.
                            }
                            result.success(connectedAtMs);
                            return;
                        }
                        case "getPrimaryAbi": {
                            String[] abis = Build.SUPPORTED_ABIS;
                            Intrinsics.checkNotNullExpressionValue(abis, "SUPPORTED_ABIS");
                            // SUPPORTED_ABIS lists the most preferred ABI first, so index 0 is the
                            // primary one. An empty array reports "unknown".
                            String primaryAbi = abis.length != 0 ? abis[0] : null;
                            result.success(primaryAbi == null ? "unknown" : primaryAbi);
                            return;
                        }
                        case "getSupportedAbis": {
                            String[] abis = Build.SUPPORTED_ABIS;
                            Intrinsics.checkNotNullExpressionValue(abis, "SUPPORTED_ABIS");
                            // Returns every supported ABI, in the same preference order.
                            result.success(ArraysKt.toList(abis));
                            return;
                        }
                        default:
                            break;
                    }
                }
                // Reached for unknown method names and for a null method name.
                result.notImplemented();
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(methodCall, "call");
                Intrinsics.checkNotNullParameter(result, "result");
                if (!Intrinsics.areEqual(methodCall.method, "fetch")) {
                    result.notImplemented();
                    return;
                }
                // Argument casts are unchecked, so a non-String url or a non-Integer timeoutMs
                // from Dart throws ClassCastException here.
                String url = (String) methodCall.argument("url");
                if (url == null) {
                    result.error("ARG", "missing url", null);
                    return;
                }
                Map headers = (Map) methodCall.argument("headers");
                // Missing headers become an empty map, so FetchRunnable never gets null headers.
                Map requestHeaders = headers == null ? MapsKt.emptyMap() : headers;
                Integer timeoutArgument = (Integer) methodCall.argument("timeoutMs");
                // The timeout defaults to 60000 ms when it is not given; any value that is passed,
                // including 0, is used unchanged.
                int timeoutMs = timeoutArgument != null ? timeoutArgument.intValue() : 60000;
                FetchRunnable fetch = new FetchRunnable(url, mainActivity, timeoutMs, requestHeaders, result);
                // onMethodCall returns without answering; the result travels with the fetch task
                // to be completed there.
                mainActivity.executor.execute(fetch);
                return;
            }
        }
    }
}
