package com.prilaren.VocabSetting;

/**
 * Starts disabled with size 0. The fields are public and set directly.
 */
public final class AdaptedModelInfo {
  public boolean enabled;
  public int size;
  
  final AdvSettingPage page;

  protected AdaptedModelInfo(AdvSettingPage page) {
    this.page = page;
    enabled = false;
    size = 0;
  }
}
