// Stand-in for a renamed androidx/kotlinx type of this build (hands a payload to a view's receive-content): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package L;

import android.view.ContentInfo;

import compat.TaggedHolder;

public final class Q_2 {
    private Q_2() {}

    // Returns what the view left, or null when it took all.
    public static f_2 f(l.r_2 view, f_2 payload) {
        ContentInfo remaining = view.performReceiveContent(payload.a.k());
        return remaining == null ? null : new f_2(new TaggedHolder(remaining));
    }
}
