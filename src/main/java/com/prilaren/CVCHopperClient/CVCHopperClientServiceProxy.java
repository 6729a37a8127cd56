/*
 * Client-side half of a binder link: each call writes the interface token and its arguments into a
 * pooled Parcel, sends them with a fixed transaction code, and reads a boolean back from the
 * reply.
 */
package com.prilaren.CVCHopperClient;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class CVCHopperClientServiceProxy implements ICVCHopperClientService {
	private IBinder binder;
	
	CVCHopperClientServiceProxy(IBinder binder) {
		this.binder = binder;
	}
	
	public final IBinder asBinder() {
		return binder;
	}
	
	public final boolean connectServer(String ip, int port, int timeoutSec, String name) throws RemoteException {
		boolean result = true;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.prilaren.CVCHopperClient.ICVCHopperClientService");
			data.writeString(ip);
			data.writeInt(port);
			data.writeInt(timeoutSec);
			data.writeString(name);
			// Code 1 and the write order above must match case 1 in
			// CVCHopperClientServiceStub.onTransact, which reads the fields back in the same
			// sequence.
			this.binder.transact(1, data, reply, 0);
			// Rethrows any exception the remote side recorded, before the result is read.
			reply.readException();
			result = reply.readInt() != 0;
		} finally {
			// Parcels come from a pool, so both are returned in finally even when transact throws.
			reply.recycle();
			data.recycle();
		}
		return result;
	}
	
	public final boolean sendMessage(String module, String command) throws RemoteException {
		boolean result = false;
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try {
			data.writeInterfaceToken("com.prilaren.CVCHopperClient.ICVCHopperClientService");
			data.writeString(module);
			data.writeString(command);
			this.binder.transact(2, data, reply, 0);
			reply.readException();
			result = reply.readInt() != 0;
		} finally {
			reply.recycle();
			data.recycle();
        }
		return result;
	}
}
