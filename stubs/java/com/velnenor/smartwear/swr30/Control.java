// Stand-in for the SmartWear SWR30 extension library, which no registry serves: the control base
// class with the members Sonyswr30Addon uses. Requests go to the host app as messages (SWR30.MSG_*).
package com.velnenor.smartwear.swr30;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class Control {
    protected final Context mContext;
    private final String mInstanceId;
    private final Messenger mHost;

    public Control(Context context, String instanceId, Messenger host) {
        mContext = context;
        mInstanceId = instanceId;
        mHost = host;
    }

    /** The host started the control. */
    public void onStart() {
    }

    /** The host stopped the control. */
    public void onStop() {
    }

    /** The band was tapped. */
    public void onTap(long releaseTime) {
    }

    protected void showImage(int resourceId) {
        Bundle extras = new Bundle();
        extras.putString(SWR30.EXTRA_PACKAGE_NAME, mContext.getPackageName());
        extras.putInt(SWR30.EXTRA_RESOURCE_ID, resourceId);
        send(SWR30.MSG_SHOW_IMAGE, extras);
    }

    protected void setAutoStopMode(int mode) {
        Bundle extras = new Bundle();
        extras.putInt(SWR30.EXTRA_MODE, mode);
        send(SWR30.MSG_SET_AUTO_STOP_MODE, extras);
    }

    protected void makeCall(Uri uri) {
        Bundle extras = new Bundle();
        extras.putString(SWR30.EXTRA_URI, uri.toString());
        send(SWR30.MSG_MAKE_CALL, extras);
    }

    protected void requestStop() {
        send(SWR30.MSG_REQUEST_STOP, new Bundle());
    }

    private void send(int what, Bundle extras) {
        extras.putString(SWR30.EXTRA_INSTANCE_ID, mInstanceId);
        Message message = Message.obtain(null, what);
        message.setData(extras);
        try {
            mHost.send(message);
        } catch (RemoteException e) {
            Dbg.e("Send to host failed", e);
        }
    }
}
