package com.prilaren.VocabSetting;

public final class VoiceTagRecord {
  public int type;
  public int id;
  public int textLength;
  public int indexCount;
  public int waveLength;
  
  final AdvSettingPage page;

  protected VoiceTagRecord(AdvSettingPage page) {
    this.page = page;
    // Defaults to 0x100000, which is 1,048,576. Id is -1 until set.
    type = 0x100000;
    id = -1;
    textLength = 0;
    indexCount = 0;
    waveLength = 0;
  }
}
