package g7;

import java.io.IOException;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * kotlin.text.StringsKt's Appendable part.
 */
public final class m_2 {
    /** appendElement. */
    public static void a(Appendable appendable, Object element, Function1 transform) throws IOException {
        StringsKt.appendElement(appendable, element, transform);
    }
}
