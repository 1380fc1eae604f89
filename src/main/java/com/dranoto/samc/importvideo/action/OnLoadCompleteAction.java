/*
 * Finishes the import list's loading display once the number of loaded camera items is known. It
 * hides the list-wide progress bar and the progress bar in each row, then either shows the
 * empty-list message or an "OK" completion dialog. The caller must set the count before handing
 * the action to the invoker. execute casts the context to the import activity and posts all the
 * view work through a view, so it runs on the UI thread.
 */
package com.dranoto.samc.importvideo.action;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.action.Action;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnLoadCompleteAction implements Action {

    private static final String TAG = OnLoadCompleteAction.class.getName();

    /**
     * Number of items the load produced; it stays 0 unless setCount is called, and 0 takes the
     * empty-message branch.
     */
    private int count;

    @Override
    public void execute(Context context) {
        final ImportVideoActivity importVideoActivity = ContextUtil
                .toImportVideoActivity(context);

        final TextView textViewNoVideoMessage = importVideoActivity
                .getTextViewNoVideoMessage();
        // View.post queues the runnable on the UI thread, so the view changes are safe whichever
        // thread calls execute.
        textViewNoVideoMessage.post(new Runnable() {
            @Override
            public void run() {
                importVideoActivity.getLoadingImportVideoList().setVisibility(
                        View.GONE);
                // A ListView only has children for rows currently laid out, so only those rows get
                // their spinner hidden here.
                for (int i = 0; i < importVideoActivity.getViewImportVideoList()
                        .getChildCount(); i++) {
                    View view = importVideoActivity.getViewImportVideoList()
                            .getChildAt(i);
                    if (view != null) {
                        ((ProgressBar) view
                                .findViewById(R.id.progress_loading_item))
                                .setVisibility(View.GONE);
                    }
                }
                // Zero or a negative count counts as empty: for example, a count of 0 shows the
                // message and opens no dialog, while 3 opens the dialog instead.
                if(getCount() <= 0) {
                    textViewNoVideoMessage.setVisibility(View.VISIBLE);
                }
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(importVideoActivity);
                    builder.setMessage(importVideoActivity.getResources().getString(R.string.txt_loading_complete));
                    builder.setPositiveButton(importVideoActivity.getResources().getString(R.string.txt_ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                    // Hides the empty message in case an earlier load had shown it.
                    textViewNoVideoMessage.setVisibility(View.GONE);
                }
            }
        });
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
