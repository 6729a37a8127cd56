/*
 * Remote control surface for the voice commander service. It extends IInterface so it can be used
 * across Binder, and each call may throw RemoteException; start and stop take a blocking flag.
 */
package com.prilaren.voicecommander;

import android.os.IInterface;
import android.os.RemoteException;

public interface IVoiceCommanderService extends IInterface{
	public void start(boolean isBlocking) throws RemoteException;
	public void stop(boolean isBlocking) throws RemoteException;
	public void stopAction() throws RemoteException;
	public void destroy() throws RemoteException;
	public void setActivityState(boolean isActive) throws RemoteException;
	public boolean getActivityState() throws RemoteException;
}
