package com.dranoto.samc.launch.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;

/**
 * Asks to confirm the deletion of a project. The host chooses which project is removed when it
 * gets onProjectDeleted.
 */
public class ProjectDeleteDialogFragment extends DialogFragment implements SamcConstants {

	@SuppressWarnings("unused")
	private static final String TAG = ProjectDeleteDialogFragment.class.getName();

	// Use this instance of the interface to deliver action events
	ProjectDeleteDialogListener mListener;

	/** The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
	public interface ProjectDeleteDialogListener {
		/**
		 * Called once, when the user confirms. Cancel and dismiss do not call it.
		 */
		public void onProjectDeleted();
	}

	@Override
	public void onAttach(Activity activity) {
		// A host that does not implement ProjectDeleteDialogListener fails here, as soon as the
		// dialog is attached, not later on the Yes tap.
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the ProjectDeleteDialogListener so we can send events to the host
			mListener = (ProjectDeleteDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement ProjectDeleteDialogListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.txt_confirmation)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setMessage(getString(R.string.txt_are_you_sure_you_want_to_delete_this_project_))
			.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Send the positive button event back to the host activity
					if (mListener != null) {
						mListener.onProjectDeleted();
					}
					ProjectDeleteDialogFragment.this.dismiss();
				}
			})
			.setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// No acts like cancel: the host gets no call.
					ProjectDeleteDialogFragment.this.dismiss();
				}
			});

		return builder.create();
	}
}
