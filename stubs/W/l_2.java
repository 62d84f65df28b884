// Stand-in for a renamed androidx/kotlinx type of this build (the emoji metadata loader run: this build has no emoji font provider, so it reports the failure): only what compat.TaggedHolder and plugin.VpnMethodHandler use.
package W;

import java.util.concurrent.ThreadPoolExecutor;

public final class l_2 implements Runnable {
    public final Object loader;
    public final R0.b_2 callback;
    public final ThreadPoolExecutor executor;
    public final int kind;

    public l_2(Object loader, R0.b_2 callback, ThreadPoolExecutor executor, int kind) {
        this.loader = loader;
        this.callback = callback;
        this.executor = executor;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            callback.b(new IllegalStateException("EmojiCompat font provider not available on this device."));
        } finally {
            executor.shutdown();
        }
    }
}
