/*
 * Serves as the app's start screen. On first run it shows a license agreement page chosen by
 * language, with a news switch, and it builds the launcher only after the user agrees, storing
 * that choice in preferences. The launcher then checks storage permissions, and startUI wires up
 * the device list, the connect button, an information panel and a carousel of saved projects whose
 * centred page opens the editor. Lifecycle callbacks refresh the carousel from the project service
 * and either re-request or explain missing permissions. NFC intents join a Wi-Fi network and start
 * a device search once it connects. The project delete, rename and missing-media dialogs report
 * back through the listener methods at the end.
 */
package com.dranoto.samc.launch.activity;

import android.Manifest;
import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.activity.SamcActivity;
import com.dranoto.samc.activity.state.SamcActivityState;
import com.dranoto.samc.device.DeviceConnect;
import com.dranoto.samc.device.NfcHelpler;
import com.dranoto.samc.device.adaptor.DeviceListAdaptor;
import com.dranoto.samc.device.util.NFCHandler;
import com.dranoto.samc.device.util.WifiHandler;
import com.dranoto.samc.device.util.WifiListener;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.item.ItemStore;
import com.dranoto.samc.item.Project;
import com.dranoto.samc.item.VideoItem;
import com.dranoto.samc.launch.action.OnClickConnectToCameraAction;
import com.dranoto.samc.launch.action.OnClickDeviceAction;
import com.dranoto.samc.launch.action.OnClickLogoAction;
import com.dranoto.samc.launch.action.OnClickReceiveNewsSwitch;
import com.dranoto.samc.launch.adapter.SamcProjectViewAdapter;
import com.dranoto.samc.launch.dialog.ProjectDeleteDialogFragment;
import com.dranoto.samc.launch.dialog.ProjectMediaMissingDialogFragment;
import com.dranoto.samc.launch.dialog.ProjectRenameDialogFragment;
import com.dranoto.samc.notification.NotificationStore;
import com.dranoto.samc.permission.PermissionHandler;
import com.dranoto.samc.setting.activity.SettingsActivity;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.SamcProjectContainerView;
import com.dranoto.samc.view.listener.ActionBasedOnCheckedChangeListener;
import com.dranoto.samc.view.listener.ActionBasedOnClickListener;
import com.dranoto.samc.view.listener.ActionBasedOnItemClickListener;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Implements four callback interfaces: Wi-Fi events from WifiHandler, which onNewIntent registers,
 * and the results of the three project dialogs this activity shows.
 */
