/*
 * Shows a settings menu for voice commands. It owns the native speech resources that its sub-pages
 * share: one lexicon plus 8 kHz and 16 kHz recognizers, held in static fields. onCreate picks menu
 * rows from profile strings and creates the shared ConfigStore and native handles once. onDestroy
 * frees them only when this is the last live instance and no sub-page is resumed. Static counters
 * of live and resumed instances let waitUntilClosed broadcast a finish request and poll until
 * every instance is gone. The static getters and setters all route through that shared
 * ConfigStore.
 */
package com.prilaren.VocabSetting;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.prilaren.voicecommander.RUS.R;
import com.prilaren.voicecommander.VoiceCommanderActivity;
import com.prilaren.voicecommander.VoiceCommanderApplication;
import com.prilaren.cvc.config2.LangResourceHelper;
import com.prilaren.engine.Lexicon;
import com.prilaren.engine.Vsr;
import com.prilaren.utility.Logger;
import com.prilaren.utility.ItemAdapter;
import com.prilaren.utility.EnabledChecker;
import com.prilaren.utility.SystemUtils;

public class VocabSetting extends ListActivity implements Finishable
{
  /**
   * Most recently created instance; onCreate finishes any earlier one, so normally at most one
   * stays open.
   */
  private static VocabSetting instance = null;
  /**
   * Incremented at the end of onCreate and decremented at the end of onDestroy.
   */
  private static int activeCount = 0;
  /**
   * Changes only when an instance's resumed flag flips, so repeated onResume or onPause calls
   * never count twice.
   */
  private static int resumedCount = 0;
  /**
   * Shared by every instance and the static accessors; created by the first onCreate and set back
   * to null by the last teardown.
   */
  private static ConfigStore profileManager = null;
  /**
   * Native handles use 0 to mean "not created"; each is created at most once while it stays
   * non-zero.
   */
  private static int lexiconHandle = 0;
  private static int recognizerNarrow = 0;
  private static int recognizerWide = 0;
  /**
   * Language list; the language row opens its page only when this holds more than one entry.
   */
  short[] languages;
  /**
   * Titles in list order, so an item's position indexes this array.
   */
  private String[] menuTitles = null;
  private boolean resumed = false;
  private FinishReceiver finishReceiver = null;
  private EnabledChecker enabledChecker = new SettingFilter(this);

  public static boolean isAnyResumed() { return resumedCount > 0; }

  public static boolean isAnyActive()
  {
    return activeCount > 0;
  }

