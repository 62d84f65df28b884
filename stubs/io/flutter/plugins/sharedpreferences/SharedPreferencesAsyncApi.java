// Stand-in for the shared_preferences plugin's API: its companion lazily makes one message codec.
package io.flutter.plugins.sharedpreferences;

public interface SharedPreferencesAsyncApi {
    Companion Companion = new Companion();

    final class Companion {
        private Object codec;

        public synchronized Object h() {
            if (codec == null) {
                codec = new Object();
            }
            return codec;
        }
    }
}
