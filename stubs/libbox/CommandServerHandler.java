// Stand-in for sing-box's libbox binding: what the command server asks of the service.
package libbox;

public interface CommandServerHandler {
    void writeDebugMessage(String message);

    void serviceReload() throws Exception;

    void serviceStop() throws Exception;

    SystemProxyStatus getSystemProxyStatus();

    void setSystemProxyEnabled(boolean enabled) throws Exception;
}
