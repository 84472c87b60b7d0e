package g7;

import kotlin.text.StringsKt;

/**
 * kotlin.text.StringsKt's indent part.
 */
public final class n_2 {
    /** trimIndent. */
    public static String e(String str) {
        return StringsKt.trimIndent(str);
    }
}
