// Stand-in for a renamed androidx/kotlinx type of this build (a result callback): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package l;

public interface F_2 {
    void n(int code);
}
