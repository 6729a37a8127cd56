/*
 * Service-side binder base for IVoiceCommanderService; subclasses supply the six operations.
 * onTransact reads each incoming code and its arguments and calls the matching method. asInterface
 * returns the local object for an in-process binder and otherwise wraps the binder in
 * VoiceCommanderServiceProxy.
 */
package com.prilaren.voicecommander;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class VoiceCommanderServiceStub extends Binder
		implements IVoiceCommanderService {
	public VoiceCommanderServiceStub() {
		// Registering under the descriptor lets queryLocalInterface in the same process return
		// this object directly.
		attachInterface(this, "com.prilaren.cvc.IVoiceCommanderService");
	}

	public static IVoiceCommanderService asInterface(IBinder obj) {
		IVoiceCommanderService in = null;

		if (obj == null) {
			in = null;
		} else {
			IInterface iin = obj
					.queryLocalInterface("com.prilaren.cvc.IVoiceCommanderService");

			// An in-process match is called directly, with no parcels involved.
			if ((iin != null) && ((iin instanceof IVoiceCommanderService))) {
				in = (IVoiceCommanderService) iin;
			} else {
				in = new VoiceCommanderServiceProxy(obj);
			}
		}

		return in;
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		boolean r = true;

		switch (code) {
		// Answers descriptor queries with the same string the proxy writes as its token.
		case IBinder.INTERFACE_TRANSACTION: {
			reply.writeString("com.prilaren.cvc.IVoiceCommanderService");

			break;
		}
		case 1: {
			// Checks the token that the proxy's writeInterfaceToken put first in the parcel.
			data.enforceInterface("com.prilaren.cvc.IVoiceCommanderService");
			boolean _arg0 = 0 != data.readInt();

			setActivityState(_arg0);
			reply.writeNoException();

			break;
		}
		case 2: {
			data.enforceInterface("com.prilaren.cvc.IVoiceCommanderService");

			boolean _result = getActivityState();

			reply.writeNoException();
			// The no-exception header is written before the result, matching the proxy's
			// readException followed by readInt.
			reply.writeInt(_result ? 1 : 0);

			break;
		}
		case 3: {
			data.enforceInterface("com.prilaren.cvc.IVoiceCommanderService");
			boolean _arg0 = 0 != data.readInt();

			start(_arg0);
			reply.writeNoException();

			break;
		}
		case 4: {
			data.enforceInterface("com.prilaren.cvc.IVoiceCommanderService");
			boolean _arg0 = 0 != data.readInt();

			stop(_arg0);
			reply.writeNoException();

			break;
		}
		case 5: {
			data.enforceInterface("com.prilaren.cvc.IVoiceCommanderService");

			destroy();
			reply.writeNoException();

			break;
		}
		case 6: {
			data.enforceInterface("com.prilaren.cvc.IVoiceCommanderService");

			stopAction();
			reply.writeNoException();

			break;
		}
		default:
			// Codes outside 1 to 6 and the interface query go to Binder's default handling, which
			// supplies the return value.
			r = super.onTransact(code, data, reply, flags);
		}

		return r;
	}

}
