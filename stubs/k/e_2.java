// Stand-in for a renamed androidx/kotlinx type of this build (a cascading menu's entry with its menu b): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package k;

public class e_2 {
    public final i_2 b;

    public e_2(i_2 menu) {
        this.b = menu;
    }
}
