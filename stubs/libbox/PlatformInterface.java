// Stand-in for sing-box's libbox binding: what the engine asks of the platform.
package libbox;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    int openTun(TunOptions options) throws Exception;

    boolean useProcFS();

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;

    boolean usePlatformAutoDetectInterfaceControl();

    void sendNotification(Notification notification) throws Exception;

    StringIterator systemCertificates();

    boolean includeAllNetworks();

    WIFIState readWIFIState();

    void clearDNSCache();

    LocalDNSTransport localDNSTransport();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean underNetworkExtension();
}