  /**
   * Returns true at once if nothing is active, and returns the current state without broadcasting
   * when context is null. Otherwise it sleeps 16 ms per tick for at most toTickCount(1024L) ticks.
   * An interrupt is ignored and polling continues.
   */
  public static boolean waitUntilClosed(Context context)
  {
    if ((isAnyActive()) && (context != null))
    {
      int i = FinishReceiver.toTickCount(1024L);
      FinishReceiver.sendFinish(context, VocabSetting.class);

      // Poll until every instance has finished or the tick budget runs out
      while ((i > 0) && (isAnyActive()))
      {
        i--;
        try
        {
          Thread.sleep(16L);
        }
        catch (InterruptedException e)
        {
        }
      }
    }
    return isAnyActive() == false;
  }

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.setting_main);
    setVolumeControlStream(VoiceCommanderApplication.audioStream);

    if (profileManager == null) {
      profileManager = new ConfigStore(this);
    }
    setTitle(profileManager.getValue("VCSetting", "IDS_APP_TITLE", ""));

    // A non-blank digit-dial command adds the digit trainer and digit setting rows (ids 3 and 4),
    // and a ready Swr30 adds the music row (id 2). For example, with neither, rows 0, 1, 5, 6
    // remain, so position 2 is the language row with id 5.
    String digitDialCommand = profileManager.getValue("VCStaticCommand", "IDS_CMD_DIGIT_DIAL", "");
    int[] rowIds;
    if ((digitDialCommand != null) && (digitDialCommand.trim().length() > 0))
    {
      if (VoiceCommanderActivity.isSwr30Ready())
      {
        if (menuTitles == null)
        {
          menuTitles = new String[] { profileManager.getValue("VCSetting", "IDS_VOICE_TAG_CONTACT", ""), profileManager.getValue("VCSetting", "IDS_VOICE_TAG_APP", ""), profileManager.getValue("VCSetting", "IDS_VOICE_TAG_MUSIC", ""), profileManager.getValue("VCSetting", "IDS_DIGIT_TRAINER", ""), profileManager.getValue("VCSetting", "IDS_DIGIT_SETTING", ""), profileManager.getValue("VCSetting", "IDS_LANGUAGE_SETTING", ""), profileManager.getValue("VCSetting", "IDS_ADVANCED_SETTING", "") };
        }

        rowIds = new int[] { 0, 1, 2, 3, 4, 5, 6 };
      }
      else
      {
        if (menuTitles == null)
        {
          menuTitles = new String[] { profileManager.getValue("VCSetting", "IDS_VOICE_TAG_CONTACT", ""), profileManager.getValue("VCSetting", "IDS_VOICE_TAG_APP", ""), profileManager.getValue("VCSetting", "IDS_DIGIT_TRAINER", ""), profileManager.getValue("VCSetting", "IDS_DIGIT_SETTING", ""), profileManager.getValue("VCSetting", "IDS_LANGUAGE_SETTING", ""), profileManager.getValue("VCSetting", "IDS_ADVANCED_SETTING", "") };
        }

        rowIds = new int[] { 0, 1, 3, 4, 5, 6 };
      }
    }
    else if (VoiceCommanderActivity.isSwr30Ready())
    {
      if (menuTitles == null)
      {
        menuTitles = new String[] { profileManager.getValue("VCSetting", "IDS_VOICE_TAG_CONTACT", ""), profileManager.getValue("VCSetting", "IDS_VOICE_TAG_APP", ""), profileManager.getValue("VCSetting", "IDS_VOICE_TAG_MUSIC", ""), profileManager.getValue("VCSetting", "IDS_LANGUAGE_SETTING", ""), profileManager.getValue("VCSetting", "IDS_ADVANCED_SETTING", "") };
      }

      rowIds = new int[] { 0, 1, 2, 5, 6 };
    }
    else
    {
      if (menuTitles == null)
      {
        menuTitles = new String[] { profileManager.getValue("VCSetting", "IDS_VOICE_TAG_CONTACT", ""), profileManager.getValue("VCSetting", "IDS_VOICE_TAG_APP", ""), profileManager.getValue("VCSetting", "IDS_LANGUAGE_SETTING", ""), profileManager.getValue("VCSetting", "IDS_ADVANCED_SETTING", "") };
      }

      rowIds = new int[] { 0, 1, 5, 6 };
    }

    if (lexiconHandle == 0)
    {
      // If the lexicon cannot be created, no recognizer is attempted and lexiconHandle stays 0, so
      // the next onCreate retries.
      if ((lexiconHandle == 0) && ((lexiconHandle = Lexicon.Create(getApplicationContext(), null)) == 0))
      {
        Logger.error("[initRecognizer] Create lexicon fail");
      }
      else
      {
        if (recognizerNarrow == 0) {
          // The first argument is the sample rate: 8000 here and 16000 for the wide recognizer.
          recognizerNarrow = Vsr.CreateRecognizer(8000, lexiconHandle, null, 0, null, 0, null, 0, 500, false);
        }

        if ((LangResourceHelper.is16kEngineSupported()) && (recognizerWide == 0))
        {
          recognizerWide = Vsr.CreateRecognizer(16000, lexiconHandle, null, 0, null, 0, null, 0, 500, false);
        }

        // On failure, any handle already created is kept and no timeout is set.
        if ((recognizerNarrow == 0) || ((LangResourceHelper.is16kEngineSupported()) && (recognizerWide == 0)))
        {
          Logger.error("[initRecognizer] CreateRecognizer fail");
        }
        else
        {
          // 32767 is the largest value a short can hold.
          Vsr.SetTimeout(recognizerNarrow, (short)32767);

          if (LangResourceHelper.is16kEngineSupported()) {
            Vsr.SetTimeout(recognizerWide, (short)32767);
          }
        }
      }
    }
    this.languages = LangResourceHelper.getSupportedLangs();

    ItemAdapter adapter = new ItemAdapter(this, this.enabledChecker);

    adapter.setItems(menuTitles, rowIds);
    setListAdapter(adapter);

    // The old instance's onDestroy later sees that instance no longer equals itself, so it leaves
    // this new reference in place.
    if (instance != null)
    {
      Logger.warn("Instance conflict");
      instance.finish();
    }

    // Registered so that FinishReceiver.sendFinish from waitUntilClosed can close this activity.
    this.finishReceiver = FinishReceiver.create(this, this);

    instance = this;
    activeCount += 1;
    Logger.trace("");
  }

  protected void onStart()
  {
    super.onStart();
  }

  protected void onResume() {
    resumedCount += (this.resumed ? 0 : 1);
    this.resumed = true;

    ((VoiceCommanderApplication)getApplication()).onActivityShown();

    super.onResume();
  }

  protected void onPause() {
    resumedCount -= (this.resumed ? 1 : 0);
    this.resumed = false;

    // During a phone call the application is told at pause that the screen is hidden; otherwise
    // this waits for onStop.
    if (SystemUtils.isPhoneInCall(this)) {
      ((VoiceCommanderApplication)getApplication()).onActivityHidden();
    }
    super.onPause();
  }

  protected void onStop() {
    // Hides only when no settings page is active, so moving to a sub-page keeps the application in
    // its shown state.
    if (!LangResourceHelper.anyPageActive()) {
      ((VoiceCommanderApplication)getApplication()).onActivityHidden();
    }
    super.onStop();
  }

  protected void onDestroy()
  {
    super.onDestroy();

    // Native resources are kept while any settings sub-page is resumed.
    if ((AdvSettingPage.isAnyResumed() | DigitSettingPage.isAnyResumed() | DigitTrainPage.isAnyResumed() | LangSettingPage.hasResumedInstance() | ContactPage.isAnyResumed() | ApplicationPage.isAnyResumed() | MusicPage.isAnyResumed()) == false)
    {
      // The count still includes this instance, which is decremented below, so 1 means this is the
      // last one.
      if (activeCount <= 1)
      {
        if (recognizerNarrow != 0)
        {
          Vsr.DestroyRecognizer(recognizerNarrow);
          recognizerNarrow = 0;
        }

        if (recognizerWide != 0)
        {
          Vsr.DestroyRecognizer(recognizerWide);
          recognizerWide = 0;
        }

        if (lexiconHandle != 0)
        {
          Lexicon.Destroy(lexiconHandle);
          lexiconHandle = 0;
        }

        // Cleared only with the last instance; after that the static getters log an error and
        // return empty or zero values.
        profileManager = null;
      }
    }

    // An instance that was replaced must not clear the newer reference.
    if ((instance != null) && (instance.equals(this))) {
      instance = null;
    }
    if (this.finishReceiver != null) {
      this.finishReceiver.release();
    }
    // Covers destruction without a matching onPause, keeping the resumed count balanced.
    resumedCount -= (this.resumed ? 1 : 0);
    activeCount -= 1;
    Logger.trace("");
  }

  protected void onListItemClick(ListView l, View v, int position, long id)
  {
    super.onListItemClick(l, v, position, id);

    Intent intent = null;
    boolean startPage = true;
    // id is read as a row id from rowIds, while position indexes menuTitles; they differ once rows
    // are left out.
    switch ((int)id)
    {
    case 0:
      intent = new Intent(this, ContactPage.class);
      break;
    case 1:
      intent = new Intent(this, ApplicationPage.class);
      break;
    case 2:
      intent = new Intent(this, MusicPage.class);
      break;
    case 3:
      // The trainer page is blocked while DigitTrainServ has an instance; a toast shows the
      // profile message instead.
      if (!DigitTrainServ.hasInstance())
      {
        intent = new Intent(this, DigitTrainPage.class);
      }
      else {
        Toast.makeText(this, getStringOrDefault("VCSetting", "IDS_VCSET_CURR_DIGIT", ""), Toast.LENGTH_LONG).show();
        startPage = false;
      }
      break;
    case 4:
      intent = new Intent(this, DigitSettingPage.class);
      break;
    case 5:
      // With only one language, the click does nothing.
      if (this.languages.length > 1) {
        intent = new Intent(this, LangSettingPage.class);
      }
      else {
        startPage = false;
      }
      break;
    case 6:
      if (!DigitTrainServ.hasInstance())
      {
        intent = new Intent(this, AdvSettingPage.class);
      }
      else {
        Toast.makeText(this, getStringOrDefault("VCSetting", "IDS_VCSET_CURR_DIGIT", ""), Toast.LENGTH_LONG).show();
        startPage = false;
      }
      break;
    default:
      startPage = false;
    }

    if ((startPage) && (intent != null))
    {
      // Sub-pages get the main title, their own row title and the title colour through these
      // extras.
      intent.putExtra("com.prilaren.VocabSetting.TIT_MAIN", getTitle());
      intent.putExtra("com.prilaren.VocabSetting.TIT_PAGE", this.menuTitles[position]);
      intent.putExtra("com.prilaren.VocabSetting.TIT_TXTCOLO", getTitleColor());

      startActivity(intent);
    }
  }

  /**
   * Returns 0 if creation failed or after the last instance has torn the resources down.
   */
  protected static int getRecognizer(boolean isWide)
  {
    return isWide ? recognizerWide : recognizerNarrow;
  }

  protected static String getLanguageCode() {
    return getStringOrDefault("Main", "LanguageCode", "");
  }

  /**
   * A string counts as readable only if the lexicon reports a positive pronunciation count. A
   * negative count is logged as an error, and negative, zero or no lexicon all give false.
   */
  protected static boolean isReadable(String name)
  {
    boolean result = true;
    if (lexiconHandle != 0)
    {
      int readableCount = Lexicon.GetPron(lexiconHandle, (short)-1, name, null, null, null, true, false);

      if (readableCount < 0) {
        Logger.error("[isStringReadable] GetPron fail: \"%s\" %s, %d", name, "for name", readableCount);
      }

      result = readableCount > 0;
    }
    else
    {
      result = false;
    }

    return result;
  }

  public static String getSettingString(String key) {
    return getStringOrDefault("VCSetting", key, "");
  }

  public static String getString(String section, String key)
  {
    return getStringOrDefault(section, key, "");
  }

  /**
   * While the store is null, defaultValue is ignored and "" is returned.
   */
  public static String getStringOrDefault(String section, String key, String defaultValue)
  {
    String result;
    if (profileManager != null)
    {
      result = profileManager.getValue(section, key, defaultValue);
    } else {
      Logger.error("ProfileMgr is null");
      result = "";
    }

    return result;
  }

  protected static int readInt(String section, String key)
  {
    return getInt(section, key);
  }

  /**
   * Returns 0 both when the store is missing and when the store itself yields 0, so callers cannot
   * tell the two apart.
   */
  protected static int getInt(String section, String key)
  {
    int result = 0;
    if (profileManager != null)
    {
      result = profileManager.getInt(section, key);

    } else {
      Logger.error("ProfileMgr is null");
    }
    return result;
  }

  /**
   * Reads through getStoredValue rather than getValue, with "" as the default.
   */
  protected static String getProfileString(String section, String key)
  {
    String result;
    if (profileManager != null)
    {
      result = profileManager.getStoredValue(section, key, "");
    } else {
      Logger.error("ProfileMgr is null");
      result = "";
    }

    return result;
  }

  /**
   * Returns false only when the store is missing; the outcome of putInt itself is not reported.
   */
  protected static boolean setInt(String section, String key, int value)
  {
    boolean success = true;
    if (profileManager != null)
    {
      profileManager.putInt(section, key, value);
    } else {
      Logger.error("ProfileMgr is null");
      success = false;
    }

    return success;
  }

  /**
   * Same contract as setInt: false means only that no store existed.
   */
  protected static boolean setString(String section, String key, String value)
  {
    boolean success = true;
    if (profileManager != null)
    {
      profileManager.putValue(section, key, value);

    } else {
      Logger.error("ProfileMgr is null");
      success = false;
    }

    return success;
  }
}
