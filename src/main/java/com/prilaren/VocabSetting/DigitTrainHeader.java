package com.prilaren.VocabSetting;

/**
 * Header fields of a .cvc backup file. The fields are public and set directly.
 */
public final class DigitTrainHeader {
  public byte majorVersion;
  public byte minorVersion;
  public int languageCode;
  public int reserved1;
  public boolean flag1;
  public boolean flag2;
  public boolean flag3;
  public boolean hasAdaptedModel;
  public int tagCount;
  public int reserved2;
  public int digitCount;
  public int trainIndexLength;

  final AdvSettingPage page;

  protected DigitTrainHeader(AdvSettingPage page) {
    this.page = page;
  }
}
