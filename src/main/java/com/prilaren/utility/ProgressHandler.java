package com.prilaren.utility;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler {
    final VoiceRecorder owner;

    ProgressHandler(VoiceRecorder tool) {
        owner = tool;
    }

    /**
     * Codes 3, 4 and 5 expect msg.obj to be an Integer, a String and a String. Any other type
     * throws ClassCastException on the cast.
     */
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                owner.progressBar.incrementProgressBy(1);
                break;

            case 2:
                owner.progressBar.setProgress(0);
                break;

            case 3:
                Integer n = (Integer) msg.obj;
                owner.progressBar.setProgress(n.intValue());
                break;

            case 4:
                String s = (String) msg.obj;
                owner.dialog.setTitle(s);
                break;

            case 5:
                String s1 = (String) msg.obj;
                owner.statusText.setText(s1);
                break;

            default:
                super.handleMessage(msg);
                break;
        }
    }
}
