package com.prilaren.VocabSetting;

import com.prilaren.utility.EnabledChecker;

final class SettingFilter
  implements EnabledChecker
{
  final VocabSetting setting;

  SettingFilter(VocabSetting setting)
  {
    this.setting = setting;
  }

  /**
   * Item 5 is shown disabled when languages holds one entry or none.
   */
  public final boolean isEnabled(int index, int itemId)
  {
    // Item 5 is only enabled when more than one language is available
    return (itemId != 5) || (this.setting.languages.length > 1);
  }
}
