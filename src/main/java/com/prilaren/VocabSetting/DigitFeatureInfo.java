package com.prilaren.VocabSetting;

/**
 * The fields are public and written directly. Index starts at -1 and size at 0.
 */
public final class DigitFeatureInfo {
  public int index;
  public int size;
  
  final AdvSettingPage page;

  protected DigitFeatureInfo(AdvSettingPage page) {
    this.page = page;
    index = -1;
    size = 0;
  } 
}
