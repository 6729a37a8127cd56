/*
 * Rebuilds the stored list of music playlist items (item type 32) from the external MediaStore
 * playlists table. The database file time and stored list are read together under the cvcEngine
 * lock, then the playlist cursor and list pass through loadItemsFromCursor, markStoredItems and
 * removeDeletedItems in that order. Saving happens only if the file time still matches the one
 * read at the start; otherwise message 60 is queued to run the scan again. Each return posts
 * message 61 to the Daemon handler 30 ms later.
 */
package com.prilaren.daemon;

import android.database.Cursor;
import android.os.SystemClock;
import android.provider.MediaStore;

import com.prilaren.cvc.config2.DatabaseManager;
import com.prilaren.utility.Logger;

import java.util.ArrayList;

/**
 * Task that reads the music playlists on the device and syncs them with the
 * database. Stops early when the read flag is cleared.
 */
final class MusicPlaylistSyncTask implements Runnable {

    /**
     * Parent Daemon object.
     */
    private final Daemon daemon;

    /**
     * Constructor.
     * @param daemonRef The parent Daemon.
     */
    MusicPlaylistSyncTask(Daemon daemonRef) {
        this.daemon = daemonRef;
    }

    /**
     * Goes through the music playlists on the device and updates the database
     * by syncing it.
     *
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        Logger.info("into Runnable() mReadMusicPlaylist");

        long start = SystemClock.elapsedRealtime();
        Cursor playlists = null;
        ArrayList dbObjs = null;
        boolean saveFlag = false;
        int totalObjects = 0;
        long lastModifiedTime;

        // Taking the time and the list in one lock pairs them, so the later time comparison shows
        // whether the file changed after this list was read.
        synchronized (this.daemon.cvcEngine) {
            lastModifiedTime = DatabaseManager.getDbFileTime(this.daemon, 32);

            dbObjs = this.daemon.cvcEngine
                    .getObjectsOfType(32, false);
        }

        Logger.debug("Music Playlist in DB = %d", dbObjs.size());

        // scanMusicPlaylistFlag is shared as an array so the helpers see it cleared while they run.
        // Each stage is followed by a check that abandons the scan.
        if (this.daemon.scanMusicPlaylistFlag[0]) {
            // A query exception is logged and leaves playlists null, which counts as 0 and is
            // still handed to the later stages.
            try {
                // Requests only the id, name and data columns of every playlist row, with no
                // selection filter and no sort order.
                playlists = this.daemon.getContentResolver().query(
                        MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                        new String[] { MediaStore.Audio.Playlists._ID,
                                MediaStore.Audio.Playlists.NAME,
                                MediaStore.Audio.Playlists.DATA },
                        null, null, null);
                totalObjects = (playlists != null ? playlists.getCount() : 0);
            } catch (Exception ex) {
                Logger.error("[mReadMusicPlaylist]", ex);
            }

            Logger.debug("Music Playlist in device = %d", totalObjects);

            // The cursor is closed and the list cleared here because returning skips the common
            // exit, which is the only other place that closes them.
            if (!this.daemon.scanMusicPlaylistFlag[0]) {
                if (playlists != null) {
                    playlists.close();
                    playlists = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler
                        .sendEmptyMessageDelayed(61, 30);

                Logger.info("leave Runnable() mReadMusicPlaylist, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // The flag array is passed, so a clear made during loading is seen by the helper and
            // by the check that follows.
            this.daemon.loadItemsFromCursor(playlists,
                    32, dbObjs,
                    this.daemon.scanMusicPlaylistFlag);

            if (!this.daemon.scanMusicPlaylistFlag[0]) {
                if (playlists != null) {
                    playlists.close();
                    playlists = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(61, 30);

                Logger.info("leave Runnable() mReadMusicPlaylist, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // markStoredItems and removeDeletedItems work on the same dbObjs list the load stage
            // received, so the list they leave is the one saved.
            this.daemon.markStoredItems(32,
                    dbObjs, this.daemon.scanMusicPlaylistFlag);

            this.daemon.removeDeletedItems(
                    32, dbObjs,
                    this.daemon.scanMusicPlaylistFlag);

            // A run stopped after deletion saves nothing and posts only message 61.
            if (!this.daemon.scanMusicPlaylistFlag[0]) {
                if (playlists != null) {
                    playlists.close();
                    playlists = null;
                }

                if (dbObjs != null) {
                    dbObjs.clear();
                    dbObjs = null;
                }

                System.gc();

                this.daemon.handler.sendEmptyMessageDelayed(61, 30);

                Logger.info("leave Runnable() mReadMusicPlaylist, use %d ms.",
                        SystemClock.elapsedRealtime() - start);

                return;
            }

            // the database file changed meanwhile: scan again later
            if (lastModifiedTime != DatabaseManager.getDbFileTime(
                    this.daemon, 32)) {
                // Example: start time T1 and a later read T2 ≠ T1 queue message 60 for 1000 ms;
                // nothing is saved and saveFlag stays false, so message 80 is not posted.
                this.daemon.handler.sendEmptyMessageDelayed(60, 1000L);
            } else {
                // Save, sync-state reset and update notice run in one lock, so no other block
                // synchronized on cvcEngine runs between them.
                synchronized (this.daemon.cvcEngine) {
                    this.daemon.cvcEngine.saveObjects(dbObjs, 32);

                    this.daemon.resetSyncState(32);

                    this.daemon.sendDatabaseUpdated(32);

                    saveFlag = true;
                }
            }
        }

        // Common exit, reached after a save, after the rescan is queued, or when the flag was
        // clear at the start, in which case nothing was queried.
        if (playlists != null) {
            playlists.close();
        }

        if (dbObjs != null) {
            dbObjs.clear();
        }

        // Message 80 follows only a save, and is held back while a message 60 is still queued on
        // the handler.
        if (saveFlag) {
            if (!this.daemon.handler.hasMessages(60)) {
                this.daemon.handler.sendEmptyMessageDelayed(80,
                        100L);
            }
        }

        System.gc();

        Logger.info("leave Runnable() mReadMusicPlaylist, use %d ms.",
                SystemClock.elapsedRealtime() - start);

        // Posted on this path too, so message 61 follows every return of run.
        this.daemon.handler.sendEmptyMessageDelayed(61, 30);
    }
}
