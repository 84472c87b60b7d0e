package g7;

import kotlin.text.StringsKt;

/**
 * kotlin.text.StringsKt's number conversions.
 */
public final class t_2 {
    /** toIntOrNull. */
    public static Integer f(String str) {
        return StringsKt.toIntOrNull(str);
    }

    /** toLongOrNull. */
    public static Long h(String str) {
        return StringsKt.toLongOrNull(str);
    }
}
