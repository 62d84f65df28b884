// Stand-in for a renamed androidx/kotlinx type of this build (a flow): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package f2

interface d_2 {
    suspend fun collect(collector: e_2)
}
