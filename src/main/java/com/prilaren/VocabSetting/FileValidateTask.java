/*
 * Runs the background step of a restore: a file name ending in .cvc is read with readCvcFile. It
 * then posts 0 to uiHandler if the read succeeds, 1 if it fails, or 2 if the name is null or has
 * another extension.
 */
package com.prilaren.VocabSetting;

final class FileValidateTask implements Runnable {
  final AdvSettingPage page;

  FileValidateTask(AdvSettingPage page) {
    this.page = page;
  }
  
  public final void run() {
    if (page.fileName != null && page.fileName.endsWith(".cvc"))
      if (page.readCvcFile(page.fileName))
			page.uiHandler.sendMessage(page.uiHandler.obtainMessage(0));
		else
			page.uiHandler.sendMessage(page.uiHandler.obtainMessage(1));
    else
    	page.uiHandler.sendMessage(page.uiHandler.obtainMessage(2));
  }
}
