/*
 * Handles picking a video from the device list. It resets the highlights bar and looks up the
 * DeviceItem at the clicked position in the application's device store. It records that item on
 * ImportHighLightActivity and loads its file into both the thumbnail view and the main video view.
 * Once the video is prepared it is rewound and its duration passed to the bar. Moving the bar's
 * position later seeks the video.
 */
package com.dranoto.samc.importhighlight.action;

import android.content.Context;
import android.media.MediaPlayer;

import com.dranoto.samc.action.AdapterViewItemAction;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.importhighlight.activity.ImportHighLightActivity;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.view.HighlightsSelectionBar;
import com.dranoto.view.VideoViewWithMeasureHelper;

public class OnClickUsbDeviceVideoItemAction extends AdapterViewItemAction {
    private static final String TAG=OnClickUsbDeviceVideoItemAction.class.getName();
    @Override
    public void execute(Context context) {
        ImportHighLightActivity activity = ContextUtil.toImportHighLightActivity(context);
        final HighlightsSelectionBar highlightsBar =  activity.getHighlightsBar();
        // The bar is reset before the new file is loaded into either view.
        highlightsBar.reset();
        // getPosition is the clicked row, used directly as the index into the device store.
        DeviceItem selectedDeviceItem = ContextUtil.toSamcApplication(context).getDeviceStore().getDeviceItemAt(getPosition());
        activity.setSelectedDeviceItem(selectedDeviceItem);
        activity.getThumbView().setVideoPath(selectedDeviceItem.getFilePath());

        final VideoViewWithMeasureHelper viewVideoView = activity.getViewVideoView();
        viewVideoView.setVideoPath(selectedDeviceItem.getFilePath());

        // seek to the start and read the duration once the video is prepared
        viewVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                viewVideoView.seekTo(0);
                // The duration, in milliseconds as VideoView returns it, is read here because it
                // is known only after preparation.
                highlightsBar.setDuration(viewVideoView.getDuration());
            }
        });

        highlightsBar.setOnCurrentPositionchangedListener(new HighlightsSelectionBar.OnCurrentPositionchangedListener() {
            @Override
            public void onCurrentPositionchanged(final long currentPosition) {
                // Each position change schedules its own seek 100 ms later. The long position is
                // cast to int milliseconds, so 12500 becomes seekTo(12500).
                viewVideoView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        viewVideoView.seekTo((int)currentPosition);
                    }
                },100);
            }
        });

    }
}
