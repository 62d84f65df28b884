// Stand-in for the renamed Kotlin mapOf; hands on to kotlin.collections.MapsKt.
package collections;

import java.util.Map;

import kotlin.collections.MapsKt;

import tuples.Pair;

public final class MapUtilsKt {
    private MapUtilsKt() {}

    public static Map<Object, Object> toMap(Pair... pairs) {
        kotlin.Pair<?, ?>[] converted = new kotlin.Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            converted[i] = new kotlin.Pair<>(pairs[i].first, pairs[i].second);
        }
        return MapsKt.mapOf((kotlin.Pair<Object, Object>[]) converted);
    }
}
