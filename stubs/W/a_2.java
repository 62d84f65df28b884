// Stand-in for a renamed androidx/kotlinx type of this build (a thread factory of named threads): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package W;

import java.util.concurrent.ThreadFactory;

public final class a_2 implements ThreadFactory {
    private final String name;

    public a_2(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new Thread(runnable, name);
    }
}
