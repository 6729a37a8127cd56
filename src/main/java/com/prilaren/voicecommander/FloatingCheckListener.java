/*
 * Applies the floating-button checkbox immediately. It updates the flag on the application,
 * persists the value in the default shared preferences, then calls LangResourceHelper.startDaemon
 * with "ChangeFloating".
 */
package com.prilaren.voicecommander;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.prilaren.cvc.config2.LangResourceHelper;

final class FloatingCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ActivityHandler handler;
    final VoiceCommanderActivity activity;

    FloatingCheckListener(ActivityHandler handler, VoiceCommanderActivity activity) {
        this.handler = handler;
        this.activity = activity;
    }

    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        activity.app.showFloatingButton = isChecked;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity.app).edit();
        edit.putBoolean("Display floating button", isChecked);
        edit.commit();
        LangResourceHelper.startDaemon(activity, "ChangeFloating");
    }
}
