/*
 * Shows the videos held on the connected camera so the user can select and download them. onCreate
 * inflates the layout and resets the state to DEFAULT. It then points the device store at the
 * connection's current device, clears any earlier selection, binds the list adapter and starts
 * loading "all" items. When loading finishes, the callback wraps the count in an
 * OnLoadCompleteAction and pushes it through Action.INVOKER. Views are looked up on first use and
 * kept in WeakReferences, and looked up again once a reference is cleared. The lifecycle hooks
 * stop the store's event observer, hand Wi-Fi back on pause and unregister the disconnect receiver
 * on destroy.
 */
package com.dranoto.samc.importvideo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.action.Action;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.device.DeviceStore;
import com.dranoto.samc.device.NfcHelpler;
import com.dranoto.samc.device.adaptor.DeviceItemListAdapter;
import com.dranoto.samc.device.util.WifiHandler;
import com.dranoto.samc.importvideo.action.OnClickBackAction;
import com.dranoto.samc.importvideo.action.OnClickDeviceVideoItemAction;
import com.dranoto.samc.importvideo.action.OnClickDownloadAction;
import com.dranoto.samc.importvideo.action.OnLoadCompleteAction;
import com.dranoto.samc.importvideo.dialog.NoMemoryCardInCameraDialog;
import com.dranoto.samc.util.NetworkUtil;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnItemClickListener;
import com.dranoto.samc.view.listener.SamcOnStorageIdChangedListener;

import java.lang.ref.WeakReference;

public class ImportVideoActivity extends SamcActivity {

    /**
     * The three listeners are static, so they are created once for the class and shared by every
     * instance of this activity.
     */
    private static final ActionBasedOnClickListener ON_CLICK_BACK = new ActionBasedOnClickListener(
            new OnClickBackAction());

    private static final ActionBasedOnClickListener On_CLICK_DOWNLOAD_ACTION = new ActionBasedOnClickListener(
            new OnClickDownloadAction());

    private static final ActionBasedOnItemClickListener ON_CLICK_DEVICE_VIDEO_ITEM = new ActionBasedOnItemClickListener(
            new OnClickDeviceVideoItemAction());

    private WeakReference<ImageButton> buttonBack;

    private WeakReference<TextView> actionBarTitle;

    private WeakReference<ListView> viewImportVideoList;

    private WeakReference<ImageButton> buttonDownload;

    private WeakReference<TextView> textViewSelectedVideo;

    private WeakReference<TextView> textViewTotalSize;

    private WeakReference<TextView> textViewDownloadTime;

    private WeakReference<TextView> textViewNoVideoMessage;

    private WeakReference<ProgressBar> progressLoadingList;

    /**
     * Registered in onCreate and unregistered in onDestroy; replacing it in between would leave
     * the first receiver registered.
     */
    private BroadcastReceiver receiver;

    /**
     * Resolves the state object through the current enum constant's getInstance.
     */
    public SamcActivityState getCurrentState() {
        return currentState.getInstance();
    }

    /**
     * The cast means any argument that is not an ImportVideoState throws ClassCastException.
     */
    public void setCurrentState(Object currentState) {
        this.currentState = (ActivityStateConstant.ImportVideoState) currentState;
    }

    /**
     * The initializer runs at construction, so the state is DEFAULT even before onCreate switches
     * to it explicitly.
     */
    private ActivityStateConstant.ImportVideoState currentState = ActivityStateConstant.ImportVideoState.DEFAULT;

