/*
 * Binds to a client service in another package and queues message/variable pairs for it. connect
 * binds once, and HopperServiceConnection sets client when the binding arrives and clears it when
 * the binding is lost. enqueueMessage adds to the queue only while client is set. Each
 * sendNextMessage call either uses up one pending skip or removes and sends the oldest queued
 * pair. disconnect unbinds and clears client.
 */
package com.prilaren.voicecommander;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.prilaren.CVCHopperClient.ICVCHopperClientService;
import com.prilaren.utility.Logger;

import java.util.ArrayList;

public final class HopperConnection
{
	private boolean bound;
	private Context context;
	private ServiceConnection connection;
	private ArrayList<HopperMessage> pendingMessages;
	private int skipCount;
	/**
	 * Package-visible so HopperServiceConnection can set and clear it; a null value stops both
	 * enqueuing and sending.
	 */
	ICVCHopperClientService client;

	
	public HopperConnection(Context context)
	{
	      bound = false;
	      connection = new HopperServiceConnection(this);
	      pendingMessages = new ArrayList<HopperMessage>();
	      client = null;
	      skipCount = 0;
		
		this.context = context;
	}
	
	
	/**
	 * Messages that arrive while no client is set are logged and dropped. Each accepted message
	 * resets skipCount, so the next send call is not skipped.
	 */
	final synchronized void enqueueMessage(String message, String variable)
	{
		Logger.debug("Msg: %s, Var: %s, %s Hopper",
		      message, variable, client != null ? "with" : "without");

		if (client != null)
	    {
			synchronized(pendingMessages)
		    {
				skipCount = 0;
				pendingMessages.add(new HopperMessage(message, variable));
		    }
		}
	}
	
	public final void connect()
	{
		  // bound is set after bindService whatever it returns, so a failed bind still blocks
		  // further connect calls until disconnect clears it.
		  if ((context == null) || (client != null) || (bound))
		  {
		    Logger.debug("Hopper service bound already");
		  }
		  else
		  {
		    Intent intent = new Intent();
		    intent.setComponent(new ComponentName(
		      "com.prilaren.CVCHopperClient",
		      "com.prilaren.CVCHopperClient.ClientService"));

		    boolean ret = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		    Logger.info("Bind Hopper %s", ret ? "succeeded" : "failed");

		    bound = true;
		  }
	}

	public final void setSkipCount(int count)
	{
		// Negative counts clamp to 0. For example, after setSkipCount(2) the next two
		// sendNextMessage calls only decrement.
		skipCount = count <= 0 ? 0 : count;
	}
	
	public final void sendNextMessage()
	{
		String message = null;
		String variable = null;
		
		if (skipCount > 0)
	    {
			--skipCount;
			Logger.info("Skip the sending requirement");
	    }
		else
		{
			if(client != null)
			{
				// The head is removed while holding the lock, and the remote call runs after the
				// lock is released.
				synchronized (this.pendingMessages)
			    {
					if (!pendingMessages.isEmpty())
			        {
						HopperMessage pendingMessage = pendingMessages.get(0);
						message = pendingMessage.getMessage();
						variable = pendingMessage.getVariable();
						pendingMessages.remove(0);
					}
			    }
			}
			
			if(message != null)
			{
			      Logger.debug("Msg: \"%s\", Var: \"%s\"", message, variable);
			      try
			      {
			        boolean ret = client.sendMessage(message, variable);
			        if (!ret)
			        {
			          Logger.info("Send message to Hopper failed");
			        }

			      }
			      catch (NullPointerException ne)
			      {
			    	// A NullPointerException from the send is taken as a lost PC link, and the
			    	// binding is ended.
			    	Logger.warn("Hopper client without communication with PC, unbind it");
			        disconnect();
			      }
			      catch (Exception e)
			      {
			        Logger.error("Send message failed", e);
			      }
			}
		}
	}
     
	public final void disconnect()
	{
		// Exceptions from unbindService are ignored, which leaves client and bound as they were.
		try
	    {
			if (bound)
		    {
				this.context.unbindService(this.connection);

				client = null;
				bound = false;
		    }
		}
		catch (Exception e)
		{
		}
	}
}
