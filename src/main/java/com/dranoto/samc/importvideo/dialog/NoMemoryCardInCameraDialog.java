package com.dranoto.samc.importvideo.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dranoto.samc.R;

/**
 * Tells the user that the camera has no memory card, so there is nothing to import. OK only closes
 * the dialog.
 */
public class NoMemoryCardInCameraDialog extends DialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = NoMemoryCardInCameraDialog.class.getName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Message only, with no title; the single button closes the dialog and nothing is reported
        // to the host.
        builder.setMessage(R.string.txt_no_memory_card_in_camera)
                .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        NoMemoryCardInCameraDialog.this.dismiss();
                    }
                });
        return builder.create();
    }
}
