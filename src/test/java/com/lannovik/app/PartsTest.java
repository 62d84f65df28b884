/*
 * Robolectric unit tests for the app's small support classes, run against the application context.
 * They round-trip parcelables through a real Parcel and drive a result lifecycle observer with
 * hand-made events. They also check array searches, iterators, content commits and key callbacks,
 * a state holder, an ordered-broadcast diagnostic, a flow collector, and timed menu closing. Swipe
 * dismissal and a background loader failure are covered as well. DONE is a continuation that fails
 * if resumed, so each coroutine call under test must complete without suspending.
 */
package com.lannovik.app;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import activityresult.*;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.util.Log;
import android.view.*;
import android.view.accessibility.AccessibilityNodeInfo.CollectionItemInfo;
import android.widget.*;
import androidx.lifecycle.Lifecycle.Event;
import app.http.ArrayIterator;
import app.util.ArrayUtils;
import com.google.android.material.behavior.SwipeDismissBehavior;
import compat.TaggedHolder;
import io.flutter.embedding.android.KeyboardManager.Responder.OnKeyEventHandledCallback;
import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import kotlin.Unit;
import kotlin.coroutines.*;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.flow.FlowCollector;
import libbox.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.ShadowLog;
import plugin.VpnMethodHandler;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Resuming throws, so any call that suspends instead of returning fails the test.
     */
    private static final Continuation<Object> DONE = new Continuation<>() {
        public CoroutineContext getContext() { return EmptyCoroutineContext.INSTANCE; }
        public void resumeWith(Object result) { throw new AssertionError("suspended"); }
    };

    /**
     * Writes, rewinds to position 0 and reads back, as across a process boundary; without the
     * rewind the read would start past the written data.
     */
    private static <T> T reparcel(Parcelable p, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        p.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return creator.createFromParcel(parcel);
    }

    @Test
    public void resultAndRequestSurviveParcel() {
        Intent data = new Intent("act", Uri.parse("content://a/1")).putExtra("n", 7);
        // Result code -1 is RESULT_OK.
        ActivityResult r = reparcel(new ActivityResult(-1, data), ActivityResult.CREATOR);
        assertEquals(asList(-1, 7), asList(r.resultCode, r.data.getIntExtra("n", 0)));
        // filterEquals compares action, data, type, class and categories but not extras, hence the
        // separate extra check.
        assertTrue(data.filterEquals(r.data));
        // A null intent must come back as null, not as an empty Intent.
        r = reparcel(new ActivityResult(3, null), ActivityResult.CREATOR);
        assertEquals(asList(3, null), asList(r.resultCode, r.data));
        // A Binder-backed sender can be compared for equality after the round trip.
        IntentSender sender = new IntentSender((IBinder) new Binder());
        IntentSenderRequest q = reparcel(new IntentSenderRequest(sender, data, 4, 12), IntentSenderRequest.CREATOR);
        assertEquals(asList(sender, 4, 12), asList(q.intentSender, q.flagsMask, q.flagsValues));
        assertTrue(data.filterEquals(q.fillInIntent));
    }

    @Test
    public void activityResultToStringNamesCode() {
        // -1 and 0 are printed by name, and any other code as its number, such as 5.
        assertEquals("ActivityResult{resultCode=RESULT_OK, data=null}", new ActivityResult(-1, null).toString());
        assertTrue(new ActivityResult(0, null).toString().contains("=RESULT_CANCELED,"));
        assertTrue(new ActivityResult(5, null).toString().contains("=5,"));
    }

    @Test
    public void observerDeliversPendingOnceAndFollowsLifecycle() {
        var reg = new ResultRegistry();
        List<Object> got = new ArrayList<>();
        ResultCallback cb = got::add;
        var obs = new ResultLifecycleObserver(reg, "k", cb, (code, i) -> code + ":" + i.getAction());
        // A raw pending value and a parcelled ActivityResult are both queued before the observer
        // starts, so the first ON_START must deliver both.
        reg.pendingResults.put("k", "raw");
        reg.pendingResultBundle.putParcelable("k", new ActivityResult(-1, new Intent("done")));
        obs.onStateChanged(null, Event.ON_START);
        // The raw value arrives as is; the parcelled one goes through the contract, giving
        // "-1:done" from code -1 and action done.
        assertEquals(asList("raw", "-1:done"), got);
        assertSame(cb, reg.keyToCallback.get("k").callback);
        // A second ON_START delivers nothing new, since the pending entries were consumed.
        obs.onStateChanged(null, Event.ON_START);
        assertEquals(2, got.size());
        reg.pendingResults.put("k", "late");
        // ON_STOP removes the live callback, so a result arriving now stays pending.
        obs.onStateChanged(null, Event.ON_STOP);
        assertFalse(reg.keyToCallback.containsKey("k"));
        assertEquals("late", reg.pendingResults.get("k"));
        // ON_DESTROY forgets the key, pending value included.
        obs.onStateChanged(null, Event.ON_DESTROY);
        assertFalse(reg.pendingResults.containsKey("k"));
    }

    @Test
    public void binarySearches() {
        // Only the first five entries are searched; the trailing 0 lies outside that range and
        // would break the sorted order if included.
        int[] a = {1, 3, 5, 7, 9, 0};
        for (int i = 0; i < 5; i++) assertEquals(i, ArrayUtils.binarySearchInt(5, a[i], a));
        // A miss returns the bitwise complement of the insertion point: 4 belongs at index 2,
        // giving ~2 = -3.
        assertEquals(~2, ArrayUtils.binarySearchInt(5, 4, a));
        assertEquals(~5, ArrayUtils.binarySearchInt(5, 10, a));
        // An empty range of size 0 misses with insertion point 0.
        assertEquals(~0, ArrayUtils.binarySearchInt(0, 1, a));
        long[] l = {-5_000_000_000L, 0, 5_000_000_000L};
        // The long version takes array, size and key, a different order from the int version's
        // size, key and array.
        assertEquals(2, ArrayUtils.binarySearchLong(l, 3, 5_000_000_000L));
        assertEquals(~2, ArrayUtils.binarySearchLong(l, 3, 705_032_704L)); // 5e9 cut to 32 bits
    }

    @Test
    public void iteratorsWalkAll() {
        ArrayIterator it = new ArrayIterator(0, new ArrayList<>(asList("a", "b")));
        // len reports the list size, 2, both before and after iteration, whatever the position.
        assertEquals(asList(true, "a", 2, "b", false, 2), asList(it.hasNext(), it.next(), it.len(), it.next(), it.hasNext(), it.len()));
        NetworkInterface n1 = new NetworkInterface(), n2 = new NetworkInterface();
        var ni = new ArrayIterator.NetworkInterfaces(new ArrayList<>(asList(n1, n2)));
        assertEquals(asList(true, n1, n2, false), asList(ni.hasNext(), ni.next(), ni.next(), ni.hasNext()));
    }

    @Test
    public void valueSupplierKinds() {
        // Checked 100 times, each result at least 65536 = 2^16.
        for (int i = 0; i < 100; i++) assertTrue((Integer) new ValueSupplier(0).invoke() >= 65536);
        assertEquals(-1, ((ConnectionOwner) new ValueSupplier(2).invoke()).getUserId());
        assertEquals(33554432, new ValueSupplier(3).invoke());
    }

    @Test
    public void commitContentReportsWhetherViewTookAll() {
        Uri content = Uri.parse("content://c/img/1"), link = Uri.parse("https://example.com/1");
        // Content URI, a description with MIME type image/png, and a link URI.
        var info = new TaggedHolder(content, new ClipDescription("pic", new String[]{"image/png"}), link);
        List<ContentInfo> seen = new ArrayList<>();
        var view = new l.r_2(ctx);
        // The listener consumes everything by returning null as the remainder.
        view.setOnReceiveContentListener(new String[]{"image/*"}, (v, p) -> { seen.add(p); return null; });
        var handler = new VpnMethodHandler(view);
        Bundle opts = new Bundle();
        // commitContent answers true when the listener consumed the whole payload.
        assertTrue(handler.commitContent(info, 0, opts));
        ContentInfo p = seen.get(0);
        assertEquals(ContentInfo.SOURCE_INPUT_METHOD, p.getSource());
        assertEquals(content, p.getClip().getItemAt(0).getUri());
        assertEquals(link, p.getLinkUri());
        // The options bundle becomes the payload's extras as the same instance.
        assertSame(opts, p.getExtras());
        // This listener hands the payload back unconsumed, so the commit answers false.
        view.setOnReceiveContentListener(new String[]{"image/*"}, (v, q) -> q);
        assertFalse(handler.commitContent(info, 0, null));
    }

    @Test
    public void frameworkResponseAndViewVisitor() {
        List<Boolean> got = new ArrayList<>();
        OnKeyEventHandledCallback cb = got::add;
        new VpnMethodHandler(cb).onFrameworkResponse(true);
        new VpnMethodHandler(cb).onFrameworkResponse(false);
        assertEquals(asList(true, false), got);
        // Matches views that are instances of any listed class; EditText matches through its
        // superclass TextView.
        var v = new VpnMethodHandler(new Class<?>[]{TextView.class, ImageView.class});
        assertTrue(v.run(new EditText(ctx)));
        assertTrue(v.run(new ImageView(ctx)));
        assertFalse(v.run(new View(ctx)));
    }

    @Test
    public void builderBuildsContentInfoWithWhatWasSet() {
        ClipData clip = ClipData.newPlainText("l", "hello");
        var b = new TaggedHolder(clip, ContentInfo.SOURCE_CLIPBOARD);
        Uri link = Uri.parse("https://example.com");
        Bundle extras = new Bundle();
        b.o(link);
        b.m(extras);
        b.u(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT);
        TaggedHolder built = (TaggedHolder) b.f().a;
        // The built holder is expected to report kind 3 and to carry clip, source, flags, link and
        // extras as set.
        assertEquals(asList(3, clip, ContentInfo.SOURCE_CLIPBOARD, ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, link, extras),
                asList(built.kind, built.d(), built.p(), built.i(), built.k().getLinkUri(), built.k().getExtras()));
        assertEquals("ContentInfoCompat{" + built.k() + "}", built.toString());
        assertEquals("<x>", new TaggedHolder(23, "x").toString());
    }

    @Test
    public void updateStateFollowsStateKinds() {
        var s = new TaggedHolder(12);
        assertSame(S.o0_2.b, s.currentState());
        S.c_2 v1 = new S.c_2(1), v2 = new S.c_2(2);
        s.updateState(v1);
        assertSame(v1, s.currentState());
        s.updateState(v2);
        // An equal state of the same kind after v2 is ignored, so the earlier instance v2 stays
        // current.
        s.updateState(new S.c_2(2));
        assertSame(v2, s.currentState());
        S.c0_2 fin = new S.c0_2(3);
        s.updateState(fin);
        // Once a c0_2 state is set, later c_2 updates leave it in place.
        s.updateState(new S.c_2(9));
        assertSame(fin, s.currentState());
        // an unexpected state is a bug
        var bad = new TaggedHolder(12);
        bad.updateState(new S.e0_2(1));
        // After an e0_2 state any further update throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> bad.updateState(v2));
    }

    @Test
    public void collectionItemInfoPassesArguments() {
        // The leading true is expected as selected, not heading, and 1 to 4 as row index, row
        // span, column index and column span.
        var i = (CollectionItemInfo) TaggedHolder.obtainCollectionItemInfo(true, 1, 2, 3, 4).value;
        assertEquals(asList(1, 2, 3, 4, true, false),
                asList(i.getRowIndex(), i.getRowSpan(), i.getColumnIndex(), i.getColumnSpan(), i.isSelected(), i.isHeading()));
    }

    private List<Object> profileInstall(int code, IOException ex) {
        // Each call registers a fresh receiver on its own action, PI plus the code, so earlier
        // registrations do not hear later broadcasts.
        ctx.registerReceiver(new androidx.profileinstaller.ProfileInstallReceiver() {
            public void onReceive(Context c, Intent i) { new TaggedHolder(0, this).g(code, ex); }
        }, new IntentFilter("PI" + code), Context.RECEIVER_NOT_EXPORTED);
        int[] result = {-99};
        // Ordered broadcast with a final receiver that reads the result code left by the first
        // receiver; -99 shows the final receiver never ran.
        ctx.sendOrderedBroadcast(new Intent("PI" + code).setPackage(ctx.getPackageName()), null, new BroadcastReceiver() {
            public void onReceive(Context c, Intent i) { result[0] = getResultCode(); }
        }, null, 0, null, null);
        // Idling the main looper delivers the broadcast and runs the final receiver before the log
        // is read.
        shadowOf(getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ProfileInstaller");
        // Only the latest ProfileInstaller log entry belongs to this call.
        ShadowLog.LogItem log = logs.get(logs.size() - 1);
        return asList(result[0], log.type, log.msg, log.throwable);
    }

    @Test
    public void diagnosticsLogAndSetResultCode() {
        var io = new IOException("disk");
        assertEquals(asList(7, Log.ERROR, "RESULT_IO_EXCEPTION", io), profileInstall(7, io));
        assertEquals(asList(2, Log.DEBUG, "RESULT_ALREADY_INSTALLED", null), profileInstall(2, null));
    }

    @Test
    public void collectRunsBlockWithReleasedForwarder() {
        List<Object> got = new ArrayList<>();
        // Returns Unit so emit completes without suspending; ArrayList.add always returns true, so
        // the null branch is not taken.
        FlowCollector<Object> sink = (v, c) -> got.add(v) ? Unit.INSTANCE : null;
        // Holds the collector the block received so it can be tried after collect returns.
        FlowCollector<Object>[] inner = new FlowCollector[1];
        Function2<FlowCollector<Object>, Continuation<? super Unit>, Object> block = (c, k) -> {
            inner[0] = c;
            c.emit("a", k);
            return c.emit("b", k);
        };
        new TaggedHolder(21, block).collect(sink, DONE);
        assertEquals(asList("a", "b"), got);
        // Emitting through the held collector once collect has finished throws
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> inner[0].emit("late", DONE));
        // released also when the block throws
        Function2<FlowCollector<Object>, Continuation<? super Unit>, Object> failing = (c, k) -> {
            inner[0] = c;
            throw new ArithmeticException();
        };
        // The block's own exception propagates unchanged.
        assertThrows(ArithmeticException.class, () -> new TaggedHolder(21, failing).collect(sink, DONE));
        assertThrows(IllegalStateException.class, () -> inner[0].emit("late", DONE));
    }

    @Test
    public void hoverPostsDelayedCloseAndCancels() {
        var owner = new k.f_2(new Handler(getMainLooper()));
        k.i_2 m1 = new k.i_2(), m2 = new k.i_2();
        owner.i.add(new k.e_2(m1));
        owner.i.add(new k.e_2(m2));
        var hover = new TaggedHolder(0, owner);
        var looper = shadowOf(getMainLooper());
        // Taken before the call so the expected delay can be checked as an absolute uptime of now
        // + 200.
        long now = SystemClock.uptimeMillis();
        hover.b(m1, new k.j_2());
        assertEquals(now + 200, looper.getNextScheduledTaskTime().toMillis());
        hover.t(m2, null); // another menu's token
        // After 199 ms m2 is still open; the next millisecond reaches the 200 ms deadline.
        looper.idleFor(Duration.ofMillis(199));
        assertFalse(m2.closed);
        looper.idleFor(Duration.ofMillis(1));
        assertTrue(m2.closed);
        // Reset so the final check can tell whether anything closes m2 again.
        m2.closed = false;
        hover.b(m1, null);
        hover.t(m1, null);
        hover.b(m1, null);
        hover.b(new k.i_2(), null); // not listed: clears, posts nothing
        // A full second passes with m2 left open, so nothing posted before this point is still
        // pending.
        looper.idleFor(Duration.ofSeconds(1));
        assertFalse(m2.closed);
    }

    @Test
    public void presenterCallbacks() {
        var presenter = new l.h();
        k.i_2 root = new k.i_2();
        presenter.d = root;
        List<Object> told = new ArrayList<>();
        presenter.f = new k.o() {
            public void a(k.i_2 menu, boolean all) { told.add(asList(menu, all)); }
            public boolean c(k.i_2 menu) { return told.add(menu); }
        };
        var cb = new TaggedHolder(0, presenter);
        k.t_2 sub = new k.t_2(root, new k.j_2()), subSub = new k.t_2(sub, new k.j_2());
        assertFalse(cb.c(root));
        assertTrue(cb.c(sub));
        cb.a(subSub, true);
        assertTrue(root.closed);
        assertFalse(sub.closed);
        assertEquals(asList(sub, asList(subSub, true)), told);
        // With the presenter's listener cleared, the same call answers false.
        presenter.f = null;
        assertFalse(cb.c(sub));
    }

    private int swipe(SwipeDismissBehavior<View> b, int direction, boolean rtl) {
        b.c = direction;
        // Overrides getLayoutDirection so right-to-left can be tested without configuring the
        // context.
        var view = new View(ctx) {
            public int getLayoutDirection() { return rtl ? LAYOUT_DIRECTION_RTL : LAYOUT_DIRECTION_LTR; }
        };
        // Laid out 100 px wide, so a full swipe moves its left edge to 100 or -100.
        view.layout(0, 0, 100, 10);
        boolean moved = new TaggedHolder(0, b).e(view);
        // Gives the new left edge only if the view moved and became fully transparent; -1
        // otherwise.
        return moved && view.getAlpha() == 0f ? view.getLeft() : -1;
    }

    @Test
    public void swipeDismissMovesViewOff() {
        var b = new SwipeDismissBehavior<>();
        // Direction 0 goes right in LTR and left in RTL; direction 1 is the reverse.
        assertEquals(asList(100, -100, -100, 100),
                asList(swipe(b, 0, false), swipe(b, 1, false), swipe(b, 0, true), swipe(b, 1, true)));
        var v = new View(ctx);
        // When the behavior refuses to dismiss, nothing moves and alpha stays 1.
        assertFalse(new TaggedHolder(0, new SwipeDismissBehavior<View>() {
            public boolean canSwipeDismissView(View view) { return false; }
        }).e(v));
        assertEquals(1f, v.getAlpha(), 0f);
    }

    @Test
    public void loaderFailureReachesCallbackOnThread() throws Exception {
        var got = new CompletableFuture<>();
        // The callback records its thread name and the exception type, showing it ran on the
        // EmojiCompatInitializer thread rather than the test thread.
        new TaggedHolder(0, null).h(t -> got.complete(Thread.currentThread().getName() + "/" + t.getClass().getSimpleName()));
        // Waits at most 5 s for the background failure.
        assertEquals("EmojiCompatInitializer/IllegalStateException", got.get(5, TimeUnit.SECONDS));
    }
}
