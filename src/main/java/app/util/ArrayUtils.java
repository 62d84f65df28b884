/*
 * Shared empty arrays, plus binary searches over the sorted prefix of int and long arrays. Each
 * search returns a hit's index, or the bitwise complement of the insertion point, so one int
 * reports both outcomes.
 */
package app.util;

import kotlin.jvm.internal.Intrinsics;

public abstract class ArrayUtils {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];

    // Searches the first size elements; returns the index of key, or ~insertionPoint if absent.
    public static final int binarySearchInt(int size, int key, int[] array) {
        // Only the first size entries are searched, and they must be in ascending order. With size
        // 0 the search returns ~0, which is -1.
        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            int midValue = array[mid];
            if (midValue < key) {
                low = mid + 1;
            } else {
                // A value neither less nor greater than key is equal, so this is a hit; with
                // duplicates, any matching index may come back.
                if (midValue <= key) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        // Example: searching 5 in [1,3,7] ends with low = 2 and returns ~2 = -3, and ~(-3) gives
        // back insertion point 2.
        return ~low;
    }

    /**
     * The same search for long values, but the array comes first in the parameter order, unlike
     * binarySearchInt.
     */
    public static final int binarySearchLong(long[] array, int size, long key) {
        Intrinsics.checkNotNullParameter(array, "array");
        int high = size - 1;
        int low = 0;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            long midValue = array[mid];
            if (midValue < key) {
                low = mid + 1;
            } else {
                if (midValue <= key) {
                    return mid;
                }
                high = mid - 1;
            }
        }
        return ~low;
    }
}
