/*
 * Keeps the pan and zoom check boxes as two mutually exclusive pairs, plus an off button that
 * clears all four. After fixing the pairs, it reads the boxes and writes the chosen pan and zoom
 * types to the ItemStore, then saves the timelapse item when a project is open. Any running
 * preview is paused first.
 */
package com.dranoto.samc.timelapse.action;

import android.content.Context;
import android.widget.CheckBox;

import com.dranoto.dsg.aos.ct.PanType;
import com.dranoto.dsg.aos.ct.ZoomType;
import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.R;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.item.ItemStore;
import com.dranoto.samc.timelapse.activity.TimelapseActivity;
import com.dranoto.samc.util.ContextUtil;

public class OnClickTimelapseEffectButton extends ViewAction {

	@Override
	public void execute(Context context) {
		TimelapseActivity activity = ContextUtil.toTimelapseActivity(context);
		if (activity.getCurrentState().getStateEnum().equals(ActivityStateConstant.TimelapseState.PLAY_PREVIEW)) {
			PlayPauseAction.onPausePlay(context);
		}
        
        CheckBox btnPanRight = activity.getButtonPanRight();
        CheckBox btnPanLeft = activity.getButtonPanLeft();        
        CheckBox btnZoomOut = activity.getButtonZoomOut();
        CheckBox btnZoomIn = activity.getButtonZoomIn();
        
        ItemStore store = ItemStore.getItemStore(context);

        // The clicked box has already toggled itself, so only its partner is cleared. For example,
        // with pan left checked, clicking pan right clears left and the pan becomes PAN_RIGHT;
        // clicking off gives NO_PAN and NO_ZOOM.
        switch (this.getView().getId()) {
            case R.id.btn_off:
            	btnPanLeft.setChecked(false);
            	btnPanRight.setChecked(false);
            	btnZoomIn.setChecked(false);
            	btnZoomOut.setChecked(false);
                break;

            case R.id.btn_pan_right:
            	btnPanLeft.setChecked(false);
                break;

            case R.id.btn_pan_left:
            	btnPanRight.setChecked(false);
                break;

            case R.id.btn_zoom_in:
               	btnZoomOut.setChecked(false);
		        break;

            case R.id.btn_zoom_out:
		        btnZoomIn.setChecked(false);
               	break;
        }

        // Once a partner has been cleared, at most one box per pair is checked, and an unchecked
        // pair maps to NO_PAN or NO_ZOOM.
        if (btnPanRight.isChecked()) {
            store.setPan(PanType.PAN_RIGHT);
        } else if (btnPanLeft.isChecked()) {
            store.setPan(PanType.PAN_LEFT);
        } else {
            store.setPan(PanType.NO_PAN);
        }

        if (btnZoomIn.isChecked()) {
            store.setZoom(ZoomType.ZOOM_IN);
        } else if (btnZoomOut.isChecked()) {
            store.setZoom(ZoomType.ZOOM_OUT);
        } else {
            store.setZoom(ZoomType.NO_ZOOM);
        }
        
        // The item is saved only when both a current project and a current timelapse project
        // exist; otherwise the change stays in the store only.
        if (activity.getSamcApplication().getCurrentProject() != null && activity.getSamcApplication().getItemStore().getCurrentTimelapseProject() != null) {
        	activity.getSamcApplication().getProjectService().updateTimelapseItem(activity.getSamcApplication().getCurrentProject(), activity.getSamcApplication().getItemStore().getCurrentTimelapseProject());
        }
	}

}
