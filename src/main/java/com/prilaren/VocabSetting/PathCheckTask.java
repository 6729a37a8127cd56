package com.prilaren.VocabSetting;

final class PathCheckTask implements Runnable {
  final AdvSettingPage page;

  PathCheckTask(AdvSettingPage ad) {
    page = ad;
  }

  public final void run() {
	  // A name not ending in .cvc is treated as a folder: one slash and a generated backup file
	  // name are appended.
	  if (!page.fileName.endsWith(".cvc")) {
	        StringBuffer stringbuffer1 = new StringBuffer(page.fileName);
	        if (!page.fileName.endsWith("/"))
	        	stringbuffer1.append("/");
	        stringbuffer1.append(AdvSettingPage.generateBackupFileName());
	        page.fileName = stringbuffer1.toString();
	    }
	    // Message 0 reports success and 1 reports failure.
	    if (page.writeCvcFile(page.fileName))
				page.uiHandler.sendMessage(page.uiHandler.obtainMessage(0));
			else
				page.uiHandler.sendMessage(page.uiHandler.obtainMessage(1));
  }
}
