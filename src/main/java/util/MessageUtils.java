/*
 * Keeps at most one non-cancellable progress dialog. show closes the previous dialog before
 * opening a new one, and dismiss closes the dialog and forgets it, so a second dismiss does
 * nothing.
 */
package util;

import android.app.ProgressDialog;
import android.content.Context;

/** The progress message shown while a file is parsed; one at a time. */
public class MessageUtils {

    private static ProgressDialog dialog;

    public static void show(Context context, String text) {
        dismiss();
        dialog = new ProgressDialog(context);
        dialog.setMessage(text);
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
