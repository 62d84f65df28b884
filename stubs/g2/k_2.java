// Stand-in for a renamed androidx/kotlinx type of this build (the null symbol a_3): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package g2;

public final class k_2 {
    public static final Object a_3 = new Object();

    private k_2() {}
}
