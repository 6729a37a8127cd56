/*
 * Binding callback for MediaPlaybackController. On connect it uses the controller's static
 * boundServiceIndex to choose which player interface to build from the binder and stores it on the
 * controller. It then calls onMusicServiceBound followed by muteAndPauseMusic. On disconnect it
 * clears whichever service field is set, checking the HTC field first.
 */
package com.prilaren.voicecommander;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.prilaren.utility.Logger;

final class MusicPlayerServiceConnection implements ServiceConnection
{
	final MediaPlaybackController owner;
	
	MusicPlayerServiceConnection(MediaPlaybackController owner)
	{
		this.owner = owner;
	}
	@Override
	public final void onServiceConnected(ComponentName className, IBinder service)
	{
		Logger.debug("m_iPlayer = " + MediaPlaybackController.boundServiceIndex);
        
        // -1: no suitable player, 0: HTC player, above 0: standard player
        if(MediaPlaybackController.boundServiceIndex == -1)
        {
            Logger.error("Without suitable player");
        }
        else if(MediaPlaybackController.boundServiceIndex == 0)
        {
            owner.htcMusicService = com.htc.music.IMediaPlaybackService.Stub.asInterface(service);
        }
        else if(MediaPlaybackController.boundServiceIndex > 0)
        {
            owner.stdMusicService = com.android.music.IMediaPlaybackService.Stub.asInterface(service);
        }
        
        // Both follow-up calls run even when the index is -1 and neither service field was set.
        owner.onMusicServiceBound();
        
        owner.muteAndPauseMusic();
	}
	@Override
	public final void onServiceDisconnected(ComponentName className)
	{
		Logger.debug("");
        
        if(owner.htcMusicService != null)
        {
        	// Locks the object being cleared, and the field is then set to null inside that lock.
        	synchronized(owner.htcMusicService)
            {
        		owner.htcMusicService = null;
            }
        }
        else if(owner.stdMusicService != null)
        {
        	synchronized(owner.stdMusicService)
            {
        		owner.stdMusicService = null;
            }
        }
	}
}
