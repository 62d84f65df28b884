// Stand-in for a renamed androidx/kotlinx type of this build (a ContentInfo builder): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package L;

import android.net.Uri;
import android.os.Bundle;

public interface c_2 {
    void o(Uri linkUri);

    void m(Bundle extras);

    f_2 f();

    void u(int flags);
}
