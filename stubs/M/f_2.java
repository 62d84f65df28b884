// Stand-in for a renamed androidx/kotlinx type of this build (a node provider over the holder's createNodeInfo, findFocus and performAction): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package M;

import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import compat.TaggedHolder;

public class f_2 extends AccessibilityNodeProvider {
    public final TaggedHolder a;

    public f_2(TaggedHolder holder) {
        this.a = holder;
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId) {
        e_2 info = a.createNodeInfo(virtualViewId);
        return info == null ? null : info.a;
    }

    @Override
    public AccessibilityNodeInfo findFocus(int focus) {
        e_2 info = a.findFocus(focus);
        return info == null ? null : info.a;
    }

    @Override
    public boolean performAction(int virtualViewId, int action, Bundle arguments) {
        return a.performAction(virtualViewId, action, arguments);
    }
}
