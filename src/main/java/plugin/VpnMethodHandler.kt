/*
 * Bridges host calls to Android services, with target taking a different type per entry point: a
 * Context for onMethodCall, a key-event callback for onFrameworkResponse, an array of classes for
 * run, and an r_2 for commitContent. onMethodCall answers permission and battery-optimisation
 * queries, opens system settings screens with fallbacks, and drives LannoVikService by sending it
 * Intents with action strings; each branch answers result once. commitContent turns IME content
 * into a ContentInfo-style payload and passes it to Q_2.f. Using an instance in a role whose type
 * target does not have fails with ClassCastException.
 */
package plugin

import L.Q_2

import android.Manifest
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import android.view.View

import com.lannovik.app.LannoVikService

import compat.TaggedHolder

import io.flutter.embedding.android.KeyboardManager
import io.flutter.embedding.engine.systemchannels.KeyEventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils

import l.r_2

class VpnMethodHandler(@JvmField val target: Any?) : ViewUtils.ViewVisitor, KeyEventChannel.EventResponseHandler,
    MethodChannel.MethodCallHandler {

    fun commitContent(inputContentInfo: TaggedHolder, flags: Int, opts: Bundle?): Boolean {
        var extras = opts
        val sdkInt = Build.VERSION.SDK_INT
        // On API 25 and above, bit 1 of flags asks for permission through a() first; if that
        // throws, nothing is committed and false is returned.
        if (sdkInt >= Build.VERSION_CODES.N_MR1 && (flags and 1) != 0) {
            try {
                (inputContentInfo.value as N.i_2).a()
            } catch (e: Exception) {
                Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e)
                return false
            }
            // The caller's bundle is copied, not changed, and a new one is made when it is null,
            // before the info from e() goes under the extra key.
            val info = (inputContentInfo.value as N.i_2).e() as Parcelable?
            extras = if (extras == null) Bundle() else Bundle(extras)
            extras.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", info)
        }
        val impl = inputContentInfo.value as N.i_2
        // The clip pairs the description from c() with one item holding the URI from f().
        val clip = ClipData(impl.c(), ClipData.Item(impl.f()))
        // source 2: the content comes from the input method
        val builder: L.c_2
        // API 31 and above uses the platform builder in a kind-2 TaggedHolder; older versions fill
        // the c and d fields of L.d_2 directly.
        if (sdkInt >= Build.VERSION_CODES.S) {
            builder = TaggedHolder(clip, 2)
        } else {
            val legacyBuilder = L.d_2()
            builder = legacyBuilder
            legacyBuilder.c = clip
            legacyBuilder.d = 2
        }
        // The link URI from b() and the extras are set before f() builds the payload.
        builder.o(impl.b())
        builder.m(extras)
        val payload = builder.f()
        // Success means Q_2.f returned null; any non-null return is reported as false.
        return Q_2.f(target as r_2, payload) == null
    }

    /**
     * The framework's handled flag is passed to the callback unchanged.
     */
    override fun onFrameworkResponse(isEventHandled: Boolean) {
        (target as KeyboardManager.Responder.OnKeyEventHandledCallback).onKeyEventHandled(isEventHandled)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val context = target as Context
        when (call.method) {
            "isNotificationPermissionGranted" -> {
                // Below API 33 there is no runtime notification permission, so the answer is true.
                val granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || context.checkSelfPermission(
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
                result.success(granted)
            }
            "isPermissionGranted" -> {
                // prepare returns null once the user has accepted this app as a VPN, so null means
                // granted.
                val prepareIntent = VpnService.prepare(context)
                result.success(prepareIntent == null)
            }
            "isBatteryOptimizationIgnored" -> {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val ignored = pm.isIgnoringBatteryOptimizations(context.packageName)
                result.success(ignored)
            }
            "openBatteryOptimizationSettings" -> {
                // Prefer the system screen that lists all apps and lets the user change 'Optimize battery usage'
                try {
                    // FLAG_ACTIVITY_NEW_TASK is required because the context may not be an
                    // activity.
                    val settingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(settingsIntent)
                    result.success(true)
                } catch (e: Exception) {
                    // Fallback to the app's details settings page
                    try {
                        val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        fallback.data = Uri.parse("package:" + context.packageName)
                        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(fallback)
                        result.success(true)
                    } catch (e2: Exception) {
                        // Reached only when both screens fail to open; the second exception's
                        // message is returned.
                        result.error("BAT_SETTINGS", e2.message, null)
                    }
                }
            }
            "openAppNotificationSettings" -> {
                try {
                    // Fails over to the app details page just as the battery branch does;
                    // NOTIF_SETTINGS is returned only if both fail.
                    val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    result.success(true)
                } catch (e: Exception) {
                    try {
                        val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        fallback.data = Uri.parse("package:" + context.packageName)
                        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(fallback)
                        result.success(true)
                    } catch (e2: Exception) {
                        result.error("NOTIF_SETTINGS", e2.message, null)
                    }
                }
            }
            "requestBatteryOptimizationIgnore" -> {
                // try direct request first; if it fails, fall back to system settings screen
                try {
                    // If this request screen cannot be started, the general optimisation list is
                    // tried, and BATOPT is returned only if both fail.
                    val requestIntent = Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:${context.packageName}")
                    )
                    requestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(requestIntent)
                    result.success(true)
                } catch (e: Exception) {
                    try {
                        val settingsIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        context.startActivity(settingsIntent)
                        result.success(true)
                    } catch (e2: Exception) {
                        result.error("BATOPT", e2.message, null)
                    }
                }
            }
            "start" -> {
                // ensure permission
                val prepareIntent = VpnService.prepare(context)
                // Without consent the service is not started and no consent screen is shown; the
                // caller must obtain permission first.
                if (prepareIntent != null) {
                    result.error("PERMISSION_REQUIRED", "VPN permission required", null)
                    return
                }

                // A missing config becomes an empty JSON object and a missing serverName a fixed
                // default, so both extras are always sent.
                val config = call.argument<String>("config") ?: "{}"
                val serverName = call.argument<String>("serverName") ?: "Snow Service"

                val svcIntent = Intent(context, LannoVikService::class.java)
                svcIntent.action = "com.lannovik.app.VPN_START"
                svcIntent.putExtra("extra_config", config)
                svcIntent.putExtra("extra_server_name", serverName)
                // Start goes through VersionCompat.startService, while pause, resume and stop use
                // startService directly.
                io.flutter.plugin.localization.VersionCompat.startService(context, svcIntent)
                // Reports that the start request was sent, not that the session is up; getState
                // reads the service flags.
                result.success("starting")
            }
            "pause" -> {
                val svcIntent = Intent(context, LannoVikService::class.java)
                svcIntent.action = "com.lannovik.app.VPN_PAUSE"
                // Pause, resume and stop differ only in the action string and send no extras.
                context.startService(svcIntent)
                result.success("pausing")
            }
            "resume" -> {
                val svcIntent = Intent(context, LannoVikService::class.java)
                svcIntent.action = "com.lannovik.app.VPN_RESUME"
                context.startService(svcIntent)
                result.success("resuming")
            }
            "stop" -> {
                val svcIntent = Intent(context, LannoVikService::class.java)
                svcIntent.action = "com.lannovik.app.VPN_STOP"
                context.startService(svcIntent)
                result.success("stopping")
            }
            "getState" -> {
                // paused takes precedence: paused and sessionActive both true still gives paused,
                // and both false gives disconnected.
                val state = if (LannoVikService.paused) "paused" else if (LannoVikService.sessionActive) "connected" else "disconnected"
                result.success(state)
            }
            else -> result.notImplemented()
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun run(view: View): Boolean {
        // target must be an array of classes; the visit result comes from ViewUtils.b.
        return ViewUtils.b(target as Array<Class<*>>, view)
    }
}
