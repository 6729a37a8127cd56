package com.prilaren.VocabSetting;

public final class AudioBufferConfig {
  public int bufferSize;
  public int position;
  public int count;
  public int offset;
  public int length;
  
  final AdvSettingPage page;

  protected AudioBufferConfig(AdvSettingPage advSetPage2) {
    page = advSetPage2;
    // Defaults to 0x100000, which is 1,048,576. Position is -1 until set.
    bufferSize = 0x100000;
    position = -1;
    count = 0;
    offset = 0;
    length = 0;
  }
}
