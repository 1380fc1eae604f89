package com.dranoto.samc.tlg.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;

/**
 * Asks for confirmation before a timelapse folder is deleted. Yes hands over to the host activity,
 * which deletes the folder saved in the item store; No only closes the dialog.
 */
public class TimelapseDeleteDialogFragment extends DialogFragment implements SamcConstants {

	private static final String TAG = TimelapseDeleteDialogFragment.class.getName();

	// Use this instance of the interface to deliver action events
	TimelapseDeleteDialogListener mListener;

	/** The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface TimelapseDeleteDialogListener {
		/**
		 * May throw when deleting needs the user's permission first.
		 */
		public void onTimelapseDeleted() throws IntentSender.SendIntentException;
	}

	/**
	 * The cast happens at attach time, so a host without the interface fails with a message naming
	 * it, not at the first click.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			mListener = (TimelapseDeleteDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement TimelapseDeleteDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Built on the host activity, so the dialog uses that activity's theme.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.txt_confirmation)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Stays null only if onAttach never ran. In that case Yes closes the dialog
					// and nothing is deleted.
					if (mListener != null) {
						try {
							mListener.onTimelapseDeleted();
						} catch (IntentSender.SendIntentException e) {
							e.printStackTrace();
							Log.i(TAG, "::onTimelapseDeleted: Exception error: " + e.getMessage());
						}
					}
					// Dismissed whether or not the deletion went through.
					TimelapseDeleteDialogFragment.this.dismiss();
				}
			})
			.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// No never calls the host, so nothing is deleted.
					TimelapseDeleteDialogFragment.this.dismiss();
				}
			});

		return builder.create();
	}
}
