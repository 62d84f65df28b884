// Stand-in for a renamed androidx/kotlinx type of this build (a collector handing each value on): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package S

import kotlinx.coroutines.flow.FlowCollector

class s_2(@JvmField val kind: Int, @JvmField val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) = downstream.emit(value)
}
