// Stand-in for a renamed androidx/kotlinx type of this build (an accessibility node info wrapper of a): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package M;

import android.view.accessibility.AccessibilityNodeInfo;

public final class e_2 {
    public final AccessibilityNodeInfo a;

    public e_2(AccessibilityNodeInfo info) {
        this.a = info;
    }
}
