// Stand-in for a renamed androidx/kotlinx type of this build (the read failure state): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package S;

public final class f0_2 extends n0_2 {
    public f0_2(int version) {
        super(version);
    }
}
