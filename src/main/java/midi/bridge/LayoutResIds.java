/*
 * Holds one fixed compile-time int constant, named as a layout resource id.
 */
package midi.bridge;

public final class LayoutResIds {

	public static final int layoutId = 2131492921;
}
