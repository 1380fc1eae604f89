/*
 * Forwards storage-id changes from DeviceStore to the import screen, which opens its
 * no-memory-card dialog when the id contains "No Media".
 */
package com.dranoto.samc.view.listener;

import android.util.Log;

import com.dranoto.samc.device.DeviceStore;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;

public class SamcOnStorageIdChangedListener implements DeviceStore.OnStorageIdChangedListener {

    private ImportVideoActivity importVideoActivity;
    
    public SamcOnStorageIdChangedListener(ImportVideoActivity importVideoActivity) {
        this.importVideoActivity = importVideoActivity;
    }
    
    @Override
    public void onStorageIdChanged(String storageId) {
        // Every id is logged at error level, including ids that trigger nothing.
        Log.e("JMP CAMTEST", "storageId: " + storageId);
        
        // This is a case-sensitive substring match. A null storageId would throw here.
        if(storageId.contains("No Media")) {
            // Camera reports no memory card
            importVideoActivity.showNoMemoryCardInCameraDialog();
        }
    }

}
