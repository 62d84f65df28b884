// Stand-in for a renamed androidx/kotlinx type of this build (a profile installer diagnostics callback): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package L0;

import java.io.Serializable;

public interface a_2 {
    void g(int code, Serializable data);

    void j();
}
