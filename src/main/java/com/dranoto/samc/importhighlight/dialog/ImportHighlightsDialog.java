/*
 * Builds a platform AlertDialog whose two list entries each call one import method on the host
 * activity, while Cancel only closes the dialog. The host is looked up at click time through
 * ContextUtil, so each tap reaches the activity the fragment is attached to then.
 */
package com.dranoto.samc.importhighlight.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.dranoto.samc.R;
import com.dranoto.samc.importhighlight.activity.ImportHighLightActivity;
import com.dranoto.samc.util.ContextUtil;

/**
 * Asks where the marked highlights go: into My Gallery or into a new project. Shown with the
 * platform fragment manager of ImportHighLightActivity.
 */
public class ImportHighlightsDialog extends DialogFragment {

    @SuppressWarnings("unused")
    private static final String TAG = ImportHighlightsDialog.class.getName();

    /**
     * Item order of the choice list.
     */
    private static final int SAVE_TO_MY_GALLERY = 0;
    private static final int START_NEW_PROJECT = 1;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The strings must stay in the order of the two index constants, since the tapped position
        // alone picks the import action.
        builder.setTitle(R.string.txt_import_highlights)
                .setItems(new String[]{
                        getString(R.string.txt_save_to_my_gallery),
                        getString(R.string.txt_start_new_project)
                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ImportHighLightActivity activity = ContextUtil.toImportHighLightActivity(getActivity());
                        // which is the index of the tapped entry, e.g. tapping the second entry
                        // gives 1 and starts a new project; a list tap also closes the dialog by
                        // itself.
                        if (which == SAVE_TO_MY_GALLERY) {
                            activity.importAndSaveToMyGallery();
                        } else if (which == START_NEW_PROJECT) {
                            activity.importAndStartNewProject();
                        }
                    }
                })
                .setNegativeButton(R.string.txt_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel starts no import and leaves the highlights as they are.
                        ImportHighlightsDialog.this.dismiss();
                    }
                });
        return builder.create();
    }
}
