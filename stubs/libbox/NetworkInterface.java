// Stand-in for sing-box's libbox binding: one interface as the platform reports it.
package libbox;

public class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public StringIterator addresses;
    public int flags;
}
