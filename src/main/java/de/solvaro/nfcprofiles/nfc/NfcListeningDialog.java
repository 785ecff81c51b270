package de.solvaro.nfcprofiles.nfc;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import de.solvaro.nfcprofiles.R;

/**
 * Asks the user to hold a tag to the device. While it shows, discovered tags are delivered to its
 * activity's onNewIntent, which dismisses it once the tag is handled.
 */
public class NfcListeningDialog extends DialogFragment {
    public static final String TAG = "NfcListeningDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.nfc)
                .setMessage(R.string.dialog_nfc_listening)
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();
        NfcHelper.startListeningForTags(getActivity().getApplicationContext(), getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        NfcHelper.stopListeningForTags(getActivity().getApplicationContext(), getActivity());
    }
}
