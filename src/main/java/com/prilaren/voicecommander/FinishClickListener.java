/*
 * Any button on the dialog finishes the owning activity; the which argument is ignored and no
 * service action is sent.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;

final class FinishClickListener implements DialogInterface.OnClickListener
{
	final VoiceCommanderActivity activity;
	
	FinishClickListener(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.finish();
	}
}
