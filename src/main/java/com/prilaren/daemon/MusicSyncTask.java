/*
 * Rebuilds the stored list of song items (item type 4) from the external MediaStore audio table,
 * taking only rows whose is_music column is 1. run reads the database file time and stored list
 * together under the cvcEngine lock, then passes the song cursor and list through
 * loadItemsFromCursor, markStoredItems and removeDeletedItems, all sharing readMusicFlag. A
 * cleared flag is checked after the query, the load and the deletion, closing the cursor and
 * returning early. The list is saved only if the file time is unchanged, and each return posts
 * message 31 30 ms later.
 */
package com.prilaren.daemon;

import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.utility.Logger;

import java.util.ArrayList;

/**
 * Task that reads the music songs on the device and syncs them with the
 * database. Stops early when the read flag is cleared.
 */
final class MusicSyncTask implements Runnable {

    /**
     * Owner of the cvcEngine lock and store, the readMusicFlag array, the handler for messages 30,
     * 31 and 80, the content resolver and the sync helpers.
     */
    private final Daemon daemon;
    /**
     * Constructor.
     * @param daemonRef The parent Daemon.
     */
    MusicSyncTask(Daemon daemonRef) {
        this.daemon = daemonRef;
    }

    /**
     * Syncs songs from device with the database contained for CVC.
     */
    @Override
    public final void run() {
        Logger.info("into Runnable() mReadMusic");

        long start = SystemClock.elapsedRealtime();
        Cursor songs = null;
        ArrayList dbObjs = null;
        boolean saveFlag = false;
        /* Number of Music in device */
        int totalObjects = 0;
        long lastModifiedTime;
               
        // The time and list are read in one lock, so the later comparison shows whether the file
        // changed after this list was read.
        synchronized (this.daemon.cvcEngine) {
            lastModifiedTime = DatabaseManager.getDbFileTime(this.daemon, 4);

            dbObjs = this.daemon.cvcEngine.getObjectsOfType(4, false);
        }

        Logger.debug("Music in DB = %d", dbObjs.size());

        // With the flag clear at the start, nothing is queried and the common exit still posts
        // message 31.
        if (this.daemon.readMusicFlag[0]) {
            // A query exception is logged and leaves songs null, counted as 0; the later stages
            // still receive the null cursor.
            try {
                songs = this.daemon.getContentResolver().query(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.DISPLAY_NAME,
                                MediaStore.Audio.Media.ALBUM,
                                MediaStore.Audio.Media.ARTIST,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.ALBUM_ID, },
                        "is_music=1", null, null);
                totalObjects = songs != null ? songs.getCount() : 0;
            } catch (Exception ex) {
                Logger.error("[mReadMusic]", ex);
            }

            Logger.debug("Music in device = %d", totalObjects);

            // Abort after the query: the cursor is closed and the list cleared here because
            // returning skips the common exit.
            if (!this.daemon.readMusicFlag[0]) {
                if (songs != null) {
                    songs.close();
                    songs = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler
                        .sendEmptyMessageDelayed(31,
                                30);

                Logger.info("leave Runnable() mReadMusic, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // The flag array itself is passed so the helper can see a clear made while it runs.
            this.daemon.loadItemsFromCursor(songs,
                    4, dbObjs, this.daemon.readMusicFlag);

            if (!this.daemon.readMusicFlag[0]) {
                if (songs != null) {
                    songs.close();
                    songs = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(31, 30);

                Logger.info("leave Runnable() mReadMusic, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // markStoredItems and removeDeletedItems work on the same dbObjs list that the load
            // stage received, and the list they leave is the one saved.
            this.daemon.markStoredItems(4,
                    dbObjs, this.daemon.readMusicFlag);

            this.daemon.removeDeletedItems(
                    4, dbObjs,
                    this.daemon.readMusicFlag);

            // Third abort check, after deletion: a run stopped here saves nothing and posts only
            // message 31.
            if (!this.daemon.readMusicFlag[0]) {
                if (songs != null) {
                    songs.close();
                    songs = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(31, 30);

                Logger.info("leave Runnable() mReadMusic, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // the database file changed meanwhile: scan again later
            if (lastModifiedTime != DatabaseManager.getDbFileTime(
                    this.daemon, 4)) {
                // Example: start time T1 and a later read T2 ≠ T1 queue message 30 for 1000 ms;
                // saveFlag stays false, so message 80 is not posted.
                this.daemon.handler
                        .sendEmptyMessageDelayed(30,
                                1000L);
            } else {
                // Save, sync-state reset and update notice run in one lock, so no other block
                // synchronized on cvcEngine runs between them.
                synchronized (this.daemon.cvcEngine) {
                    this.daemon.cvcEngine.saveObjects(dbObjs, 4);

                    this.daemon.resetSyncState(4);

                    this.daemon.sendDatabaseUpdated(4);

                    saveFlag = true;
                }
            }
        }

        // here is the exit point1
        if (songs != null) {
            songs.close();
        }

        if (dbObjs != null) {
            dbObjs.clear();
        }

        // Message 80 follows only a save, and is held back while a message 30 is still queued on
        // the handler.
        if (saveFlag) {
            if (!this.daemon.handler.hasMessages(30)) {
                this.daemon.handler.sendEmptyMessageDelayed(80,
                        100L);
            }
        }

        System.gc();

        Logger.info("leave Runnable() mReadMusic, use %d ms.",
                SystemClock.elapsedRealtime() - start);

        // Posted on this path too, so message 31 follows every return of run.
        this.daemon.handler.sendEmptyMessageDelayed(31, 30);
    }
}
