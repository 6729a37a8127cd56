/*
 * Binding callback for HopperConnection. It stores the client interface built from the binder on
 * connect and clears it on disconnect, and that field decides whether HopperConnection enqueues
 * and sends.
 */
package com.prilaren.voicecommander;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prilaren.CVCHopperClient.CVCHopperClientServiceStub;
import com.prilaren.utility.Logger;

final class HopperServiceConnection implements ServiceConnection
{
	final HopperConnection owner;
	
	 HopperServiceConnection(HopperConnection owner)
	{
		this.owner = owner;	
	}
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		owner.client = CVCHopperClientServiceStub.asInterface(service);
			
		 Logger.info("");
	}
	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		owner.client = null;
		
		Logger.info("");
	}
}
