/*
 * Begins dragging the long-pressed timeline item unless a preview is playing. The editor root gets
 * a drag listener that routes drag events to onTimelineItemLongClickDragAction. The drag starts
 * with the item's own view as its shadow and no clip data or local state.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;
import android.view.View;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.view.TimelineItemVew;
import com.dranoto.samc.view.listener.ActionBasedOnDragListener;

public class OnTimelineItemLongClickAction extends ViewAction {

	/**
	 * A single static listener is shared by every instance and every long press.
	 */
	private static final ActionBasedOnDragListener ON_TIMELINE_ITEM_LONG_CLICK_DRAG = new ActionBasedOnDragListener(
			new onTimelineItemLongClickDragAction());

	@Override
	public void execute(final Context context) {
		 
		// Unlike the other actions, the context is cast directly, so it must be the EditorActivity
		// itself.
		EditorActivity activity = (EditorActivity) context;
		if (activity.getCurrentState().getStateEnum().equals(
				ActivityStateConstant.EditorState.PLAY_PREVIEW)) {
			// Cannot select timeline item when play preview.
			return;
		}
		TimelineItemVew timelineItemVew = (TimelineItemVew) getView();
		// The listener is set on the root before the drag starts, so it receives the drag from its
		// first event.
		activity.getFrameEditorRoot().setOnDragListener(
				ON_TIMELINE_ITEM_LONG_CLICK_DRAG);
		timelineItemVew.startDrag(null, (new View.DragShadowBuilder(timelineItemVew)),
				null, 0);
	}

}
