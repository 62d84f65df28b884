// Stand-in for a renamed androidx/kotlinx type of this build (a cascading menu: handler g, entries i): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package k;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

public class f_2 {
    public final Handler g;
    public final List<e_2> i = new ArrayList<>();

    public f_2(Handler handler) {
        this.g = handler;
    }
}
