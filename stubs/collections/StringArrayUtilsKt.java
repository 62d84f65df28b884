// Stand-in for the renamed Kotlin Array.toList; hands on to kotlin.collections.ArraysKt.
package collections;

import java.util.List;

import kotlin.collections.ArraysKt;

public final class StringArrayUtilsKt {
    private StringArrayUtilsKt() {}

    public static List<String> toList(String[] array) {
        return ArraysKt.toList(array);
    }
}
