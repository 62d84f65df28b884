/*
 * Runs a VPN tunnel as a foreground Android service that hosts a libbox command server and answers
 * libbox's platform callbacks. Start, stop, pause and resume requests arrive as intents in
 * onStartCommand. A start goes through handleStart, which saves the config, prepares geo data, the
 * wake lock, the screen receiver, the notification and a one-second stats timer, then sets up
 * libbox, checks the config and starts the server, whose openTun callback builds the TUN
 * descriptor. Session flags live in the companion object, and shared preferences carry the
 * user-stopped flag, the last config and the connect time across process restarts. Teardown goes
 * through stopCommandServer, which closes the server with a two-second cap before closing the TUN
 * descriptor and clearing sessionActive.
 */
package com.lannovik.app

import receiver.ScreenReceiver

import activityresult.ValueSupplier

import compat.VpnCompat

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

import app.http.ArrayIterator
import app.http.NetworkChangeCallback
import app.http.ServiceTimerTask
import app.http.StateEventRunnable
import app.http.VpnState
import app.http.VpnStateStreamHandler

import com.google.crypto.tink.shaded.protobuf.WidgetState

import io.flutter.plugin.localization.VersionCompat

import libbox.CommandServer
import libbox.CommandServerHandler
import libbox.ConnectionOwner
import libbox.InterfaceUpdateListener
import libbox.Libbox
import libbox.LocalDNSTransport
import libbox.NetworkInterfaceIterator
import libbox.OverrideOptions
import libbox.PlatformInterface
import libbox.SetupOptions
import libbox.StringIterator
import libbox.SystemProxyStatus
import libbox.TunOptions

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Main VPN service — runs sing-box through libbox and manages the TUN interface.
 */
