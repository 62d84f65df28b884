// Stand-in for a renamed androidx/kotlinx type of this build (the uninitialized state, instance b): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package S;

public final class o0_2 extends n0_2 {
    public static final o0_2 b = new o0_2();

    private o0_2() {
        super(-1);
    }
}
