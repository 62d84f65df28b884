package com.lannovik.app;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import text.CommandFunction;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.security.SecureRandom;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import plugin.VpnMethodHandler;

import app.http.MethodRouter;
import app.http.VpnChannelHandler;
import app.http.VpnStateStreamHandler;

public final class MainActivity extends FlutterActivity {
    public static final int defaultValue = 0;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public MethodChannel.Result pendingResult;

    /**
     * The resolvers resolveHost asks, in order; a run may point it at a resolver of its own.
     */
    public static List<String> resolvers = CollectionsKt.listOf("77.88.8.8", "77.88.8.1", "1.1.1.1", "8.8.8.8", "9.9.9.9");

    /**
     * Sends one A-record query for name str2 to resolver str over UDP port 53 and returns the IPv4
     * answers. Throws IOException, including a timeout after 4000 ms with no matching reply.
     */
    public static List queryDns(String str, String str2) throws IOException {
        // nextInt(65535) yields 0..65534, so the id always fits the two header bytes.
        int nextInt = new SecureRandom().nextInt(65535);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // DNS header: random id, recursion desired, one question
        byteArrayOutputStream.write(nextInt >> 8);
        byteArrayOutputStream.write(nextInt & 255);
        byteArrayOutputStream.write(1);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(1);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);

        // Each dot-separated part becomes a length byte followed by its bytes, e.g. "a.bc" gives 1
        // 'a' 2 'b' 'c'.
        for (String str3 : StringsKt.split(str2, new char[]{'.'}, false, 0)) {
            byte[] bytes = str3.getBytes(Charsets.UTF_8);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            byteArrayOutputStream.write(bytes.length);
            byteArrayOutputStream.write(bytes);
        }
        // Name terminator, QTYPE A, QCLASS IN
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(1);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(1);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        DatagramSocket datagramSocket = new DatagramSocket();
        datagramSocket.setSoTimeout(4000);

