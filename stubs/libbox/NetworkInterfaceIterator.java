// Stand-in for sing-box's libbox binding: an iterator of network interfaces.
package libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
