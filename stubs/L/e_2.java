// Stand-in for a renamed androidx/kotlinx type of this build (a wrapped ContentInfo): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package L;

import android.content.ClipData;
import android.view.ContentInfo;

public interface e_2 {
    ClipData d();

    int i();

    ContentInfo k();

    int p();
}
