/*
 * Runs on the daemon's looper and dispatches message codes that drive refresh threads for contacts
 * (20), apps (10), music (30), albums (40), artists (50) and playlists (60), plus locale changes,
 * observer registration, floating button visibility and shutdown. Each refresh case debounces:
 * while its thread exists, it stops the thread and retries after 200 ms if the category is marked
 * refreshed, or retries after 2000 ms otherwise. The 21, 31, 41, 51 and 61 codes stop a thread,
 * register its content observer once and mostly schedule idle check 90, which stops the service
 * once nothing needs it.
 */
package com.prilaren.daemon;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.prilaren.voicecommander.VoiceCommanderActivity;
import com.prilaren.cvc.config.ActionNames;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

final class DaemonHandler extends Handler {
	final Daemon daemon;
	
	public DaemonHandler(Daemon d, Looper looper) {
		super(looper);
		daemon = d;
	}
	
	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		// Clears queued messages for all six refresh codes and posts each at once, so each one
		// still passes through its own debounce case.
		case 100: // refresh all command groups
			Logger.debug("refreshAll()");
			int[] cmds = new int[] {
				20,
				10,
				30,
				40,
				50,
				60
			};
			for (int i = 0; i < cmds.length; i++) {
				int cmd = cmds[i];
				removeMessages(cmd);
				sendEmptyMessage(cmd);				
			}
			break;
		
		case 10: // refresh apps
			if (daemon.appThread != null) {
				if (daemon.appsRefreshed) {
					daemon.stopAppThread();
					sendEmptyMessageDelayed(msg.what, 200);
				} else {
					sendEmptyMessageDelayed(msg.what, 2000);
				}
			} else if (hasMessages(msg.what) && daemon.appsRefreshed) {
				removeMessages(msg.what);
				sendEmptyMessageDelayed(msg.what, 1000);
			} else {
				daemon.startAppThread();
			}
			break;
			
		case 11:
			daemon.stopAppThread();
			sendEmptyMessageDelayed(90, 100);
			break;
		
		case 30: // refresh music
			// Without full music support the category is saved as empty (null objects, type 4),
			// its sync state reset and an update notice sent, with no thread; 40, 50 and 60 do the
			// same with types 8, 16 and 32.
			if (!daemon.supportsMusicFullFunction) {
				daemon.cvcEngine.saveObjects(null, 4);
				daemon.resetSyncState(4);
				daemon.sendDatabaseUpdated(4);
				break;
			}
			
			if (daemon.musicThread != null) {
				if (daemon.musicRefreshed) {
					daemon.stopMusicThread();
					sendEmptyMessageDelayed(msg.what, 200);
				} else {
					sendEmptyMessageDelayed(msg.what, 2000);
				}
			} else {
				daemon.stopMusicThread();
				if (hasMessages(msg.what) && daemon.musicRefreshed) {
					removeMessages(msg.what);
					sendEmptyMessageDelayed(msg.what, 1000);
				} else {
					daemon.startMusicThread();
				}
			}
			break;
			
		case 20: // refresh contacts
			if (daemon.contactThread != null) {
				if (daemon.contactsRefreshed) {
					daemon.stopContactThread();
					sendEmptyMessageDelayed(msg.what, 200);
				} else {
					sendEmptyMessageDelayed(msg.what, 2000);
				}
			} else if (hasMessages(msg.what) && daemon.contactsRefreshed) {
				removeMessages(msg.what);
				sendEmptyMessageDelayed(msg.what, 1000);
			} else {
				daemon.startContactThread();
			}
			break;
			
		case 40: // refresh music albums
			if (!daemon.supportsMusicFullFunction) {
				daemon.cvcEngine.saveObjects(null, 8);
				daemon.resetSyncState(8);
				daemon.sendDatabaseUpdated(8);
				break;
			}
			
			if (daemon.musicAlbumThread != null) {
				if (daemon.musicAlbumRefreshed) {
					daemon.stopMusicAlbumThread();
					sendEmptyMessageDelayed(msg.what, 200);
				} else {
					sendEmptyMessageDelayed(msg.what, 2000);
				}
			} else {
				daemon.stopMusicAlbumThread();
				if (hasMessages(msg.what) && daemon.musicAlbumRefreshed) {
					removeMessages(msg.what);
					sendEmptyMessageDelayed(msg.what, 1000);
				} else {
					daemon.startMusicAlbumThread();
				}
			}
			break;
			
		case 50: // refresh music artists
			if (!daemon.supportsMusicFullFunction) {
				daemon.cvcEngine.saveObjects(null, 16);
				daemon.resetSyncState(16);
				daemon.sendDatabaseUpdated(16);
				break;
			}
			
			if (daemon.musicArtistThread != null) {
				if (daemon.musicArtistRefreshed) {
					daemon.stopMusicArtistThread();
					sendEmptyMessageDelayed(msg.what, 200);
				} else {
					sendEmptyMessageDelayed(msg.what, 2000);
				}
			} else {
				daemon.stopMusicArtistThread();
				if (hasMessages(msg.what) && daemon.musicArtistRefreshed) {
					removeMessages(msg.what);
					sendEmptyMessageDelayed(msg.what, 1000);
				} else {
					daemon.startMusicArtistThread();
				}
			}
			break;
			
		case 60: // refresh music playlists
			if (!daemon.supportsMusicFullFunction) {
				daemon.cvcEngine.saveObjects(null, 32);
				daemon.resetSyncState(32);
				daemon.sendDatabaseUpdated(32);
				break;
			}
			
