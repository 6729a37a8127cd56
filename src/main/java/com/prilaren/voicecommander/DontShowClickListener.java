/*
 * Handles the OK button of the trial dialog built in ActivityHandler: it queues message 54, clears
 * the active dialog and shows the examples. If the checkbox was ticked, it also stores false under
 * the flag that message 51 reads, so the dialog is not shown again.
 */
package com.prilaren.voicecommander;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

final class DontShowClickListener implements DialogInterface.OnClickListener {
    final ActivityHandler handler;
    final VoiceCommanderActivity activity;
	final CheckBox checkBox;
	final Context context;

    DontShowClickListener(ActivityHandler handler, VoiceCommanderActivity activity, CheckBox checkBox, Context context) {
        this.handler = handler;
        this.activity = activity;
		this.checkBox = checkBox;
		this.context = context;
    }

	@Override
	public final void onClick(DialogInterface dialog, int which) {
        handler.sendEmptyMessage(54);
        activity.activeDialog = null;
        activity.showAllExampleAndEnablePowerAwake();
		if (checkBox.isChecked()) {
			SharedPreferences sharedPreferences = context
					.getSharedPreferences(
							"IDS_IAP_MSG",
							Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();  
			editor.putBoolean("IDS_IAP_MSG_NO_BT_30DAY_FULL_VERSION_SHOW",
					false);
			// commit writes synchronously, so the flag is saved before message 51 can next read
			// it.
			editor.commit();

		}
	}
}
