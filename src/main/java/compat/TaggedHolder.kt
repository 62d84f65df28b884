/*
 * Wraps a single object in value and uses kind to decide how it is built and read: each
 * constructor fixes a kind number and the matching value type, for example 2 for a
 * ContentInfo.Builder, 3 for a built ContentInfo, 14 for an AtomicBoolean and 21 for a suspend
 * block. Each interface method casts value to the one type it needs, so calling a method on a
 * holder of another kind fails with ClassCastException. The builder methods m, o and u fill a
 * kind-2 holder, and f builds it into a kind-3 holder, whose getters d, i, p and k read the
 * result. Besides the Int constructor, collect and toString are the only members that branch on
 * kind.
 */
package compat

import S.c0_2
import S.e0_2
import S.f0_2
import S.n0_2
import S.o0_2
import S.s_2

import android.content.ClipData
import android.content.ClipDescription
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.ContentInfo
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.EditText
import android.widget.TextView

import androidx.profileinstaller.ProfileInstallReceiver

import com.google.android.material.behavior.SwipeDismissBehavior

import f2.u_2

import java.io.Serializable
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import k.t_2

import l.F_2
import l.m0_2

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Shared holder whose behaviour depends on [kind]; [value] is the wrapped object.
open class TaggedHolder(@JvmField val kind: Int, @JvmField var value: Any?) : M.o, L.c_2, L.e_2, L0.a_2,
    Flow<Any?>, S.h, W.i_2, h0.d_2, m0_2, k.o, F_2 {

    /**
     * Only kinds 6, 10 and 12 get a value here; any other kind keeps value null.
     */
    constructor(kind: Int) : this(kind, null) {
        when (kind) {
            // API 26 and above takes M.g_2, older versions M.f_2; both receive this holder.
            6 -> value = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) M.g_2(this) else M.f_2(this)
            10 -> value = AtomicInteger(0)
            12 -> value = u_2(o0_2.b)
        }
    }

    constructor(initial: Boolean) : this(14, AtomicBoolean(initial))

    constructor(view: TextView) : this(18, Y.g_2(view))

    constructor(text: EditText) : this(17, B.f_2(text, 5))

    /**
     * API 25 and above uses N.g_2, older versions N.h; either result is stored as kind 7.
     */
    constructor(contentUri: Uri, description: ClipDescription, linkUri: Uri?) : this(
        7,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) N.g_2(contentUri, description, linkUri) else N.h(contentUri, description, linkUri)
    )

    /**
     * Stores the application context rather than the one passed in, so an activity given here is
     * not what the holder keeps.
     */
    constructor(context: Context) : this(16, context.applicationContext)

    constructor(block: suspend (FlowCollector<Any?>) -> Unit) : this(21, block)

    constructor(data: ContentInfo) : this(3, data)

    /**
     * The builder is stored unbuilt; m, o and u set its fields and f builds it.
     */
    constructor(data: ClipData, source: Int) : this(2, ContentInfo.Builder(data, source))

    // Swaps in newState atomically, depending on the kind of the current state.
    fun updateState(newState: n0_2) {
        var flow: u_2
        var current: Any?
        var next: Any?
        do {
            // Each pass rereads the state and decides the next one; the loop repeats the read and
            // the decision until flow.b(current, next) returns true.
            flow = value as u_2
            current = flow.a()
            next = current as n0_2?
            if (next !is f0_2 && next != o0_2.b) {
                if (next !is S.c_2) {
                    // A c0_2 state is left as it is, so b receives the same object as current and
                    // next.
                    if (next !is c0_2) {
                        // An e0_2 state throws IllegalStateException; any other unmatched type
                        // ends in NoWhenBranchMatchedException.
                        if (next is e0_2) {
                            throw IllegalStateException(
                                "This is a bug in DataStore. Please file a bug at: " +
                                        "https://issuetracker.google.com/issues/new?component=907884&" +
                                        "template=1466542"
                            )
                        }
                        throw NoWhenBranchMatchedException()
                    }
                } else {
                    // For S.c_2 the new state wins only with a strictly higher a: current a 3 with
                    // new a 5 gives newState, while new a 3 or 2 keeps the current state.
                    val version = next.a
                    if (newState.a > version) {
                        next = newState
                    }
                }
            } else {
                next = newState
            }
            // Null on either side is swapped for g2.k_2.a_3 before b is called, so b never
            // receives null.
            val nullSymbol = g2.k_2.a_3
            if (current == null) {
                current = nullSymbol
            }
            if (next == null) {
                next = nullSymbol
            }
        } while (!flow.b(current, next))
    }

    /**
     * Reads value as u_2 and casts its a() to n0_2, with no retry and no null handling.
     */
    fun currentState(): n0_2 = (value as u_2).a() as n0_2

    /**
     * A t_2 menu first gets v.j().c(false); the close is then forwarded to f if it is set.
     */
    override fun a(menu: k.i_2, allMenusAreClosing: Boolean) {
        if (menu is t_2) {
            menu.v.j().c(false)
        }
        val callback = (value as l.h).f
        if (callback != null) {
            callback.a(menu, allMenusAreClosing)
        }
    }

    override fun b(menu: k.i_2, item: k.j_2?) {
        val owner = value as k.f_2
        val handler = owner.g
        // A null token clears every pending callback and message on g, before the menu's position
        // in owner.i is looked up by identity.
        handler.removeCallbacksAndMessages(null)
        val infos = owner.i
        val size = infos.size
        var index = 0
        while (true) {
            if (index >= size) {
                index = -1
                break
            }
            if (menu === (infos[index] as k.e_2).b) {
                break
            }
            index++
        }
        // A menu not in the list leaves nothing posted, since everything was already cleared
        // above.
        if (index == -1) {
            return
        }
        // The runnable gets the entry after the match, or null when the match is last: a match at
        // index 2 of 3 entries gives null.
        index++
        val nextInfo = if (index < infos.size) infos[index] as k.e_2 else null
        val runnable = k.d_2(this, nextInfo, item, menu)
        val uptime = SystemClock.uptimeMillis() + 200L
        // Posted with menu as its token, 200 ms from now, so t can cancel it for that menu alone.
        owner.g.postAtTime(runnable, menu, uptime)
    }

    override fun c(menu: k.i_2): Boolean {
        val owner = value as l.h
        // Returns false for owner.d itself without consulting f.
        if (menu === owner.d) {
            return false
        }
        (menu as t_2).w.javaClass
        val callback = owner.f
        if (callback != null) {
            return callback.c(menu)
        }
        return false
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (kind) {
            // Kind 11 delegates to the wrapped B.f_2, passing the collector inside an s_2 with 0.
            11 -> (value as B.f_2).collect(s_2(0, collector))
            else -> {
                // Any other kind must hold the suspend block from the kind-21 constructor;
                // releaseIntercepted sits in finally so it runs on normal end, exception or
                // cancellation alike.
                val safeCollector = g2.l_2(collector, coroutineContext)
                try {
                    (value as suspend (FlowCollector<Any?>) -> Unit).invoke(safeCollector)
                } finally {
                    safeCollector.releaseIntercepted()
                }
            }
        }
    }

    override fun d(): ClipData = (value as ContentInfo).clip

    override fun e(view: View): Boolean {
        val behavior = value as SwipeDismissBehavior<*>
        val canDismiss = behavior.canSwipeDismissView(view)
        var rtl = 0
        if (canDismiss) {
            if (view.layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                rtl = 1
            }
            // Traced: direction 0 in LTR gives +width, 0 in RTL -width, 1 in LTR -width, 1 in RTL
            // +width, and any other direction +width.
            val direction = behavior.c
            // Move the view off towards the side it is dismissed to
            view.offsetLeftAndRight(if (direction == 0 && rtl != 0 || direction == 1 && rtl == 0) -view.width else view.width)
            // Alpha 0 hides the view at its new offset; true tells the caller the dismiss was
            // applied.
            view.alpha = 0.0f
            return true
        }
        return false
    }

    /**
     * Builds the stored ContentInfo.Builder and returns the result as a kind-3 holder inside
     * L.f_2.
     */
    override fun f(): L.f_2 = L.f_2(TaggedHolder((value as ContentInfo.Builder).build()))

    override fun g(code: Int, ex: Serializable?) {
        val tag: String = "ProfileInstaller"
        // Code 9 and any unlisted code map to an empty message.
        val recognizedCode: String = when (code) {
            1 -> "RESULT_INSTALL_SUCCESS"
            2 -> "RESULT_ALREADY_INSTALLED"
            3 -> "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> "RESULT_NOT_WRITABLE"
            5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> "RESULT_IO_EXCEPTION"
            8 -> "RESULT_PARSE_EXCEPTION"
            10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
            11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
            else -> ""
        }
        // Codes 6, 7 and 8 are logged as errors with ex attached, so ex must be a Throwable or
        // null; others go to debug, and every code is then set as the receiver's result code.
        when (code) {
            7,
            8,
            6 -> {
                Log.e(tag, recognizedCode, ex as Throwable?)
            }

            else -> Log.d(tag, recognizedCode)
        }
        (value as ProfileInstallReceiver).setResultCode(code)
    }

    override fun h(callback: R0.b_2) {
        val threadFactory = W.a_2("EmojiCompatInitializer")

        // Core size 0, at most one thread and a 15 s keep-alive; allowCoreThreadTimeOut lets even
        // a core thread end when idle, and the unbounded deque queues further tasks.
        val executor: ThreadPoolExecutor = ThreadPoolExecutor(
            0, 1, 15L, TimeUnit.SECONDS, LinkedBlockingDeque<Runnable>(),
            threadFactory
        )
        executor.allowCoreThreadTimeOut(true)

        // A single task is submitted, built from this holder, the callback, the executor and 0.
        executor.execute(
            W.l_2(
                this,
                callback, executor, 0
            )
        )
    }

    override fun i(): Int = (value as ContentInfo).flags

    override fun j() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun k(): ContentInfo = value as ContentInfo

    /**
     * l and n accept a code and ignore it.
     */
    override fun l(code: Int) {}

    override fun m(extras: Bundle?) {
        (value as ContentInfo.Builder).setExtras(extras)
    }

    override fun n(code: Int) {}

    override fun o(linkUri: Uri?) {
        (value as ContentInfo.Builder).setLinkUri(linkUri)
    }

    override fun p(): Int = (value as ContentInfo).source

    override suspend fun r(transform: suspend (Any?) -> Any?): Any? =
        (value as S.h).r { transform(it) }

    override fun s(): Flow<Any?> = (value as S.h).s()

    override fun t(menu: k.i_2, item: k.j_2?) {
        (value as k.f_2).g.removeCallbacksAndMessages(menu)
    }

    /**
     * Only kinds 3 and 23 have their own text; kind 23 expects value to be a String.
     */
    override fun toString(): String {
        return when (kind) {
            3 -> "ContentInfoCompat{${value as ContentInfo}}"
            23 -> "<${value as String}>"
            else -> super.toString()
        }
    }

    override fun u(flags: Int) {
        (value as ContentInfo.Builder).setFlags(flags)
    }

    /**
     * Defaults for subclasses: no node info, no focus and no handled action.
     */
    open fun createNodeInfo(virtualViewId: Int): M.e_2? {
        return null
    }

    open fun findFocus(focus: Int): M.e_2? {
        return null
    }

    open fun performAction(virtualViewId: Int, action: Int, arguments: Bundle?): Boolean {
        return false
    }

    companion object {
        /**
         * Passes false for the heading flag and selected last, matching obtain's argument order;
         * the result is kind 5.
         */
        @JvmStatic
        fun obtainCollectionItemInfo(
            selected: Boolean,
            rowIndex: Int,
            rowSpan: Int,
            columnIndex: Int,
            columnSpan: Int
        ): TaggedHolder = TaggedHolder(
            5,
            AccessibilityNodeInfo.CollectionItemInfo.obtain(
                rowIndex,
                rowSpan,
                columnIndex,
                columnSpan, false, selected
            )
        )
    }
}
