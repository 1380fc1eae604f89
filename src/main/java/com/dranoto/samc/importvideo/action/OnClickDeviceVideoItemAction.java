/*
 * Handles a tap on an entry in the video import list: it toggles that entry's selection in the
 * device store, then redraws the bottom bar from the store's selected items. The bar shows the
 * selected count and, when every selected item reports a positive size, the total in megabytes.
 * The download button is enabled only while something is selected. refereshBottomBar is public and
 * static and takes the list as an argument, so it can run without a tap.
 */
package com.dranoto.samc.importvideo.action;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import com.dranoto.samc.R;
import com.dranoto.samc.SamcApplication;
import com.dranoto.samc.action.AdapterViewItemAction;
import com.dranoto.samc.device.DeviceItem;
import com.dranoto.samc.device.DeviceStore;
import com.dranoto.samc.importvideo.activity.ImportVideoActivity;
import com.dranoto.samc.util.ContextUtil;

import java.util.List;

public class OnClickDeviceVideoItemAction extends AdapterViewItemAction {

    private static final String TAG = OnClickDeviceVideoItemAction.class.getCanonicalName();

    @Override
    public void execute(Context context) {
        SamcApplication application = ContextUtil.toSamcApplication(context);
        DeviceStore deviceStore = application.getDeviceStore();

        // The tap is ignored when the item is a timelapse cluster in the last position and the
        // store says the content list has not come back. For example, with 5 items, a tap at
        // position 4 on such a cluster does nothing.
        if (deviceStore.getDeviceItemAt(getPosition()).getIsTimelapseCluster()
                && deviceStore.getDeviceVideoCount() == getPosition() + 1
                && deviceStore.getDidReturnContentList() == false) {
            return;
        }
        deviceStore.toggleSelection(getPosition());
        refereshBottomBar(context, deviceStore.getSelectedItems());

    }

    public static void refereshBottomBar(Context context, List<DeviceItem> selectedItems) {
        // The context must resolve to an ImportVideoActivity, since the bar's views and the
        // download button come from it.
        ImportVideoActivity activity = ContextUtil.toImportVideoActivity(context);

        TextView textViewSelectedVideo = activity.getTextViewSelectedVideo();
        TextView textViewTotalSize = activity.getTextViewTotalSize();

        int selectedVideoCount = selectedItems.size();
        textViewSelectedVideo.setText(createSpannableString(String.format("%d", selectedVideoCount),
                context.getString(R.string.txt_selected)));

        // Any item with a size of zero or less sets the total to -1 and stops the sum, so a
        // partial total is never shown. With no selection the total stays 0, and both cases clear
        // the size text below.
        long totalSize = 0;
        for(int index=0; index < selectedVideoCount; ++index) {
            long tempSize = selectedItems.get(index).getSize();
            if(tempSize <= 0) {
                totalSize = -1;
                break;
            }
            totalSize += tempSize;
        }

        if (totalSize > 0) {
            // Bytes become whole megabytes by integer division by 1,000,000. For example,
            // 2,500,000 + 1,600,000 = 4,100,000 shows 4MB, while a positive total under 1,000,000
            // shows 0MB.
            textViewTotalSize.setText(createSpannableString(String.format("%dMB", totalSize / 1000000),
                    context.getString(R.string.txt_total_size)));
        } else {
            textViewTotalSize.setText("");
        }

        activity.getButtonDownload().setEnabled(selectedVideoCount > 0);
    }

    private static SpannableString createSpannableString(String input, String secondRow) {
        // The number is the first line at 1.5 times normal size and the label is the second line.
        // The span ends at input.length(), so the newline and label keep their normal size.
        SpannableString ss1 = new SpannableString(input + '\n' + secondRow);
        ss1.setSpan(new RelativeSizeSpan(1.5f), 0, input.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return ss1;
    }
}
