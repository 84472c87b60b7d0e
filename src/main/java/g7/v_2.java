package g7;

import java.util.List;
import kotlin.text.StringsKt;

/**
 * kotlin.text.StringsKt's string part. The methods taking mask are Kotlin's default-argument
 * bridges: bit 1 << i set means the i-th parameter after the receiver takes its default.
 */
public final class v_2 {
    /** indexOf(Char) (lastIndexOf shares the signature). */
    public static int E(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) startIndex = 0;
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.indexOf(text, ch, startIndex, ignoreCase);
    }

    /** indexOf(String) (lastIndexOf shares the signature). */
    public static int F(CharSequence text, String str, int startIndex, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) startIndex = 0;
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.indexOf(text, str, startIndex, ignoreCase);
    }

    /** lastIndexOf(String) (indexOf shares the signature). */
    public static int K(CharSequence text, String str, int startIndex, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) startIndex = StringsKt.getLastIndex(text);
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.lastIndexOf(text, str, startIndex, ignoreCase);
    }

    /** removePrefix (removeSuffix and removeSurrounding share the signature). */
    public static String T(String str, CharSequence other) {
        return StringsKt.removePrefix(str, other);
    }

    /** split(vararg Char). */
    public static List<String> Y(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        if ((mask & 4) != 0) limit = 0;
        return StringsKt.split(text, delimiters, ignoreCase, limit);
    }

    /** split(vararg String). */
    public static List<String> Z(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        if ((mask & 4) != 0) limit = 0;
        return StringsKt.split(text, delimiters, ignoreCase, limit);
    }

    /** substringAfter(Char) (substringBefore, substringAfterLast and substringBeforeLast share the signature). */
    public static String h0(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        if ((mask & 2) != 0) missingDelimiterValue = str;
        return StringsKt.substringAfter(str, delimiter, missingDelimiterValue);
    }

    /** substringAfter(String) (substringBefore, substringAfterLast and substringBeforeLast share the signature). */
    public static String i0(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        if ((mask & 2) != 0) missingDelimiterValue = str;
        return StringsKt.substringAfter(str, delimiter, missingDelimiterValue);
    }

    /** substringAfterLast(Char) (substringAfter, substringBefore and substringBeforeLast share the signature). */
    public static String k0(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        if ((mask & 2) != 0) missingDelimiterValue = str;
        return StringsKt.substringAfterLast(str, delimiter, missingDelimiterValue);
    }

    /** substringBefore(Char) (substringAfter, substringAfterLast and substringBeforeLast share the signature). */
    public static String n0(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        if ((mask & 2) != 0) missingDelimiterValue = str;
        return StringsKt.substringBefore(str, delimiter, missingDelimiterValue);
    }

    /** substringBefore(String) (substringAfter, substringAfterLast and substringBeforeLast share the signature). */
    public static String o0(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        if ((mask & 2) != 0) missingDelimiterValue = str;
        return StringsKt.substringBefore(str, delimiter, missingDelimiterValue);
    }

    /** trim (trimStart and trimEnd share the signature). */
    public static CharSequence p0(CharSequence text) {
        return StringsKt.trim(text);
    }

    /** contains(CharSequence) (endsWith and startsWith share the signature). */
    public static boolean w(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.contains(text, other, ignoreCase);
    }
}
