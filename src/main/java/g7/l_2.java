package g7;

import java.io.IOException;
import java.util.List;

/**
 * Static entry points that pass every argument unchanged to v_2, u_2, t_2, n_2 or m_2 and return
 * the callee's result. No logic of their own lives here, so behaviour changes belong in those
 * classes.
 */
public final class l_2 extends x_2 {
    /**
     * mask and marker are passed through exactly as given. Their meaning is decided by the callee,
     * not here.
     */
    public static int E(CharSequence text, char ch, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return v_2.E(text, ch, startIndex, ignoreCase, mask, marker);
    }

    public static int F(CharSequence text, String str, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return v_2.F(text, str, startIndex, ignoreCase, mask, marker);
    }

    public static int K(CharSequence text, String str, int startIndex, boolean ignoreCase, int mask, Object marker) {
        return v_2.K(text, str, startIndex, ignoreCase, mask, marker);
    }

    public static String T(String str, CharSequence other) {
        return v_2.T(str, other);
    }

    /**
     * The List return types are raw. The element type is whatever v_2.Y and v_2.Z produce, so
     * callers cast on read.
     */
    public static List Y(CharSequence text, char[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return v_2.Y(text, delimiters, ignoreCase, limit, mask, marker);
    }

    public static List Z(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return v_2.Z(text, delimiters, ignoreCase, limit, mask, marker);
    }

    /**
     * Declares IOException because appending to an Appendable can fail. Any such failure in m_2.a
     * reaches the caller unchanged.
     */
    public static void a(Appendable appendable, Object element, kotlin.jvm.functions.Function1 transform) throws IOException {
        m_2.a(appendable, element, transform);
    }

    public static String e(String str) {
        return n_2.e(str);
    }

    /**
     * The results are boxed Integer and Long exactly as t_2 returns them, so unboxing must allow
     * for null.
     */
    public static Integer f(String str) {
        return t_2.f(str);
    }

    public static Long h(String str) {
        return t_2.h(str);
    }

    public static String h0(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return v_2.h0(str, delimiter, missingDelimiterValue, mask, marker);
    }

    public static String i0(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        return v_2.i0(str, delimiter, missingDelimiterValue, mask, marker);
    }

    public static boolean k(String str, String other, boolean ignoreCase, int mask, Object marker) {
        return u_2.k(str, other, ignoreCase, mask, marker);
    }

    public static String k0(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return v_2.k0(str, delimiter, missingDelimiterValue, mask, marker);
    }

    public static boolean l(String str, String other, boolean ignoreCase) {
        return u_2.l(str, other, ignoreCase);
    }

    public static boolean m(CharSequence text) {
        return u_2.m(text);
    }

    public static String n0(String str, char delimiter, String missingDelimiterValue, int mask, Object marker) {
        return v_2.n0(str, delimiter, missingDelimiterValue, mask, marker);
    }

    public static String o0(String str, String delimiter, String missingDelimiterValue, int mask, Object marker) {
        return v_2.o0(str, delimiter, missingDelimiterValue, mask, marker);
    }

    public static CharSequence p0(CharSequence text) {
        return v_2.p0(text);
    }

    public static String q(String str, char oldChar, char newChar, boolean ignoreCase, int mask, Object marker) {
        return u_2.q(str, oldChar, newChar, ignoreCase, mask, marker);
    }

    public static String r(String str, String oldValue, String newValue, boolean ignoreCase, int mask, Object marker) {
        return u_2.r(str, oldValue, newValue, ignoreCase, mask, marker);
    }

    public static boolean t(String str, String other, boolean ignoreCase, int mask, Object marker) {
        return u_2.t(str, other, ignoreCase, mask, marker);
    }

    public static boolean w(CharSequence text, CharSequence other, boolean ignoreCase, int mask, Object marker) {
        return v_2.w(text, other, ignoreCase, mask, marker);
    }
}
