/*
 * Routes playback status, recognition results and internal timer codes to VoiceCommander methods.
 * After a handled case, voiceCommandSender.sendNextMessage runs unless the case cleared
 * sendMessage; only playback status 0 and code 17 keep it set. Several cases reschedule themselves
 * with delays and so form polling loops.
 */
package com.prilaren.voicecommander;

import android.os.Handler;
import android.os.Message;

import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.utility.Logger;

import java.lang.ref.WeakReference;

final class CommanderHandler extends Handler
{
	WeakReference commanderRef;

	CommanderHandler(VoiceCommander voicecommander)
	{
		// Queued messages reach the commander only through this weak reference; if it has been
		// collected, messages are dropped.
		commanderRef = new WeakReference(voicecommander);
	}

	@Override
	public final void handleMessage(Message message)
	{
		VoiceCommander voicecommander = (VoiceCommander)commanderRef.get();
		boolean sendMessage = true;
		if (voicecommander != null)
		{
			switch (message.what)
			{
			default:
				super.handleMessage(message);
				// Unknown codes go to the base handler and never advance the sender.
				sendMessage = false;
				break;

			case PlaybackController.MSG_PLAY_STATUS:
				{
					Logger.info("VCMessage.MSG_PLAY_END");
					int status = message.arg1;
					switch (status)
					{
					case 0:
						{
							voicecommander.onPlayEnd(message.arg2);
							break;
						}
						
					case 7:
						{
							voicecommander.sendError(7, null);
							sendMessage = false;
							break;
						}
					
					default:
						sendMessage = false;
						break;
					}
					break;
				}
				
			case 6:
				{
					Logger.info("VCMessage.MSG_RECOGNIZE_END");

					// Recognition stops before the result (arg1) and request ID (arg2) are
					// dispatched.
					voicecommander.recognizerController.stopRecognition();
					int result = message.arg1;
					int requestId = message.arg2;
					voicecommander.dispatchCommand(result, requestId);

					sendMessage = false;
					break;
				}
				
			case 17:
				{
					Logger.info("VCMessage.MSG_SEND_HOPPER_MESSAGE");
					break;
				}
				
			case -2147483648:
				{
					voicecommander.recognizerController.stopRecognition();
					// Recording restarts only when the activity is on and the application runs in
					// full-duplex mode.
					if (!voicecommander.activityOn)
					{
						Logger.warn("Activity not activated");
					}
					else if (((VoiceCommanderApplication) voicecommander.getApplication()).fullDuplex)
					{
						voicecommander.recognizerController.startRecordThread();
					}
					sendMessage = false;
					break;
				}
			
			case -2147483647:
				{
					if (voicecommander.pendingRestart)
					{
						voicecommander.pendingRestart = false;
						// During a pending restart, arg1 of 1 also turns the resource override
						// off; state 3 is entered in every case.
						if (message.arg1 == 1)
						{
							voicecommander.resourceEnabled = false;
							LangResourceHelper.setOverride(false);
						}
					}
					voicecommander.enterState(3);
					sendMessage = false;
					break;
				}
				
			case -2147483646:
				{
					if (!voicecommander.destroyed)
					{
						// Calls stopSelf every 32 ms while arg1 counts the tries, stopping once
						// the commander is destroyed or arg1 reaches 512; starting at 0 that is
						// 512 tries, about 16.4 seconds.
						if (message.arg1 < 512)
						{
							voicecommander.stopSelf();
							sendMessageDelayed(obtainMessage(
									-2147483646,
									message.arg1 + 1, 0), 32L);
						}
					}
					sendMessage = false;
					break;
				}
			
			case -2147483645:
				{
					VoiceCommanderApplication vca =
							(VoiceCommanderApplication) voicecommander.getApplication();
					// Unless the application keeps the background service, this checks every 3
					// seconds and calls stopSelf once no page is enabled.
					if (!vca.keepBackgroundService)
					{
						if (LangResourceHelper.anyPageEnabled())
						{
							sendMessageDelayed(
								obtainMessage(-2147483645),
								3000L);
						}
						else
						{
							voicecommander.stopSelf();
						}
					}
					sendMessage = false;
					break;
				}
				
			case -2147483644:
				{
					// Pending copies are removed so that only one retry is queued; the load
					// retries every 2 seconds until startCommandAdd returns true.
					removeMessages(-2147483644);
					boolean waitingStop = CommandLoader.startCommandAdd(
							voicecommander.musicController, false);
					if (!waitingStop)
					{
						sendEmptyMessageDelayed(
								-2147483644, 2000L);
					}
					sendMessage = false;
					break;
				}
				
			case -2147483643:
				{
					// Waits in 200 ms steps while the activity reports it has been created, then
					// runs the confirm controller's call.
					if (VoiceCommanderActivity.hasCreated())
					{
						sendEmptyMessageDelayed(
								-2147483643, 200L);
					}
					else
					{
						voicecommander.confirmController.call();
					}
					sendMessage = false;
					break;
				}
			}
		
			if (sendMessage && voicecommander.voiceCommandSender != null)
			{
				voicecommander.voiceCommandSender.sendNextMessage();
			}
		}
	}
}
