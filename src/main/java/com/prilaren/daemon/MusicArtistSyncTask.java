/*
 * Rebuilds the stored list of music artist items (item type 16) from the external MediaStore
 * artists table. run reads the database file time and the stored list together under the cvcEngine
 * lock, queries the artists, then passes cursor and list through loadItemsFromCursor,
 * markStoredItems and removeDeletedItems, all sharing scanMusicArtistFlag. A cleared flag is
 * checked after the query, the load and the deletion, closing the cursor and returning early. The
 * list is saved only if the file time is unchanged, and each return posts message 51 30 ms later.
 */
package com.prilaren.daemon;

import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.utility.Logger;

import java.util.ArrayList;

/**
 * Task that reads the music artists on the device and syncs them with the
 * database. Stops early when the read flag is cleared.
 */
final class MusicArtistSyncTask implements Runnable {

    /**
     * Parent Daemon object.
     */
    private final Daemon daemon;

    /**
     * Constructor.
     * @param daemonRef The parent Daemon.
     */
    MusicArtistSyncTask(Daemon daemonRef) {
        this.daemon = daemonRef;
    }

    /**
     * Goes through the music artists on the device and updates the database by
     * syncing it.
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        Logger.info("into Runnable() mReadMusicArtist");

        long start = SystemClock.elapsedRealtime();
        Cursor artists = null;
        ArrayList dbObjs = null;
        boolean saveFlag = false;
        int totalObjects = 0;
        long lastModifiedTime;
        // The time and the list are taken in one lock, so the comparison near the end shows
        // whether the file changed after this list was read.
        synchronized (this.daemon.cvcEngine) {
            lastModifiedTime = DatabaseManager.getDbFileTime(this.daemon, 16);

            dbObjs = this.daemon.cvcEngine
                    .getObjectsOfType(16, false);
        }

        Logger.debug("Music Artist in DB = %d", dbObjs.size());

        // With the flag clear at the start, nothing is queried and the common exit below still
        // posts message 51.
        if (this.daemon.scanMusicArtistFlag[0]) {
            // A query exception is logged and leaves artists null, counted as 0; the later stages
            // still receive the null cursor.
            try {

                // Requests only the id, artist, album-count and track-count columns, with no
                // selection filter and no sort order.
                artists = this.daemon.getContentResolver().query(
                        MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Artists._ID,
                                MediaStore.Audio.Artists.ARTIST,
                                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                                MediaStore.Audio.Artists.NUMBER_OF_TRACKS },
                        null, null, null);
                totalObjects = (artists != null ? artists.getCount() : 0);
            } catch (Exception ex) {
                Logger.error("[mReadMusicArtist]", ex);
            }

            Logger.debug("Music Artist in device = %d", totalObjects);

            // Abort after the query: the cursor is closed and the list cleared here because
            // returning skips the common exit.
            if (!this.daemon.scanMusicArtistFlag[0]) {
                if (artists != null) {
                    artists.close();
                    artists = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(51, 30);

                Logger.info("leave Runnable() mReadMusicArtist, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // The flag array itself is passed so the helper can see a clear made while it runs.
            this.daemon.loadItemsFromCursor(artists,
                    16, dbObjs,
                    this.daemon.scanMusicArtistFlag);

            if (!this.daemon.scanMusicArtistFlag[0]) {
                if (artists != null) {
                    artists.close();
                    artists = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(51, 30);

                Logger.info("leave Runnable() mReadMusicArtist, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // markStoredItems and removeDeletedItems work on the same dbObjs list that the load
            // stage received, in this order; the list they leave is the one saved.
            this.daemon.markStoredItems(
                    16, dbObjs,
                    this.daemon.scanMusicArtistFlag);

            this.daemon.removeDeletedItems(
                    16, dbObjs,
                    this.daemon.scanMusicArtistFlag);

            // Third abort check, after deletion: a run stopped here saves nothing and posts only
            // message 51.
            if (!this.daemon.scanMusicArtistFlag[0]) {
                if (artists != null) {
                    artists.close();
                    artists = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(51, 30);

                Logger.info("leave Runnable() mReadMusicArtist, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // the database file changed meanwhile: scan again later
            if (lastModifiedTime != DatabaseManager.getDbFileTime(
                    this.daemon, 16)) {
                // Example: start time T1 and a later read T2 ≠ T1 queue message 50 for 1000 ms;
                // nothing is saved and saveFlag stays false, so message 80 is not posted either.
                this.daemon.handler.sendEmptyMessageDelayed(50, 1000L);
            } else {
                // Save, sync-state reset and update notice run in one lock, so no other block
                // synchronized on cvcEngine runs between them.
                synchronized (this.daemon.cvcEngine) {
                    this.daemon.cvcEngine.saveObjects(dbObjs, 16);

                    this.daemon.resetSyncState(16);

                    this.daemon.sendDatabaseUpdated(16);

                    saveFlag = true;
                }
            }
        }

        // Common exit, reached after a save, after the rescan is queued, or when the flag was
        // clear at the start; only the abort paths close the cursor earlier.
        if (artists != null) {
            artists.close();
        }

        if (dbObjs != null) {
            dbObjs.clear();
        }

        // Message 80 follows only a save, and is held back while a message 50 is still queued on
        // the handler.
        if (saveFlag) {
            if (!this.daemon.handler.hasMessages(50)) {
                this.daemon.handler.sendEmptyMessageDelayed(80,
                        100L);
            }
        }

        System.gc();

        Logger.info("leave Runnable() mReadMusicArtist, use %d ms.",
                SystemClock.elapsedRealtime() - start);

        // Posted on this path too, so message 51 follows every return of run.
        this.daemon.handler.sendEmptyMessageDelayed(51, 30);
    }
}
