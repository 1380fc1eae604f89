/*
 * On long click, starts a drag of a timeline seek item unless a preview is playing. It selects the
 * item, installs a shared drag listener on the editor root, and starts the drag with a shadow of
 * the item and no clip data.
 */
package com.dranoto.samc.editor.action;

import android.content.ClipData;
import android.content.Context;
import android.view.View;

import com.dranoto.samc.ActivityStateConstant;
import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.editor.activity.EditorActivity;
import com.dranoto.samc.util.SamcUtil;
import com.dranoto.samc.view.listener.ActionBasedOnDragListener;

/**
 * when the user's finger lingers on the timeline seek item, the item gets
 * selected and dragged
 *
 */
public class OnTimelineSeekItemLongClickAction extends ViewAction {

	/**
	 * Created once when the class loads and reused by every long click, so any state held by the
	 * wrapped drag action is shared across drags.
	 */
	private static final ActionBasedOnDragListener ON_TIMELINE_SEEK_ITEM_LONG_CLICK_DRAG;

	static {
		ON_TIMELINE_SEEK_ITEM_LONG_CLICK_DRAG = new ActionBasedOnDragListener(
				new onTimelineSeekItemLongClickDragAction());
	}

	@Override
	public void execute(Context context) {
		View view = getView();
		final EditorActivity activity = ((EditorActivity) view.getContext());
		if (activity.getCurrentState().getStateEnum()
				.equals(ActivityStateConstant.EditorState.PLAY_PREVIEW)) {
			return;
		}
		SamcUtil.selectTimelineSeekItem(view);
		// Set before startDrag so the root's listener is in place when the drag-started event is
		// dispatched.
		activity.getFrameEditorRoot().setOnDragListener(
				ON_TIMELINE_SEEK_ITEM_LONG_CLICK_DRAG);
		ClipData data = null;
		View.DragShadowBuilder shadow = new View.DragShadowBuilder(view);
		view.startDrag(data, shadow, null, 0);
	}

}
