/*
 * Stops the owning VoiceRecorder on a click, first calling prepareStop on it, a step that
 * DialogCancelListener skips.
 */
package com.prilaren.utility;

import android.view.View;

final class StopClickListener implements View.OnClickListener {
    final VoiceRecorder owner;

    StopClickListener(VoiceRecorder recorder) {
        owner = recorder;
    }

    public final void onClick(View view) {
        VoiceRecorder.prepareStop(owner);
        owner.stop();
    }
}
