/*
 * Runs each take on its own thread, started by start. The take threads read the volatile flags
 * stopRequested and cancelled, which stop, prepareStop and start set from other threads. Title and
 * message changes reach an open dialog as messages 4 and 5 queued on an internal handler.
 * createDialog picks up whatever title, message and progress maximum were stored before it ran.
 */
package com.prilaren.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Records from the microphone in 80 ms frames and reports to the caller's handler: 16000 when a
 * take starts, 16001 for each frame (arg1 = frame number, obj = short[]), 16002 when it ends
 * (arg1 = frame count, arg2 = 1 when the user pressed Stop). The dialog from createDialog shows a
 * message and the progress of the take.
 */
public final class VoiceRecorder
{
	private final Context context;
	final Handler handler;
	private final Handler uiHandler;

	volatile boolean stopRequested = false;
	volatile boolean cancelled = false;
	AudioRecorder recorder = null;
	final SampleRate sampleRate;
	final SampleRate recordRate;
	Thread recordThread = null;
	final Runnable progressRunnable;

	ProgressBar progressBar = null;
	Dialog dialog = null;
	TextView statusText = null;

	private String title = null;
	private String message = null;
	/** Progress bar maximum: the duration in seconds times recordRate. */
	private int progressMax = 0;

	public VoiceRecorder(Context context, Handler caller, SampleRate sampleRate, SampleRate recordRate)
	{
		this.context = context;
		this.handler = caller;
		this.sampleRate = sampleRate;
		this.recordRate = recordRate;
		this.uiHandler = new ProgressHandler(this);
		this.progressRunnable = new UpdateProgressRunnable(this);
	}

	public final void setTitle(String title)
	{
		this.title = title;
		// Before createDialog there is no dialog to update, so the value is only stored and
		// createDialog shows it.
		if (dialog != null)
			sendUiMessage(4, title);
	}

	public final void setMessage(String message)
	{
		this.message = message;
		// This checks statusText rather than dialog, so only a message set after createDialog is
		// queued as message 5.
		if (statusText != null)
			sendUiMessage(5, message);
	}

	/** Seconds the progress bar spans. */
	public final void setDuration(float seconds)
	{
		// For example, 2.5 s with a record rate of 8000 gives a maximum of 20000; the cast drops
		// any fraction. Before createDialog the value is only stored, and createDialog applies it.
		progressMax = (int) (seconds * recordRate.getSampleRate());
		if (progressBar != null)
			progressBar.setMax(progressMax);
	}

	/** The thread of the current take. */
	private Thread takeThread = null;

	/**
	 * A take that is still ending is waited for first: its threads read the same flags and
	 * recorder, and would go on recording once stopRequested is cleared.
	 */
	public final void start()
	{
		// Setting the flag first makes a running take end, so the joins below can return. Only
		// after that are both flags cleared for the new take.
		stopRequested = true;
		join(takeThread);
		join(recordThread);
		stopRequested = false;
		cancelled = false;
		takeThread = new Thread(new RecordRunnable(this));
		takeThread.start();
	}

	/**
	 * Waits for the thread to end. Null means no thread was ever started. An interrupt ends the
	 * wait early without reporting an error.
	 */
	private static void join(Thread thread)
	{
		try
		{
			if (thread != null)
				thread.join();
		} catch (InterruptedException e)
		{
		}
	}

	public final void stop()
	{
		// Only sets the flag that the take's threads read, and returns at once without waiting for
		// them.
		stopRequested = true;
	}

	final void sendUiMessage(int what, Object obj)
	{
		// Only queues the message with what and obj; ProgressHandler handles it later, not within
		// this call.
		uiHandler.sendMessage(uiHandler.obtainMessage(what, obj));
	}

	static void sleepBriefly()
	{
		try
		{
			Thread.sleep(100L);
		} catch (InterruptedException e)
		{
		}
	}

	/** Marks the take as ended by the user, so that 16002 carries arg2 = 1. */
	static void prepareStop(VoiceRecorder recorder)
	{
		recorder.cancelled = true;
	}

	public final Dialog createDialog()
	{
		// Builds a vertical layout of the message, a horizontal progress bar and a Cancel button.
		// The text view, bar and dialog are kept in fields so later setMessage, setDuration and
		// setTitle calls reach them.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(12, 12, 12, 12);

		statusText = new TextView(context);
		statusText.setText(message);
		layout.addView(statusText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		progressBar.setMax(progressMax);
		layout.addView(progressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button stopButton = new Button(context);
		stopButton.setText(android.R.string.cancel);
		stopButton.setOnClickListener(new StopClickListener(this));
		layout.addView(stopButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		// Each call makes a new dialog and replaces the fields. Cancelling it goes to
		// DialogCancelListener.
		dialog = new AlertDialog.Builder(context)
				.setTitle(title)
				.setView(layout)
				.setOnCancelListener(new DialogCancelListener(this))
				.create();
		return dialog;
	}
}
