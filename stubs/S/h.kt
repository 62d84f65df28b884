// Stand-in for a renamed androidx/kotlinx type of this build (a data store): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package S

interface h {
    suspend fun r(transform: suspend (Any?) -> Any?): Any?

    fun s(): f2.d_2
}
