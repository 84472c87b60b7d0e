/*
 * Filters the requested permissions down to those not yet granted and, if any remain, adds a
 * fragment without a view to HeartManager's activity, which asks for them and maps the answer to
 * one callback method. lastPermissions lets handleDenied ask again, and handlePermanentlyDenied
 * opens the settings page instead. HeartManager.attach must have run before a request that still
 * has permissions missing.
 */
package permission;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.torbenor.galaxy.R;

import java.util.ArrayList;
import java.util.List;

import heartbeat.HeartManager;

/**
 * Asks for permissions at run time through the activity HeartManager holds and reports the outcome:
 * granted, denied, or permanently denied.
 */
public class PermissionRequester {
    static final String FRAGMENT_TAG = "permission_requester";
    private static final int REQUEST_CODE = 1001;
    /**
     * Every request overwrites it, so handleDenied repeats the latest list, whichever caller made
     * it.
     */
    private static String[] lastPermissions;

    public static void request(Context context, String[] permissions, PermissionCallback callback) {
        lastPermissions = permissions;
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Checked one permission at a time; with [CAMERA, RECORD_AUDIO] and CAMERA already
            // granted, only RECORD_AUDIO is left to ask.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // When nothing is missing, an empty list included, onGranted runs at once on the calling
        // thread and no fragment is made.
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        Activity activity = HeartManager.getInstance().getActivity();
        RequestFragment fragment = new RequestFragment();
        fragment.permissions = missing.toArray(new String[0]);
        fragment.callback = callback;
        // Lets the add go through even after the activity saved its state; the fragment's onCreate
        // then starts the request.
        activity.getFragmentManager().beginTransaction().add(fragment, FRAGMENT_TAG).commitAllowingStateLoss();
    }

    /** Asks again for the permissions last requested; the outcome goes to the same callback. */
    public static void handleDenied(Context context, PermissionCallback callback) {
        Toast.makeText(context, R.string.permission_denied, Toast.LENGTH_SHORT).show();
        // request checks again, so permissions granted since the first request are not asked
        // twice.
        request(context, lastPermissions, callback);
    }

    /** Opens the app's settings page, the only place left to grant the permissions. */
    public static void handlePermanentlyDenied(Context context) {
        Toast.makeText(context, R.string.permission_permanently_denied, Toast.LENGTH_LONG).show();
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Needed because the context may not be an Activity, and starting an activity from any
        // other context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** A fragment without a view that makes the request and receives its result. */
    public static class RequestFragment extends Fragment {
        String[] permissions;
        PermissionCallback callback;

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (permissions == null) { // recreated by the system without a request: nothing to ask
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
                return;
            }
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The fragment removes itself first, whatever the result, so no finished request stays
            // attached to the activity.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            List<String> denied = new ArrayList<>();
            boolean rationale = false;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    denied.add(permissions[i]);
                    // One rationale is enough: CAMERA refused normally and RECORD_AUDIO refused
                    // for good give onDenied with both permissions and true.
                    rationale |= shouldShowRequestPermissionRationale(permissions[i]);
                }
            }
            if (denied.isEmpty()) {
                callback.onGranted();
            } else if (rationale) {
                callback.onDenied(denied.toArray(new String[0]), true);
            } else {
                callback.onPermanentlyDenied(denied.toArray(new String[0]));
            }
        }
    }
}
