// Stand-in for a renamed androidx/kotlinx type of this build (the delayed hover runnable: it closes the next entry's menu): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package k;

public class d_2 implements Runnable {
    public final Object owner;
    public final e_2 next;
    public final j_2 item;
    public final i_2 menu;

    public d_2(Object owner, e_2 next, j_2 item, i_2 menu) {
        this.owner = owner;
        this.next = next;
        this.item = item;
        this.menu = menu;
    }

    @Override
    public void run() {
        if (next != null) {
            next.b.c(false);
        }
    }
}
