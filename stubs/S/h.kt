// Stand-in for a renamed androidx/kotlinx type of this build (a data store): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package S

import kotlinx.coroutines.flow.Flow

interface h {
    suspend fun r(transform: suspend (Any?) -> Any?): Any?

    fun s(): Flow<Any?>
}
