// Stand-in for sing-box's libbox binding: an iterator of strings.
package libbox;

public interface StringIterator {
    boolean hasNext();

    int len();

    String next();
}
