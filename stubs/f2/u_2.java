// Stand-in for a renamed androidx/kotlinx type of this build (a state flow: value a(), compare-and-set b; null is kept as g2.k_2.a_3): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package f2;

import java.util.concurrent.atomic.AtomicReference;

public final class u_2 {
    private final AtomicReference<Object> state;

    public u_2(Object initial) {
        state = new AtomicReference<>(initial == null ? g2.k_2.a_3 : initial);
    }

    public Object a() {
        Object value = state.get();
        return value == g2.k_2.a_3 ? null : value;
    }

    public boolean b(Object expect, Object update) {
        return state.compareAndSet(expect, update);
    }
}