        try {
            InetAddress byName = InetAddress.getByName(str);
            datagramSocket.send(new DatagramPacket(byteArray, byteArray.length, byName, 53));
            byte[] bArr = new byte[1500];
            // Packets from another address or port, or with a different id, are dropped and
            // receiving continues until a match or the socket timeout.
            while (true) {
                DatagramPacket datagramPacket = new DatagramPacket(bArr, 1500);
                datagramSocket.receive(datagramPacket);
                int received = datagramPacket.getLength();
                if (received >= 2
                        && datagramPacket.getPort() == 53
                        && byName.equals(datagramPacket.getAddress())
                        && (((bArr[0] & 0xFF) << 8) | (bArr[1] & 0xFF)) == nextInt) {
                    return parseAddresses(bArr, received);
                }
            }
        } finally {
            // Closed on every path, including timeout and send failure.
            datagramSocket.close();
        }
    }

    /**
     * Tries the resolvers in order and returns the first non-empty list left after filtering.
     * Errors are logged and the next resolver is tried; if none succeeds an empty list is
     * returned.
     */
    public static java.util.List resolveHost(String str) {
        for (String str2 : resolvers) {
            try {
                List queryDns = queryDns(str2, str);
                if (!queryDns.isEmpty()) {
                    Log.i("LannoVikDNS", "resolved " + str + " via " + str2 + " \u2192 " + queryDns);
                    ArrayList arrayList = new ArrayList();
                    for (Object next : queryDns) {
                        String address = (String) next;
                        if (!address.startsWith("166.") && !address.startsWith("0.") && !address.equals("127.0.0.1")) {
                            arrayList.add(next);
                        }
                    }
                    if (!arrayList.isEmpty()) {
                        return arrayList;
                    }
                }
            } catch (Exception e) {
                Log.w("LannoVikDNS", str2 + ": " + e.getMessage());
            }
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Extracts dotted IPv4 strings from A answers in the first length bytes of a DNS response.
     * Returns an empty list when the header is short or the answer count is zero.
     */
    public static List parseAddresses(byte[] data, int length) {
        if (length < 12) {
            return CollectionsKt.emptyList();
        }
        // ANCOUNT is bytes 6-7 of the header.
        int answerCount = ((data[6] & 0xFF) << 8) | (data[7] & 0xFF);
        if (answerCount <= 0) {
            return CollectionsKt.emptyList();
        }
        // Skip the question name
        int offset = 12;
        while (offset < length) {
            byte label = data[offset];
            if (label == 0) {
                break;
            }
            if ((label & 0xC0) != 0) {
                offset += 2;
                break;
            }
            offset += (label & 0xFF) + 1;
        }
        // Step past the terminating zero, then QTYPE and QCLASS. For the question "a.b", labels
        // span bytes 12-16, so answers start at 21.
        int i5 = (data[offset] == 0 ? offset + 1 : offset) + 4;
        ArrayList addresses = new ArrayList();

        // Each record needs at least a 2-byte compressed name plus 10 fixed bytes.
        for (int i = 0; i < answerCount && i5 + 12 <= length; i++) {
            if ((data[i5] & 0xC0) != 0xC0) {

                while (true) {
                    if (i5 >= length) {
                        break;
                    } else if (data[i5] == 0) {
                        break;
                    } else {
                        if ((data[i5] & 0xC0) != 0) {
                            i5 += 1;
                            break;
                        }
                        i5 += (data[i5] & 0xFF) + 1;
                    }
                }

                i5 += 1;
            } else {
                i5 += 2;
            }
            // After the name come type 2, class 2, TTL 4 and RDLENGTH 2 bytes, so i7 is where
            // RDATA begins.
            int i7 = i5 + 10;
            if (i7 > length) {
                break;
            }
            int type = ((data[i5] & 0xFF) << 8) | (data[i5 + 1] & 0xFF);
            int i2 = ((data[i5 + 8] & 0xFF) << 8) | (data[i5 + 9] & 0xFF);
            // Only type 1 records with 4-byte data are kept; other records are skipped using their
            // RDLENGTH.
            if (type == 1 && i2 == 4 && i5 + 14 <= length) {
                addresses.add((data[i7] & 0xFF) + "." + (data[i5 + 11] & 0xFF) + "." + (data[i5 + 12] & 0xFF) + "." + (data[i5 + 13] & 0xFF));
            }
            i5 = i7 + i2;
        }
        return addresses;
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        // The router is set up only while MethodRouter.instance is null; later engines bind their
        // "channel_main_method" channel to the same router.
        if (MethodRouter.instance == null) {
            MethodRouter methodRouter = new MethodRouter();
            methodRouter.handlers = new TreeMap();
            MethodRouter.instance = methodRouter;
        }
        new MethodChannel(flutterEngine.getDartExecutor(), "channel_main_method").setMethodCallHandler(MethodRouter.instance);
        CommandFunction commandFunction = new CommandFunction(2, this);
        MethodRouter methodRouter2 = MethodRouter.instance;
        if (methodRouter2 != null) {
            TreeMap treeMap = methodRouter2.handlers;
            if (treeMap != null) {
                // Re-registered on every call, so "getCommand" refers to the most recently
                // configured activity.
                Object put = treeMap.put("getCommand", commandFunction);
            }
        }
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // Channel names must match those used on the Dart side.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/vpn_control").setMethodCallHandler(new VpnMethodHandler(applicationContext));
        BinaryMessenger binaryMessenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        VpnStateStreamHandler vpnStateStreamHandler = VpnStateStreamHandler.INSTANCE;
        new EventChannel(binaryMessenger, "lannovik/vpn_state").setStreamHandler(vpnStateStreamHandler);
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/app_lifecycle").setMethodCallHandler(new VpnChannelHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/vpn_permission").setMethodCallHandler(new VpnChannelHandler(this, 1));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/native_info").setMethodCallHandler(new VpnChannelHandler(this, 2));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/native_http").setMethodCallHandler(new VpnChannelHandler(this, 3));
    }

    @Override
    public final void onActivityResult(int i, int i2, Intent intent) {
        super.onActivityResult(i, i2, intent);
        // Only request code 1001 is handled. The Dart caller gets true only when the user accepted;
        // clearing pendingResult means it is answered at most once.
        if (i == 1001) {
            MethodChannel.Result result = this.pendingResult;
            if (result != null) {
                result.success(Boolean.valueOf(i2 == RESULT_OK));
            }
            this.pendingResult = null;
        }
    }
}
