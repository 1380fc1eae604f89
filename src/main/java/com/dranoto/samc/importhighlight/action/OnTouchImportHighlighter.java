/*
 * Records highlight ranges while the user presses the highlight view. A press starts a new
 * DeviceVideoHighlight at the video's current position. Dragging upward during playback skips
 * ahead, and releasing closes the range at the current position. Ranges are appended straight to
 * the list returned by the highlights bar. downY carries the press height from DOWN to the later
 * MOVE events.
 */
package com.dranoto.samc.importhighlight.action;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

import com.dranoto.samc.action.ViewTouchAction;
import com.dranoto.samc.device.DeviceVideoHighlight;
import com.dranoto.samc.importhighlight.activity.ImportHighLightActivity;
import com.dranoto.samc.util.ContextUtil;

import java.util.List;

public class OnTouchImportHighlighter extends ViewTouchAction{
    private static final String TAG=OnTouchImportHighlighter.class.getName();
    private float downY;

    @Override
    public void execute(Context context) {
        ImportHighLightActivity activity = ContextUtil.toImportHighLightActivity(context);
        List<DeviceVideoHighlight> highlights = activity.getHighlightsBar().getHighlights();
        VideoView viewVideoView = activity.getViewVideoView();
        MotionEvent motionEvent = getMotionEvent();
        View view = getView();
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY=motionEvent.getY();
                // A new highlight is appended on each press, so the list's last entry is the one
                // being recorded until release.
                DeviceVideoHighlight current = new DeviceVideoHighlight();
                current.start=viewVideoView.getCurrentPosition();
                highlights.add(current);
                view.setPressed(true);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger has moved up from where it pressed.
                int offsetY=(int)(downY-motionEvent.getY());
                if(viewVideoView.isPlaying() && offsetY>25){
                    // Each full 25 px of upward drag adds 500 ms to the jump: a 60 px drag gives
                    // rate 2 and seeks 1000 ms ahead. A drag of 25 px or less, or any drag while
                    // paused, does nothing.
                    int rate=offsetY/25;//倍率
                    Log.i(TAG,"::execute: MOVE dy = "+offsetY+" speed = "+rate);
                    //movie seek

                    viewVideoView.seekTo(viewVideoView.getCurrentPosition()+500*rate);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Assumes the DOWN of this gesture added an entry; with an empty list, get(-1)
                // throws here.
                DeviceVideoHighlight currentVideoHighlight=highlights.get(highlights.size()-1);
                currentVideoHighlight.end=viewVideoView.getCurrentPosition();
                Log.i(TAG,"::execute: "+currentVideoHighlight.start+","+currentVideoHighlight.end);
                // A press that spans no playback time is dropped instead of being kept as an empty
                // range.
                if (currentVideoHighlight.start == currentVideoHighlight.end) {
                    highlights.remove(highlights.size()-1);
                }
                view.setPressed(false);
                break;
            default:
                break;
        }
    }
}
