/*
 * A static Java front for Kotlin string functions: calls that carry a mask and marker go to
 * StringDefaults, which applies the defaults, and the rest call StringsKt directly.
 */
package text;

import java.io.IOException;
import java.util.List;
import kotlin.text.StringsKt;

/**
 * Static entry points that pass every argument unchanged to StringDefaults or
 * kotlin.text.StringsKt and return the callee's result. No logic of their own lives here, so
 * behaviour changes belong in those classes.
 */
public final class StringUtils {
    /**
     * mask and marker are passed through exactly as given. Their meaning is decided by the callee,
     * not here.
     */
    public static int indexOf(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // For example, indexOf("abcabc", 'c', 4, false, 0, null) searches from index 4 and returns
        // 5.
        return StringDefaults.indexOf(text, ch, startIndex, ignoreCase, mask, marker);
    }

    public static int indexOf(CharSequence text, String str, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // Returns the index where the whole string starts, or -1 when it is absent.
        return StringDefaults.indexOf(text, str, startIndex, ignoreCase, mask, marker);
    }

    public static int lastIndexOf(CharSequence text, String str, int startIndex, boolean ignoreCase, int mask, Object marker) {
        // Searches backward from startIndex, so a match must begin at or before it.
        return StringDefaults.lastIndexOf(text, str, startIndex, ignoreCase, mask, marker);
    }

    public static String removePrefix(String str, CharSequence other) {
        // Returns str unchanged unless it starts with other: "v1.2" minus "v" gives "1.2".
        return StringsKt.removePrefix(str, other);
    }

    /**
     * The List return types are raw. The element type is whatever StringDefaults.split produces, so
     * callers cast on read.
     */
    public static List split(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringDefaults.split(text, delimiters, ignoreCase, limit, mask, marker);
    }

    public static List split(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        // Empty text gives a list holding one empty string.
        return StringDefaults.split(text, delimiters, ignoreCase, limit, mask, marker);
    }

    /**
     * Declares IOException because appending to an Appendable can fail. Any such failure in
     * StringsKt.appendElement reaches the caller unchanged.
     */
    public static void appendElement(Appendable appendable, Object element, kotlin.jvm.functions.Function1 transform) throws IOException {
        StringsKt.appendElement(appendable, element, transform);
    }

    public static String trimIndent(String str) {
        // Drops the first and last lines when they are blank and removes the smallest common
        // indent from the remaining lines.
        return StringsKt.trimIndent(str);
    }

    /**
     * The results are boxed Integer and Long exactly as StringsKt returns them, so unboxing must allow
     * for null.
     */
    public static Integer toIntOrNull(String str) {
        // For example, "42" gives 42, while "4x" and "2147483648", which overflows Int, give null.
        return StringsKt.toIntOrNull(str);
    }

    public static Long toLongOrNull(String str) {
        // Same parsing for Long; a leading '-' or '+' is accepted.
        return StringsKt.toLongOrNull(str);
    }

    public static String substringAfter(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return StringDefaults.substringAfter(str, delimiter, missingDelimiterValue, mask, marker);
    }

    public static String substringAfter(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        // With a string delimiter, "a::b::c" after "::" gives "b::c".
        return StringDefaults.substringAfter(str, delimiter, missingDelimiterValue, mask, marker);
    }

    public static boolean endsWith(String str, String other, boolean ignoreCase, int mask, Object marker) {
        // Checks the tail only; an empty other always matches.
        return StringDefaults.endsWith(str, other, ignoreCase, mask, marker);
    }

    public static String substringAfterLast(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        // Splits at the last occurrence, so "dir/sub/file" after '/' gives "file".
        return StringDefaults.substringAfterLast(str, delimiter, missingDelimiterValue, mask, marker);
    }

    public static boolean equals(String str, String other, boolean ignoreCase) {
        // Two nulls count as equal; with ignoreCase, "Ab" equals "aB".
        return StringsKt.equals(str, other, ignoreCase);
    }

    public static boolean isBlank(CharSequence text) {
        // True for empty text and for text made only of whitespace, such as spaces and tabs.
        return StringsKt.isBlank(text);
    }

    public static String substringBefore(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        // Returns the text before the first occurrence; with the default, an absent delimiter
        // returns str whole.
        return StringDefaults.substringBefore(str, delimiter, missingDelimiterValue, mask, marker);
    }

    public static String substringBefore(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        return StringDefaults.substringBefore(str, delimiter, missingDelimiterValue, mask, marker);
    }

    public static CharSequence trim(CharSequence text) {
        // Removes whitespace, as Char.isWhitespace judges it, from both ends; the result type is
        // CharSequence, not String.
        return StringsKt.trim(text);
    }

    public static String replace(String str, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        // Replaces every occurrence of the char, not only the first.
        return StringDefaults.replace(str, oldChar, newChar, ignoreCase, mask, marker);
    }

    public static String replace(String str, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        // Replaces non-overlapping occurrences left to right, so replacing "aa" with "b" in "aaa"
        // gives "ba".
        return StringDefaults.replace(str, oldValue, newValue, ignoreCase, mask, marker);
    }

    public static boolean startsWith(String str, String other, boolean ignoreCase, int mask, Object marker) {
        // Tests the head only; an empty other always matches.
        return StringDefaults.startsWith(str, other, ignoreCase, mask, marker);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        // other may be any CharSequence, such as a StringBuilder.
        return StringDefaults.contains(text, other, ignoreCase, mask, marker);
    }
}
