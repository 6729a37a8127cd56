/*
 * Lets the user drag the floating button window and treats a release near the starting position as
 * a tap that refreshes or opens the voice commander screen. ACTION_DOWN records the start
 * position, clamping it so the icon fits within the current display metrics. ACTION_MOVE shifts
 * the layout by the finger's raw offset from the press. ACTION_UP compares the final position with
 * that start to tell a tap from a drag.
 */
package com.prilaren.daemon;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;

import com.prilaren.voicecommander.VoiceCommanderActivity;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.utility.Logger;

final class FloatingButtonTouchListener implements View.OnTouchListener {
	private float touchDownRawX;
	private float touchDownRawY;
	private int originX;
	private int originY;
	private boolean dragged;

	final Daemon daemon;
	
	FloatingButtonTouchListener(Daemon d) {
		daemon = d;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			originX = daemon.floatingParams.x;
			originY = daemon.floatingParams.y;
			touchDownRawX = event.getRawX();
			touchDownRawY = event.getRawY();
			daemon.windowManager.getDefaultDisplay().getMetrics(daemon.metrics);
			// Clamps the start so the icon stays on screen, e.g. width 1080 with a 96 px icon
			// turns x 1000 into 984; the window is updated only if a value changed.
			if (originX > daemon.metrics.widthPixels - daemon.floatingIcon.getIntrinsicWidth()) {
				originX = daemon.metrics.widthPixels - daemon.floatingIcon.getIntrinsicWidth();
			}
			if (originY > daemon.metrics.heightPixels - daemon.floatingIcon.getIntrinsicHeight()) {
				originY = daemon.metrics.heightPixels - daemon.floatingIcon.getIntrinsicHeight();
			}
			if (originX != daemon.floatingParams.x || originY != daemon.floatingParams.y) {
				daemon.floatingParams.x = originX;
				daemon.floatingParams.y = originY;
				daemon.windowManager.updateViewLayout(daemon.floatingView, daemon.floatingParams);
			}
			dragged = false;
			break;
		case MotionEvent.ACTION_UP:
			// A move within m_nBounding on both axes counts as a tap.
			if (Math.abs(originX - daemon.floatingParams.x) <= daemon.m_nBounding
					&& Math.abs(originY - daemon.floatingParams.y) <= daemon.m_nBounding) {
				dragged = false;
			} else {
				dragged = true;
			}
			// 点击，显示CVC
			if (dragged == false) {
				// A resumed activity gets the restart broadcast; otherwise the app is restarted or
				// launched.
				if (VoiceCommanderActivity.hasResumed()) {
					//刷新CVC界面
					Logger.debug("Click up, refresh CVC.");
					daemon.broadcaster.sendBroadcast(new Intent("com.prilaren.cvc.RESTART"));
				} else {
					//打开CVC
					Logger.debug("Click up, start CVC.");
					LangResourceHelper.restartOrLaunchApp(daemon);
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			//移动
			daemon.floatingParams.x = originX + (int) (event.getRawX() - touchDownRawX);
			daemon.floatingParams.y = originY + (int) (event.getRawY() - touchDownRawY);
			daemon.windowManager.updateViewLayout(daemon.floatingView, daemon.floatingParams);
			break;
		default:
			break;
		}
		// Returns false so the view's own touch handling still runs.
		return false;
	}
}
