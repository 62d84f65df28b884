// Stand-in for a renamed androidx/kotlinx type of this build (a data store state with its version a): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package S;

public abstract class n0_2 {
    public final int a;

    protected n0_2(int version) {
        this.a = version;
    }
}
