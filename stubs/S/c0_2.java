// Stand-in for a renamed androidx/kotlinx type of this build (the final state): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package S;

public final class c0_2 extends n0_2 {
    public c0_2(int version) {
        super(version);
    }
}
