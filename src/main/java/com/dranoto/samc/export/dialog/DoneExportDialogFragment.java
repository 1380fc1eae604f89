package com.dranoto.samc.export.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.export.activity.ExportActivity;

/**
 * Shown when an export is done, or at once when the same export already exists. Share opens the
 * share list of the export screen; OK only closes the dialog.
 */
public class DoneExportDialogFragment extends DialogFragment implements SamcConstants {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.txt_export)
			.setPositiveButton(R.string.txt_share, new DialogInterface.OnClickListener() {
				// The host must be an ExportActivity; any other activity makes the cast throw.
				public void onClick(DialogInterface dialog, int id) {
					// The activity is read before dismiss, which detaches the fragment.
					ExportActivity exportActivity = (ExportActivity) getActivity();
					DoneExportDialogFragment.this.dismiss();
					// Null when the fragment was already detached; the share list is then not
					// shown.
					if (exportActivity != null) {
						exportActivity.showSharetDialog();
					}
				}
			})
			.setNegativeButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					DoneExportDialogFragment.this.dismiss();
				}
			});

		return builder.create();
	}
}
