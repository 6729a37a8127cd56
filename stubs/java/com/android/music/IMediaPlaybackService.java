// Stand-in for the AIDL interface of the stock music player's playback service
// (com.android.music.MediaPlaybackService), which no registry serves: only the members
// MediaPlaybackController calls. Stub.asInterface(IBinder) gives the binder proxy.
package com.android.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaPlaybackService extends IInterface {
    void open(long[] list, int position) throws RemoteException;

    int getQueuePosition() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void stop() throws RemoteException;

    void pause() throws RemoteException;

    void play() throws RemoteException;

    void prev() throws RemoteException;

    void next() throws RemoteException;

    long seek(long pos) throws RemoteException;

    void enqueue(long[] list, int action) throws RemoteException;

    int removeTracks(int first, int last) throws RemoteException;

    // The proxy sends the player's transactions. The codes follow the order of the player's
    // IMediaPlaybackService.aidl (openFile = FIRST_CALL_TRANSACTION, open, ...).
    public static abstract class Stub extends Binder implements IMediaPlaybackService {
        private static final String DESCRIPTOR = "com.android.music.IMediaPlaybackService";

        private static final int TRANSACTION_open = IBinder.FIRST_CALL_TRANSACTION + 1;
        private static final int TRANSACTION_getQueuePosition = IBinder.FIRST_CALL_TRANSACTION + 2;
        private static final int TRANSACTION_isPlaying = IBinder.FIRST_CALL_TRANSACTION + 3;
        private static final int TRANSACTION_stop = IBinder.FIRST_CALL_TRANSACTION + 4;
        private static final int TRANSACTION_pause = IBinder.FIRST_CALL_TRANSACTION + 5;
        private static final int TRANSACTION_play = IBinder.FIRST_CALL_TRANSACTION + 6;
        private static final int TRANSACTION_prev = IBinder.FIRST_CALL_TRANSACTION + 7;
        private static final int TRANSACTION_next = IBinder.FIRST_CALL_TRANSACTION + 8;
        private static final int TRANSACTION_seek = IBinder.FIRST_CALL_TRANSACTION + 11;
        private static final int TRANSACTION_enqueue = IBinder.FIRST_CALL_TRANSACTION + 17;
        private static final int TRANSACTION_removeTracks = IBinder.FIRST_CALL_TRANSACTION + 25;

        /**
         * Unlike an AIDL-generated Stub, this one never attaches itself as the local interface and
         * has no onTransact. So a Binder extending it is not returned here as local and answers no
         * transactions; such a binder, like any other without an attached owner, gets a Proxy.
         */
        public static IMediaPlaybackService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMediaPlaybackService) {
                return (IMediaPlaybackService) local;
            }
            return new Proxy(binder);
        }

        private static final class Proxy implements IMediaPlaybackService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private static Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /** Sends the request and returns the checked reply; the caller recycles the reply. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private void call(int code) throws RemoteException {
                call(code, request()).recycle();
            }

            @Override
            public void open(long[] list, int position) throws RemoteException {
                Parcel data = request();
                data.writeLongArray(list);
                data.writeInt(position);
                call(TRANSACTION_open, data).recycle();
            }

            @Override
            public int getQueuePosition() throws RemoteException {
                Parcel reply = call(TRANSACTION_getQueuePosition, request());
                int result = reply.readInt();
                reply.recycle();
                return result;
            }

            @Override
            public boolean isPlaying() throws RemoteException {
                Parcel reply = call(TRANSACTION_isPlaying, request());
                boolean result = reply.readInt() != 0;
                reply.recycle();
                return result;
            }

            @Override
            public void stop() throws RemoteException {
                call(TRANSACTION_stop);
            }

            @Override
            public void pause() throws RemoteException {
                call(TRANSACTION_pause);
            }

            @Override
            public void play() throws RemoteException {
                call(TRANSACTION_play);
            }

            @Override
            public void prev() throws RemoteException {
                call(TRANSACTION_prev);
            }

            @Override
            public void next() throws RemoteException {
                call(TRANSACTION_next);
            }

            @Override
            public long seek(long pos) throws RemoteException {
                Parcel data = request();
                data.writeLong(pos);
                Parcel reply = call(TRANSACTION_seek, data);
                long result = reply.readLong();
                reply.recycle();
                return result;
            }

            @Override
            public void enqueue(long[] list, int action) throws RemoteException {
                Parcel data = request();
                data.writeLongArray(list);
                data.writeInt(action);
                call(TRANSACTION_enqueue, data).recycle();
            }

            @Override
            public int removeTracks(int first, int last) throws RemoteException {
                Parcel data = request();
                data.writeInt(first);
                data.writeInt(last);
                Parcel reply = call(TRANSACTION_removeTracks, data);
                int result = reply.readInt();
                reply.recycle();
                return result;
            }
        }
    }
}
