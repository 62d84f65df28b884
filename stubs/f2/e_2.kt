// Stand-in for a renamed androidx/kotlinx type of this build (a flow collector): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package f2

fun interface e_2 {
    suspend fun emit(value: Any?)
}