    /**
     * Gets the create, resume and pause calls forwarded from this activity's matching lifecycle
     * methods.
     */
    NfcHelpler nfcHelpler = new NfcHelpler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_videos);
        // Keeps the display on for as long as this window is shown, for example while the list
        // loads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // CHANGE CONTENT LABEL
        getActionBarTitle().setText(R.string.txt_import);

        onCreatePost(savedInstanceState, ActivityStateConstant.ImportVideoState.class);

        switchState(this,
                ActivityStateConstant.ImportVideoState.DEFAULT);
        // The store's current device is set from the connection before the adapter and the load
        // below, both of which use the store.
        getSamcApplication().getDeviceStore().setCurrentDevice(
                getSamcApplication().getDeviceConnect().getCurrentDevice());

        // Clearing the selection first means the bottom-bar refresh near the end of onCreate
        // starts from an empty set.
        getSamcApplication().getDeviceStore().getSelectedItems().clear();

        getViewImportVideoList().setOnItemClickListener(ON_CLICK_DEVICE_VIDEO_ITEM);
        getViewImportVideoList().setAdapter(
                new DeviceItemListAdapter(getSamcApplication().getDeviceStore()));
        // Each completion gets a new action whose count is set before the push, because execute
        // reads only that field.
        DeviceStore.loadDeviceItems("all", this, getSamcApplication().getDeviceStore(), new DeviceStore.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(Context context, int count) {
                OnLoadCompleteAction loadCompleteAction = new OnLoadCompleteAction();
                loadCompleteAction.setCount(count);
                Action.INVOKER.push(context, loadCompleteAction);
            }
        });
        getButtonDownload().setOnClickListener(On_CLICK_DOWNLOAD_ACTION);
        getBackButton().setOnClickListener(ON_CLICK_BACK);

        // The returned receiver is kept so onDestroy can unregister it.
        receiver = NetworkUtil.createAndRegisterReceiverForFinishOnDisconnected(this);

        nfcHelpler.onCreate(this);

        // init the bottom bar
        OnClickDeviceVideoItemAction.refereshBottomBar(this, getSamcApplication().getDeviceStore().getSelectedItems());
        getSamcApplication().getDeviceStore().setOnCameraStatusChangedListener(new SamcOnStorageIdChangedListener(this));
    }

    @Override
    protected void onResume() {
        nfcHelpler.onResume(this);
        super.onResume();
    }

    @Override
    protected void onStop() {
        // Stops the device store's event observer whenever the activity is no longer visible.
        getSamcApplication().getDeviceStore().stopEventObserver();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so it depends on the registration in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * Each view getter follows the same pattern: it reuses the cached view until the reference is
     * missing or cleared, then calls findViewById again. It returns null if the layout has no view
     * with that id.
     */
    public ImageButton getButtonBack() {
        if (buttonBack == null || buttonBack.get() == null) {
            buttonBack = new WeakReference<>((ImageButton) findViewById(R.id.btn_back));
        }
        return buttonBack.get();
    }

    public TextView getActionBarTitle() {
        if (actionBarTitle == null || actionBarTitle.get() == null) {
            actionBarTitle = new WeakReference<>((TextView) findViewById(R.id.txt_action_name));
        }
        return actionBarTitle.get();
    }

    public ListView getViewImportVideoList() {
        if (viewImportVideoList == null || viewImportVideoList.get() == null) {
            viewImportVideoList = new WeakReference<>((ListView) findViewById(R.id.view_import_videos_list));
        }
        return viewImportVideoList.get();
    }

    public ImageButton getButtonDownload() {
        if (buttonDownload == null || buttonDownload.get() == null) {
            buttonDownload = new WeakReference<>((ImageButton) findViewById(R.id.btn_download));
        }
        return buttonDownload.get();
    }

    public TextView getTextViewSelectedVideo() {
        if (textViewSelectedVideo == null || textViewSelectedVideo.get() == null) {
            textViewSelectedVideo = new WeakReference<>((TextView) findViewById(R.id.txt_selected_videos));
        }
        return textViewSelectedVideo.get();
    }

    public TextView getTextViewTotalSize() {
        if (textViewTotalSize == null || textViewTotalSize.get() == null) {
            textViewTotalSize = new WeakReference<>((TextView) findViewById(R.id.txt_total_size));
        }
        return textViewTotalSize.get();
    }

    public TextView getTextViewDownloadTime() {
        if (textViewDownloadTime == null || textViewDownloadTime.get() == null) {
            textViewDownloadTime = new WeakReference<>((TextView) findViewById(R.id.txt_est_download_time));
        }
        return textViewDownloadTime.get();
    }

    public TextView getTextViewNoVideoMessage() {
        if (textViewNoVideoMessage == null || textViewNoVideoMessage.get() == null) {
            textViewNoVideoMessage = new WeakReference<>((TextView) findViewById(R.id.txt_no_video_message));
        }
        return textViewNoVideoMessage.get();
    }

    /**
     * Returns the list-wide spinner that OnLoadCompleteAction hides once loading ends.
     */
    public ProgressBar getLoadingImportVideoList() {
        if(progressLoadingList == null || progressLoadingList.get() == null) {
            progressLoadingList = new WeakReference<>((ProgressBar) findViewById(R.id.progress_loading_list));
        }
        return progressLoadingList.get();
    }

    @Override
    protected void onPause() {
        // The Wi-Fi handback runs before the NFC pause and the superclass pause.
        exit();
        nfcHelpler.onPause(this);
        super.onPause();
    }

    /**
     * Reconnects to the previously used Wi-Fi and unregisters the handler; nothing happens when
     * the application has no handler.
     */
    private void exit(){
        WifiHandler wifiHandler = getSamcApplication().getWifiHandler();
        if (wifiHandler != null) {
            wifiHandler.reconnectToLastWifi();
            wifiHandler.unregister();
        }
    }

    /**
     * Shows a new dialog fragment under the NO_MEMORY_CARD_IN_CAMERA tag each time it is called.
     */
    public void showNoMemoryCardInCameraDialog() {
        NoMemoryCardInCameraDialog noMemoryCardInCameraDialog = new NoMemoryCardInCameraDialog();
        noMemoryCardInCameraDialog.show(getSupportFragmentManager(), NO_MEMORY_CARD_IN_CAMERA);
    }
}
