/*
 * Seeks music playback to the music position carried by this action, using the editor activity
 * obtained from the context.
 */
package com.dranoto.samc.editor.action;

import android.content.Context;

import com.dranoto.samc.action.ViewAction;
import com.dranoto.samc.util.ContextUtil;
import com.dranoto.samc.util.SamcUtil;

public class OnProgressSeekDownAction extends ViewAction {

	@Override
	public void execute(Context context) {
		SamcUtil.seekMusicPlay(ContextUtil.toEditorActivity(context), getMusicCurPosition());
	}

}
