/*
 * Server-side half of the binder link: asInterface turns an IBinder into an
 * ICVCHopperClientService, and onTransact decodes incoming parcels and dispatches them to
 * connectServer or sendMessage, which a concrete subclass supplies.
 */
package com.prilaren.CVCHopperClient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CVCHopperClientServiceStub extends Binder implements ICVCHopperClientService {
	public static ICVCHopperClientService asInterface(IBinder obj) {
		ICVCHopperClientService localInterface = null;
		if (obj != null) {
			// Null input gives null; a binder that reports a local object for this descriptor is
			// returned directly with no marshalling, and any other binder is wrapped in a
			// CVCHopperClientServiceProxy.
			IInterface local = obj.queryLocalInterface("com.prilaren.CVCHopperClient.ICVCHopperClientService");
			if (local != null && (local instanceof ICVCHopperClientService)) {
				localInterface = (ICVCHopperClientService) local;
			} else {
				localInterface = new CVCHopperClientServiceProxy(obj);
			}
		}
		return localInterface;
	}
	
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean result = false;
		switch (code) {
			// Replies with the descriptor so a caller can check the remote type.
			case IBinder.INTERFACE_TRANSACTION: {
				reply.writeString("com.prilaren.CVCHopperClient.ICVCHopperClientService");
				result = true;
				break;
			}
			case 1: {
				// Throws SecurityException when the caller wrote a different interface token.
				data.enforceInterface("com.prilaren.CVCHopperClient.ICVCHopperClientService");
				result = connectServer(data.readString(), data.readInt(), data.readInt(), data.readString());
				reply.writeNoException();
				reply.writeInt((result) ? 1 : 0);
				// The boolean answer is already in the reply, so result is reused here to tell
				// Binder that the code was handled.
				result = true;
				break;
			}
			case 2: {
				data.enforceInterface("com.prilaren.CVCHopperClient.ICVCHopperClientService");
				result = sendMessage(data.readString(), data.readString());
				reply.writeNoException();
				reply.writeInt((result) ? 1 : 0);
				result =  true;
				break;
			}
	        default:
	            // Unknown codes go to Binder's default handling, which decides the return value.
	            result = super.onTransact(code, data, reply, flags);
	            break;
		}
		return result;
	}
}
