/*
 * Shows a short toast of a string resource through the app-wide AppContext.context.
 */
package util;

import android.widget.Toast;

import app.common.AppContext;

public class ToastUtils {
    public static void show(int stringRes) {
        Toast.makeText(AppContext.context, stringRes, Toast.LENGTH_SHORT).show();
    }
}
