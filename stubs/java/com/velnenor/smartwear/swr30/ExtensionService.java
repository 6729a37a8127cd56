// Stand-in for the SmartWear SWR30 extension library, which no registry serves: the service the
// band's host app binds (SWR30.ACTION_BIND). Its handler thread builds the control the host names
// by reflection and passes it the host's messages.
package com.velnenor.smartwear.swr30;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.util.HashMap;

public class ExtensionService extends Service implements ConnectionStatusListener {
    IncomingHandler mIncomingHandler;
    private Messenger mMessenger;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("SWR30 extension");
        thread.setUncaughtExceptionHandler(new UncaughtExceptionLogger(this));
        thread.start();
        mIncomingHandler = new IncomingHandler(thread.getLooper());
        mMessenger = new Messenger(mIncomingHandler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onDestroy() {
        mIncomingHandler.post(new LooperQuitTask(this));
        super.onDestroy();
    }

    @Override
    public void onConnectionStatus(int status, String message) {
        Dbg.d("Connection status " + status + ": " + message);
    }

    /** Runs the controls, keyed by instance id, on the service's handler thread. */
    final class IncomingHandler extends Handler {
        private final HashMap<String, Control> controls = new HashMap<String, Control>();

        IncomingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            String id = data.getString(SWR30.EXTRA_INSTANCE_ID);
            Control control;
            switch (msg.what) {
            case SWR30.MSG_START:
                control = createControl(data.getString(SWR30.EXTRA_CONTROL_NAME), id, msg.replyTo);
                if (control != null) {
                    controls.put(id, control);
                    control.onStart();
                }
                break;
            case SWR30.MSG_STOP:
                control = controls.remove(id);
                if (control != null) {
                    control.onStop();
                }
                break;
            case SWR30.MSG_TAP:
                control = controls.get(id);
                if (control != null) {
                    control.onTap(data.getLong(SWR30.EXTRA_RELEASE_TIME));
                }
                break;
            case SWR30.MSG_CONNECTION_STATUS:
                onConnectionStatus(data.getInt(SWR30.EXTRA_STATUS), data.getString(SWR30.EXTRA_MESSAGE));
                break;
            default:
                super.handleMessage(msg);
                break;
            }
        }

        private Control createControl(String className, String id, Messenger host) {
            try {
                return (Control) Class.forName(className)
                        .getConstructor(Context.class, String.class, Messenger.class)
                        .newInstance(ExtensionService.this, id, host);
            } catch (Exception e) {
                Dbg.e("Cannot create control " + className, e);
                return null;
            }
        }

        /** Stops every running control. */
        void cleanUp() {
            for (Control control : controls.values()) {
                control.onStop();
            }
            controls.clear();
        }
    }
}
