// Stand-in for the renamed Kotlin empty list: an immutable list with no elements.
package lists;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class Constants extends AbstractList<Object> implements RandomAccess {
    public static final Constants EMPTY = new Constants();

    private Constants() {}

    @Override
    public Object get(int index) {
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + ".");
    }

    @Override
    public int size() {
        return 0;
    }
}
