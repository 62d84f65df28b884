// Stand-in for the renamed Kotlin listOf; hands on to kotlin.collections.CollectionsKt.
package lists;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class Lists {
    private Lists() {}

    public static <T> List<T> of(T[] elements) {
        return CollectionsKt.listOf(elements);
    }
}
