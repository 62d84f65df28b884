// Stand-in for a renamed androidx/kotlinx type of this build (a menu: root j(), close c()): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package k;

public class i_2 {
    public boolean closed;

    public i_2 j() {
        return this;
    }

    public void c(boolean allMenusAreClosing) {
        closed = true;
    }
}
