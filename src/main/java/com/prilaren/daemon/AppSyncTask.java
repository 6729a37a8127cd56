package com.prilaren.daemon;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.utility.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Task that reads the launchable apps on the device and syncs them with the
 * database. Stops early when the read flag is cleared.
 */
final class AppSyncTask implements Runnable {

    /**
     * Parent Daemon object.
     */
    private final Daemon daemon;

    /**
     * Constructor.
     * @param parentDaemon The parent Daemon.
     */
    AppSyncTask(Daemon parentDaemon) {
        this.daemon = parentDaemon;
    }

    /**
     * Goes through the apps on the device and updates the database.
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        Logger.info("into Runnable() mReadApp");

        long start = SystemClock.elapsedRealtime();
        List<ResolveInfo> apps = null;
        ArrayList dbObjs = null;
        boolean saveFlag = false;
        long lastModifiedTime;

        // The file time and the snapshot are read under the same engine lock. The comparison
        // before saving can then tell whether the file changed after this snapshot.
        synchronized (this.daemon.cvcEngine) {
            lastModifiedTime = DatabaseManager.getDbFileTime(this.daemon, 2);

            dbObjs = this.daemon.cvcEngine.getObjectsOfType(2,
                    false);
        }

        Logger.debug("Packages in DB = %d", dbObjs.size());

        if (this.daemon.readAppFlag[0]) {
            final PackageManager pm = this.daemon.getPackageManager();
            final Intent intent = new Intent(Intent.ACTION_MAIN);

            // Get ResolveInfo
            if (pm != null) {
                // Only activities matching ACTION_MAIN with CATEGORY_LAUNCHER are listed. Without
                // a PackageManager, apps stays null and is still passed to loadApplications.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                apps = pm.queryIntentActivities(
                        intent, 0);
            }

            // A flag cleared before loadApplications or markStoredItems skips the rest and falls through to
            // the normal exit. That exit posts message 11 but never message 80.
            if (this.daemon.readAppFlag[0]) {
                if (apps != null)
                    Logger.debug("[mReadApp] Package count = %d", apps
                            .size());

                this.daemon.loadApplications(apps, pm, dbObjs);

                if (this.daemon.readAppFlag[0]) {
                    this.daemon.markStoredItems(2,
                            dbObjs, this.daemon.readAppFlag);

                    this.daemon.removeDeletedItems(
                            2, dbObjs,
                            this.daemon.readAppFlag);

                    // A flag cleared during the sync exits early without saving. It still posts
                    // message 11.
                    if (!this.daemon.readAppFlag[0]) {
                        if (apps != null)
                            apps.clear();
                        apps = null;

                        if (dbObjs != null)
                            dbObjs.clear();
                        dbObjs = null;

                        System.gc();

                        this.daemon.handler.sendEmptyMessageDelayed(11, 30);

                        Logger.info("leave Runnable() mReadApp, use %d ms.",
                                SystemClock.elapsedRealtime() - start);

                        return;
                    }

                    // the database file changed meanwhile: scan again later
                    if (lastModifiedTime != DatabaseManager.getDbFileTime(
                            this.daemon, 2)) {
                        // Nothing is written back. Message 10 repeats the scan after one second
                        // with a fresh snapshot.
                        this.daemon.handler.sendEmptyMessageDelayed(10, 1000L);
                    } else {
                        // The lock is held across setting the objects, resetting the sync state
                        // and saving the bin.
                        synchronized (this.daemon.cvcEngine) {
                            this.daemon.cvcEngine.saveObjects(dbObjs, 2);

                            this.daemon.resetSyncState(2);

                            this.daemon.sendDatabaseUpdated(2);

                            saveFlag = true;
                        }

                    }
                }
            }
        }

        if (dbObjs != null)
            dbObjs.clear();

        if (apps != null)
            apps.clear();

        // Message 80 follows only a save, and only when no message 10 rescan is already queued.
        if (saveFlag) {
            if (!this.daemon.handler.hasMessages(10)) {
                this.daemon.handler.sendEmptyMessageDelayed(80,
                        100L);
            }
        }

        System.gc();

        Logger.info("leave Runnable() mReadApp, use %d ms.",
                SystemClock.elapsedRealtime() - start);

        // Message 11 is posted on every exit path, after the cleanup.
        this.daemon.handler.sendEmptyMessageDelayed(11, 30);
    }
}
