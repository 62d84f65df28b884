// Stand-in for a renamed androidx/kotlinx type of this build (the API 25 input content info, over the platform's): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package N;

import android.content.ClipDescription;
import android.net.Uri;
import android.view.inputmethod.InputContentInfo;

public final class g_2 implements i_2 {
    public final InputContentInfo a;

    public g_2(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.a = new InputContentInfo(contentUri, description, linkUri);
    }

    @Override
    public void a() {
        a.requestPermission();
    }

    @Override
    public Uri b() {
        return a.getLinkUri();
    }

    @Override
    public ClipDescription c() {
        return a.getDescription();
    }

    @Override
    public Object e() {
        return a;
    }

    @Override
    public Uri f() {
        return a.getContentUri();
    }
}
