/*
 * Shows a bottom-anchored, full-width single-line dialog for renaming a project, prefilled with
 * the name given through setProjectName. The host activity, checked in onAttach, decides each
 * rename through onProjectRenamed: true closes the dialog, false keeps it open with an
 * already-exists toast. A blank or whitespace-only name is rejected before the host is asked. An
 * input filter caps length at MAX_PROJECT_TITLE_LIMIT, and every message goes through one reused
 * toast posted on a handler.
 */
package com.dranoto.samc.launch.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcConstants;
import com.dranoto.samc.view.SonyProjectEditText;

public class ProjectRenameDialogFragment extends DialogFragment implements SamcConstants {

	@SuppressWarnings("unused")
	private String TAG = ProjectRenameDialogFragment.class.getName();
	
	private TextView txtDone;
	
	/**
	 * Only read in onCreateDialog, so setProjectName must be called before the dialog is created
	 * for the field to be prefilled.
	 */
	private String mProjectName;
	private SonyProjectEditText txtName;
	private ImageButton btnDeleteAllText;
	
	// Use this instance of the interface to deliver action events
	ProjectRenameDialogListener mListener;
	
	/** The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks. */
    public interface ProjectRenameDialogListener {
        /**
         * Return true to accept the name and close the dialog; false leaves it open and shows the
         * already-exists toast.
         */
        public boolean onProjectRenamed(String projectName);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the ProjectRenameDialogListener so we can send events to the host
            mListener = (ProjectRenameDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ProjectRenameDialogListener");
        }
    }
    
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every toast is posted there.
     */
    private Handler mHandler = new Handler();    
    private Toast mToast;
    /**
     * Reusing one Toast means a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private void showToastMessage(final String message){
    	mHandler.post(new Runnable() {
			
			@Override
			public void run() {
		    	if(null == mToast) {
		    		// Created lazily on the first message; the fragment must still be attached to
		    		// an activity when the runnable runs.
		    		mToast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
			    }
				// Needed on later calls, because makeText only sets the text of the first one.
				mToast.setText(message);
				mToast.show();	
			}
		});
    }
    
    
    // Limits the project name to 30 characters
    public InputFilter nameLengthFilter = new InputFilter() {  
        public CharSequence filter(CharSequence source, int start, int end,  Spanned dest, int dstart, int dend) {   
        	// The room left is the limit minus what stays of the old text, where the span being
        	// replaced (dend - dstart) does not count; with a limit of 30, 28 characters and 3 of
        	// them selected, len = 30 - 25 = 5.
        	final int len = MAX_PROJECT_TITLE_LIMIT - (dest.length() - (dend - dstart));
        	if(0 >= len)
        	{
          	  showToastMessage(getString(R.string.txt_cannot_enter_any_more_letters));
        		// Returning an empty string rejects the whole insertion.
        		return "";
        	}
        	// Returning null tells the framework to accept the source unchanged.
        	if(len >= (end - start)) return null;
      	  showToastMessage(getString(R.string.txt_cannot_enter_any_more_letters));
        	// Otherwise only the first len characters are kept, e.g. pasting 8 characters into 5
        	// free slots keeps 5 and shows the toast.
        	return source.subSequence(start, start + len);
        }  
    };   
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = new Dialog(getActivity(), R.style.MyDialogTheme);
		

        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.project_rename, null);
		txtName =  (SonyProjectEditText)view.findViewById(R.id.txt_project_name);
		txtName.setText(mProjectName);
		txtName.setTypeface(Typeface.DEFAULT_BOLD);
        // The prefilled name is fully selected so that typing replaces it.
        txtName.selectAll();
        // setFilters replaces any filters set by the layout with just the length filter.
        txtName.setFilters(new InputFilter[]{nameLengthFilter});
     
        txtName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the Done action is checked, but returning true below consumes every editor
				// action.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					// Done button on the soft keyboard
					if(txtName.getText().toString().trim().length() == 0) {
						// The blank test uses trimmed text, yet the untrimmed text is what the
						// host receives.
						showToastMessage(getActivity().getResources().getString(R.string.txt_project_name_cannot_be_empty));
					} else if(mListener.onProjectRenamed(txtName.getText().toString())) {
						ProjectRenameDialogFragment.this.dismiss();
	    			} else {
						showToastMessage(getActivity().getResources().getString(R.string.txt_already_exists_enter_another_name));
	    			}
				}
				return true;
			}
		});
        
        // The back key while editing closes the dialog without renaming anything.
        txtName.setOnBackPressListener(new SonyProjectEditText.OnBackPressListener() {
			
			@Override
			public void onBackPress() {
							ProjectRenameDialogFragment.this.dismiss();
			}
		});

        txtName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}

		});
        btnDeleteAllText = (ImageButton)view.findViewById(R.id.btn_delete_all_text);

        btnDeleteAllText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				txtName.setText("");
			}
		});
        txtDone = (TextView)view.findViewById(R.id.txt_done);
        txtDone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				// The same three outcomes as the keyboard's Done action, so the button and the
				// keyboard behave alike.
				if(txtName.getText().toString().trim().length() == 0) {
					showToastMessage(getActivity().getResources().getString(R.string.txt_project_name_cannot_be_empty));
				} else if(mListener.onProjectRenamed(txtName.getText().toString())) {
	    			ProjectRenameDialogFragment.this.dismiss();
	    		} else {
					showToastMessage(getActivity().getResources().getString(R.string.txt_already_exists_enter_another_name));
					
				}
			}
		});
        
        
        dialog.setContentView(view);

        
        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();

        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Anchors the dialog to the bottom of the screen at full width.
        params.gravity = Gravity.BOTTOM;
        params.width = WindowManager.LayoutParams.FILL_PARENT;
        // 50dp is converted to pixels for the device density, e.g. 100 px at density 2.0.
        params.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, dm);
        // Keeps the soft keyboard shown while the dialog is open.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.getWindow().setAttributes(params);
        
        return dialog;
	}

	public void setProjectName(String projectName) {
		mProjectName = projectName;
	}
	
}
