/*
 * Hosts the Flutter UI, connects its platform channels to native handlers, and contains a small
 * UDP DNS client for IPv4 lookups. configureFlutterEngine registers the plugins, a shared
 * MethodRouter with a getCommand entry, and the lannovik channels for VPN control, state events,
 * lifecycle, permission, native info and HTTP. resolveHost tries each resolver in turn through
 * queryDns, which sends an A query and waits for a reply whose source and id match. parseAddresses
 * then walks the answer section of that reply. pendingResult holds a Dart call that waits for the
 * permission activity's result, which onActivityResult delivers.
 */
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
    /**
     * A cached pool creates threads on demand and reuses idle ones.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Answered and then cleared in onActivityResult for request code 1001; it is null while no
     * call is waiting.
     */
    public MethodChannel.Result pendingResult;

    /**
     * The resolvers resolveHost asks, in order; a run may point it at a resolver of its own.
     */
    public static List<String> resolvers = CollectionsKt.listOf("77.88.8.8", "77.88.8.1", "1.1.1.1", "8.8.8.8", "9.9.9.9");

    /**
     * Sends one A-record query for name to resolver over UDP port 53 and returns the IPv4
     * answers. Throws IOException, including a timeout after 4000 ms with no matching reply.
     */
    public static List queryDns(String resolver, String name) throws IOException {
        // nextInt(65535) returns 0 to 65534, which fits the 16-bit id written below high byte
        // first. For example, 4660 is written as 0x12 then 0x34.
        int id = new SecureRandom().nextInt(65535);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // DNS header: random id, recursion desired, one question
        byteArrayOutputStream.write(id >> 8);
        byteArrayOutputStream.write(id & 255);
        byteArrayOutputStream.write(1);
        byteArrayOutputStream.write(0);
        // These two bytes form QDCOUNT = 1. The six zero bytes that follow are the answer,
        // authority and additional counts.
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(1);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);
        byteArrayOutputStream.write(0);

        // Each label becomes a length byte followed by its UTF-8 bytes, so "a.bc" is encoded as 1
        // 'a' 2 'b' 'c'.
        for (String label : StringsKt.split(name, new char[]{'.'}, false, 0)) {
            byte[] bytes = label.getBytes(Charsets.UTF_8);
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
        byte[] request = byteArrayOutputStream.toByteArray();
        DatagramSocket datagramSocket = new DatagramSocket();
        datagramSocket.setSoTimeout(4000);

        try {
            InetAddress server = InetAddress.getByName(resolver);
            datagramSocket.send(new DatagramPacket(request, request.length, server, 53));
            byte[] buffer = new byte[1500];
            // Replies from another source or with a different id are ignored and the loop waits
            // again. Each receive restarts the 4000 ms timeout, so stray packets that keep
            // arriving keep the call waiting.
            while (true) {
                DatagramPacket datagramPacket = new DatagramPacket(buffer, 1500);
                datagramSocket.receive(datagramPacket);
                int received = datagramPacket.getLength();
                if (received >= 2
                        && datagramPacket.getPort() == 53
                        && server.equals(datagramPacket.getAddress())
                        && (((buffer[0] & 0xFF) << 8) | (buffer[1] & 0xFF)) == id) {
                    // Passing only the received length keeps parsing within this reply's bytes,
                    // since the buffer is reused.
                    return parseAddresses(buffer, received);
                }
            }
        } finally {
            // The socket is closed on a return, a timeout or any other exception.
            datagramSocket.close();
        }
    }

    /**
     * Returns the first non-empty filtered answer list, asking resolvers in list order. A resolver
     * moves the search on if it fails, returns nothing, or returns only filtered addresses. The
     * result is an empty list once every resolver is used up.
     */
    public static List resolveHost(String host) {
        for (String resolver : resolvers) {
            try {
                List answers = queryDns(resolver, host);
                if (!answers.isEmpty()) {
                    Log.i("LannoVikDNS", "resolved " + host + " via " + resolver + " \u2192 " + answers);
                    ArrayList usable = new ArrayList();
                    for (Object next : answers) {
                        String address = (String) next;
                        if (!address.startsWith("166.") && !address.startsWith("0.") && !address.equals("127.0.0.1")) {
                            usable.add(next);
                        }
                    }
                    if (!usable.isEmpty()) {
                        return usable;
                    }
                }
            } catch (Exception e) {
                // The exception is logged and swallowed so that one failing resolver does not end
                // the loop.
                Log.w("LannoVikDNS", resolver + ": " + e.getMessage());
            }
        }
        return CollectionsKt.emptyList();
    }

    /**
     * Reads ANCOUNT and the answer records from data[0, length) and returns dotted IPv4 strings
     * for type-A records with 4-byte RDATA. Any other record is skipped by its RDLENGTH.
     */
    public static List parseAddresses(byte[] data, int length) {
        // 12 bytes is the fixed DNS header, and the answer count sits at bytes 6 and 7.
        if (length < 12) {
            return CollectionsKt.emptyList();
        }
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
            // A pointer, marked by the top two bits, is two bytes long and ends the name.
            if ((label & 0xC0) != 0) {
                offset += 2;
                break;
            }
            offset += (label & 0xFF) + 1;
        }
        // Steps past the zero terminator if the loop stopped on one, then past QTYPE and QCLASS.
        // For a question "a.bc" at offset 12, the walk goes 12 to 14 to 17, finds the zero, and
        // gives record = 18 + 4 = 22.
        int record = (data[offset] == 0 ? offset + 1 : offset) + 4;
        ArrayList addresses = new ArrayList();

        // record + 12 <= length requires room for at least a 2-byte pointer name plus the 10 fixed
        // bytes.
        for (int i = 0; i < answerCount && record + 12 <= length; i++) {
            // A name that starts as a pointer takes exactly two bytes; any other name is walked
            // label by label.
            if ((data[record] & 0xC0) != 0xC0) {

                while (true) {
                    if (record >= length) {
                        break;
                    } else if (data[record] == 0) {
                        break;
                    } else {
                        if ((data[record] & 0xC0) != 0) {
                            record += 1;
                            break;
                        }
                        record += (data[record] & 0xFF) + 1;
                    }
                }

                // Moves past the zero terminator. If a pointer ended the name, this completes its
                // second byte after the inner step of one.
                record += 1;
            } else {
                record += 2;
            }
            // After the name come type 2, class 2, TTL 4 and RDLENGTH 2 bytes, so dataStart is
            // where RDATA begins.
            int dataStart = record + 10;
            if (dataStart > length) {
                break;
            }
            // Relative to record, TYPE is at +0, CLASS at +2, TTL at +4 and RDLENGTH at +8.
            int type = ((data[record] & 0xFF) << 8) | (data[record + 1] & 0xFF);
            int dataLength = ((data[record + 8] & 0xFF) << 8) | (data[record + 9] & 0xFF);
            if (type == 1 && dataLength == 4 && record + 14 <= length) {
                addresses.add((data[dataStart] & 0xFF) + "." + (data[record + 11] & 0xFF) + "." + (data[record + 12] & 0xFF) + "." + (data[record + 13] & 0xFF));
            }
            // Jumps to the next record by RDLENGTH whether or not this record was used.
            record = dataStart + dataLength;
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
        // put replaces any earlier getCommand entry, so each configure points it at the newest
        // activity.
        CommandFunction commandFunction = new CommandFunction(2, this);
        MethodRouter router = MethodRouter.instance;
        if (router != null) {
            TreeMap treeMap = router.handlers;
            if (treeMap != null) {
                treeMap.put("getCommand", commandFunction);
            }
        }
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
        // VPN control receives the application context, which outlives this activity.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/vpn_control").setMethodCallHandler(new VpnMethodHandler(applicationContext));
        // Every engine gets the same shared stream handler instance.
        new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/vpn_state").setStreamHandler(VpnStateStreamHandler.INSTANCE);
        // These four channels use one handler class, distinguished by the int passed with the
        // activity.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/app_lifecycle").setMethodCallHandler(new VpnChannelHandler(this, 0));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/vpn_permission").setMethodCallHandler(new VpnChannelHandler(this, 1));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/native_info").setMethodCallHandler(new VpnChannelHandler(this, 2));
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "lannovik/native_http").setMethodCallHandler(new VpnChannelHandler(this, 3));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 1001 is handled. The Dart caller gets true only when the user accepted;
        // clearing pendingResult means it is answered at most once.
        if (requestCode == 1001) {
            MethodChannel.Result result = this.pendingResult;
            if (result != null) {
                result.success(resultCode == RESULT_OK);
            }
            this.pendingResult = null;
        }
    }
}
