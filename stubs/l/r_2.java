// Stand-in for a renamed androidx/kotlinx type of this build (an edit text that receives content): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package l;

import android.content.Context;
import android.widget.EditText;

public class r_2 extends EditText {
    public r_2(Context context) {
        super(context);
    }
}
