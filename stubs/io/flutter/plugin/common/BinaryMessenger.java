// Stand-in for the Flutter engine's messenger: channels hand it their handlers by name.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);
}
