/*
 * Default MidiHandler: send has an empty body, so nothing is sent or thrown.
 */
package midi;

/**
 * A MIDI output; transports override send. The plain output has no transport and drops the message.
 */
public class MidiOutput implements MidiHandler {
    @Override
    public void send(MidiMessage message) {
    }
}
