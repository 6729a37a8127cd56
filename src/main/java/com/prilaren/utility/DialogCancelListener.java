package com.prilaren.utility;

import android.content.DialogInterface;

final class DialogCancelListener implements android.content.DialogInterface.OnCancelListener {
    final VoiceRecorder owner;

    DialogCancelListener(VoiceRecorder tool) {
        owner = tool;
    }

    /**
     * Cancelling the dialog stops recording without calling prepareStop.
     */
    public final void onCancel(DialogInterface arg0) {
        owner.stop();
    }
}
