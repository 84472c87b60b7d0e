// Stands in for Flutter's engine: io.flutter.plugin.common.MethodChannel, method calls by name over a BinaryMessenger.
// Replies travel as envelopes like Flutter's method codec: a one-element list for success,
// a [code, message, details] list for an error, null for not implemented.
package io.flutter.plugin.common;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Calls a method on the Dart side of this channel. */
    public void invokeMethod(String method, Object arguments) {
        // Dart's reply is dropped, as with Flutter's two-argument invokeMethod; Flutter's
        // three-argument overload taking a Result is absent here.
        messenger.send(name, new MethodCall(method, arguments), null);
    }

    public void setMethodCallHandler(final MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (message, reply) -> {
            try {
                handler.onMethodCall((MethodCall) message, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(Collections.singletonList(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(Arrays.asList(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e("MethodChannel#" + name, "Failed to handle method call", e);
                reply.reply(Arrays.asList("error", e.getMessage(), Log.getStackTraceString(e)));
            }
        });
    }
}
