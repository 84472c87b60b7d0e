/*
 * Groups two fixed compile-time int constants, named as BLE label and button resource ids.
 */
package midi.bridge;

public final class BleResourceIds {

	public static final int bleLabelId = 2131296770;

	public static final int bleButtonId = 2131296771;
}
