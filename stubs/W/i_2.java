// Stand-in for a renamed androidx/kotlinx type of this build (an emoji metadata loader): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package W;

public interface i_2 {
    void h(R0.b_2 callback);
}
