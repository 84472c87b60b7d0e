/*
 * Holds fixed integer resource ids for three theme attributes as compile-time constants.
 */
package ui.resources;

public final class AttrIds {

    public static final int attrColorPrimary = 2130968622;
    public static final int attrColorAccent = 2130969084;
    public static final int attrSelectableBackground = 2130969273;
}
