// Stand-in for a renamed androidx/kotlinx type of this build (an input content info): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package N;

import android.content.ClipDescription;
import android.net.Uri;

public interface i_2 {
    void a();

    Uri b();

    ClipDescription c();

    Object e();

    Uri f();
}
