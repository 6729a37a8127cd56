// Stand-in for the AIDL interface of the HTC music player's playback service
// (com.htc.music.MediaPlaybackService), which no registry serves: only the members
// MediaPlaybackController calls. Stub.asInterface(IBinder) gives the binder proxy.
package com.htc.music;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMediaPlaybackService extends IInterface {
    void open(int[] list, int position) throws RemoteException;

    int getQueuePosition() throws RemoteException;

    boolean isPlaying() throws RemoteException;

    void stop() throws RemoteException;

    void pause() throws RemoteException;

    void play() throws RemoteException;

    void prev() throws RemoteException;

    void next() throws RemoteException;

    long seek(long pos) throws RemoteException;

    void enqueue(int[] list, int action) throws RemoteException;

    int removeTracks(int first, int last) throws RemoteException;

    void setAlbumQueue(int[] albumList) throws RemoteException;

    // The proxy sends the player's transactions. The codes are those of the HTC player's Stub
    // (getSongInfo = FIRST_CALL_TRANSACTION, ...); setAlbumQueue is 36 in some player versions
    // and 37 in others, 36 is used here. Track and album ids are ints on this player.
    public static abstract class Stub extends Binder implements IMediaPlaybackService {
        private static final String DESCRIPTOR = "com.htc.music.IMediaPlaybackService";

        /**
         * This Stub has no onTransact, unlike an AIDL-generated Stub, so a subclass served to
         * another process answers none of these transaction codes; only the Proxy side sends them.
         */
        private static final int TRANSACTION_open = 5;
        private static final int TRANSACTION_getQueuePosition = 6;
        private static final int TRANSACTION_isPlaying = 7;
        private static final int TRANSACTION_stop = 8;
        private static final int TRANSACTION_pause = 9;
        private static final int TRANSACTION_play = 10;
        private static final int TRANSACTION_prev = 11;
        private static final int TRANSACTION_next = 12;
        private static final int TRANSACTION_seek = 15;
        private static final int TRANSACTION_enqueue = 21;
        private static final int TRANSACTION_removeTracks = 29;
        private static final int TRANSACTION_setAlbumQueue = 36;

        /**
         * Binder.queryLocalInterface only finds an object registered through attachInterface, and
         * this Stub has no constructor that registers itself, unlike an AIDL-generated Stub. A
         * Stub living in the caller's own process is therefore still wrapped in a Proxy here,
         * where the generated asInterface would return it directly.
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
            public void open(int[] list, int position) throws RemoteException {
                Parcel data = request();
                data.writeIntArray(list);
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
            public void enqueue(int[] list, int action) throws RemoteException {
                Parcel data = request();
                data.writeIntArray(list);
                data.writeInt(action);
                call(TRANSACTION_enqueue, data).recycle();
            }

            @Override
            public void setAlbumQueue(int[] albumList) throws RemoteException {
                Parcel data = request();
                data.writeIntArray(albumList);
                call(TRANSACTION_setAlbumQueue, data).recycle();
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
