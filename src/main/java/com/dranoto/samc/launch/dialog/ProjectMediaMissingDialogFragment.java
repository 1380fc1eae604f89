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
 * Asks whether to edit a project whose media files are missing, and reports the answer to the host
 * activity.
 */
public class ProjectMediaMissingDialogFragment extends DialogFragment 
										implements DialogInterface.OnClickListener, SamcConstants {

	@SuppressWarnings("unused")
	private static final String TAG = ProjectMediaMissingDialogFragment.class.getName();
	private int mDeleteAction = 0;
	
	// Use this instance of the interface to deliver action events
	MediaFilesMissingDialogListener mListener;
		
	/** The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
    public interface MediaFilesMissingDialogListener {
        /**
         * The action is the ACTION argument on Yes and 2 on No, cancel or dismiss. The bundle is
         * null on cancel or dismiss.
         */
        public void onMediaMissing(int action, Bundle mArgsProjectPath);
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the MediaFilesMissingDialogListener so we can send events to the host
            mListener = (MediaFilesMissingDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement MediaFilesMissingDialogListener");
        }
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Bundle bundle = getArguments();
		// ACTION defaults to 0 when the bundle is missing or has no such key.
		if(null != bundle) mDeleteAction = bundle.getInt("ACTION");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(R.string.txt_missing_data_in_the_project)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setMessage(getString(R.string.txt_some_files_used_in_the_project_are_missing_do_you_want_to_edit_the_project_))
	       	.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	               // Send the positive button event back to the host activity
	        	   if (mListener != null) {
	        		   mListener.onMediaMissing(mDeleteAction, bundle);
	        	   }
	        	   // dismiss() also runs onDismiss, so the listener gets a second call with
	        	   // NO_ACTION after the Yes callback.
	        	   ProjectMediaMissingDialogFragment.this.dismiss();
	           }
	       })
	       .setNegativeButton(R.string.txt_no, new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
		           	if (mListener != null) {
		        	    // Send the negative button event back to the host activity
		           		mListener.onMediaMissing(NO_ACTION, bundle);
		        	}
		        	ProjectMediaMissingDialogFragment.this.dismiss();
	           }
	       });
		
		return builder.create();
	}
	

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// This sets the action from the button index, but it is not registered on the builder's
		// buttons.
		mDeleteAction = which;
	}
	
	@Override
    public void onCancel(DialogInterface dialog) {
    	// A cancel is normally followed by a dismiss, so the listener may get NO_ACTION twice.
    	super.onCancel(dialog);
    	if(null != mListener)
    		mListener.onMediaMissing(NO_ACTION, null);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
    	if(null != mListener)
    		mListener.onMediaMissing(NO_ACTION, null);
    }
}
