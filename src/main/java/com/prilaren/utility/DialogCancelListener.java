/*
 * Stops the owning VoiceRecorder whenever its dialog is cancelled, without the prepareStop step
 * that StopClickListener runs first.
 */
package com.prilaren.utility;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
    final VoiceRecorder owner;

    DialogCancelListener(VoiceRecorder recorder) {
        owner = recorder;
    }

    public final void onCancel(DialogInterface dialog) {
        owner.stop();
    }
}
