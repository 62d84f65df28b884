// Stand-in for a renamed androidx/kotlinx type of this build (a collector handing each value on): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package S

class s_2(@JvmField val kind: Int, @JvmField val downstream: f2.e_2) : f2.e_2 {
    override suspend fun emit(value: Any?) = downstream.emit(value)
}
