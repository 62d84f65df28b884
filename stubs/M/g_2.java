// Stand-in for a renamed androidx/kotlinx type of this build (the API 26 node provider): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package M;

import compat.TaggedHolder;

public class g_2 extends f_2 {
    public g_2(TaggedHolder holder) {
        super(holder);
    }
}
