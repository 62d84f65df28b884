// Stand-in for a renamed androidx/kotlinx type of this build (a code callback): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package h0;

public interface d_2 {
    void l(int code);
}
