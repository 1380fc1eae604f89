/*
 * Turns a downward fling on the touched view into a split task. The `from` argument picks the
 * host: 0 for EditorActivity and 1 for SplitAndTrimActivity; any other value does nothing. The
 * split runs only while that activity is in its DEFAULT state. Every touch event goes to the
 * GestureDetector and is consumed.
 */
package com.dranoto.samc.view.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.splitandtrim.activity.SplitAndTrimActivity;
import com.dranoto.samc.task.SamcTask;
import com.dranoto.samc.util.ContextUtil;

public class SamcOnTouchSwipeDownSplitListener  implements View.OnTouchListener{
    
    private GestureDetector gestureDetector;
    
    public SamcOnTouchSwipeDownSplitListener (Context context, int from) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            
            // The threshold is in raw pixels as MotionEvent reports them and is not scaled by
            // density. Fling velocity is not checked.
            private float SWIPE_MIN_DISTANCE = 200;
            
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // Only downward motion counts. A fling from y=100 to y=350 gives 250 > 200 and
                // splits, while an upward fling gives a negative difference.
                if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE) {                    
                    if (from == 0) {
                        // Split in EditorActivity case
                        EditorActivity editorActivity = ContextUtil.toEditorActivity(context);
                        if (editorActivity.getCurrentState().getStateEnum().equals(ActivityStateConstant.EditorState.DEFAULT)) {
                            // The remove button is disabled before the split task starts.
                            editorActivity.getButtonRemoveVideo().setEnabled(false);
                            SamcTask.splitTask(context);
                        }
                    }
                    else if (from == 1) {
                        // Split in SplitAndTrimActivity case
                        SplitAndTrimActivity splitAndTrimActivity = ContextUtil.toSplitAndTrimActivity(context);
                        if (splitAndTrimActivity.getCurrentState().getStateEnum().equals(ActivityStateConstant.SplitAndTrimState.DEFAULT)) {
                            SamcTask.splitForSplitAndTrimTask(context);
                            // Marks the project's timeline for refresh after the split.
                            splitAndTrimActivity.getSamcApplication().getCurrentProject().setNeedToUpdateTimeline(1);
                        }
                    }
                }
                // Returns true whether or not a split happened.
                return true;
            }
            
        });
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        
        // Returning true consumes every event, so the view's own onTouchEvent (clicks, long
        // clicks) never runs.
        return true;
    }
}
