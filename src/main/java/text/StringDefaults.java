/*
 * Each method overwrites the parameters whose mask bit is set with the Kotlin default, then calls
 * the StringsKt function with every value, so a flagged argument's passed value is dropped. marker
 * is never read, and bit 1 is never tested because no first parameter has a default.
 */
package text;

import java.util.List;
import kotlin.text.StringsKt;

/**
 * Kotlin's default-argument bridges for kotlin.text.StringsKt: bit 1 << i of mask set means the
 * i-th parameter after the receiver takes its default.
 */
public final class StringDefaults {
    public static int indexOf(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // For example, mask 6 with startIndex 5 and ignoreCase true searches from 0 without
        // ignoring case; mask 4 keeps the 5.
        if ((mask & 2) != 0) startIndex = 0;
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.indexOf(text, ch, startIndex, ignoreCase);
    }

    public static int indexOf(CharSequence text, String str, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // Same rules as the char overload; the result is -1 when the string does not occur.
        if ((mask & 2) != 0) startIndex = 0;
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.indexOf(text, str, startIndex, ignoreCase);
    }

    public static int lastIndexOf(CharSequence text, String str, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // The default start is the last index, e.g. 2 for "abc", so the search covers the whole
        // text; empty text gives -1.
        if ((mask & 2) != 0) startIndex = StringsKt.getLastIndex(text);
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.lastIndexOf(text, str, startIndex, ignoreCase);
    }

    public static List<String> split(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        // A limit of 0 means no limit, so "a,b,c" split on ',' with mask 4 gives three parts.
        if ((mask & 4) != 0) limit = 0;
        return StringsKt.split(text, delimiters, ignoreCase, limit);
    }

    public static List<String> split(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        if ((mask & 4) != 0) limit = 0;
        return StringsKt.split(text, delimiters, ignoreCase, limit);
    }

    public static String substringAfter(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        // The default gives back str itself when the delimiter is absent: "key" after '=' stays
        // "key", while "a=b" gives "b".
        if ((mask & 2) != 0) missingDelimiterValue = str;
        return StringsKt.substringAfter(str, delimiter, missingDelimiterValue);
    }

    public static String substringAfter(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        if ((mask & 2) != 0) missingDelimiterValue = str;
        return StringsKt.substringAfter(str, delimiter, missingDelimiterValue);
    }

    public static String substringAfterLast(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        if ((mask & 2) != 0) missingDelimiterValue = str;
        // Uses the last delimiter: "a.b.c" after '.' gives "c".
        return StringsKt.substringAfterLast(str, delimiter, missingDelimiterValue);
    }

    public static String substringBefore(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        if ((mask & 2) != 0) missingDelimiterValue = str;
        // Takes the text up to the first delimiter: "a=b=c" gives "a".
        return StringsKt.substringBefore(str, delimiter, missingDelimiterValue);
    }

    public static String substringBefore(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        if ((mask & 2) != 0) missingDelimiterValue = str;
        return StringsKt.substringBefore(str, delimiter, missingDelimiterValue);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        // Only ignoreCase has a default here, so bit 2 is the only one read.
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static boolean endsWith(String str, String other, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.endsWith(str, other, ignoreCase);
    }

    public static String replace(String str, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        // ignoreCase is the third parameter after the receiver, hence bit 4 rather than 2.
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.replace(str, oldChar, newChar, ignoreCase);
    }

    public static String replace(String str, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 4) != 0) ignoreCase = false;
        return StringsKt.replace(str, oldValue, newValue, ignoreCase);
    }

    public static boolean startsWith(String str, String other, boolean ignoreCase, int mask, Object marker) {
        if ((mask & 2) != 0) ignoreCase = false;
        return StringsKt.startsWith(str, other, ignoreCase);
    }
}
