// Stand-in for a renamed androidx/kotlinx type of this build (a menu presenter callback): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package k;

public interface o {
    void a(i_2 menu, boolean allMenusAreClosing);

    boolean c(i_2 menu);
}
