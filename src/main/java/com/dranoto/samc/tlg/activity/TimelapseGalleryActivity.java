/*
 * Shows the phone's timelapse folders, with a back button and radio buttons for phone and SD card
 * storage, and handles folder deletion. onCreate fills the list from TimelapseGalleyAdapter, or
 * shows the empty text, and enables the SD card button only when a non-primary external volume
 * exists. Deletion starts in onTimelapseDeleted, which reads the row position stored in the item
 * store, removes TIMELAPSE projects that point at the folder, and then deletes the files. On Q and
 * later this goes through media store content URIs, otherwise recursively through the file system.
 * When the media store demands user consent, deleteDirQ launches the consent prompt and
 * onActivityResult retries the delete on approval. Each view getter caches its view in a
 * WeakReference and looks it up again once that reference is cleared.
 */
package com.dranoto.samc.tlg.activity;

import android.app.RecoverableSecurityException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranoto.dsg.aos.ct.ProjectType;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.tlg.action.OnClickBackAction;
import com.dranoto.samc.tlg.action.OnClickPhoneAction;
import com.dranoto.samc.tlg.action.OnClickSdCardAction;
import com.dranoto.samc.tlg.action.OnClickTimelapseGalleryItemAction;
import com.dranoto.samc.tlg.dialog.TimelapseDeleteDialogFragment;
import com.dranoto.samc.util.StorageManagerUtil;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnItemClickListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * Timelapse gallery activity
 */
public class TimelapseGalleryActivity extends SamcActivity implements TimelapseDeleteDialogFragment.TimelapseDeleteDialogListener {

    private static final String TAG = TimelapseGalleryActivity.class.getName();
    /**
     * Request code for the media store consent prompt, matched in onActivityResult.
     */
    public static final int REQUEST_DELETE_PERMISSION = 10011;

    /**
     * Starts at DEFAULT; getCurrentState returns the state object belonging to the current
     * constant.
     */
    private ActivityStateConstant.TimelapseGalleryState currentState = ActivityStateConstant.TimelapseGalleryState.DEFAULT;
    /**
     * The listeners are static, so every instance of this activity shares the same objects.
     */
    private static final ActionBasedOnClickListener ON_CLICK_BUTTON_BACK = new ActionBasedOnClickListener(new OnClickBackAction());
    private static final ActionBasedOnClickListener ON_CLICK_PHONE = new ActionBasedOnClickListener(new OnClickPhoneAction());
    private static final ActionBasedOnClickListener ON_CLICK_SDCARD = new ActionBasedOnClickListener(new OnClickSdCardAction());

    private WeakReference<ImageButton> buttonBack;
    private WeakReference<RadioButton> buttonPhone;
    private WeakReference<RadioButton> buttonSdCard;
    private WeakReference<ListView> viewList;
    private WeakReference<TextView> noLocalClustersTextView;
    private WeakReference<TextView> noSDcardClustersTextView;
    private String timelapseFolderToDelete;

    @Override
    public SamcActivityState getCurrentState() {
        return currentState.getInstance();
    }

