// Stand-in for a renamed androidx/kotlinx type of this build (a menu item): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package k;

public class j_2 {
}
