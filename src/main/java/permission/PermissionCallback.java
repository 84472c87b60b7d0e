/*
 * For each PermissionRequester.request exactly one of these methods is called; the flag in
 * onDenied tells whether the system would show a rationale.
 */
package permission;

public interface PermissionCallback {
    void onGranted();

    /** Some permissions were refused but may be asked again. */
    void onDenied(String[] permissions, boolean shouldShowRequestPermissionRationale);

    /** Some permissions were refused for good ("don't ask again"); only the settings can grant them. */
    void onPermanentlyDenied(String[] permissions);
}
