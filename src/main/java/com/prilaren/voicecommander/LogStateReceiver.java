/*
 * Turns file logging and wave dumping on or off from secret-code broadcasts and saves the choice.
 * Each broadcast first loads the saved flags, which happens only once. It then resolves the
 * platform's secret-code action by reflection and maps the intent's data host to one flag change.
 * A real change is written to a two-byte private file under the class lock. A change to the log
 * flag also adds a termination notice and schedules a ProcessKillTask three seconds later.
 */
package com.prilaren.voicecommander;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.prilaren.utility.Logger;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Timer;

public class LogStateReceiver extends BroadcastReceiver
{
  private static boolean settingsLoaded = false;
  private static String secretCodeAction = null;

  // Handles dialer secret codes that switch log/wave file output on or off.
  @Override
  public void onReceive(Context context, Intent intent) {
    String toastText = null;
    boolean needKillAllProcesses = false;
    boolean needWriteLogSetting = false;
    // The code number arrives as the host of the intent's data URI; an intent without data matches
    // no branch.
    String actionHost = (intent.getData() != null) ? intent.getData().getHost() : null;
    loadLogSettings(context);
    if (loadSecretCodeAction()) {
      // Any other action is only logged, and no flag changes.
      if (secretCodeAction.equalsIgnoreCase(intent.getAction())) {
        if ("2825641".equals(actionHost)) {
          // Only an actual change of the log flag requests termination; enabling an already
          // enabled flag does nothing beyond the toast.
          needKillAllProcesses = !Logger.isLogToFileEnabled();
          Logger.setLogToFile(true);
          toastText = "Enable write Voice Commander log to file";
          needWriteLogSetting = needKillAllProcesses;
        } else if ("2825640".equals(actionHost)) {
          needKillAllProcesses = Logger.isLogToFileEnabled();
          Logger.setLogToFile(false);
          toastText = "Disable write Voice Commander log to file";
          needWriteLogSetting = needKillAllProcesses;
        } else if ("2829281".equals(actionHost)) {
          // Wave flag changes rewrite the file but never schedule termination.
          needWriteLogSetting = !Logger.isWaveToFileEnabled();
          Logger.setWaveToFile(true);
          toastText = "Enable write Voice Commander wave to file";
        } else if ("2829280".equals(actionHost)) {
          needWriteLogSetting = Logger.isWaveToFileEnabled();
          Logger.setWaveToFile(false);
          toastText = "Disable write Voice Commander wave to file";
        }
      }
      else {
        Logger.warn("Unsupported action: %s", intent.getAction());
      }
    }
    if (toastText != null) {
      StringBuffer sb = new StringBuffer(toastText);
      if (needKillAllProcesses) {
        sb.append("\n");
        sb.append("Voice Commander be terminated immediatly");
      }
      Toast.makeText(context, sb.toString(), Toast.LENGTH_LONG).show();
    }
    if (needWriteLogSetting) {
      // File layout: byte 0 is the log flag and byte 1 the wave flag, each 1 or 0.
      byte[] bytes = new byte[] { (byte)(Logger.isLogToFileEnabled() ? 1 : 0), 
        (byte)(Logger.isWaveToFileEnabled() ? 1 : 0) };
      synchronized (LogStateReceiver.class)
      {
        FileOutputStream fos = null;
        try
        {
          // MODE_PRIVATE overwrites the previous file.
          fos = context.openFileOutput("logstate.bin", Context.MODE_PRIVATE);
          fos.write(bytes);
          fos.flush();
        }
        catch (Exception ex) {
          Logger.error("Write log setting failed", ex);
        }
        finally
        {
          try {
            if (fos != null)
              fos.close();
          }
          catch (Exception ignored)
          {
          }
        }
      }
    }
    if (needKillAllProcesses)
    {
      ProcessKillTask task = new ProcessKillTask(this);
      // Runs once, 3000 ms after the toast is shown.
      new Timer().schedule(task, 3000L);
    }
  }

  /**
   * Cached after the first success. A failed lookup leaves it null and is retried on the next
   * broadcast, and until then onReceive ignores the intent.
   */
  private static boolean loadSecretCodeAction()
  {
    if (secretCodeAction == null) {
      try {
        Class<?> intentsClass;
        try {
          intentsClass = Class.forName("android.provider.Telephony$Intents");
        }
        catch (ClassNotFoundException ex) {
          // Later platforms keep the constant in Telephony.Sms.Intents only.
          intentsClass = Class.forName("android.provider.Telephony$Sms$Intents");
        }
        Field fieldAction = intentsClass.getDeclaredField("SECRET_CODE_ACTION");
        secretCodeAction = fieldAction.get(null).toString();
      }
      catch (Exception ex)
      {
        Logger.error("Load android.provider.Telephony.Intents.SECRET_CODE_ACTION failed", ex);
      }
    }
    return secretCodeAction != null;
  }

  /**
   * A missing or short file leaves the unread bytes at 0, so absent settings mean both outputs
   * off. settingsLoaded is set even when reading fails, so later calls keep the in-memory flags.
   */
  public static void loadLogSettings(Context context) {
    synchronized (LogStateReceiver.class) {
      if ((!settingsLoaded) && (context != null))
      {
        byte[] bytes = { 0, 0 };
        FileInputStream fis = null;
        try {
          fis = context.openFileInput("logstate.bin");
          fis.read(bytes);
        }
        catch (Exception ex) {
          Logger.warn("Load log setting failed");
        } finally {
          try {
            if (fis != null)
              fis.close(); 
          }
          catch (Exception ignored) {
          }
        }
        Logger.setLogToFile(bytes[0] > 0);
        Logger.setWaveToFile(bytes[1] > 0);
      }
      settingsLoaded = true;
    }
  }
}
