// Stands in for Flutter's engine: io.flutter.plugin.common.BinaryMessenger, the pipe between the app and Dart.
// Messages are carried as objects (a method call, a reply envelope) instead of encoded bytes.
package io.flutter.plugin.common;

/**
 * Flutter also offers send without a callback; here pass null instead.
 */
public interface BinaryMessenger {
    interface BinaryReply {
        void reply(Object reply);
    }

    interface BinaryMessageHandler {
        void onMessage(Object message, BinaryReply reply);
    }

    /** Sends a message to the Dart side on the named channel. */
    void send(String channel, Object message, BinaryReply callback);

    /** Sets (or clears with null) the handler for messages Dart sends on the named channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);
}
