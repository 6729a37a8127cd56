package com.prilaren.voicecommander;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

import com.prilaren.cvc.config2.LangResourceHelper;

final class FloatingCheckListener implements CompoundButton.OnCheckedChangeListener {
    final ActivityHandler handler;
    final VoiceCommanderActivity activity;

    FloatingCheckListener(ActivityHandler activityHandler1, VoiceCommanderActivity voiceCommanderActivity1) {
        handler = activityHandler1;
        activity = voiceCommanderActivity1;
    }

    /**
     * The new value is kept in memory and committed synchronously before the daemon is started
     * with "ChangeFloating", so the stored preference is written before that call.
     */
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        activity.app.showFloatingButton = z;
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(activity.app).edit();
        edit.putBoolean("Display floating button", z);
        edit.commit();
        LangResourceHelper.startDaemon(activity, "ChangeFloating");
    }
}