class LannoVikService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Static session state and helpers exposed to Java through JvmField and JvmStatic; the pause
     * and resume actions are public so intents for them can be built outside this class.
     */
    companion object {
        private const val TAG = "LannoVikService"
        /**
         * Channel used by updateNotification; beginSession deletes it and creates a fresh channel
         * before the first notification is posted.
         */
        private const val CHANNEL_ID = "lannovik_vpn_tunnel"
        /**
         * A single fixed id, so each updateNotification call replaces the same foreground
         * notification instead of adding another.
         */
        private const val NOTIFICATION_ID = 1001

        private const val ACTION_START = "com.lannovik.app.VPN_START"
        private const val ACTION_STOP = "com.lannovik.app.VPN_STOP"
        const val ACTION_PAUSE = "com.lannovik.app.VPN_PAUSE"
        const val ACTION_RESUME = "com.lannovik.app.VPN_RESUME"
        /**
         * Extras read only for ACTION_START; a missing config becomes "{}" and a missing server
         * name falls back to the default label.
         */
        private const val EXTRA_CONFIG = "extra_config"
        private const val EXTRA_SERVER_NAME = "extra_server_name"

        // --- Shared session state ---
        @JvmField
        var sessionActive: Boolean = false

        /**
         * Only this class can write the flag; volatile so that a read on any thread sees the
         * latest write.
         */
        @Volatile
        var paused: Boolean = false
            private set

        /**
         * Wall-clock start of the current session: restored in onCreate, set in beginSession,
         * zeroed in stopVpn; 0 means no session.
         */
        @Volatile
        @JvmField
        var connectedSinceMs: Long = 0L

        /**
         * If there is no active network or the lookup throws, the listener is not called, so
         * libbox keeps its previous default until the network callback reports one.
         */
        @JvmStatic
        fun notifyCurrentDefault(manager: ConnectivityManager, listener: InterfaceUpdateListener) {
            try {
                val active = manager.activeNetwork
                if (active != null) {
                    notifyDefault(manager, active, listener)
                    return
                }
            } catch (e: Exception) {
                Log.w(TAG, "notifyCurrentDefault error: ${e.message}")
            }
        }

        @JvmStatic
        fun notifyDefault(manager: ConnectivityManager, network: Network, listener: InterfaceUpdateListener) {
            try {
                // Each missing piece (capabilities, link properties or interface name) ends the
                // call silently with no update.
                val caps = manager.getNetworkCapabilities(network) ?: return
                // VPN networks are never reported as the default interface
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return
                val linkProp = manager.getLinkProperties(network) ?: return
                val name = linkProp.interfaceName ?: return
                // The index falls back to 0 when Java cannot resolve the interface name or the
                // lookup throws.
                val javaIf = try { NetworkInterface.getByName(name) } catch (_: Exception) { null }
                val index = javaIf?.index ?: 0
                // Cellular counts as expensive, and a network lacking NOT_CONGESTED counts as
                // constrained; a Wi-Fi network that has NOT_CONGESTED reports false for both.
                val expensive = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                val constrained = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
                listener.updateDefaultInterface(name, index, expensive, constrained)
                Log.i(TAG, "notifyDefault: interface=$name idx=$index expensive=$expensive constrained=$constrained")
            } catch (e: Exception) {
                Log.w(TAG, "notifyDefault error: ${e.message}")
            }
        }
    }

    // --- Private members ---
    private var commandServer: CommandServer? = null
    /**
     * Set only by openTun; closed by stopCommandServer or by the next openTun. handleStart treats
     * null after startOrReloadService as a failed start.
     */
    private var tunInterface: android.os.ParcelFileDescriptor? = null
    /**
     * Start of this instance's session, used for notification uptime and the CONNECTED event; 0
     * makes the notification show 00:00:00 and publishState send 0.
     */
    private var connectedAt: Long = 0
    /**
     * The one-second ServiceTimerTask timer; cancelled on pause and stop and replaced by every
     * beginSession.
     */
    private var statsTimer: java.util.Timer? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * The previous cumulative counters and sample time, which pollTrafficStats uses to turn totals
     * into per-second rates; beginSession zeroes them so the first poll only records a baseline.
     */
    private var lastDownloadTotal: Long = 0
    private var lastUploadTotal: Long = 0
    private var lastSampleTime: Long = 0
    private var downloadSpeed: Long = 0
    private var uploadSpeed: Long = 0
    private var downloadTotal: Long = 0
    private var uploadTotal: Long = 0
    /**
     * Guards Libbox.setup so it runs once per service instance, across in-place restarts and
     * resumes alike.
     */
    private var libboxSetUp = false
    /**
     * Set by startDefaultInterfaceMonitor and unregistered and cleared by
     * closeDefaultInterfaceMonitor.
     */
    private var networkCallback: NetworkChangeCallback? = null
    @JvmField var interfaceListener: InterfaceUpdateListener? = null

    private var serverName = "Snow Service"

    @JvmField var lastRestartMs: Long = 0
    /**
     * Built on the first findConnectionOwner call and then reused for every later lookup.
     */
    private val sharedConnectionOwner: ConnectionOwner by lazy { ValueSupplier(2).invoke() as ConnectionOwner }
    @JvmField var lastTransport = -1
    /**
     * Non-null means the receiver is registered; registerScreenReceiver and stopVpn both use it as
     * that flag.
     */
    private var screenReceiver: ScreenReceiver? = null

    /**
     * Returns early while a lock is held, so repeated starts keep one lock. The lock is not
     * reference counted and has no timeout: it keeps the CPU awake until stopVpn releases it, and
     * pausing keeps it held.
     */
    private fun acquireWakeLock() {
        try {
            if (wakeLock?.isHeld == true) return
            val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Snow Service:tunnel").apply {
                setReferenceCounted(false)
                acquire()
            }
            Log.i(TAG, "WakeLock acquired")
        } catch (e: Exception) {
            Log.w(TAG, "acquireWakeLock: ${e.message}")
        }
    }

    /**
     * Registers for screen-on and user-present at most once per session; stopVpn unregisters it
     * and clears the field, and API 33 and later register through VersionCompat instead of the
     * plain call.
     */
    private fun registerScreenReceiver() {
        if (screenReceiver != null) return
        val receiver = ScreenReceiver(1, this)
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            VersionCompat.registerReceiver(this, receiver, filter)
        } else {
            registerReceiver(receiver, filter)
        }
        screenReceiver = receiver
        Log.i(TAG, "SCREEN_ON receiver registered")
    }


    // --- Service Lifecycle ---

    override fun onCreate() {
        // Restores only the shared connectedSinceMs from storage so the UI timer survives a
        // process kill; connectedAt stays 0 until beginSession, and a missing or zero value leaves
        // the field unchanged.
        super.onCreate()
        try {
            val sp = getSharedPreferences("lannovik_state", Context.MODE_PRIVATE)
            val persisted = sp.getLong("lannovik.connected_at_ms", 0L)
            if (persisted > 0L) connectedSinceMs = persisted
        } catch (_: Exception) {}
    }

    /**
     * Called by the system when the user revokes VPN consent. Stops cleanly and records
     * the user_stopped flag so onStartCommand(null) won't auto-resurrect us.
     */
    override fun onRevoke() {
        // Written to the same preferences file that onStartCommand reads, so a later null-intent
        // restart stops instead of reconnecting.
        try {
            getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("lannovik.user_stopped", true)
                .apply()
        } catch (_: Exception) { /* best-effort */ }
        stopVpn()
        super.onRevoke()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Swiping the app from Recents does not tear down the tunnel.
        Log.i(TAG, "onTaskRemoved  --  ignoring (keep tunnel alive across task swipe / OEM task-killer)")
        super.onTaskRemoved(rootIntent)
    }

    /**
     * stopVpn returns early when nothing is active, so destroying the service after an explicit
     * stop publishes no extra states.
     */
    override fun onDestroy() {
        stopVpn()
        super.onDestroy()
    }

    /**
     * Handled actions return START_STICKY, so the system may restart the service with a null
     * intent; START_NOT_STICKY is returned only when recovery is declined.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent means the system restarted the sticky service. Reconnect from the
        // last persisted config unless the user stopped the tunnel; otherwise stop cleanly.
        if (intent == null) {
            val sp = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val stoppedByUser = sp.getBoolean("lannovik.user_stopped", false)
            val lastConfig = sp.getString("flutter.last_vpn_config", null)
            val lastServer = sp.getString("flutter.last_server_name", "Snow Service") ?: "Snow Service"
            // A blank config counts as missing, so an empty saved string also stops the service.
            if (stoppedByUser || lastConfig.isNullOrBlank()) {
                Log.w(TAG, "onStartCommand(null): no recovery (stoppedByUser=$stoppedByUser, hasConfig=${!lastConfig.isNullOrBlank()})  --  stopping")
                stopVpn()
                return Service.START_NOT_STICKY
            }
            Log.w(TAG, "onStartCommand(null): recovering tunnel from last config (server=$lastServer)")
            // A failure inside handleStart publishes ERROR and calls stopSelf itself, even though
            // START_STICKY is returned here.
            handleStart(lastConfig, lastServer)
            return Service.START_STICKY
        }

        when (intent.action) {
            ACTION_START -> {
                // The "{}" fallback still goes through Libbox.checkConfig in handleStart.
                val config = intent.getStringExtra(EXTRA_CONFIG) ?: "{}"
                val server = intent.getStringExtra(EXTRA_SERVER_NAME) ?: "Snow Service"
                // Reset the explicit-stop flag so sticky recovery works again on user-started sessions.
                try {
                    getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("lannovik.user_stopped", false)
                        .apply()
                } catch (_: Exception) { /* best-effort */ }
                // Allow reconnect without explicit stop; tear down the running session first.
                if (sessionActive || commandServer != null) {
                    // The in-place restart closes only the server and TUN; the timer is replaced
                    // by beginSession, and the wake lock and screen receiver stay because of their
                    // own early returns.
                    Log.i(TAG, "ACTION_START while running  --  performing in-place restart")
                    stopCommandServer()
                }
                // A start while paused connects afresh, so the session is no longer paused.
                paused = false
                handleStart(config, server)
            }
            ACTION_STOP -> {
                // Mark as user-stopped so sticky-null restarts don't resurrect us.
                try {
                    getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("lannovik.user_stopped", true)
                        .apply()
                } catch (_: Exception) { /* best-effort */ }
                stopVpn()
            }
            ACTION_PAUSE -> {
                // A pause intent without an active tunnel is a no-op.
                if (!sessionActive || paused) return Service.START_STICKY
                // handlePause closes the tunnel but leaves the service in the foreground.
                handlePause()
            }
            ACTION_RESUME -> {
                // Resume is ignored unless a pause is recorded; handleResume then restarts from
                // the saved config.
                if (!paused) return Service.START_STICKY
                handleResume()
            }
        }
        return Service.START_STICKY
    }

    /**
     * Order matters: beginSession puts the service in the foreground through updateNotification
     * before any libbox work runs, and sessionActive turns true only after openTun has produced
     * the descriptor. Any exception thrown after CONNECTING is caught at the bottom, which
     * publishes ERROR, closes any server, drops the foreground notification and stops the service.
     */
    fun handleStart(config: String, server: String) {
        try {
            serverName = server
            Log.i(TAG, "handleStart: configJson length=${config.length}, server=$server")

            // Save the config to a file
            try {
                // Overwritten on each start; a write failure is ignored and the start continues.
                val configFile = File(filesDir, "last_config.json")
                FileOutputStream(configFile).use { it.write(config.toByteArray(Charsets.UTF_8)) }
            } catch (_: Exception) { /* non-fatal */ }

            publishState(VpnState.CONNECTING)

            // Runs before libbox starts so the geo database files are already in the working
            // directory.
            copyGeoData()
            acquireWakeLock()
            registerScreenReceiver()
            // Resets counters and connectedAt, so a resume or an in-place restart shows an uptime
            // counted from zero.
            beginSession()

            // Setup libbox
            setupLibbox()

            // Validate config first
            try {
                // No command server exists yet on this path, so only ERROR and stopSelf are needed
                // before returning.
                Libbox.checkConfig(config)
            } catch (e: Exception) {
                Log.e(TAG, "checkConfig FAILED: ${e.message}", e)
                publishState(VpnState.ERROR)
                stopSelf()
                return
            }

            // Create and start command server
            Log.i(TAG, "Creating CommandServer...")
            // The service passes itself as both the command handler and the platform interface, so
            // libbox calls back into the overrides below.
            val cs = Libbox.newCommandServer(this, this)
            // Stored at once, so the error path below closes a server that started.
            commandServer = cs
            cs.start()

            // Start the service with the config
            Log.i(TAG, "Starting sing-box service via CommandServer...")
            // Only openTun sets tunInterface, and a prior stop cleared it, so a null here means
            // openTun did not run or did not succeed.
            cs.startOrReloadService(config, OverrideOptions())

            if (tunInterface == null) {
                // openTun() never produced a tunnel fd; treat this as a hard failure.
                throw Exception("TUN interface is null after startOrReloadService(). VPN permission missing or revoked by system.")
            }

            // sessionActive is set only after the TUN fd exists. Until then, the pause guard treats
            // the session as not running.
            sessionActive = true

            // CONNECTED carries the connectedAt that beginSession set just before.
            publishState(VpnState.CONNECTED)
            Log.i(TAG, "sing-box STARTED")

            // Update widget
            try {
                // Widget data is kept in its own preferences file; failures here do not undo the
                // connected state.
                getSharedPreferences("lannovik_widget", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_config", config)
                    .putString("server_name", server)
                    .apply()
                WidgetState.update(this, true, server)
            } catch (_: Exception) {}

        } catch (e: Exception) {
            // The catch path leaves the timer, wake lock and screen receiver for a later stopVpn
            // to release.
            Log.e(TAG, "handleStart EXCEPTION: ${e.message}", e)
            publishState(VpnState.ERROR)
            try { stopCommandServer() } catch (_: Exception) {}
            try { stopForeground(true) } catch (_: Exception) {}
            stopSelf()
        }
    }

    private fun stopVpn() {
        // Nothing to tear down when no session, server, pause, timer, wake lock or receiver is
        // active. A failed start leaves the last three behind for this call to release.
        if (!sessionActive && commandServer == null && !paused &&
            statsTimer == null && wakeLock == null && screenReceiver == null) return

        // The pause flag is cleared first, so a paused service that is stopped ends fully
        // disconnected.
        paused = false
        publishState(VpnState.DISCONNECTING)

        // 1. Stop timers / release wake lock
        try { statsTimer?.cancel() } catch (_: Exception) {}
        statsTimer = null

        // Released only when held, and the field is nulled either way so the guard above sees
        // nothing left on the next call.
        try { if (wakeLock?.isHeld == true) wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null

        try {
            screenReceiver?.let { unregisterReceiver(it) }
        } catch (_: Exception) {}
        screenReceiver = null

        // 2. Tear down sing-box (bounded at 2s) and the TUN fd.
        try {
            // stopCommandServer normally clears the server, the TUN and sessionActive itself; the
            // catch repeats those steps in case it throws partway.
            stopCommandServer()
        } catch (e: Exception) {
            Log.e(TAG, "teardownSingBox unexpected failure: ${e.message}", e)
            try { tunInterface?.close() } catch (_: Exception) {}
            tunInterface = null
            commandServer = null
            sessionActive = false
        }

        // Both the instance and the shared start times are zeroed, and the persisted key removed,
        // so onCreate restores nothing later.
        connectedAt = 0
        connectedSinceMs = 0
        // Clear the persisted origin so a fresh connect doesn't inherit a stale timer.
        try {
            getSharedPreferences("lannovik_state", Context.MODE_PRIVATE)
                .edit()
                .remove("lannovik.connected_at_ms")
                .apply()
        } catch (_: Exception) {}

        // Update widget
        try { WidgetState.update(this, false, serverName) } catch (_: Exception) {}

        // Removes the notification, then publishes DISCONNECTED before asking the system to stop
        // the service.
        try { stopForeground(true) } catch (_: Exception) {}
        publishState(VpnState.DISCONNECTED)
        try { stopSelf() } catch (_: Exception) {}

        Log.i(TAG, "sing-box stopped")
    }

    /**
     * Closes the server and TUN and stops polling, but keeps the wake lock, the screen receiver
     * and the foreground notification. Because paused is now true, updateNotification shows the
     * resume and disconnect actions, and stopVpn's guard still sees an active pause after
     * sessionActive has gone false.
     */
    private fun handlePause() {
        paused = true
        publishState(VpnState.PAUSED)
        try { statsTimer?.cancel() } catch (_: Exception) {}
        statsTimer = null
        stopCommandServer()
        updateNotification()
        Log.i(TAG, "VPN paused")
    }

    /**
     * Reads the config from the flutter.last_vpn_config preference, not from last_config.json, and
     * falls back to the current serverName. The flag is cleared first so that the
     * updateNotification call inside beginSession shows the connected layout.
     */
    private fun handleResume() {
        paused = false
        val sp = getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val lastConfig = sp.getString("flutter.last_vpn_config", null)
        val lastServer = sp.getString("flutter.last_server_name", serverName) ?: serverName

        if (!lastConfig.isNullOrBlank()) {
            Log.i(TAG, "VPN resuming, server=$lastServer")
            handleStart(lastConfig, lastServer)
        } else {
            Log.w(TAG, "handleResume: no saved config, cannot resume")
            stopVpn()
        }
    }

    /**
     * The timestamp is sent only with CONNECTED; every other state carries 0. The event is posted
     * to VpnStateStreamHandler.mainHandler, so it runs later on that handler's thread, and the
     * tile broadcast is limited to this package by setPackage.
     */
    private fun publishState(state: VpnState) {
        val at = if (state == VpnState.CONNECTED) connectedAt else 0L
        VpnStateStreamHandler.mainHandler.post(StateEventRunnable(state.name.lowercase(), at))
        // Tell the QS tile to refresh.
        try {
            val intent = Intent("com.lannovik.app.TILE_UPDATE")
            intent.setPackage(packageName)
            sendBroadcast(intent)
        } catch (_: Exception) {}
    }

    private fun beginSession() {

        // Create notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            if (nm != null) {
                // Recreate the channel from scratch
                val staleChannels = listOf("lannovik_vpn_service", "lannovik_vpn_tunnel")
                staleChannels.forEach { channelId ->
                    try {
                        nm.deleteNotificationChannel(channelId)
                    } catch (_: Exception) {
                    }
                }
                val channel = VersionCompat.newTunnelChannel()
                VersionCompat.describe(channel)
                VersionCompat.hideBadge(channel)
                VersionCompat.silence(channel)
                VersionCompat.showOnLockscreen(channel)
                nm.createNotificationChannel(channel)
                Log.i(TAG, "Notification channel '$CHANNEL_ID' created")
            }
        }

        // Wall-clock time, shared by the notification uptime, the CONNECTED event and the
        // persisted start.
        connectedAt = System.currentTimeMillis()
        connectedSinceMs = connectedAt
        // Persist the origin so a process kill doesn't reset the UI timer.
        try {
            getSharedPreferences("lannovik_state", Context.MODE_PRIVATE)
                .edit()
                .putLong("lannovik.connected_at_ms", connectedAt)
                .apply()
        } catch (_: Exception) {}
        // With lastSampleTime at 0, the first poll records only a baseline and the speeds shown
        // stay 0.
        lastDownloadTotal = 0
        lastUploadTotal = 0
        lastSampleTime = 0
        downloadSpeed = 0
        uploadSpeed = 0
        downloadTotal = 0
        uploadTotal = 0

        updateNotification()

        // Start speed polling timer
        statsTimer?.cancel()
        // Fixed-rate schedule: first run after 1 s, then every 1 s; the previous timer is
        // cancelled first so two never run at once.
        val timer = java.util.Timer()
        timer.scheduleAtFixedRate(ServiceTimerTask(this), 1000, 1000)
        statsTimer = timer
    }

    /**
     * Fetches cumulative totals from a local HTTP endpoint with 500 ms timeouts; any failure keeps
     * the previous values. Example: 10,000 bytes down at time t, then 60,000 at t plus 1,000 ms
     * gives a delta of 50,000 and a speed of 50,000 × 1000 / 1000 = 50,000 B/s.
     */
    fun pollTrafficStats() {
        try {
            val url = java.net.URL("http://127.0.0.1:9091/connections")
            val conn: HttpURLConnection = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 500
            conn.readTimeout = 500
            conn.requestMethod = "GET"
            conn.useCaches = false
            conn.inputStream.use { input ->
                val json = input.bufferedReader().readText()

                // If either key is missing, return@use skips all updates for this poll, and
                // disconnect still runs afterwards.
                val dl = parseJsonLong(json, "downloadTotal") ?: return@use
                val ul = parseJsonLong(json, "uploadTotal") ?: return@use

                val now = System.currentTimeMillis()
                if (lastSampleTime > 0) {
                    // The interval is kept at 1 ms or more to avoid dividing by zero, and negative
                    // deltas, such as counters restarting at a lower value, count as 0.
                    val dtMs = (now - lastSampleTime).coerceAtLeast(1)
                    val dDl = (dl - lastDownloadTotal).coerceAtLeast(0)
                    val dUl = (ul - lastUploadTotal).coerceAtLeast(0)
                    downloadSpeed = dDl * 1000 / dtMs
                    uploadSpeed = dUl * 1000 / dtMs
                }
                lastDownloadTotal = dl
                lastUploadTotal = ul
                lastSampleTime = now

                downloadTotal = dl
                uploadTotal = ul
            }
            conn.disconnect()
        } catch (_: Exception) {
            // Keep the last values when a poll fails.
        }
    }

    /**
     * Scans text rather than parsing JSON: it finds the first occurrence of the quoted key at any
     * depth, skips colons and whitespace, then takes a run of digits and minus signs. Example:
     * {"downloadTotal": 1234} gives 1234, and 12.5 stops at the dot, giving 12. A quoted value
     * gives null, and so does a run like 1-2 or one that overflows Long, since toLongOrNull
     * rejects both.
     */
    private fun parseJsonLong(json: String, key: String): Long? {
        val needle = "\"$key\""
        val idx = json.indexOf(needle)
        if (idx < 0) return null
        var i = idx + needle.length
        while (i < json.length && (json[i] == ':' || json[i].isWhitespace())) i++
        var end = i
        while (end < json.length && (json[end].isDigit() || json[end] == '-')) end++
        return if (end > i) json.substring(i, end).toLongOrNull() else null
    }

    /**
     * Binary units: 1023 gives "1023 B", 1536 gives "1.5 KB", 5,242,880 gives "5.0 MB", and from
     * 1024 MB upward GB with two decimals. String.format uses the default locale, so the decimal
     * separator can be a comma.
     */
    private fun formatBytes(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes / 1024.0 < 1024 -> String.format("%.1f KB", bytes / 1024.0)
            bytes / 1048576.0 < 1024 -> String.format("%.1f MB", bytes / 1048576.0)
            else -> String.format("%.2f GB", bytes / 1073741824.0)
        }
    }

    /**
     * Rebuilds the whole notification and reposts it through startForeground on each call; the
     * pending intents use distinct request codes and are immutable, which Android 12 and later
     * require for PendingIntent.
     */
    fun updateNotification() {
        // Action intents route back to onStartCommand (ACTION_STOP / ACTION_PAUSE / ACTION_RESUME).
        val stopIntent = Intent(this, LannoVikService::class.java).apply { action = ACTION_STOP }
        val stopPI = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val pauseIntent = Intent(this, LannoVikService::class.java).apply { action = ACTION_PAUSE }
        val pausePI = PendingIntent.getService(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val resumeIntent = Intent(this, LannoVikService::class.java).apply { action = ACTION_RESUME }
        val resumePI = PendingIntent.getService(this, 3, resumeIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val contentPI = PendingIntent.getActivity(this, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val nb = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setContentIntent(contentPI)
            .setOngoing(true)
            .setShowWhen(false)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)

        // The paused layout offers resume and disconnect; the running layout offers pause and
        // disconnect.
        if (paused) {
            nb.setContentTitle("Snow Service * на паузе")
            nb.setContentText("Нажмите «Возобновить», чтобы подключиться к $serverName")
            nb.setStyle(NotificationCompat.BigTextStyle().bigText("Нажмите «Возобновить», чтобы подключиться к $serverName"))
            nb.addAction(android.R.drawable.ic_media_play, "Возобновить", resumePI)
            nb.addAction(android.R.drawable.ic_delete, "Отключить", stopPI)
        } else {
            // HH:MM:SS uptime since beginSession()
            val sessionTime = if (connectedAt > 0) {
                // Example: 3,725 s gives 1 h, 2 min, 5 s, so "01:02:05"; hours are not capped, so
                // they can grow past two digits.
                val secs = (System.currentTimeMillis() - connectedAt) / 1000
                val h = secs / 3600
                val m = (secs % 3600) / 60
                val s = secs % 60
                String.format("%02d:%02d:%02d", h, m, s)
            } else "00:00:00"
            val downSpeed = "${formatBytes(downloadSpeed)}/s"
            val upSpeed = "${formatBytes(uploadSpeed)}/s"
            val dlTotal = formatBytes(downloadTotal)
            val ulTotal = formatBytes(uploadTotal)
            // Short title shown collapsed
            nb.setContentTitle("Snow Service * $serverName")
            // Short text shown collapsed: speeds only
            nb.setContentText("v $downSpeed  ^ $upSpeed")
            // Compact sub-text
            nb.setSubText(sessionTime)
            // Expanded BigTextStyle: full details
            nb.setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    "$sessionTime - v $downSpeed  ^ $upSpeed\n" +
                    "Трафик: v $dlTotal  ^ $ulTotal"
                )
            )
            nb.addAction(android.R.drawable.ic_media_pause, "Пауза", pausePI)
            nb.addAction(android.R.drawable.ic_delete, "Отключить", stopPI)
        }

        val notification = nb.build()
        // On API 34 and later the foreground start goes through VpnCompat, falling back to the
        // plain call if that throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                VpnCompat.startForegroundSpecialUse(this, notification)
            } catch (e: Exception) {
                Log.w(TAG, "startForeground(SPECIAL_USE) failed, falling back: ${e.message}")
                startForeground(NOTIFICATION_ID, notification)
            }
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    // --- PlatformInterface ---

    override fun autoDetectInterfaceControl(fd: Int) {
        // VpnService.protect keeps this socket off the tunnel, so libbox's own outbound traffic
        // does not loop back into the TUN.
        protect(fd)
    }

    override fun openTun(options: TunOptions): Int {
        // Closes any earlier descriptor first, so a reload that reopens the tunnel does not leak
        // the old one.
        try { tunInterface?.close() } catch (_: Exception) {}

        val builder = Builder()
            .setSession("Snow Service")
            .setMtu(options.mtu)
        // API 29+ builder settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Extra builder settings are applied only on API 29 and later.
            VpnCompat.configureBuilder(builder)
        }

        // IPv4
        val inet4 = options.inet4Address
        // Each prefix from libbox's iterator becomes a tunnel address.
        while (inet4.hasNext()) {
            val prefix = inet4.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        // IPv6
        val inet6 = options.inet6Address
        while (inet6.hasNext()) {
            val prefix = inet6.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        // With autoRoute off, no default routes or DNS servers are added here.
        if (options.autoRoute) {
            // Default routes through the TUN plus fixed DNS servers.
            builder.addRoute("0.0.0.0", 0)
            builder.addRoute("::", 0)
            builder.addDnsServer("1.1.1.1")
            builder.addDnsServer("8.8.8.8")
        }

        // Per-app filter
        var hasInclude = false
        val include = options.includePackage
        val includeList = mutableListOf<String>()
        // This package is skipped, so it stays out of an include list.
        while (include.hasNext()) {
            val pkg = include.next()
            if (pkg == packageName) continue  // never include our own package
            try {
                builder.addAllowedApplication(pkg)
                hasInclude = true
                includeList.add(pkg)
            } catch (e: Exception) {
                Log.w(TAG, "addAllowedApplication($pkg): ${e.message}")
            }
        }
        Log.i(TAG, "Per-app include: $includeList (hasInclude=$hasInclude)")
        // The exclusion list applies only when no include succeeded, because VpnService.Builder
        // rejects mixing allowed and disallowed apps. Example: include [A, this app] allows only A
        // and ignores every exclusion, so this app stays outside the tunnel by not being listed.
        if (!hasInclude) {
            val exclude = options.excludePackage
            while (exclude.hasNext()) {
                val pkg = exclude.next()
                try { builder.addDisallowedApplication(pkg) } catch (e: Exception) {
                    Log.w(TAG, "addDisallowedApplication($pkg): ${e.message}")
                }
            }

            // Exclude ourselves from the tunnel
            try { builder.addDisallowedApplication(packageName) } catch (e: Exception) {
                Log.w(TAG, "addDisallowedApplication(self): ${e.message}")
            }
        }

        // The VpnService.Builder call that creates the TUN interface.
        val fd = builder.establish()
        if (fd == null) {
            // establish() returns null when VPN permission has not been granted.
            throw Exception("VpnService.Builder.establish() returned null")
        }
        // Stored so handleStart's check passes and teardown can close it; libbox gets the raw int
        // while this service keeps ownership of the descriptor.
        tunInterface = fd
        Log.i(TAG, "TUN opened, fd=${fd.fd}")
        return fd.fd
    }

    override fun useProcFS(): Boolean {
        // Connection owners are read from /proc only below API 29.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    }

    /**
     * Every argument is ignored; each lookup returns the lazily built shared owner.
     */
    override fun findConnectionOwner(
        protocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): ConnectionOwner {
        // No per-connection lookup; a shared empty owner is returned.
        return sharedConnectionOwner
    }

    override fun writeDebugMessage(message: String) {
        Log.i(TAG, "[sing-box] $message")
    }

    /**
     * Pairs with autoDetectInterfaceControl, which protects each descriptor libbox hands over.
     */
    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

    override fun sendNotification(notification: libbox.Notification?) {
        // no-op
    }

    /**
     * The platform callbacks that return null or false here make the service report no
     * certificates, Wi-Fi state, proxy status or local DNS transport.
     */
    override fun systemCertificates(): StringIterator? = null

    override fun includeAllNetworks(): Boolean = false

    override fun readWIFIState(): libbox.WIFIState? = null

    override fun serviceReload() {
        // no-op
    }

    override fun getSystemProxyStatus(): SystemProxyStatus? = null

    override fun setSystemProxyEnabled(enabled: Boolean) {
        // no-op
    }

    override fun clearDNSCache() {
        // no-op
    }

    /**
     * Runs the full stopVpn, including stopSelf, but does not set user_stopped, so a later sticky
     * restart may still reconnect.
     */
    override fun serviceStop() {
        Log.i(TAG, "serviceStop() from libbox")
        stopVpn()
    }


    override fun localDNSTransport(): LocalDNSTransport? = null

    /**
     * A null listener registers nothing. Otherwise the current default network is reported at
     * once, then a callback limited to non-VPN networks with internet access is registered with
     * the same listener.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        if (listener == null) return
        interfaceListener = listener

        val connMgr = getSystemService(ConnectivityManager::class.java)
        notifyCurrentDefault(connMgr, listener)

        val callback = NetworkChangeCallback(this, connMgr, listener)
        networkCallback = callback
        connMgr.registerNetworkCallback(
            NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build(),
            callback
        )

        Log.i(TAG, "startDefaultInterfaceMonitor: registered")
    }

    /**
     * The listener argument is ignored; whatever callback is stored is unregistered, and
     * unregister errors are ignored.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        networkCallback?.let {
            try { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) } catch (_: Exception) {}
        }
        networkCallback = null
        interfaceListener = null
        Log.i(TAG, "closeDefaultInterfaceMonitor: unregistered")
    }

    /**
     * Builds the interface list from ConnectivityManager networks, filling in index and MTU from
     * java.net.NetworkInterface when the name resolves.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        val result = ArrayList<libbox.NetworkInterface>()
        try {
            val connMgr = getSystemService(ConnectivityManager::class.java)
            for (network in connMgr.allNetworks) {
                val caps = connMgr.getNetworkCapabilities(network) ?: continue
                val linkProp = connMgr.getLinkProperties(network) ?: continue
                val name = linkProp.interfaceName ?: continue

                // Skip VPN transports
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                // Skip tunnel interfaces
                if (name.startsWith("tun") || name.startsWith("vpn")) continue

                val addrs = ArrayList<String>()
                for (la in linkProp.linkAddresses) {
                    // Each address is given as host address, slash, prefix length; an address
                    // without a host string is dropped.
                    val hostAddr = la.address.hostAddress ?: continue
                    addrs.add("$hostAddr/${la.prefixLength}")
                }
                // Interfaces left with no addresses are not reported.
                if (addrs.isEmpty()) continue

                val nif = libbox.NetworkInterface()
                nif.name = name
                val javaIf = try { NetworkInterface.getByName(name) } catch (_: Exception) { null }
                nif.index = javaIf?.index ?: 0
                // MTU comes from the link properties, then the Java interface, then a default of
                // 1500, taking each only when positive.
                val mtu = linkProp.mtu.takeIf { it > 0 } ?: javaIf?.mtu?.takeIf { it > 0 }
                nif.mtu = mtu ?: 1500
                nif.addresses = ArrayIterator(0, addrs)
                nif.flags = 1 or 2 or 16  // up | broadcast | multicast
                result.add(nif)
                Log.i(TAG, "getInterfaces: $name idx=${javaIf?.index} addrs=$addrs")
            }
        } catch (e: Exception) {
            // An exception mid-loop still returns the interfaces gathered so far.
            Log.w(TAG, "getInterfaces error: ${e.message}")
        }
        Log.i(TAG, "getInterfaces: returning ${result.size} interfaces")
        return ArrayIterator.NetworkInterfaces(result)
    }

    override fun underNetworkExtension(): Boolean = false

    // --- Helpers ---

    private fun setupLibbox() {
        // Runs once per instance; if Libbox.setup throws, the flag stays false, the error reaches
        // handleStart's catch, and the next start retries.
        if (libboxSetUp) return
        val workDir = filesDir.absolutePath
        val cacheDir = cacheDir.absolutePath

        // Redirect native stderr to a file on disk.
        try {
            // A failed redirect is ignored and setup continues.
            Libbox.redirectStderr("$workDir/singbox_stderr.log")
        } catch (_: Exception) { /* best effort */ }

        val options = SetupOptions().apply {
            basePath = workDir
            workingPath = workDir
            tempPath = cacheDir
            fixAndroidStack = true
        }
        Libbox.setup(options)
        libboxSetUp = true
        Log.i(TAG, "Libbox setup done, version=${Libbox.version()}")
    }

    /**
     * Copy geoip.db and geosite.db from assets to the sing-box working directory.
     * Skips copying if the file already exists and is non-empty.
     */
    private fun copyGeoData() {
        // Copied before each start only when the file is missing or empty, so an empty file is
        // recopied next time; a copy failure is logged and the start continues.
        val targetDirs = listOf("geoip.db", "geosite.db")
        for (filename in targetDirs) {
            val targetFile = File(filesDir, filename)
            if (targetFile.exists() && targetFile.length() > 0) continue
            try {
                assets.open("flutter_assets/assets/datas/$filename").use { input ->
                    FileOutputStream(targetFile).use { output -> input.copyTo(output) }
                }
                Log.i(TAG, "Copied $filename to ${targetFile.absolutePath} (${targetFile.length()} bytes)")
            } catch (e: Exception) {
                Log.w(TAG, "Failed to copy $filename: ${e.message}")
            }
        }
    }

    /**
     * Clears the field before closing, so a second call while close is running finds no server and
     * does not close it twice. The daemon thread does not keep the process alive, and after the 2
     * s wait the close may still be running when the TUN is closed. The TUN is closed and
     * sessionActive cleared whether or not a server existed.
     */
    fun stopCommandServer() {
        val cs = commandServer
        commandServer = null
        if (cs != null) {
            // Run sing-box's close() on a worker with a 2s cap so the caller never blocks on it.
            val done = CountDownLatch(1)
            val closer = Thread {
                try { cs.close() } catch (_: Exception) { }
                done.countDown()
            }
            closer.isDaemon = true
            closer.name = "LannoVik-Teardown"
            closer.start()
            try {
                if (!done.await(2, TimeUnit.SECONDS)) {
                    Log.w(TAG, "sing-box teardown exceeded 2s -- proceeding to TUN teardown anyway")
                }
            } catch (_: InterruptedException) {
                Log.w(TAG, "teardown interrupted while waiting for sing-box close")
            }
        }
        try { tunInterface?.close() } catch (e: Exception) {
            Log.w(TAG, "tunInterface.close(): ${e.message}")
        }
        tunInterface = null
        sessionActive = false
    }
}
