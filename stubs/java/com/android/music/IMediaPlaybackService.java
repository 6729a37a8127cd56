// Stand-in for the AIDL interface of the stock music player's playback service
// (com.android.music.MediaPlaybackService), which no registry serves: only the members
// MediaPlaybackController calls. a_2.a(IBinder) gives the binder proxy.
package com.android.music;

import android.os.IInterface;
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
}
