// Stand-in for a renamed androidx/kotlinx type of this build (a sub-menu of parent v for item w): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package k;

public class t_2 extends i_2 {
    public final i_2 v;
    public final j_2 w;

    public t_2(i_2 parent, j_2 item) {
        this.v = parent;
        this.w = item;
    }

    @Override
    public i_2 j() {
        return v.j();
    }
}
