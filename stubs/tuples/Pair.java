// Stand-in for the renamed Kotlin Pair: two values, handed on to kotlin.Pair by MapUtilsKt.
package tuples;

public final class Pair {
    public final Object first;
    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
