// Stand-in for a renamed androidx/kotlinx type of this build (the unexpected state): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package S;

public final class e0_2 extends n0_2 {
    public e0_2(int version) {
        super(version);
    }
}
