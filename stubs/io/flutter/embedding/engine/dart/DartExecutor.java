// Stands in for Flutter's engine: io.flutter.embedding.engine.dart.DartExecutor, the engine's BinaryMessenger.
// It also plays the Dart side for a run: invokeFromDart sends a method call on a channel as Dart would,
// and callsTo lists the method calls the app sent to Dart on a channel, in order.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final List<String> sentChannels = new ArrayList<>();
    private final List<Object> sentMessages = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public synchronized void send(String channel, Object message, BinaryReply callback) {
        sentChannels.add(channel);
        sentMessages.add(message);
        if (callback != null) {
            callback.reply(null); // no Dart handler answers
        }
    }

    @Override
    public synchronized void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Dart's side: calls method on the channel; the reply arrives when the app answers (none if no handler). */
    public DartReply invokeFromDart(String channel, String method, Object arguments) {
        BinaryMessageHandler handler;
        synchronized (this) {
            handler = handlers.get(channel);
        }
        DartReply reply = new DartReply();
        if (handler == null) {
            reply.reply(null);
        } else {
            // Handlers get the MethodCall object itself, not encoded bytes as in Flutter.
            handler.onMessage(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** Dart's side: the method calls the app sent on the channel, in order. */
    public synchronized List<MethodCall> callsTo(String channel) {
        List<MethodCall> calls = new ArrayList<>();
        for (int i = 0; i < sentChannels.size(); i++) {
            if (sentChannels.get(i).equals(channel) && sentMessages.get(i) instanceof MethodCall) {
                calls.add((MethodCall) sentMessages.get(i));
            }
        }
        return calls;
    }
}
