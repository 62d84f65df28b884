// Stand-in for a renamed androidx/kotlinx type of this build (a safe collector, unusable once released): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package g2

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.flow.FlowCollector

class l_2(@JvmField val collector: FlowCollector<Any?>, @JvmField val collectContext: CoroutineContext) : FlowCollector<Any?> {
    private var released = false

    override suspend fun emit(value: Any?) {
        check(!released) { "Flow collector used after it was released" }
        collector.emit(value)
    }

    fun releaseIntercepted() {
        released = true
    }
}