    @Override
    public void setCurrentState(Object state) {
        // Throws ClassCastException for anything other than a TimelapseGalleryState.
        this.currentState = (ActivityStateConstant.TimelapseGalleryState) state;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "::onActivityResult: " + requestCode + " " + resultCode);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (requestCode == REQUEST_DELETE_PERMISSION) {
                if (resultCode == RESULT_OK) {
                    // The stored position must still point at the same row as when deletion
                    // started, since the item is looked up again by index. This retry path does
                    // not touch projects; they were removed in onTimelapseDeleted before the first
                    // attempt.
                    File item = (File) getViewList().getAdapter().getItem(getSamcApplication().getItemStore().getTimelapseDeleteItemPosition());
                    if (item != null) {
                        Log.i(TAG, "onTimelapseDeleted - item: " + item.getAbsolutePath());
                        try {
                            // If another file still needs consent, deleteDirQ can launch the
                            // prompt again and this method runs once more.
                            deleteDirQ(item.getAbsolutePath());
                        } catch (IntentSender.SendIntentException e) {
                            e.printStackTrace();
                            Log.i(TAG, "::onActivityResult: Exception error: " + e.getMessage());
                        }
                        // Replacing the adapter reloads the folder list, so the deleted folder
                        // disappears from it.
                        getViewList().setAdapter(new TimelapseGalleyAdapter(this));
                        if (new TimelapseGalleyAdapter(this).getCount() == 0) {
                            getNoLocalClustersTextView().setVisibility(View.VISIBLE);
                            getNoSDcardClustersTextView().setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timelapse_gallery);
        // With no local folders the list gets no adapter, and the item click action is attached
        // only when folders exist at creation.
        if(new TimelapseGalleyAdapter(this).getCount() == 0) {
            getNoLocalClustersTextView().setVisibility(View.VISIBLE);
            getNoSDcardClustersTextView().setVisibility(View.GONE);
        } else {
            getViewList().setAdapter(new TimelapseGalleyAdapter(TimelapseGalleryActivity.this));
            getViewList().setOnItemClickListener(new ActionBasedOnItemClickListener(new OnClickTimelapseGalleryItemAction()));
        }
        getBackButton().setOnClickListener(ON_CLICK_BUTTON_BACK);
        getButtonPhone().setOnClickListener(ON_CLICK_PHONE);
        // Keys name storage volumes; the loop takes whichever non-"primary" entry the map yields
        // first.
        Map<String, File> map = StorageManagerUtil.getExternalStroages(this);
        File sdcard = null;
        for (String type : map.keySet()) {
            if (type.equals("primary")) {
                continue;
            }
            sdcard = map.get(type);
            break;
        }
        // Only whether a secondary volume was found matters here; the SD card button stays
        // disabled otherwise.
        if (sdcard != null) {
            getButtonSdCard().setEnabled(true);
            getButtonSdCard().setOnClickListener(ON_CLICK_SDCARD);
        } else {
            getButtonSdCard().setEnabled(false);
        }
    }

    /**
     * Re-finds the view whenever the weak reference is missing or cleared; returns null if the
     * layout has no such id.
     */
    public TextView getNoLocalClustersTextView() {
        if(noLocalClustersTextView == null || noLocalClustersTextView.get() == null) {
            this.noLocalClustersTextView = new WeakReference<TextView>((TextView)this.findViewById(R.id.txt_no_local_clusters));
        }
        return this.noLocalClustersTextView.get();
    }

    public TextView getNoSDcardClustersTextView() {
        if(noSDcardClustersTextView == null || noSDcardClustersTextView.get() == null) {
            this.noSDcardClustersTextView = new WeakReference<TextView>((TextView)this.findViewById(R.id.txt_no_SDcard_clusters));
        }
        return this.noSDcardClustersTextView.get();
    }

    /**
     * Gets view list
     *
     * @return view list
     */
    public ListView getViewList() {
        if(viewList == null || viewList.get() == null) {
            this.viewList = new WeakReference<ListView>((ListView)this.findViewById(R.id.view_list));
        }
        return this.viewList.get();
    }

    /**
     * Gets button back.
     *
     * @return back button
     */
    @Override
    public ImageButton getBackButton() {
        if(buttonBack == null || buttonBack.get() == null) {
            this.buttonBack = new WeakReference<ImageButton>((ImageButton)this.findViewById(R.id.btn_back));
        }
        return this.buttonBack.get();
    }

    /**
     * Gets button phone
     *
     * @return button phone
     */
    public RadioButton getButtonPhone() {
        if(buttonPhone == null || buttonPhone.get() == null) {
            this.buttonPhone = new WeakReference<RadioButton>((RadioButton)this.findViewById(R.id.rb_phone_storage));
        }
        return this.buttonPhone.get();
    }

    /**
     * Gets button SdCard
     *
     * @return SdCard button
     */
    public RadioButton getButtonSdCard() {
        if(buttonSdCard == null || buttonSdCard.get() == null) {
            this.buttonSdCard = new WeakReference<RadioButton>((RadioButton)this.findViewById(R.id.rb_sd_card_storage));
        }
        return this.buttonSdCard.get();
    }

    /**
     * The dialog is shown under the tag "timelapseDelete". Because this activity implements its
     * listener, confirming ends up in onTimelapseDeleted.
     */
    public void showTimelapseDeleteDialog() {
        TimelapseDeleteDialogFragment dialog = new TimelapseDeleteDialogFragment();
        dialog.show(getSupportFragmentManager(), "timelapseDelete");
    }

    @Override
    public void onTimelapseDeleted() throws IntentSender.SendIntentException {
        // The position comes from the item store, set before the dialog was shown, not from the
        // dialog itself.
        File item = (File) getViewList().getAdapter().getItem(getSamcApplication().getItemStore().getTimelapseDeleteItemPosition());
        if(item != null) {
            Log.i(TAG, "onTimelapseDeleted - item: " + item.getAbsolutePath());
            for (int i = 0; i < getSamcApplication().getProjectService().getProjectCount(); i++) {
                Project project = getSamcApplication().getProjectService().getProjectAt(i);
                if (project.getType() == ProjectType.TIMELAPSE) {
                    // A project matches only when its loaded folder string exactly equals this
                    // absolute path.
                    if(getSamcApplication().getProjectService().loadTimelapseItems(project).getFolder().equals(item.getAbsolutePath())) {
                        getSamcApplication().getProjectService().removeProject(project);
                    }
                }
            }
            // From Q on, files are deleted through the media store; older versions delete directly
            // on disk.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                deleteDirQ(item.getAbsolutePath());
            } else {
                deleteDir(item.getAbsolutePath());
            }
            // A new adapter rebuilds the list without the deleted folder; a second adapter's count
            // decides whether the empty text appears.
            getViewList().setAdapter(new TimelapseGalleyAdapter(this));
            if(new TimelapseGalleyAdapter(this).getCount() == 0) {
                getNoLocalClustersTextView().setVisibility(View.VISIBLE);
                getNoSDcardClustersTextView().setVisibility(View.GONE);
            }
        }
    }

    /**
     * Finds the images whose RELATIVE_PATH begins with the download folder name, a separator,
     * folderName and another separator, newest first by DATE_TAKEN. It returns their content URIs,
     * or null when there are none. Example: for a download folder name D and folder T the pattern
     * is "D/T/%", which also matches files in subfolders of T.
     */
    public static Uri[] getUriInTimelapseFolder(Context context, String folderName) {
        Uri collection;
        collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] projection = new String[]{
                MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.RELATIVE_PATH,
                MediaStore.MediaColumns.DISPLAY_NAME
        };

        String folder = StorageManagerUtil.getDownloadFolderName(context) + File.separator + folderName;
        Log.i(TAG, "::getUriInTimelapseFolder folder = " + folder);

        final String selection = MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?";
        final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
        final String selectionArgs[] = new String[] {
                folder + File.separator + "%"
        };

        // Try-with-resources closes the cursor on both the return and the exception path.
        try (Cursor cursor = context.getContentResolver().query(collection, projection, selection, selectionArgs, sortOrder)) {
            final int dataColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            final int displayNameColumn =
                    cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

            int numberOfImages = cursor.getCount();
            Log.i(TAG, "::getUriInTimelapseFolder count = " + numberOfImages);
            // Zero matches return null rather than an empty array, so callers must check for null.
            if (numberOfImages <= 0) {
                return null;
            }
            // The array is sized from the cursor count, and each row fills the next slot with its
            // id appended to the images URI.
            Uri[] uriLists = new Uri[numberOfImages];
            int nCount = 0;
            while (cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                Log.i(TAG, "::getUriInTimelapseFolder id = " + id);
                Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                Log.i(TAG, "::contentUri = " + contentUri);
                uriLists[nCount] = contentUri;
                nCount++;
            }

            return uriLists;
        }
    }

