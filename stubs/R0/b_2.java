// Stand-in for a renamed androidx/kotlinx type of this build (an emoji metadata loader callback): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package R0;

public interface b_2 {
    void b(Throwable throwable);
}
