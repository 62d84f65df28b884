// Stand-in for a renamed androidx/kotlinx type of this build (a menu presenter: its menu d, its callback f): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package l;

public class h {
    public k.i_2 d;
    public k.o f;
}
