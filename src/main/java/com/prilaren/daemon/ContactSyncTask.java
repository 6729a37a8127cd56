/*
 * Rebuilds the stored list of contact items (item type 1) from the phone book on the calling
 * thread. run reads the database file time and the stored list together under the cvcEngine lock,
 * queries the contacts provider, then passes the cursor and list through the Daemon helpers
 * loadItemsFromCursor, markStoredItems and removeDeletedItems, all sharing readContactFlag.
 * Clearing readContactFlag[0] makes run close the cursor, drop the list and return at the next
 * check. The list is saved only when the file time is unchanged, and each return posts message 21
 * to the Daemon handler 30 ms later.
 */
package com.prilaren.daemon;

import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.utility.ContactMgr;
import com.prilaren.utility.ContactsContractMgr;
import com.prilaren.utility.Logger;
import com.prilaren.utility.SystemUtils;

import java.util.ArrayList;

/**
 * Task that reads the contacts of the phone book and syncs them with the
 * database. Stops early when the read flag is cleared.
 */
final class ContactSyncTask implements Runnable {

    /**
     * Owner of everything run touches: the cvcEngine lock and store, the readContactFlag array,
     * the handler that receives messages 20, 21 and 80, the content resolver and the sync helpers.
     */
    private final Daemon daemon;

    /**
     * Constructor.
     * @param daemonRef The parent Daemon.
     */
    ContactSyncTask(Daemon daemonRef) {
        this.daemon = daemonRef;
    }

    /**
     * Runs the contact scan task.
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        Logger.info("into Runnable() mReadContact");

        long start = SystemClock.elapsedRealtime();
        Cursor contacts = null;
        ArrayList dbObjs = null;
        boolean saveFlag = false;
        int totalObjects = 0;
        long lastModifiedTime;

        
        Logger.debug("mReadContact before getAllObject() at %d ms.",
                SystemClock.elapsedRealtime() - start);

        // Reading the time and the list inside one lock keeps them paired, so the later time
        // comparison shows whether the file changed after this list was read.
        synchronized (this.daemon.cvcEngine) {
            lastModifiedTime = DatabaseManager.getDbFileTime(this.daemon, 1);

            dbObjs = this.daemon.cvcEngine
                    .getObjectsOfType(1, false);
        }

        
        Logger.debug("mReadContact getAllObject() at %d ms.",
                SystemClock.elapsedRealtime() - start);

        Logger.debug("Contacts in DB = %d", dbObjs.size());

        // When the flag is already clear, nothing is queried and control goes straight to the
        // common exit, which still posts message 21.
        if (this.daemon.readContactFlag[0]) {
            // Any exception from the query is swallowed, leaving contacts null and totalObjects 0;
            // the later stages still run with the null cursor.
            try {
                Uri uri = ContactMgr.getPeopleContentUri();
                String[] projection = null;
                // older platforms use the legacy contacts provider
                if (SystemUtils.getSdkLevel() < 200) {
                    projection = new String[] {
                            ContactMgr.getPeopleFieldID(),
                            ContactMgr.getPeopleFieldDisplayName() };
                } else {
                    // Only this branch replaces the uri; the legacy branch keeps the ContactMgr
                    // uri set above and asks for two columns instead of three.
                    uri = ContactsContractMgr.getPeopleContentUri();
                    projection = new String[] {
                            ContactsContractMgr.getPeopleFieldID(),
                            ContactsContractMgr.getPeopleFieldDisplayName(),
                            ContactsContractMgr.getPeopleFieldHasPhoneNumber() };
                }

                contacts = this.daemon.getContentResolver().query(uri,
                        projection, null, null, null);
                totalObjects = contacts != null ? contacts.getCount() : 0;
            } catch (Exception ignored) {
            }

            Logger.debug("mReadContact query() at %d ms.",
                    SystemClock.elapsedRealtime() - start);

            Logger.debug("Contacts in phone book = %d", totalObjects);

            // First of three abort checks, each placed after a stage that can take long; the
            // cursor is closed and references dropped here because returning skips the common exit
            // below.
            if (!this.daemon.readContactFlag[0]) {
                if (contacts != null) {
                    contacts.close();
                    contacts = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(21, 30);

                Logger.info(
                        "leave Runnable() mReadContact, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // The flag array itself is passed, not its value, so the helper can observe a clear
            // made while it runs.
            this.daemon.loadItemsFromCursor(contacts,
                    1, dbObjs,
                    this.daemon.readContactFlag);

            Logger.debug("mReadContact Update() at %d ms.",
                    SystemClock.elapsedRealtime() - start);

            if (!this.daemon.readContactFlag[0]) {
                if (contacts != null)
                    contacts.close();
                contacts = null;

                if (dbObjs != null)
                    dbObjs.clear();
                dbObjs = null;

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(21, 30);

                Logger.info(
                        "leave Runnable() mReadContact, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // markStoredItems and removeDeletedItems work on the same dbObjs list that
            // loadItemsFromCursor was given, in this order, and the list they leave is what gets
            // saved.
            this.daemon.markStoredItems(1,
                    dbObjs, this.daemon.readContactFlag);

            this.daemon.removeDeletedItems(
                    1, dbObjs,
                    this.daemon.readContactFlag);

            // Third abort check, after deletion: a run stopped here leaves the database unsaved
            // and posts only message 21.
            if (!this.daemon.readContactFlag[0]) {
                if (contacts != null) {
                    contacts.close();
                    contacts = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(21, 30);

                Logger.info(
                        "leave Runnable() mReadContact, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // the database file changed meanwhile: scan again later
            if (lastModifiedTime != DatabaseManager.getDbFileTime(
                    this.daemon, 1)) {
                // Example: the start time is T1 and the file is rewritten during
                // removeDeletedItems, so this read gives T2 ≠ T1; message 20 is queued for 1000
                // ms, nothing is saved and saveFlag stays false, which also keeps message 80 from
                // being posted.
                this.daemon.handler.sendEmptyMessageDelayed(20, 1000L);
            } else {
                Logger.debug("mReadContact RemoveNonExist at %d ms.",
                        SystemClock.elapsedRealtime() - start);

                // Save, sync-state reset and update notice run inside one lock, so no other block
                // synchronized on cvcEngine can run between them.
                synchronized (this.daemon.cvcEngine) {
                    this.daemon.cvcEngine.saveObjects(dbObjs, 1);

                    this.daemon.resetSyncState(1);

                    this.daemon.sendDatabaseUpdated(1);

                    saveFlag = true;
                }

                Logger.debug("mReadContact saveDBObj2Bin at %d ms.",
                        SystemClock.elapsedRealtime() - start);
            }
        }

        // Common exit, reached after a save, after the rescan is queued, or when the flag was
        // clear at the start; only the abort paths close the cursor earlier.
        if (contacts != null) {
            contacts.close();
        }

        if (dbObjs != null) {
            dbObjs.clear();
        }

        // Message 80 follows only a save, and is held back while a message 20 is still queued on
        // the handler.
        if (saveFlag) {
            if (!this.daemon.handler.hasMessages(20)) {
                this.daemon.handler.sendEmptyMessageDelayed(80, 100L);
            }
        }

        System.gc();

        Logger.info("leave Runnable() mReadContact, use %d ms.",
                SystemClock.elapsedRealtime() - start);

        // Posted on this path as well, so message 21 follows every return of run.
        this.daemon.handler.sendEmptyMessageDelayed(21, 30);
    }
}
