/*
 * Rebuilds the stored list of music album items (item type 8) from the external MediaStore albums
 * table, through the same query, load, mark, delete and save stages as the other sync tasks, each
 * given readMusicAlbumFlag so a cleared flag stops the run. Here the file-time comparison after
 * removeDeletedItems comes before the last flag check, so a changed time queues message 40 even if
 * the flag was cleared meanwhile. Each return posts message 41 30 ms later, and a successful save
 * may also post message 80.
 */
package com.prilaren.daemon;

import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.utility.Logger;

import java.util.ArrayList;

/**
 * Task that reads the music albums on the device and syncs them with the
 * database. Stops early when the read flag is cleared.
 */
final class MusicAlbumSyncTask implements Runnable {

    /**
     * Parent Daemon object.
     */
    private final Daemon daemon;

    /**
     * Constructor.
     * @param daemonRef The parent Daemon.
     */
    MusicAlbumSyncTask(Daemon daemonRef) {
        this.daemon = daemonRef;
    }

    /**
     * Goes through the music albums on the device and updates the database by
     * syncing it.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        Logger.info("into Runnable() mReadMusicAlbum");

        final long start = SystemClock.elapsedRealtime();
        Cursor albums = null;
        ArrayList dbObjs = null;
        boolean saveFlag = false;
        int totalObjects = 0;
        long lastModifiedTime;


        // The time and list are read together under the cvcEngine lock, so the later comparison
        // shows whether the file changed after this list was read.
        synchronized (this.daemon.cvcEngine) {
            lastModifiedTime = DatabaseManager.getDbFileTime(this.daemon, 8);

            dbObjs = this.daemon.cvcEngine
                    .getObjectsOfType(8, false);
        }

        Logger.debug("[mReadMusicAlbum] Music Album in DB = %d",
                dbObjs.size());

        // With the flag clear at the start, nothing is queried and the run goes straight to the
        // common exit, still posting message 41.
        if (this.daemon.readMusicAlbumFlag[0]) {
            // A query exception is logged and leaves albums null, counted as 0 below; the later
            // stages still run with the null cursor.
            try {

                // Only the id, album, artist and song-count columns are requested, with no
                // selection filter and no sort order.
                albums = this.daemon.getContentResolver().query(
                        MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Albums._ID,
                                MediaStore.Audio.Albums.ALBUM,
                                MediaStore.Audio.Albums.ARTIST,
                                MediaStore.Audio.Albums.NUMBER_OF_SONGS },
                        null, null, null);
                totalObjects = (albums != null ? albums.getCount() : 0);
            } catch (Exception ex) {
                Logger.error("[mReadMusicAlbum] ", ex);
            }

            Logger.debug("[mReadMusicAlbum] Music Album in device = %d",
                    totalObjects);

            // Abort after the query: the cursor is closed and the list cleared here because
            // returning skips the common exit.
            if (!this.daemon.readMusicAlbumFlag[0]) {
                if (albums != null) {
                    albums.close();
                    albums = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(41, 30);

                Logger.info("leave Runnable() mReadMusicAlbum, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // The flag array itself is passed, so the helper can see it cleared while it runs.
            this.daemon.loadItemsFromCursor(albums,
                    8, dbObjs,
                    this.daemon.readMusicAlbumFlag);

            if (!this.daemon.readMusicAlbumFlag[0]) {
                if (albums != null) {
                    albums.close();
                    albums = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(41, 30);

                Logger.info("leave Runnable() mReadMusicAlbum, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // markStoredItems and removeDeletedItems run on the same dbObjs list the load stage
            // filled, in this order, and what they leave is what gets saved.
            this.daemon.markStoredItems(
                    8, dbObjs,
                    this.daemon.readMusicAlbumFlag);

            this.daemon.removeDeletedItems(
                    8, dbObjs,
                    this.daemon.readMusicAlbumFlag);

            // the database file changed meanwhile: scan again later
            if (lastModifiedTime != DatabaseManager.getDbFileTime(
                    this.daemon, 8)) {
                // Example: start time T1 and a later read T2 ≠ T1 queue message 40 for 1000 ms;
                // saveFlag stays false, and the cursor stays open until the common exit closes it.
                this.daemon.handler.sendEmptyMessageDelayed(40,
                        1000L);
            } else if (!this.daemon.readMusicAlbumFlag[0]) {
                // Reached only when the file time is unchanged but the flag was cleared during
                // marking or deletion; nothing is saved.
                if (albums != null) {
                    albums.close();
                    albums = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(41, 30);

                Logger.info("leave Runnable() mReadMusicAlbum, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            } else {
                // Save, sync-state reset and update notice run inside one lock, so no other block
                // synchronized on cvcEngine can run between them.
                synchronized (this.daemon.cvcEngine) {
                    this.daemon.cvcEngine.saveObjects(dbObjs, 8);

                    this.daemon.resetSyncState(8);

                    this.daemon.sendDatabaseUpdated(8);

                    saveFlag = true;
                }
            }
        }

        // Common exit, reached after a save, after the rescan is queued, or when the flag was
        // clear at the start.
        if (albums != null) {
            albums.close();
        }

        if (dbObjs != null) {
            dbObjs.clear();
        }

        // Message 80 follows only a save, and not while a message 40 is queued on the handler.
        if (saveFlag) {
            if (!this.daemon.handler.hasMessages(40)) {
                this.daemon.handler.sendEmptyMessageDelayed(80,
                        100L);
            }
        }

        System.gc();

        Logger.info("leave Runnable() mReadMusicAlbum, use %d ms.",
                SystemClock.elapsedRealtime() - start);

        // Posted on this path too, so message 41 follows every return.
        this.daemon.handler.sendEmptyMessageDelayed(41, 30);
    }
}
