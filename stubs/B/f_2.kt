// Stand-in for a renamed androidx/kotlinx type of this build (an emoji edit text helper; as a flow it gives the text): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package B

import android.widget.EditText

import kotlinx.coroutines.flow.FlowCollector

class f_2(@JvmField val a: EditText, @JvmField val b: Int) {
    suspend fun collect(collector: FlowCollector<Any?>) {
        collector.emit(a.text.toString())
    }
}
