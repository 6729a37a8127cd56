package com.prilaren.VocabSetting;

/**
 * Starts disabled with state 0. The fields are public and set directly.
 */
public final class ToggleState {
  public boolean enabled;
  public int state;
  
  final AdvSettingPage page;

  protected ToggleState(AdvSettingPage advSetPage2) {
    page = advSetPage2;
    enabled = false;
    state = 0;
  }
}