    /**
     * Deletes each URI in turn. A plain failure is logged and the loop continues, but the first
     * SecurityException stops it. If that exception is a RecoverableSecurityException, the user's
     * consent prompt is launched with REQUEST_DELETE_PERMISSION.
     */
    void deleteDirQ(String dir) throws IntentSender.SendIntentException {
        File path = new File(dir);
        Uri[] uris = getUriInTimelapseFolder(this, path.getName());
        if (uris != null) {
            Log.i(TAG, "::deleteDirQ numberOfImages:" + uris.length);
            for (Uri uri : uris) {
                try {
                    this.getContentResolver().delete(uri, null, null);
                } catch (SecurityException securityException) {
                    securityException.printStackTrace();
                    Log.i(TAG, "::onTimelapseDeleted: securityException error: " + securityException.getMessage());
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (securityException instanceof RecoverableSecurityException) {
                            RecoverableSecurityException recoverableSecurityException = (RecoverableSecurityException) securityException;
                            startIntentSenderForResult(recoverableSecurityException.getUserAction().getActionIntent().getIntentSender(), REQUEST_DELETE_PERMISSION, null, 0, 0, 0, null);
                        }
                    }
                    break;
                } catch (Exception e) {
                    Log.i(TAG, "::onMyAlbumItemDeleted: Exception error: " + e.getMessage());
                }
            }
            // Runs even after a break; File.delete removes a directory only when it is already
            // empty, so a folder that still holds files stays.
            path.delete();
        }
    }

    /**
     * Deletes depth-first: subdirectories are emptied and removed before their parent, since
     * File.delete cannot remove a non-empty directory. Failed deletes are ignored.
     */
    void deleteDir(String dir) {
        File path = new File(dir);
        File[] files = path.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                deleteDir(file.getAbsolutePath());
            } else {
                file.delete();
            }
        }
        path.delete();
    }
}
