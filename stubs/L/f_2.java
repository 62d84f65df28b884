// Stand-in for a renamed androidx/kotlinx type of this build (the ContentInfo compat wrapper of a): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package L;

public final class f_2 {
    public final e_2 a;

    public f_2(e_2 content) {
        this.a = content;
    }
}
