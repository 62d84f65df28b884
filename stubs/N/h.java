// Stand-in for a renamed androidx/kotlinx type of this build (the pre-25 input content info): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package N;

import android.content.ClipDescription;
import android.net.Uri;

public final class h implements i_2 {
    private final Uri contentUri;
    private final ClipDescription description;
    private final Uri linkUri;

    public h(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.contentUri = contentUri;
        this.description = description;
        this.linkUri = linkUri;
    }

    @Override
    public void a() {}

    @Override
    public Uri b() {
        return linkUri;
    }

    @Override
    public ClipDescription c() {
        return description;
    }

    @Override
    public Object e() {
        return null;
    }

    @Override
    public Uri f() {
        return contentUri;
    }
}
