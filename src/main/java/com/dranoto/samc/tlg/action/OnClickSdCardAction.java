/*
 * Switches the gallery list to timelapse items on a non-primary storage volume. It looks up the
 * external storages, takes the first whose id is not "primary", and binds an adapter built from
 * that volume's absolute path, with its own item-click action.
 */
package com.dranoto.samc.tlg.action;

import android.content.Context;
import android.widget.ListView;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.tlg.activity.SdCardTimelapseGalleyAdapter;
import com.dranoto.samc.tlg.activity.TimelapseGalleryActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.StorageManagerUtil;
import com.dranoto.samc.view.listener.ActionBasedOnItemClickListener;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class OnClickSdCardAction extends ViewAction
{

    private static final String TAG = "com.dranoto.samc.tlg.action.OnClickSdCardAction";

    @Override
    public void execute(Context context)
    {

        TimelapseGalleryActivity activity = ContextUtil.toTimelapseGalleryActivity(context);

        ListView lv = activity.getViewList();

        // Identify the mount point path of the first non-primary storage
        String path = null;
        File sDcard = null;
        Map<String, File> storages = StorageManagerUtil.getExternalStroages(context);

        Set<String> storageIds = storages.keySet();
        Iterator<String> it = storageIds.iterator();

        // The returned map decides the iteration order, so with several non-primary volumes, which
        // one is picked depends on that map's ordering.
        while (it.hasNext()) {
            String storageId = it.next();
            if (!storageId.equals("primary")) {
                sDcard = storages.get(storageId);
                break;
            }
        }

        // When no non-primary volume exists the method returns early, leaving the list's current
        // adapter and listener unchanged.
        if (sDcard == null) {
            return;
        }

        path = sDcard.getAbsolutePath();

        lv.setAdapter(new SdCardTimelapseGalleyAdapter(context, path));

        lv.setOnItemClickListener(new ActionBasedOnItemClickListener(
                new OnClickSdCardTimelapseGalleryItemAction()));

    }

}