public class LaunchActivity extends SamcActivity implements WifiListener,
        ProjectDeleteDialogFragment.ProjectDeleteDialogListener,
        ProjectMediaMissingDialogFragment.MediaFilesMissingDialogListener,
        ProjectRenameDialogFragment.ProjectRenameDialogListener {

    /**
     * One request code is used for every storage permission request. onRequestPermissionsResult
     * does not compare the code; it rereads the grant state from the handler instead.
     */
    public static final int REQUEST_CODE_PERMISSION = 10001;
    /**
     * Storage permissions requested below Android Q. The count the handler asks for after
     * adapting them to the platform is kept in permissionCount, which onRequestPermissionsResult
     * compares against the returned array.
     */
    public static final String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };
    /**
     * Permissions requested on Android Q and later. ACCESS_MEDIA_LOCATION is added.
     */
    public static final String[] PERMISSIONS_ANDROID_Q = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_MEDIA_LOCATION,
    };
    /**
     * Preference key that is set to 1 once the agreement is accepted. Any other value, including
     * the default 0 when the key is missing, shows the agreement again on the next onCreate.
     */
    private static final String INIT_LICENSE_AGREEMENT = "init_license_agreement";
    /**
     * Preference key for the information panel: 0 means disabled. A missing value reads as 1
     * (enabled) in both places it is read.
     */
    private static final String SETTINGS_NOTIFICATION = "settings_notification";

    private static final String TAG = "com.dranoto.samc.activity.LaunchActivity";

    /**
     * These four listeners are static, so one instance of each is shared by every LaunchActivity
     * instance and outlives any single activity.
     */
    private static final ActionBasedOnClickListener ON_CLICK_LOGO = new ActionBasedOnClickListener(
            new OnClickLogoAction());
    private static final ActionBasedOnItemClickListener ON_CLICK_DEVICE = new ActionBasedOnItemClickListener(
            new OnClickDeviceAction());
    private static final ActionBasedOnClickListener ON_CLICK_CONECT_TO_CAMERA = new ActionBasedOnClickListener(
            new OnClickConnectToCameraAction());
    private static final ActionBasedOnCheckedChangeListener ON_CLICK_RECEIVE_NEWS_SWITCH = new ActionBasedOnCheckedChangeListener(
            new OnClickReceiveNewsSwitch());

    /**
     * Starts at INIT. It is replaced only through setCurrentState and read only through
     * getCurrentState.
     */
    private ActivityStateConstant.LauncherState launcherState = ActivityStateConstant.LauncherState.INIT;
    /**
     * The WeakReference fields back the lazy getters below. Each getter calls findViewById when
     * its reference is unset or cleared, so a view missing from the current layout is looked up
     * again on every call and null is returned.
     */
    private WeakReference<Button> buttonLaunchGpsMovie;
    private WeakReference<ImageButton> buttonLaunchEditor;
    private WeakReference<ImageButton> buttonTimelapse;
    private WeakReference<CheckBox> buttonMenuInfo;
    private WeakReference<LinearLayout> frameMenu;
    private WeakReference<TextView> buttonLinkFacebook;
    private WeakReference<TextView> buttonLinkTwitter;
    private WeakReference<TextView> buttonLinkInstagram;
    private WeakReference<TextView> buttonLinkYoutube;
    private WeakReference<TextView> textViewGpsExplain;
    private WeakReference<TextView> textViewEditorExplain;
    private WeakReference<RelativeLayout> frameRoot;
    private WeakReference<ImageView> imageViewLogo;
    private WeakReference<ListView> viewDeviceList;
    /**
     * Strong reference filled in startUI. It stays null on the agreement screen and until
     * permissions are granted, so getListViewDevices returns null until then.
     */
    ListView view_device_list;
    private WeakReference<ImageButton> mButtonConnectToCamera;
    private WeakReference<TextView> mTextViewMessage;
    private WeakReference<CheckBox> receive_news_switch;
    /**
     * True while the information panel is closed, meaning the next tap on btn_information opens
     * it. Each open or close writes the current value into both check boxes before flipping it, so
     * the boxes end checked when the panel is open and unchecked when it is closed.
     */
    boolean isChecked = true;
    private WeakReference<TextView> txt_onOff;
    CheckBox btn_information;
    Button buttonSettings;
    NfcHelpler nfcHelpler = new NfcHelpler();
    /**
     * Pair parsed from the last NFC intent. onWifiConnected compares its first value with the
     * connected SSID to tell when that network is up.
     */
    Pair<String, String> cameraWifiSettings;
    private PermissionHandler permissionHandler;
    /**
     * Number of permissions the handler will request, set in startLaunchActivity. A result whose
     * permissions array has a different length is logged and otherwise ignored.
     */
    private int permissionCount;
    private WeakReference<RelativeLayout> frmGoToSettings;
    /**
     * Frame shown when permissions are denied. Its visibility also tells onResume whether a new
     * permission request may be made.
     */
    public RelativeLayout getFrmGoToSettings() {
        if (frmGoToSettings == null || frmGoToSettings.get() == null) {
            frmGoToSettings = new WeakReference<>((RelativeLayout) findViewById(R.id.frmGoToSettings));
        }
        return frmGoToSettings.get();
    }

    private WeakReference<TextView> tvGoToSettings;
    /**
     * Text inside that frame, used as a button. onRequestPermissionsResult sets its label and
     * click action for the rationale case and the settings case.
     */
    public TextView getButtonGoToSettings() {
        if (tvGoToSettings == null || tvGoToSettings.get() == null) {
            tvGoToSettings = new WeakReference<>((TextView) findViewById(R.id.tvGoToSettings));
        }
        return tvGoToSettings.get();
    }

    /**
     * Set first in startUI. onResume checks it so the UI is not built a second time on resume.
     */
    private boolean isStartedUI = false;
    private WeakReference<SamcProjectContainerView> mFramePagerContainer;
    private WeakReference<ViewPager> mFrameProjectViewPager;
    private WeakReference<LinearLayout> mBtnProjectList;
    private WeakReference<TextView> mTxtProjectList;
    private WeakReference<ImageView> mBtnMyAlbum;
    CheckBox checkBox_dropdown;
    private WeakReference<RelativeLayout> mBtnSonyChannel;
    /**
     * Pager position to show when startUI runs. It comes from the saved state bundle in
     * startLaunchActivity, or is 0.
     */
    private int projectCurrentItem = 0;
    /**
     * Project carousel adapter, created only in startUI. It is null on the agreement screen and
     * before permissions are granted, which onResume checks.
     */
    private PagerAdapter mAdapter;
    /**
     * Handles taps on carousel pages and treats each page view's id as its pager position. A tap
     * on a page right of the centred one moves one step right, and a tap on the left moves one
     * step left: with current 2, a tap on id 4 selects 3. A tap on the centred page makes it the
     * current project and opens it.
     */
    private View.OnClickListener mProjectOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int current = getFramePagerContainer().getViewPager().getCurrentItem();
            if (view.getId() > current) {
                selectPage(current + 1);
            } else if (view.getId() < current) {
                selectPage(current - 1);
            } else {
                // The current project must be set before loading or checking media, because the
                // callback and allMediaExist read it from the application, not from the selected
                // page.
                getSamcApplication().setCurrentProject(getSelectedProject());
                // Items are loaded only when the project has no video items and no music item yet.
                // The editor is then started from the load-complete callback; a project whose clips
                // are already loaded is checked and opened directly.
                if (getSelectedProject().getVideoItems().size() == 0 &&
                        getSamcApplication().getItemStore().getCurrentProjectMusicItem() == null) {
                    // Only the completion callback acts. It runs once loading finishes, so the
                    // media check sees the loaded clips; a nonzero allMediaExist result means some
                    // media is missing.
                    getSelectedProject().setOnItemStoreChangedListener(new ItemStore.OnItemStoreChangedListener() {
                        @Override
                        public void onVideoItemAdded(VideoItem videoItem) {
                        }

                        @Override
                        public void onVideoItemRemoved(VideoItem videoItem) {
                        }

                        @Override
                        public void onCompleteLoadVideoItems(Project project) {
                            if (getSamcApplication().getCurrentProject().allMediaExist() != 0) {
                                showMediaMissingDialog();
                            } else {
                                // Request code REQUEST_CODE_LAUNCH_EDITOR is not checked in onActivityResult, which
                                // refreshes the pager for any result.
                                startActivityForResult(new Intent(LaunchActivity.this, EditorActivity.class), ActivityStateConstant.REQUEST_CODE_LAUNCH_EDITOR);
                            }
                        }
                    });
                    // Loading starts only after the listener is attached, so its completion
                    // callback cannot be missed. Music items are requested right after the video
                    // items.
                    getSamcApplication().getProjectService().loadVideoItems(getSelectedProject());
                    getSamcApplication().getProjectService().loadMusicItems(getSelectedProject());
                } else if (getSelectedProject().getVideoItems().size() > 0) {
                    if (getSamcApplication().getCurrentProject().allMediaExist() != 0) {
                        showMediaMissingDialog();
                    } else {
                        startActivityForResult(new Intent(LaunchActivity.this, EditorActivity.class), ActivityStateConstant.REQUEST_CODE_LAUNCH_EDITOR);
                    }
                }
            }
        }
    };

    /**
     * Number of announcements from NotificationStore at the last updateNotifications call. It
     * sizes both the dot indicators and the information pager.
     */
    private int informationCount;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private WebView wvLicenseAgreement;
    private Button btn_agree;
    private Button btn_not_agree;
    LinearLayout llimgIndicator;
    private ImageView llInfoDimming;
    RelativeLayout llInfo;
    /**
     * Keeps the carousel drawn while it moves. mNeedsRedraw is true in every scroll state except
     * idle, and while it is true each scroll step invalidates the container view that holds the
     * pager.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
        private boolean mNeedsRedraw;

        @Override
        public void onPageSelected(int position) {
            // Selecting a page moves the highlight and the enabled remove button to that page.
            onPageScrolledChanged();
        }

        @Override
        public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
            if (mNeedsRedraw) {
                getFramePagerContainer().invalidate();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mNeedsRedraw = (state != ViewPager.SCROLL_STATE_IDLE);
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences must be set before anything reads them, because the agreement flag is read
        // on the next line.
        getSamcApplication().setPreferences(this);
        int isFirstLaunchApp = getSamcApplication().getPreferences().getInt(INIT_LICENSE_AGREEMENT, 0);
        // Only the exact value 1 skips the agreement.
        if (isFirstLaunchApp == 1) {
            startLaunchActivity(savedInstanceState);
        } else {
            // Agreement layout: the launcher views do not exist yet, so every getter for them
            // returns null until startLaunchActivity swaps the layout.
            setContentView(R.layout.init_license_agreement);
            getWvLicenseAgreement();

            // The listener is attached before setChecked(true), so that call reaches the news
            // action if it changes the switch state.
            getReceiveNewsSwitch().setOnCheckedChangeListener(ON_CLICK_RECEIVE_NEWS_SWITCH);

            getReceiveNewsSwitch().setChecked(true);
            btn_agree = findViewById(R.id.btn_agree);
            btn_agree.setOnClickListener(new View.OnClickListener() {
                SharedPreferences.Editor editor;
                {
                    editor = getSamcApplication().getPreferences().edit();
                }

                @Override
                public void onClick(View v) {
                    // The launcher is built first and the flag is written afterwards with commit,
                    // which stores it synchronously, so the next onCreate skips the agreement.
                    startLaunchActivity(savedInstanceState);
                    editor.putInt(INIT_LICENSE_AGREEMENT, 1);
                    editor.commit();
                }
            });
            btn_not_agree = findViewById(R.id.btn_not_agree);
            btn_not_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining closes the activity without writing the flag, so the agreement
                    // shows again on the next launch.
                    finish();
                }
            });
        }
    }

    /**
     * Builds the launcher once permissions are granted. It prepares the extraction progress
     * dialog, the settings and information buttons, the device list filled with mounted storage,
     * NFC handling, the gallery observer and the project carousel sized from the screen width. It
     * then loads the projects and restores the saved page.
     */
    private void startUI() {
        isStartedUI = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Loading dialog for the extracting task. It cannot be cancelled by back or by a touch
        // outside, so it stays until it is dismissed in code.
        final View v = View.inflate(this, R.layout.dialog_progress_loading, null);

        builder = new AlertDialog.Builder(this);
        builder.setView(v);

        ProgressBar progressBar = v.findViewById(R.id.progress_Bar);
        progressBar.setProgress(0);

        TextView progressPercentage = (TextView) v.findViewById(R.id.progress_percentage);

        final Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Editor shared with the information dialog's turn-on button, which writes the panel
        // preference through it.
        final SharedPreferences.Editor preferencesEditor = getSamcApplication().getPreferences().edit();

        // The extracting task receives the dialog, its progress bar and its percentage label. This
        // activity never shows the dialog itself.
        getSamcApplication().getExtractingTask().setDialog(dialog, progressBar, progressPercentage);

        final DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
            }
        };
        dialog.setOnDismissListener(onDismissListener);

        buttonSettings = findViewById(R.id.btn_settings);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
                startActivity(intent);
            }
        });

        view_device_list = (ListView) findViewById(R.id.view_device_list);

        llInfoDimming = (ImageView) findViewById(R.id.informationBar_bg_dimming);
        llInfo = (RelativeLayout) findViewById(R.id.llInfo);
        // Any touch on the dimmed background closes the panel, restores the device list, unchecks
        // both boxes and resets isChecked so the next tap opens the panel again. Returning true
        // consumes the touch, so views underneath receive nothing.
        llInfoDimming.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                llInfo.setVisibility(View.GONE);
                llInfoDimming.setVisibility(View.GONE);
                view_device_list.setVisibility(View.VISIBLE);
                checkBox_dropdown.setChecked(false);
                btn_information.setChecked(false);
                isChecked = true;
                return true;
            }
        });

        checkBox_dropdown = (CheckBox) findViewById(R.id.checkBox_dropdown);
        // The dropdown box only mirrors the panel state and ignores taps.
        checkBox_dropdown.setClickable(false);
        btn_information = (CheckBox) findViewById(R.id.btn_information);
        // Raised in z-order so the button is drawn over its siblings, including the panel and the
        // dim layer.
        btn_information.bringToFront();
        btn_information.invalidate();

        btn_information.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Panel closed: if the stored preference is 0, the user is asked to enable the
                // panel first; otherwise it opens at once.
                if (isChecked) {
                    int isNotification = getSamcApplication().getPreferences().getInt(SETTINGS_NOTIFICATION, 1);
                    if (isNotification == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(LaunchActivity.this);
                        builder.setTitle(getString(R.string.txt_information));
                        builder.setMessage(getString(R.string.txt_information_panel_is_disabled_in_settings_turn_on_now_));
                        // Turn-on opens the panel and stores the preference as 1.
                        builder.setPositiveButton(getString(R.string.txt_turn_on).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                llInfoDimming.setVisibility(View.VISIBLE);
                                llInfo.setVisibility(View.VISIBLE);
                                view_device_list.setVisibility(View.GONE);
                                checkBox_dropdown.setChecked(isChecked);
                                btn_information.setChecked(isChecked);
                                isChecked = false;
                                preferencesEditor.putInt(SETTINGS_NOTIFICATION, 1);
                                preferencesEditor.commit();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.txt_cancel).toUpperCase(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                btn_information.setChecked(false);
                                isChecked = true;
                            }
                        });
                        // Runs however the dialog closes, including after either button. If the
                        // panel is still hidden, as after cancel or back, the button is unchecked
                        // and isChecked is reset so the next tap asks again.
                        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (llInfo.getVisibility() == View.GONE) {
                                    btn_information.setChecked(false);
                                    isChecked = true;
                                }
                            }
                        });
                        builder.create().show();
                    } else {
                        llInfoDimming.setVisibility(View.VISIBLE);
                        llInfo.setVisibility(View.VISIBLE);
                        view_device_list.setVisibility(View.GONE);
                        checkBox_dropdown.setChecked(isChecked);
                        btn_information.setChecked(isChecked);
                        isChecked = false;
                    }
                    // Runs right away, even while the dialog is still waiting for an answer. It
                    // clears the pressed-item flag and repaints the carousel: the page whose id
                    // equals the current item becomes opaque grey and the others fully
                    // transparent.
                    getSamcApplication().setProjectItemDown(false);
                    for (int i = 0; i < getFramePagerContainer().getViewPager().getChildCount(); i++) {
                        View child = getFramePagerContainer().getViewPager().getChildAt(i);
                        final int currentTab = getFramePagerContainer().getViewPager().getCurrentItem();
                        if (child.getId() == currentTab) {
                            child.setBackgroundColor(0xFF888888);
                        } else {
                            child.setBackgroundColor(0x007F0000);
                        }
                    }
                } else {
                    // Panel open: close it and restore the device list.
                    llInfo.setVisibility(View.GONE);
                    llInfoDimming.setVisibility(View.GONE);
                    view_device_list.setVisibility(View.VISIBLE);
                    checkBox_dropdown.setChecked(isChecked);
                    btn_information.setChecked(isChecked);
                    isChecked = true;
                }
            }
        });

        // The device list adapter reads from the application's DeviceConnect. Its store is reset
        // before the USB search so older entries are dropped.
        getViewDeviceList().setAdapter(new DeviceListAdaptor(getSamcApplication().getDeviceConnect()));
        getViewDeviceList().setOnItemClickListener(ON_CLICK_DEVICE);
        // Mounted USB / SD card volumes are listed as devices, which open the highlight import.
        getSamcApplication().getDeviceConnect().resetStore();
        DeviceConnect.searchUsbDevices(this, getSamcApplication().getDeviceConnect());

        getButtonConnectToCamera().setOnClickListener(ON_CLICK_CONECT_TO_CAMERA);

        NotificationStore.checkNotifications(this);

        // This NFC setup is paired with the nfcHelpler.onResume and onPause calls in this
        // activity's lifecycle methods.
        nfcHelpler.onCreate(this);

        getImageViewLogo().setOnClickListener(ON_CLICK_LOGO);

        // The gallery observer registered here is unregistered in onDestroy.
        getSamcApplication().getGallery().registerObserver();

        // size the project pager relative to the screen width
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For a 1080 px wide screen, 1080 / 2.84 truncates to 380 px square pages. The container
        // is then 380 * 1.13 = 429 px high and three page widths, 1140 px, wide.
        int picWidth = (int) (metrics.widthPixels / 2.84);

        getFrameProjectViewPager().getLayoutParams().width = picWidth;
        getFrameProjectViewPager().getLayoutParams().height = picWidth;
        getFramePagerContainer().getLayoutParams().height = (int) (picWidth * 1.13D);
        getFramePagerContainer().getLayoutParams().width = picWidth * 3;

        SamcProjectViewAdapter adapter = new SamcProjectViewAdapter();
        adapter.setApplication(getSamcApplication());
        adapter.setOnClickListener(mProjectOnClickListener);
        mAdapter = adapter;
        final ViewPager viewPager = getFramePagerContainer().getViewPager();
        viewPager.setAdapter(mAdapter);
        // Up to five pages on each side stay attached, and pages are 15 px apart. With child
        // clipping off, pages are drawn even where they extend past the pager's bounds.
        viewPager.setOffscreenPageLimit(5);
        viewPager.setPageMargin(15);
        viewPager.setClipChildren(false);
        viewPager.setOnPageChangeListener(mOnPageChangeListener);

        // A click on the pager itself is forwarded to the page whose id equals the current item,
        // which triggers that page's own click handling.
        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < viewPager.getChildCount(); i++) {
                    View child = viewPager.getChildAt(i);
                    final int currentTab = viewPager.getCurrentItem();
                    if (child.getId() == currentTab) {
                        viewPager.getChildAt(i).performClick();
                    }
                }


            }
        });

        // Dragging clears the pressed-item flag, and lifting the finger repaints the highlight.
        // Returning false leaves the gesture to the pager, so swiping still works.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;

                    case MotionEvent.ACTION_MOVE:
                        getSamcApplication().setProjectItemDown(false);
                        break;
                    case MotionEvent.ACTION_UP:
                        for (int i = 0; i < getFramePagerContainer().getViewPager().getChildCount(); i++) {
                            View child = getFramePagerContainer().getViewPager().getChildAt(i);
                            final int currentTab = getFramePagerContainer().getViewPager().getCurrentItem();
                            if (child.getId() == currentTab) {
                                child.setBackgroundColor(0xFF888888);
                            } else {
                                child.setBackgroundColor(0x007F0000);
                            }
                        }
                        break;
                }
                return false;
            }

        });

        // Projects load here. The update flag is then set to true, so the first onResume reloads
        // once more and sets the project list button's enabled state and colour.
        getSamcApplication().getProjectService().loadProjects();
        mAdapter.notifyDataSetChanged();
        getSamcApplication().getProjectService().setNeedToUpdateProjectView(true);
        // Jumps without animation to the restored page. onPageScrolledChanged then colours the
        // pages for that position.
        viewPager.setCurrentItem(projectCurrentItem, false);

        onPageScrolledChanged();
    }

    /**
     * Switches to the launcher layout and sets up permissions. It is called from onCreate when the
     * agreement was accepted earlier, or from the agree button.
     */
    protected void startLaunchActivity(Bundle savedInstanceState) {
        setContentView(R.layout.activity_launch);
        // Animates size changes of the root's children. This needs the root layout to have a
        // LayoutTransition, since getLayoutTransition returns null otherwise.
        getFrameRoot().getLayoutTransition().enableTransitionType(
                LayoutTransition.CHANGING);
        onCreatePost(savedInstanceState, ActivityStateConstant.LauncherState.class);
        if (savedInstanceState != null) {
            // Same key as onSaveInstanceState writes; a bundle without the key reads as 0.
            projectCurrentItem = savedInstanceState.getInt("key.project.view.current.item");
        } else
            projectCurrentItem = 0;

        Log.i(TAG, "onCreate: SDK_INT = " + Build.VERSION.SDK_INT);
        permissionHandler = new PermissionHandler(this);
        // From Android Q on, the media location permission is added to the storage pair.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            permissionCount = PERMISSIONS_ANDROID_Q.length;
            permissionHandler.setPermissions(PERMISSIONS_ANDROID_Q);
        }else{
            permissionCount = PERMISSIONS.length;
            permissionHandler.setPermissions(PERMISSIONS);
        }
        // The handler adapts the set to the platform, so the count is what it will ask for.
        permissionCount = permissionHandler.getPermissions().length;

        // If everything is granted, the UI is built now. Otherwise the system dialog answers
        // through onRequestPermissionsResult, which builds the UI on success.
        if (permissionHandler.hasGrantedAllPermissions()) {
            startUI();
        } else {
            permissionHandler.requestPermissionsWithCode(REQUEST_CODE_PERMISSION);
        }
    }

    /**
     * Returns null until startUI sets the field.
     */
    public ListView getListViewDevices() {
        return view_device_list;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The handler is null while the agreement screen is up, so the permission steps are
        // skipped there.
        if (permissionHandler != null) {
            if (permissionHandler.hasGrantedAllPermissions()) {
                Log.i(TAG, "onResume: isStartedUI: " + isStartedUI);
                getFrmGoToSettings().setVisibility(View.GONE);
                // Covers returning from the system settings screen with the permissions granted:
                // the frame is hidden and the UI is built if it was not built yet.
                if (!isStartedUI){
                    startUI();
                }
            } else {
                // A new request is made only while the settings frame is hidden. While it is
                // shown, the user acts through its button instead.
                if (getFrmGoToSettings().getVisibility() == View.GONE){
                    permissionHandler.requestPermissionsWithCode(REQUEST_CODE_PERMISSION);
                }
            }
        }

        // A full reload happens only when the project service flags it. The flag is then cleared,
        // and the project list button is enabled only if any project exists. Otherwise the pages
        // are just rebound.
        if (mAdapter != null && getSamcApplication().getProjectService().getNeedToUpdateProjectView()) {
            getSamcApplication().getProjectService().loadProjects();
            mAdapter.notifyDataSetChanged();
            getSamcApplication().getProjectService().setNeedToUpdateProjectView(false);
            if (getSamcApplication().getProjectService().getProjectCount() == 0) {
                getBtnProjectList().setEnabled(false);
                getTxtProjectList().setTextColor(Color.TRANSPARENT);
            } else {
                getBtnProjectList().setEnabled(true);
                getTxtProjectList().setTextColor(Color.WHITE);
            }
        } else {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
        // NFC foreground handling and the panel recheck apply only once the agreement has been
        // accepted.
        int isFirstLaunchApp = getSamcApplication().getPreferences().getInt(INIT_LICENSE_AGREEMENT, 0);
        if (isFirstLaunchApp == 1) {
            nfcHelpler.onResume(this);
            hideNotificationPanel();
        }
        onPageScrolledChanged();
    }

    /**
     * Neither the request code nor grantResults is read; the grant state is taken from the
     * handler.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (permissionHandler.hasGrantedAllPermissions()) {
            Log.i(TAG, "onRequestPermissionsResult: GRANTED!");
            startUI();
        } else {
            Log.i(TAG, "onRequestPermissionsResult: DENIED!");
            // An array of the expected length is taken as the answer to this screen's own request.
            if (permissions != null && permissions.length == permissionCount) {
                Log.i(TAG, "onRequestPermissionsResult: permissions.length: " + permissions.length);
                // Only the first permission is checked for a rationale. True means the user denied
                // but may be asked again, so the button re-requests. False, typically after a
                // permanent denial, makes the button open this app's details page in system
                // settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                    Log.i(TAG, "onRequestPermissionsResult: TRUE");
                    getButtonGoToSettings().setText(getResources().getString(R.string.txt_big_allow_access));
                    getButtonGoToSettings().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getFrmGoToSettings().setVisibility(View.GONE);
                            permissionHandler.requestPermissionsWithCode(REQUEST_CODE_PERMISSION);
                        }
                    });
                } else {
                    Log.i(TAG, "onRequestPermissionsResult: FALSE");
                    getButtonGoToSettings().setText(getResources().getString(R.string.txt_big_go_to_settings));
                    getButtonGoToSettings().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            getFrmGoToSettings().setVisibility(View.GONE);
                            // Opens the app details screen, identified by a package URI. Returning
                            // from it goes through onResume, which rechecks the grant.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    });
                }
                getFrmGoToSettings().setVisibility(View.VISIBLE);
            } else {
                Log.i(TAG, "onRequestPermissionsResult: permissions is invalid!");
            }
        }
    }

    /**
     * Closes an open panel when the stored preference has become 0; this is rechecked on each
     * resume. llInfo is null before startUI, which the first check covers.
     */
    private void hideNotificationPanel() {
        if (llInfo != null && llInfo.getVisibility() == View.VISIBLE) {
            int isNotification = getSamcApplication().getPreferences().getInt(SETTINGS_NOTIFICATION, 1);
            if (isNotification == 0) {
                llInfo.setVisibility(View.GONE);
                llInfoDimming.setVisibility(View.GONE);
                view_device_list.setVisibility(View.VISIBLE);
                checkBox_dropdown.setChecked(isChecked);
                btn_information.setChecked(isChecked);
                isChecked = true;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The Wi-Fi handler is registered on each start, so connection callbacks can arrive for a
        // connection started from NFC.
        getSamcApplication().getWifiHandler().register();
    }

    @Override
    protected void onPause() {
        nfcHelpler.onPause(this);
        // The pressed-item flag is cleared whenever the screen is left.
        getSamcApplication().setProjectItemDown(false);
        super.onPause();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        final WifiHandler wifiHandler = getSamcApplication().getWifiHandler();

        try {
            final Pair<String, String> settings = NFCHandler.parseIntent(intent);
            if (settings != null) {
                try {
                    getSamcApplication().getWifiHandler().addListener(this);
                    cameraWifiSettings = settings;
                    wifiHandler.checkForConnection();
                    wifiHandler.createIfNeededThenConnectToWifi(
                            settings.first,
                            settings.second);
                    DeviceConnect.createAndShowConnectingDialog(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, R.string.txt_try_again, Toast.LENGTH_SHORT).show();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            Toast.makeText(this, R.string.txt_try_again, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public SamcActivityState getCurrentState() {
        // Returns the state object that the current LauncherState constant provides.
        return this.launcherState.getInstance();
    }

    @Override
    public void setCurrentState(Object state) {
        // The cast throws ClassCastException for anything other than a LauncherState.
        this.launcherState = (ActivityStateConstant.LauncherState) state;
    }

    public Button getButtonLaunchGpsMovie() {
        if (buttonLaunchGpsMovie == null || buttonLaunchGpsMovie.get() == null) {
            buttonLaunchGpsMovie = new WeakReference<Button>((Button) findViewById(R.id.btn_gps_movie));
        }
        return buttonLaunchGpsMovie.get();
    }

    public ImageButton getButtonLaunchEditor() {
        if (buttonLaunchEditor == null || buttonLaunchEditor.get() == null) {
            buttonLaunchEditor = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_video_editor));
        }
        return buttonLaunchEditor.get();
    }

    public ImageButton getButtonTimelapse() {
        if (buttonTimelapse == null || buttonTimelapse.get() == null) {
            buttonTimelapse = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_time_lapse));
        }
        return buttonTimelapse.get();
    }

    public CheckBox getButtonMenuInfo() {
        if (buttonMenuInfo == null || buttonMenuInfo.get() == null) {
            buttonMenuInfo = new WeakReference<CheckBox>((CheckBox) findViewById(R.id.btn_menu));
        }
        return buttonMenuInfo.get();
    }

    public LinearLayout getFrameMenu() {
        if (frameMenu == null || frameMenu.get() == null) {
            frameMenu = new WeakReference<LinearLayout>((LinearLayout) findViewById(R.id.frm_menu));
        }
        return frameMenu.get();
    }

    public TextView getButtonLinkFacebook() {
        if (buttonLinkFacebook == null || buttonLinkFacebook.get() == null) {
            buttonLinkFacebook = new WeakReference<TextView>((TextView) findViewById(R.id.btn_link_facebook));
        }
        return buttonLinkFacebook.get();
    }

    public TextView getButtonLinkTwitter() {
        if (buttonLinkTwitter == null || buttonLinkTwitter.get() == null) {
            buttonLinkTwitter = new WeakReference<TextView>((TextView) findViewById(R.id.btn_link_twitter));
        }
        return buttonLinkTwitter.get();
    }

    public TextView getButtonLinkInstagram() {
        if (buttonLinkInstagram == null || buttonLinkInstagram.get() == null) {
            buttonLinkInstagram = new WeakReference<TextView>((TextView) findViewById(R.id.btn_link_instagram));
        }
        return buttonLinkInstagram.get();
    }

    public TextView getButtonLinkYoutube() {
        if (buttonLinkYoutube == null || buttonLinkYoutube.get() == null) {
            buttonLinkYoutube = new WeakReference<TextView>((TextView) findViewById(R.id.btn_link_youtube));
        }
        return buttonLinkYoutube.get();
    }

    public RelativeLayout getFrameRoot() {
        if (frameRoot == null || frameRoot.get() == null) {
            frameRoot = new WeakReference<RelativeLayout>((RelativeLayout) findViewById(R.id.frm_launch_root));
        }
        return frameRoot.get();
    }

    public TextView getTextViewGpsExplain() {
        if (textViewGpsExplain == null || textViewGpsExplain.get() == null) {
            textViewGpsExplain = new WeakReference<TextView>((TextView) findViewById(R.id.txt_gps_explain));
        }
        return textViewGpsExplain.get();
    }

    public TextView gettextViewEditorExplain() {
        if (textViewEditorExplain == null || textViewEditorExplain.get() == null) {
            textViewEditorExplain = new WeakReference<TextView>((TextView) findViewById(R.id.txt_editor_explain));
        }
        return textViewEditorExplain.get();
    }

    public ListView getViewDeviceList() {
        if (viewDeviceList == null || viewDeviceList.get() == null) {
            viewDeviceList = new WeakReference<ListView>((ListView) findViewById(R.id.view_device_list));
        }
        return viewDeviceList.get();
    }

    public ImageButton getButtonConnectToCamera() {
        if (mButtonConnectToCamera == null || mButtonConnectToCamera.get() == null) {
            mButtonConnectToCamera = new WeakReference<ImageButton>((ImageButton) findViewById(R.id.btn_connect_comera));
        }
        return mButtonConnectToCamera.get();
    }

    public ImageView getImageViewLogo() {
        if (imageViewLogo == null || imageViewLogo.get() == null) {
            imageViewLogo = new WeakReference<>((ImageView) findViewById(R.id.img_logo));
        }

        return imageViewLogo.get();
    }

    public TextView getTextViewMessage() {
        if (mTextViewMessage == null || mTextViewMessage.get() == null) {
            mTextViewMessage = new WeakReference<>((TextView) findViewById(R.id.txt_message));
        }
        return mTextViewMessage.get();
    }

    public CheckBox getReceiveNewsSwitch() {
        if (receive_news_switch == null || receive_news_switch.get() == null) {
            receive_news_switch = new WeakReference<>((CheckBox) findViewById(R.id.switch_receive_news));
        }
        return receive_news_switch.get();
    }

    public TextView getTextOnOff() {
        if (txt_onOff == null || txt_onOff.get() == null) {
            txt_onOff = new WeakReference<>((TextView) findViewById(R.id.txt_on_off));
        }
        return txt_onOff.get();
    }

    /**
     * Container whose getViewPager is the carousel pager used by all the paging code here.
     */
    public SamcProjectContainerView getFramePagerContainer() {
        if (mFramePagerContainer == null || mFramePagerContainer.get() == null) {
            mFramePagerContainer = new WeakReference<>((SamcProjectContainerView) findViewById(R.id.frame_pager_container));
        }
        return mFramePagerContainer.get();
    }

    public ViewPager getFrameProjectViewPager() {
        if (mFrameProjectViewPager == null || mFrameProjectViewPager.get() == null) {
            mFrameProjectViewPager = new WeakReference<>((ViewPager) findViewById(R.id.viewpager_project_view));
        }
        return mFrameProjectViewPager.get();
    }

    public LinearLayout getBtnProjectList() {
        if (mBtnProjectList == null || mBtnProjectList.get() == null) {
            mBtnProjectList = new WeakReference<>((LinearLayout) findViewById(R.id.frm_project_list));
        }
        return mBtnProjectList.get();
    }

    public TextView getTxtProjectList() {
        if (mTxtProjectList == null || mTxtProjectList.get() == null) {
            mTxtProjectList = new WeakReference<>((TextView) findViewById(R.id.txt_project_list));
        }
        return mTxtProjectList.get();
    }

    public ImageView getBtnMyAlbum() {
        if (mBtnMyAlbum == null || mBtnMyAlbum.get() == null) {
            mBtnMyAlbum = new WeakReference<>((ImageView) findViewById(R.id.btn_my_album));
        }
        return mBtnMyAlbum.get();
    }

    public RelativeLayout getFrmSonyChannel() {
        if (mBtnSonyChannel == null || mBtnSonyChannel.get() == null) {
            mBtnSonyChannel = new WeakReference<>((RelativeLayout) findViewById(R.id.frm_sony_channel));
        }
        return mBtnSonyChannel.get();
    }

    /**
     * Shows the empty message only when there are no announcements, then builds the dot indicators
     * and information pages for that count.
     */
    public void updateNotifications() {
        informationCount = NotificationStore.getAnnouncements().size();
        Log.i(TAG, "::updateNotifications count = " + informationCount);
        if (informationCount == 0) {
            getTextViewMessage().setVisibility(View.VISIBLE);
        } else {
            getTextViewMessage().setVisibility(View.GONE);
        }
        addInformationFragments();
    }

    /**
     * Each call appends one dot per announcement to llimgIndicator, the first white and the rest
     * grey. It then gives the information pager a new adapter whose page count is
     * informationCount.
     */
    private void addInformationFragments() {
        llimgIndicator = (LinearLayout) findViewById(R.id.llimgIndicator);

        for (int i = 0; i < informationCount; i++) {
            final ImageView imgIndicator = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 5);
            params.gravity = Gravity.CENTER;
            imgIndicator.setLayoutParams(params);
            if (i > 0) {
                imgIndicator.setImageResource(R.drawable.icon_dot_grey);
            } else {
                imgIndicator.setImageResource(R.drawable.icon_dot_white);
            }
            // Ids 0..n-1 are looked up inside llimgIndicator in onPageSelected, so the project
            // pages, which use the same ids, are not found instead.
            imgIndicator.setId(i);
            llimgIndicator.addView(imgIndicator);
        }

        mPager = findViewById(R.id.pager);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter((ScreenSlidePagerAdapter) mPagerAdapter);
        // On each page change all dots turn grey and the dot with the page's id turns white. For
        // position 2 of 4, ids 0, 1 and 3 are grey and id 2 is white.
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                for (int i = 0; i < informationCount; i++) {
                    ((ImageView) llimgIndicator.findViewById(i)).setImageResource(R.drawable.icon_dot_grey);
                }
                ((ImageView) llimgIndicator.findViewById(position)).setImageResource(R.drawable.icon_dot_white);
                invalidateOptionsMenu();
            }
        });
        mPagerAdapter.notifyDataSetChanged();
    }

    /**
     * Runs after any launched activity returns, including the editor. It rebinds the project
     * pages, goes back to the first page if the project service asks for an update, then refreshes
     * the project list button and the highlight.
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {

        Log.i(TAG, "::onActivityResult: requestCode " + requestCode + " resultCode = " + resultCode);
        super.onActivityResult(requestCode, resultCode, data);
        // With no pager or no adapter, as on the agreement screen or before startUI, there is
        // nothing to refresh.
        if (getFrameProjectViewPager() != null && getFrameProjectViewPager().getAdapter() != null) {
            getFrameProjectViewPager().getAdapter().notifyDataSetChanged();
            if (getSamcApplication().getProjectService().getNeedToUpdateProjectView()) {
                getFrameProjectViewPager().setCurrentItem(0);
            }
            onProjectListChanged();
            mAdapter.notifyDataSetChanged();
            onPageScrolledChanged();
        }
    }

    @Override
    public void onWifiConnecting(String ssid) {
        Log.i(TAG, String.format("::onWifiConnecting: %s", ssid));
    }

    @Override
    public void onWifiConnected(String ssid) {
        Log.i(TAG, String.format("::onWifiConnected: %s", ssid));
        // Only the network from the last NFC intent ends the wait: the listener is removed and a
        // device search starts on the connected network.
        if (cameraWifiSettings != null && cameraWifiSettings.first.equals(ssid)) {
            getSamcApplication().getWifiHandler().removeListener(this);
            DeviceConnect.searchDevices(this, ContextUtil.toSamcApplication(this).getDeviceConnect(), 256);
        }
    }

    @Override
    public void onWifiDisconnected() {
        Log.i(TAG, String.format("::onWifiDisconnected: ", ""));
    }

    @Override
    public void onWifiStartScan() {
        Log.i(TAG, String.format("::onWifiStartScan: ", ""));
    }

    @Override
    public void onWifiScanFinished(
            List<ScanResult> scanResults,
            List<WifiConfiguration> configuredNetworks) {
        Log.i(TAG, String.format("::onWifiScanFinished: ", configuredNetworks));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerObserver call in startUI.
        getSamcApplication().getGallery().unregisterObserver();
        super.onDestroy();
    }

    /**
     * Loads the agreement asset that matches the default locale's language into the WebView and
     * sets the view up. It is called only for the agreement layout.
     */
    public void getWvLicenseAgreement() {
        wvLicenseAgreement = (WebView) findViewById(R.id.wv_init_license_agreement);
        // Language codes are matched with contains, in the order below; any language not listed
        // gets the English page.
        String locale = Locale.getDefault().getLanguage();
        if (locale.contains("de")) { //switch language Germany
            wvLicenseAgreement.loadUrl("file:///android_asset/Sony_EULA_Germany.html");
        } else if (locale.contains("fr")) { //switch language France
            wvLicenseAgreement.loadUrl("file:///android_asset/Sony_EULA_France.html");
        } else if (locale.contains("ja")) { //switch language Japan
            wvLicenseAgreement.loadUrl("file:///android_asset/Sony_EULA_JP2.html");
        } else if (locale.contains("ko")) { //switch language Korea
            wvLicenseAgreement.loadUrl("file:///android_asset/Sony_EULA_Korea.html");
        } else if (locale.contains("ru")) { //switch language Russian
            wvLicenseAgreement.loadUrl("file:///android_asset/Sony_EULA_Russian.html");
        } else if (locale.contains("pt")) { //switch language Brazil
            wvLicenseAgreement.loadUrl("file:///android_asset/Sony_EULA_Brazil.html");
        } else if (locale.contains("es")) { //switch language Spain
            wvLicenseAgreement.loadUrl("file:///android_asset/Sony_EULA_Spain.html");
        } else {
            wvLicenseAgreement.loadUrl("file:///android_asset/Sony_EULA_INTERNATIONAL_ENG.html");
        }

        wvLicenseAgreement.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        wvLicenseAgreement.getSettings().setJavaScriptEnabled(true);
        wvLicenseAgreement.setWebViewClient(new MyAppWebViewClient());
        // Long presses are consumed and disabled, with no haptic feedback, so no text selection or
        // context menu appears.
        wvLicenseAgreement.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        wvLicenseAgreement.setLongClickable(false);
        wvLicenseAgreement.setHapticFeedbackEnabled(false);
    }

    /**
     * Animated move; the page change listener then refreshes the highlight.
     */
    private void selectPage(int pageIndex) {
        getFramePagerContainer().getViewPager().setCurrentItem(pageIndex, true);
    }

    /**
     * Relies on pager positions matching the project service's order, so page n shows project n.
     */
    public Project getSelectedProject() {
        int selectedPageIndex = getFramePagerContainer().getViewPager().getCurrentItem();
        return getSamcApplication().getProjectService().getProjectAt(selectedPageIndex);
    }

    /**
     * The page whose id equals the current item gets an opaque grey background and an enabled
     * remove button; the others get half-transparent black and a disabled remove button. Nothing
     * happens while the project pager has no adapter.
     */
    private void onPageScrolledChanged() {
        if (getFrameProjectViewPager() != null && getFrameProjectViewPager().getAdapter() != null) {
            int currentTab = getFramePagerContainer().getViewPager().getCurrentItem();
            for (int i = 0; i < getFramePagerContainer().getViewPager().getChildCount(); i++) {
                View child = getFramePagerContainer().getViewPager().getChildAt(i);
                if (child != null) {
                    // Every page layout must contain btn_project_remove, because it is used
                    // without a null check.
                    ImageButton btn_project_remove = (ImageButton) child.findViewById(R.id.btn_project_remove);
                    if (child.getId() == currentTab) {
                        child.setBackgroundColor(0xFF888888);
                        btn_project_remove.setEnabled(true);
                    } else {
                        child.setBackgroundColor(0x7f000000);
                        btn_project_remove.setEnabled(false);
                    }
                }
            }
        }
    }

    /**
     * With no projects, the list button is disabled and its label is made transparent rather than
     * hidden, so the label keeps its place in the layout.
     */
    private void onProjectListChanged() {
        if (getSamcApplication().getProjectService().getProjectCount() == 0) {
            getBtnProjectList().setEnabled(false);
            getTxtProjectList().setTextColor(Color.TRANSPARENT);
        } else {
            getBtnProjectList().setEnabled(true);
            getTxtProjectList().setTextColor(Color.WHITE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (getFrameProjectViewPager() != null) {
            // Saved under the key that startLaunchActivity and onRestoreInstanceState read.
            outState.putInt("key.project.view.current.item", getFrameProjectViewPager().getCurrentItem());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate. If the agreement layout is showing, there is no pager.
        if (getFrameProjectViewPager() != null) {
            getFrameProjectViewPager().setCurrentItem(savedInstanceState.getInt("key.project.view.current.item"), false);
        }
    }

    /**
     * Set on the agreement WebView so that links load inside the WebView rather than being handed
     * to another app.
     */
    public class MyAppWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false; // let the WebView load the URL itself
        }
    }

    /**
     * Information pages are built from their position by InfomationFragment.create, and the page
     * count is read live from informationCount.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return InfomationFragment.create(position);
        }

        @Override
        public int getCount() {
            return informationCount;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate every page, so a changed
            // announcement count shows at once.
            return POSITION_NONE;
        }
    }

    /**
     * The dialog answers through onProjectDeleted.
     */
    public void showDeleteDialog() {
        ProjectDeleteDialogFragment dialog = new ProjectDeleteDialogFragment();
        dialog.show(getSupportFragmentManager(), PROJECT_DELETE);
    }

    /**
     * The dialog answers through onMediaMissing with the button that was chosen.
     */
    public void showMediaMissingDialog() {
        ProjectMediaMissingDialogFragment dialog = new ProjectMediaMissingDialogFragment();
        dialog.show(getSupportFragmentManager(), PROJECT_MEDIA_MISSING);
    }

    @Override
    public void onMediaMissing(int btnResult, Bundle extras) {
        // DELETE_PROJECT removes the application's current project, the one set when its page was
        // opened, and refreshes the carousel. DELETE_MEDIA hands removal of the missing files to
        // SamcTask and refreshes nothing here.
        if (btnResult == DELETE_PROJECT) {
            getSamcApplication().getProjectService().removeProject(getSamcApplication().getCurrentProject());
            mAdapter.notifyDataSetChanged();
            onPageScrolledChanged();
            onProjectListChanged();
        } else if (btnResult == DELETE_MEDIA) {
            SamcTask.removeMissingMedia(this, true);
        }
    }

    /**
     * Prefills the dialog with the centred project's name; the new name comes back through
     * onProjectRenamed.
     */
    public void showRenameDialog() {
        ProjectRenameDialogFragment dialog = new ProjectRenameDialogFragment();
        Project project = getSelectedProject();
        dialog.setProjectName(project.getName());
        dialog.show(getSupportFragmentManager(), PROJECT_RENAME);
    }

    @Override
    public void onProjectDeleted() {
        // Deletes by pager position, which matches the project service order as getSelectedProject
        // assumes.
        int selectedPageIndex = getFramePagerContainer().getViewPager().getCurrentItem();
        getSamcApplication().getProjectService().removeProjectAt(selectedPageIndex);
        mAdapter.notifyDataSetChanged();
        onPageScrolledChanged();
        onProjectListChanged();

    }

    @Override
    public boolean onProjectRenamed(String projectName) {
        Project selectedProject = getSelectedProject();
        if (getSamcApplication().getProjectService()
                .isValidProjectName(projectName, selectedProject)) {
            selectedProject.setName(projectName);
            getSamcApplication().getProjectService().updateProject(selectedProject);
            getSamcApplication().getProjectService().loadProjects();
            mAdapter.notifyDataSetChanged();
            onPageScrolledChanged();
            selectPage(0);
            return true;
        }
        return false;
    }

}
