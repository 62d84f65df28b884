// Stand-in for a renamed androidx/kotlinx type of this build (a menu item hover listener): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package l;

public interface m0_2 {
    void b(k.i_2 menu, k.j_2 item);

    void t(k.i_2 menu, k.j_2 item);
}