			if (daemon.musicPlaylistThread != null) {
				if (daemon.playlistsRefreshed) {
					daemon.stopMusicPlaylistThread();
					sendEmptyMessageDelayed(msg.what, 200);
				} else {
					sendEmptyMessageDelayed(msg.what, 2000);
				}
			} else {
				daemon.stopMusicPlaylistThread();
				if (hasMessages(msg.what) && daemon.playlistsRefreshed) {
					removeMessages(msg.what);
					sendEmptyMessageDelayed(msg.what, 1000);
				} else {
					daemon.startMusicPlaylistThread();
				}
			}
			break;
			
		case 70: // change language
			String hintFilePath = null;
			// Only a CharSequence obj becomes the hint file path, otherwise runChangeLocale gets
			// null; LocalReceiver posts 70 with the prompt name as obj.
			if (msg.obj != null && msg.obj instanceof CharSequence) {
				hintFilePath = msg.obj.toString();
			}
			daemon.runChangeLocale(hintFilePath);
			break;

		// Posted by Carrier4GCertifyRunnable when its loop ends.
		case 63:
			daemon.stopOtherThread();
			break;
			
		case 21:
			daemon.stopContactThread();
			// A non-null observer is reused, so repeated 21 messages never register a second one.
			if (daemon.contactObserver == null) {
				daemon.contactObserver = new ContactObserver(daemon, this);
				daemon.getContentResolver().registerContentObserver(ContactMgr.getPeopleContentUri(), true, daemon.contactObserver);
			}
			sendEmptyMessageDelayed(90, 100);
			break;
			
		case 23: // register contact observer
			if (daemon.contactObserver == null) {
				daemon.contactObserver = new ContactObserver(daemon, this);
				daemon.getContentResolver().registerContentObserver(ContactMgr.getPeopleContentUri(), true, daemon.contactObserver);
			}
			break;
			
		case 31:
			daemon.stopMusicThread();
			if (daemon.musicObserver == null) {
				daemon.musicObserver = new AudioMediaObserver(daemon, this);
				daemon.getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, daemon.musicObserver);								
			}
			// Unlike the other categories, music schedules the idle check only when the last scan
			// is marked refreshed.
			if (daemon.musicRefreshed) {
				sendEmptyMessageDelayed(90, 100);
			}
			break;
			
		case 41:
			daemon.stopMusicAlbumThread();
			if (daemon.musicAlbumObserver == null) {
				daemon.musicAlbumObserver = new AlbumObserver(daemon, this);
				daemon.getContentResolver().registerContentObserver(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, true, daemon.musicAlbumObserver);								
			}
			sendEmptyMessageDelayed(90, 100);
			break;
			
		case 51:
			daemon.stopMusicArtistThread();
			if (daemon.musicArtistObserver == null) {
				daemon.musicArtistObserver = new ArtistObserver(daemon, this);
				daemon.getContentResolver().registerContentObserver(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, true, daemon.musicArtistObserver);								
			}
			sendEmptyMessageDelayed(90, 100);
			break;
			
		case 61:
			daemon.stopMusicPlaylistThread();
			if (daemon.musicPlaylistObserver == null) {
				daemon.musicPlaylistObserver = new PlaylistObserver(daemon, this);
				daemon.getContentResolver().registerContentObserver(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, true, daemon.musicPlaylistObserver);								
			}
			sendEmptyMessageDelayed(90, 100);
			break;
			
		case 62:
			daemon.startOtherThread();
			break;
			
		case 500: // shut down the process
			android.os.Process.killProcess(android.os.Process.myPid());
			break;
			
		case 90: // stop the daemon once nothing needs it
			// While the floating button is shown, the idle check ends without rescheduling, so
			// this path never stops the service.
			if (daemon.cvcApplication.showFloatingButton) {
				break;
			}
			
			// Polls every 3000 ms until no thread is alive and no page is enabled.
			if (daemon.isAnyThreadAlive() || LangResourceHelper.anyPageEnabled()) {
				sendEmptyMessageDelayed(90, 3000);
			} else {
				daemon.stopSelf();
			}
			break;
			
		case 80:
			// Dropping queued 80s first collapses bursts into one request; the add-all broadcast
			// waits, polling every 2000 ms, until no thread is alive and the activity is not
			// resumed.
			removeMessages(80);
			if (!daemon.isAnyThreadAlive() && !VoiceCommanderActivity.hasResumed()) {
				Intent i = new Intent(ActionNames.ACTION_ADD_ALLCOMMANDS);
				daemon.broadcaster.sendBroadcast(i);
			} else {
				sendEmptyMessageDelayed(80, 2000);
			}
			break;
			
		case 71: // update floating button visibility
			if (daemon.cvcApplication.keepBackgroundService == true && daemon.cvcApplication.showFloatingButton == true) {
				String topPackageName = SystemUtils.getTopPackageName(daemon);
				// The button is shown while the user is present or the top app is the home screen or
				// this package.
				if (daemon.userPresentFlag || topPackageName.equals(daemon.homePackageName) || topPackageName.equals(daemon.getPackageName())) {
					daemon.setFloatingVisible(true);
				} else {
					daemon.setFloatingVisible(false);
				}
				// Visibility is re-checked every second only while screenOn; with the screen off,
				// polling stops until another 71 is posted.
				if (daemon.screenOn) {
					sendEmptyMessageDelayed(71, 1000);
				}
			} else {
				// If either setting is off, the button is hidden and no recheck is scheduled.
				daemon.setFloatingVisible(false);
			}
			break;
			
		default:
			break;
		}
		
		// The base handler runs after every code, including the ones not listed.
		super.handleMessage(msg);
	}
}
