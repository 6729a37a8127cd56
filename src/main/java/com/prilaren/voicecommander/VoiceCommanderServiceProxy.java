/*
 * Client-side binder proxy for IVoiceCommanderService. Each method writes the interface token and
 * any argument into a Parcel, makes a blocking transact with a fixed code, rethrows any exception
 * the remote side wrote into the reply, and recycles both parcels. Codes 1 to 6 match the cases in
 * VoiceCommanderServiceStub.onTransact, so a code or the order of writes must change on both sides
 * together.
 */
package com.prilaren.voicecommander;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class VoiceCommanderServiceProxy implements IVoiceCommanderService
{
  private IBinder remote;

  VoiceCommanderServiceProxy(IBinder remote)
  {
    this.remote = remote;
  }

  @Override
  public final IBinder asBinder()
  {
    return this.remote;
  }

  @Override
  public final void setActivityState(boolean active)
    throws RemoteException
  {
    // Both parcels come from the pool and go back in finally, even when transact or readException
    // throws.
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken("com.prilaren.cvc.IVoiceCommanderService");
      // Booleans travel as int 1 or 0, and the stub reads any nonzero value as true.
      _data.writeInt(active ? 1 : 0);
      // Flags 0 means no one-way flag, so the call waits for the remote side to fill the reply.
      this.remote.transact(1, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public final boolean getActivityState()
    throws RemoteException
  {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken("com.prilaren.cvc.IVoiceCommanderService");
      this.remote.transact(2, _data, _reply, 0);
      _reply.readException();
      // The reply holds the exception header first and the result after it, so readInt must follow
      // readException.
      return 0 != _reply.readInt();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public final void start(boolean isBlocking)
    throws RemoteException
  {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken("com.prilaren.cvc.IVoiceCommanderService");
      _data.writeInt(isBlocking ? 1 : 0);
      this.remote.transact(3, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public final void stop(boolean isBlocking)
    throws RemoteException
  {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken("com.prilaren.cvc.IVoiceCommanderService");
      _data.writeInt(isBlocking ? 1 : 0);
      this.remote.transact(4, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public final void destroy()
    throws RemoteException
  {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken("com.prilaren.cvc.IVoiceCommanderService");
      this.remote.transact(5, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }

  @Override
  public final void stopAction()
    throws RemoteException
  {
    Parcel _data = Parcel.obtain();
    Parcel _reply = Parcel.obtain();
    try {
      _data.writeInterfaceToken("com.prilaren.cvc.IVoiceCommanderService");
      this.remote.transact(6, _data, _reply, 0);
      _reply.readException();
    } finally {
      _reply.recycle();
      _data.recycle();
    }
  }
}
