// Stand-in for a renamed androidx/kotlinx type of this build (an emoji text view helper): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package Y;

import android.widget.TextView;

public final class g_2 {
    public final TextView a;

    public g_2(TextView view) {
        this.a = view;
    }
}
