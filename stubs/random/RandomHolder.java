// Stand-in for the renamed Kotlin default Random; hands on to the JDK's ThreadLocalRandom.
package random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class RandomHolder {
    public static final RandomHolder DEFAULT = new RandomHolder();

    private RandomHolder() {}

    public Random generator() {
        return ThreadLocalRandom.current();
    }
}
