package com.prilaren.voicecommander;

import android.content.DialogInterface;

final class FinishClickListener2 implements DialogInterface.OnClickListener
{
	final VoiceCommanderActivity activity;
	
	FinishClickListener2(VoiceCommanderActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		activity.finish();
	}
}
