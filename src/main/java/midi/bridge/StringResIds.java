/*
 * Holds one fixed compile-time int constant, named as a string resource id.
 */
package midi.bridge;

public final class StringResIds {

	public static final int stringId = 2131886314;
}
