/*
 * Click action that opens the import dialog. It resolves the context to ImportHighLightActivity,
 * creates an ImportHighlightsDialog and shows it through that activity's framework fragment
 * manager under the tag "import_dialog".
 */
package com.dranoto.samc.importhighlight.action;

import android.content.Context;
import android.util.Log;

import com.dranoto.samc.action.AdapterViewItemAction;
import com.dranoto.samc.importhighlight.activity.ImportHighLightActivity;
import com.dranoto.samc.importhighlight.dialog.ImportHighlightsDialog;
import com.dranoto.samc.util.ContextUtil;

public class OnClickImportAction extends AdapterViewItemAction{
    private static final String TAG=OnClickImportAction.class.getName();
    @Override
    public void execute(Context context) {
        ImportHighLightActivity activity = ContextUtil.toImportHighLightActivity(context);
        Log.i(TAG,"::execute:++");
        ImportHighlightsDialog dialogFragment = new ImportHighlightsDialog();
        dialogFragment.show(activity.getFragmentManager(), "import_dialog");
    }
}
