/*
 * Builds an AlertDialog with a fixed title and one of two messages chosen from the fragment's tag;
 * hide dismisses it even after the activity has saved its state.
 */
package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.torbenor.galaxy.R;

/**
 * The notice shown while a permission is being asked, telling what it is for. Its tag
 * ("permission_bluetooth" or "permission_location") picks the text.
 */
public class PermissionDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Any other tag, null included, falls back to the Bluetooth text.
        int message = "permission_location".equals(getTag())
                ? R.string.permission_notice_location : R.string.permission_notice_bluetooth;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.permission_notice_title)
                .setMessage(message)
                .create();
    }

    public void hide() {
        dismissAllowingStateLoss();
    }
}
