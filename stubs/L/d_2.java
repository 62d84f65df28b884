// Stand-in for a renamed androidx/kotlinx type of this build (the pre-31 ContentInfo builder, clip c and source d; it is its own built content): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package L;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

public final class d_2 implements c_2, e_2 {
    public ClipData c;
    public int d;
    public int flags;
    public Uri linkUri;
    public Bundle extras;

    @Override
    public void o(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void m(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public f_2 f() {
        return new f_2(this);
    }

    @Override
    public void u(int flags) {
        this.flags = flags;
    }

    @Override
    public ClipData d() {
        return c;
    }

    @Override
    public int i() {
        return flags;
    }

    // There is no platform ContentInfo before API 31.
    @Override
    public ContentInfo k() {
        return null;
    }

    @Override
    public int p() {
        return d;
    }
}
