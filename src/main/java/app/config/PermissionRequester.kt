/*
 * Sends the user to the system settings page for this app; the package URI built from the
 * activity's own package name picks which app.
 */
package app.config

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Opens the app's own details page in the system settings, where its permissions are changed. */
class PermissionRequester {

    fun request(activity: Activity) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.fromParts("package", activity.packageName, null)
        activity.startActivity(intent)
    }
}
