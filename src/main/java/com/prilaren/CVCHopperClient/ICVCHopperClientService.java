/*
 * Declares the two remote calls that the stub serves and the proxy forwards across a binder.
 */
package com.prilaren.CVCHopperClient;

import android.os.IInterface;
import android.os.RemoteException;

public interface ICVCHopperClientService extends IInterface {
	public boolean connectServer(String ip, int port, int timeoutSec, String name) throws RemoteException;
	public boolean sendMessage(String module, String command) throws RemoteException;
}
