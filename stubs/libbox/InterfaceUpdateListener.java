// Stand-in for sing-box's libbox binding: told of each change of the default interface.
package libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
