/*
 * On dialog cancel, queues message 54 on the handler, clears the activity's active dialog and
 * calls showAllExampleAndEnablePowerAwake, matching the OK path in DontShowClickListener.
 */
package com.prilaren.voicecommander;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final ActivityHandler handler;
    final VoiceCommanderActivity activity;

    DialogCancelListener(ActivityHandler handler, VoiceCommanderActivity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        handler.sendEmptyMessage(54);
        activity.activeDialog = null;
        activity.showAllExampleAndEnablePowerAwake();
    }
}
