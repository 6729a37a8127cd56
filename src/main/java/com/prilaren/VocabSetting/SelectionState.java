package com.prilaren.VocabSetting;

/**
 * The fields are public and written directly. Index starts at -1 and count at 0.
 */
public final class SelectionState {
  public int index;
  public int count;
  
  final AdvSettingPage page;

  protected SelectionState(AdvSettingPage advSetPage2) {
    page = advSetPage2;
    index = -1;
    count = 0;
  } 
}
