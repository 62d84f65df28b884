// Stand-in for a renamed androidx/kotlinx type of this build (an accessibility view command): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package M;

import android.view.View;

public interface o {
    boolean e(View view);
}
