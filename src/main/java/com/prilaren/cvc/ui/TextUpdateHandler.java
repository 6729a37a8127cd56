/*
 * Delivers text to an FmtTextView on the main thread: a message with what 1 and a String object
 * makes the owner lay it out through applyFormat.
 */
package com.prilaren.cvc.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.prilaren.utility.Logger;

public final class TextUpdateHandler extends Handler {
    final FmtTextView owner;
    
    protected TextUpdateHandler(FmtTextView tv) {
        super(Looper.getMainLooper());
        owner = tv;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            // A null or non-String object is only logged; other what codes are ignored.
            if (msg.obj != null && msg.obj instanceof String) {
                owner.applyFormat((String) msg.obj);
            } else {
                Logger.warn("String %s", msg.obj != null ? "with wrong type" : "is null");
            }
            break;
        }
    }
}
