/*
 * Runs the background step of a backup: it writes the CVC data to page.fileName, then posts 0 to
 * uiHandler on success or 1 on failure.
 */
package com.prilaren.VocabSetting;

final class PathCheckTask implements Runnable {
  final AdvSettingPage page;

  PathCheckTask(AdvSettingPage page) {
    this.page = page;
  }

  public final void run() {
	  // A name that does not end in .cvc is treated as a folder: a slash is added when missing and
	  // a generated file name is appended, so "dir" becomes "dir/" plus that name.
	  if (!page.fileName.endsWith(".cvc")) {
	        StringBuffer path = new StringBuffer(page.fileName);
	        if (!page.fileName.endsWith("/"))
	        	path.append("/");
	        path.append(AdvSettingPage.generateBackupFileName());
	        page.fileName = path.toString();
	    }
	    if (page.writeCvcFile(page.fileName))
				page.uiHandler.sendMessage(page.uiHandler.obtainMessage(0));
			else
				page.uiHandler.sendMessage(page.uiHandler.obtainMessage(1));
  }
}
