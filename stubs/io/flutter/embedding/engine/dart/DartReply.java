// Stands in for Flutter's engine: what the Dart side receives for one method call it made
// (Flutter's method-codec envelope: success value, error, or not implemented).
package io.flutter.embedding.engine.dart;

import java.util.List;

import io.flutter.plugin.common.BinaryMessenger;

public final class DartReply implements BinaryMessenger.BinaryReply {
    private boolean answered;
    private List<?> envelope;

    /**
     * Flutter's BinaryReply.reply takes an encoded ByteBuffer; here the reply is the envelope list
     * itself, or null for not implemented.
     */
    @Override
    public synchronized void reply(Object reply) {
        answered = true;
        envelope = (List<?>) reply;
    }

    public synchronized boolean isAnswered() {
        return answered;
    }

    public synchronized boolean isNotImplemented() {
        return answered && envelope == null;
    }

    public synchronized boolean isError() {
        return envelope != null && envelope.size() == 3;
    }

    /** The success value. */
    public synchronized Object getResult() {
        return envelope != null && envelope.size() == 1 ? envelope.get(0) : null;
    }

    public synchronized String getErrorCode() {
        return isError() ? (String) envelope.get(0) : null;
    }

    public synchronized String getErrorMessage() {
        return isError() ? (String) envelope.get(1) : null;
    }
}
