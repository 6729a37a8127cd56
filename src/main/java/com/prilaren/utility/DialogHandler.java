/*
 * Reacts to messages sent to the FileBrowserDialog's handler: for message code 125 it sets the
 * dialog window to resize for the soft keyboard and logs arg1 and the file list's height; any
 * other code is ignored.
 */
package com.prilaren.utility;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

final class DialogHandler extends Handler
{
	final FileBrowserDialog owner;

	DialogHandler(FileBrowserDialog owner) {
		this.owner = owner;
	}
	
	@Override
	public final void handleMessage(Message msg) {
		switch(msg.what) {
		case 125:
			//Resize the dialog when the soft keyboard is shown
			WindowManager.LayoutParams lp = owner.dialog.getWindow().getAttributes();
			// The adjust bits are cleared first, so that ADJUST_RESIZE ends up as the only adjust
			// mode rather than being combined with a mode already set.
			lp.softInputMode &= ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
			lp.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
			owner.dialog.getWindow().setAttributes(lp);
			
			Logger.log("m_nContentHeight = %d", msg.arg1);
			Logger.log("List view height = %d", owner.fileList.getHeight());
			break;
			
		default:
			break;					
		}
	}

}
