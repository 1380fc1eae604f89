/*
 * Drives the video-picking screen on top of a Gallery object taken from the application. A radio
 * group chooses the phone, SD or USB source, and a list shows the date groups of that source.
 * Tapping a group puts the Gallery in GROUP mode and swaps the list for a grid of its items. The
 * activity listens to both adapters, the buttons, the tabs and Gallery load callbacks. Each action
 * updates the Gallery first, and the UI is then redrawn from its current mode and selection count.
 */
package com.dranoto.samc.gallery;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.gallery.adapter.GalleryGroupAdapter;
import com.dranoto.samc.gallery.adapter.GalleryItemAdapter;
import com.dranoto.samc.gallery.task.GenerateThumbnailTask;
import com.dranoto.samc.view.RadioButtonCenter;

import java.lang.ref.WeakReference;

public class GalleryActivity extends Activity implements
		GalleryGroupAdapter.OnGalleryGroupClickListener,
		View.OnClickListener,
		GalleryItemAdapter.OnGalleryItemClickListener,
		RadioGroup.OnCheckedChangeListener,
		Gallery.GalleryCallbackListener {
    private static String TAG = GalleryActivity.class.getName();
    
    /**
     * Views are held through weak references and looked up again with findViewById whenever the
     * reference is unset or its view was collected; every getter below follows that pattern.
     */
    private WeakReference<RadioGroup> mRadioGroupSources;
    private WeakReference<TextView> mTextViewTitle;
    private WeakReference<TextView> mTextInfo;
    private WeakReference<ImageButton> mButtonBack;
    private WeakReference<ImageButton> mButtonDone;
    private WeakReference<GridView> mGridView;
    private WeakReference<ListView> mListView;
    
    private WeakReference<RadioButtonCenter> buttonPhone;
    private WeakReference<RadioButtonCenter> buttonSdcard;
    private WeakReference<RadioButtonCenter> buttonUsb;
    /**
     * Comes from the application object, so its mode, sources and selections are shared state; the
     * exit paths reset it explicitly.
     */
    private Gallery gallery;
    /**
     * Last warning shown, kept so a new warning cancels it instead of queuing behind it.
     */
    private Toast toast;
    
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        getTextViewTitle().setText(R.string.txt_add_videos);
        getTextInfo().setVisibility(View.GONE);
        getButtonDone().setVisibility(View.GONE);
        
        gallery = ((SamcApplication)getApplication()).getGallery();
        gallery.getGalleryGroupAdapter().setOnGalleryGroupClickListener(this);
        gallery.getGalleryItemAdapter().setOnGalleryItemClickListener(this);
        
        getButtonBack().setOnClickListener(this);
        getButtonDone().setOnClickListener(this);
        
        getRadioGroupSources().setOnCheckedChangeListener(this);
        
        getGridView().setAdapter(gallery.getGalleryItemAdapter());
        getListView().setAdapter(gallery.getGalleryGroupAdapter());
        
        gallery.setGalleryCallbackListener(this);
        gallery.setCurrentUserMode(Gallery.UserMode.SOURCE);
        
        updateTabs();
        // Registers the receiver that onDestroy unregisters; the two calls must stay paired, since
        // unregistering a receiver that was never registered throws.
        addMediaListener();
    }
    
    /**
     * The SD and USB tabs are enabled only when their source reports at least one root.
     */
    private void updateTabs() {
    	// Called only from onCreate, so tab enablement is not refreshed later in this class.
    	getButtonPhone().setEnabled(true);
    	boolean sdCardPresent = gallery.getSourceSD().getRootCount() > 0;
    	Log.i(TAG, "::updateTabs sdCardPresent = " + sdCardPresent);
    	getButtonSdcard().setEnabled(sdCardPresent);
    	getButtonUsb().setEnabled(gallery.getSourceUSB().getRootCount() > 0);
    }
    
    protected void onDestroy() {
    	// Clears the thumbnail runnables held statically by GenerateThumbnailTask before the
    	// receiver is unregistered and the activity is torn down.
    	GenerateThumbnailTask.clearGalleryThumbRunables();
    	unregisterReceiver(receiver);
    	super.onDestroy();
    }
    
    public RadioGroup getRadioGroupSources() {
    	// Returns null if the layout has no such id, as findViewById does.
    	if (null == mRadioGroupSources || null == mRadioGroupSources.get())
    		mRadioGroupSources = new WeakReference<RadioGroup>((RadioGroup)findViewById(R.id.rg_source_tabs));
    	return mRadioGroupSources.get();
    }

    public TextView getTextViewTitle() {
    	if (null == mTextViewTitle || null == mTextViewTitle.get())
    		mTextViewTitle = new WeakReference<TextView>((TextView)findViewById(R.id.txt_action_name));
    	return mTextViewTitle.get();
    }
    
    public TextView getTextInfo() {
    	if (null == mTextInfo || null == mTextInfo.get())
    		mTextInfo = new WeakReference<TextView>((TextView)findViewById(R.id.txt_info));
    	return mTextInfo.get();
    }
    
    public ImageButton getButtonBack() {
    	if (null == mButtonBack || null == mButtonBack.get())
    		mButtonBack = new WeakReference<ImageButton>((ImageButton)findViewById(R.id.btn_back));
    	return mButtonBack.get();
    }
    
    public ImageButton getButtonDone() {
    	if (null == mButtonDone || null == mButtonDone.get())
    		mButtonDone = new WeakReference<ImageButton>((ImageButton)findViewById(R.id.btn_done));
    	return mButtonDone.get();
    }
    
    public GridView getGridView() {
    	if (null == mGridView || null == mGridView.get())
    		mGridView = new WeakReference<GridView>((GridView)findViewById(R.id.gridView_gallery));
    	return mGridView.get();
    }
    
    public ListView getListView() {
    	if (null == mListView || null == mListView.get())
    		mListView = new WeakReference<ListView>((ListView)findViewById(R.id.listView_gallery));
    	return mListView.get();
    }
    
    public RadioButtonCenter getButtonPhone() {
    	if (null == buttonPhone || null == buttonPhone.get())
    		buttonPhone = new WeakReference<RadioButtonCenter>((RadioButtonCenter)findViewById(R.id.rb_phone_storage));
    	return buttonPhone.get();
    }
    
    public RadioButtonCenter getButtonSdcard() {
    	if (null == buttonSdcard || null == buttonSdcard.get())
    		buttonSdcard = new WeakReference<RadioButtonCenter>((RadioButtonCenter)findViewById(R.id.rb_sd_card_storage));
    	return buttonSdcard.get();
    }
    
    public RadioButtonCenter getButtonUsb() {
    	if (null == buttonUsb || null == buttonUsb.get())
    		buttonUsb = new WeakReference<RadioButtonCenter>((RadioButtonCenter)findViewById(R.id.rb_usb_storage));
    	return buttonUsb.get();
    }
    
    @Override
    public void onGalleryGroupClicked(GalleryGroup galleryGroup) {
        // The title becomes the group's formatted date, and the Gallery enters GROUP mode for this
        // group before the list is swapped for the item grid.
        getTextViewTitle().setText(galleryGroup.getDateStr(this));
        gallery.setCurrentUserMode(Gallery.UserMode.GROUP, galleryGroup);
        getListView().setVisibility(View.GONE);
        getGridView().setVisibility(View.VISIBLE);
    }
    
    /**
     * Goes back to the date list of whichever tab is checked: resetCurrentSource, then
     * updateGalleryData re-enters SOURCE mode with that tab's index.
     */
    private void backToTopLevel() {
    	getTextViewTitle().setText(R.string.txt_add_videos);
        gallery.resetCurrentSource();
        updateGalleryData(getRadioGroupSources().getCheckedRadioButtonId());
        getGridView().setVisibility(View.GONE);
        getListView().setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            // A visible grid means a group is open, so Back goes up one level; otherwise
            // selections and sources are reset and the screen closes without setting a result.
            if (getGridView().getVisibility() == View.VISIBLE) {
            	backToTopLevel();
            } else {
            	gallery.clearSelections();
            	gallery.resetAllSources();
            	finish();
            }
            break;
        case R.id.btn_done:
        	// The result carries an empty bundle, and clearSelections is not called on this path,
        	// unlike Back.
        	Bundle bundle = new Bundle();
            gallery.resetAllSources();
            Intent intent = new Intent();
            intent.putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
            break;
        default:
        	break;
        }
    }
    
    @Override
    protected void onResume() {
    	Log.i(TAG, "::onResume isNeedToReload = " + gallery.isNeedToReload());
    	// Reloads only when the Gallery flags its data as stale, and does this before
    	// super.onResume.
    	if (gallery.isNeedToReload())
    		gallery.reloadGallery();
    	super.onResume();
    }
    
    @Override
    public void onBackPressed() {
    	// Mirrors the back button: SOURCE leaves with selections and sources reset, and GROUP
    	// returns to the date list; any other mode value does nothing.
    	Gallery.UserMode mode = gallery.getCurrentUserMode();
    	switch (mode) {
    	case SOURCE:
    		gallery.clearSelections();
    		gallery.resetAllSources();
    		super.onBackPressed();
    		break;
    	case GROUP:
    		backToTopLevel();
    		break;
    	}
    }

    @Override
    public void onGalleryItemClicked(GalleryItem item, boolean isValid) {
        // Items flagged invalid are not selected; a toast explains why instead.
        if (isValid) {
        	gallery.onGalleryItemClicked(item);
        	updateSelectedUI();
        } else {
        	showWarnningMessage(item);
        }
    }

	private void updateSelectedUI() {
		// Example: a count of 3 shows "3 " followed by the selected-videos string. A count of 0
		// hides both the info text and Done, so Done is visible only while something is selected.
		int count = gallery.getSelectedItemCount();
		if (count > 0) {
			String text = getResources().getString(R.string.txt_video_s_selected);
			getTextInfo().setText( count + " " + text);
			getTextInfo().setVisibility(View.VISIBLE);
			getButtonDone().setVisibility(View.VISIBLE);
		} else {
			getTextInfo().setVisibility(View.GONE);
			getButtonDone().setVisibility(View.GONE);
		}
	}
	
	private void showWarnningMessage(GalleryItem item) {
		// Only two reasons are told apart: a 4K item gets the resolution message, and any other
		// invalid item gets the over-4 GB message.
		int stringID = (item.isIs4KVideo()) ? R.string.txt_resolution_of_this_video_is_beyond_device_capability : R.string.txt_files_larger_than_4gb_are_not_supported;
		if (toast != null)
			toast.cancel();
		toast = Toast.makeText(this, stringID, Toast.LENGTH_SHORT);
		toast.show();
	}

	private void updateGalleryData(int checkID) {
    	// Maps tab ids to source indexes 0, 1 and 2 for phone, SD and USB; an unknown id, such as
    	// -1 when nothing is checked, leaves the mode unchanged.
    	switch (checkID) {
        case R.id.rb_phone_storage:
        	gallery.setCurrentUserMode(Gallery.UserMode.SOURCE, 0);
            break;
		case R.id.rb_sd_card_storage:
			gallery.setCurrentUserMode(Gallery.UserMode.SOURCE, 1);
			break;
		case R.id.rb_usb_storage:
			gallery.setCurrentUserMode(Gallery.UserMode.SOURCE, 2);
			break;
		}
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.i(TAG, "::onCheckedChanged id = " + checkedId);
        // The mode is set first so that updateGalleryUI reads the new mode when it picks the title
        // and the visible view.
        updateGalleryData(checkedId);
        updateGalleryUI();
    }
    
    private void updateGalleryUI() {
    	Gallery.UserMode mode = gallery.getCurrentUserMode();
    	switch (mode) {
    	case SOURCE:
    		getTextViewTitle().setText(R.string.txt_add_videos);
    		getGridView().setVisibility(View.GONE);
    		getListView().setVisibility(View.VISIBLE);
    		break;
    	case GROUP:
    		// In GROUP mode the current group must be non-null, because its date is read for the
    		// title.
    		GalleryGroup galleryGroup = gallery.getCurrentGroup();
    		getTextViewTitle().setText(galleryGroup.getDateStr(this));
            getGridView().setVisibility(View.VISIBLE);
            getListView().setVisibility(View.GONE);
    		break;
    	}
    }
    
    private void addMediaListener() {
    	IntentFilter filter = new IntentFilter();
    	filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    	filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
    	filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    	// Media mount and scanner broadcasts carry file: URIs, so without this data scheme the
    	// filter would not match them.
    	filter.addDataScheme("file");
    	registerReceiver(receiver, filter);
    }
    
    private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only logs the action; no Gallery or UI state changes on these broadcasts.
			String action = intent.getAction();
			Log.i(TAG, "::onReceive " + action);
		}
	};

	@Override
	public void onLoadTaskCompleted(Gallery.SourceID sourceID) {
		Log.i(TAG, "::onLoadTaskCompleted sourceID = " + sourceID);
		// Each branch pairs a checked tab id with a SourceID, and only a matching pair calls
		// updateGalleryData for that tab.
		int checkID = getRadioGroupSources().getCheckedRadioButtonId();
		if (checkID == R.id.rb_phone_storage && sourceID == Gallery.SourceID.PHONE)
			updateGalleryData(checkID);
		else if (checkID == R.id.rb_sd_card_storage && sourceID == Gallery.SourceID.SD_CARD)
			updateGalleryData(checkID);
		else if (checkID == R.id.rb_usb_storage && sourceID == Gallery.SourceID.SD_CARD)
			updateGalleryData(checkID);
		
		// Runs after every completion, whether or not a branch matched, so the selection count and
		// visible view are redrawn after each load.
		gallery.checkSelectedItems();
		updateSelectedUI();
		updateGalleryUI();
	}

}
