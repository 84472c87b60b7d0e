package g7;

import kotlin.text.StringsKt;

/**
 * kotlin.text.StringsKt's JVM string part. The methods taking mask are Kotlin's default-argument
 * bridges: bit 1 << i set means the i-th parameter after the receiver takes its default.
 */
public final class u_2 {
    /** endsWith (startsWith and equals share the signature). */
    public static boolean k(String str, String other, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.endsWith(str, other, ignoreCase);
    }

    /** equals (endsWith and startsWith share the signature). */
    public static boolean l(String str, String other, boolean ignoreCase) {
        return StringsKt.equals(str, other, ignoreCase);
    }

    /** isBlank. */
    public static boolean m(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    /** replace(Char, Char). */
    public static String q(String str, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.replace(str, oldChar, newChar, ignoreCase);
    }

    /** replace(String, String). */
    public static String r(String str, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.replace(str, oldValue, newValue, ignoreCase);
    }

    /** startsWith (endsWith and equals share the signature). */
    public static boolean t(String str, String other, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.startsWith(str, other, ignoreCase);
    }
}
