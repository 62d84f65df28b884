// Stand-in for a renamed androidx/kotlinx type of this build (a when without a matching branch): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package E0;

public final class a_2 extends RuntimeException {
}
