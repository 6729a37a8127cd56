/*
 * Applies VoiceRecorder UI updates, posted as message codes, on the thread this handler runs on.
 * Code 1 steps the bar by one and 2 resets it to zero. Code 3 sets the bar from an Integer, 4 sets
 * the dialog title from a String, and 5 sets the status text from a String.
 */
package com.prilaren.utility;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler {
    final VoiceRecorder owner;

    ProgressHandler(VoiceRecorder recorder) {
        owner = recorder;
    }

    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                owner.progressBar.incrementProgressBy(1);
                break;

            case 2:
                owner.progressBar.setProgress(0);
                break;

            case 3:
                // For codes 3 to 5, obj must be a non-null Integer for code 3 and a String for
                // codes 4 and 5, since each is cast directly.
                Integer progress = (Integer) msg.obj;
                owner.progressBar.setProgress(progress.intValue());
                break;

            case 4:
                String title = (String) msg.obj;
                owner.dialog.setTitle(title);
                break;

            case 5:
                String message = (String) msg.obj;
                owner.statusText.setText(message);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }
}
