/*
 * An in-memory SQLite content provider registered under the "media" authority, so app code that
 * queries the media store in tests gets songs, album and artist views, playlists and playlist
 * members. Every query or insert picks its table from the URI path, and members URIs get their
 * playlist id from the path too. Tests call install() first and then seed data with song() and
 * playlist(). Both helpers go through insert(), so they follow the same URI mapping the app uses.
 */
package com.prilaren.voicecommander;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Test stand-in for the device's media store ("media" authority): songs, with the album and artist
 * views drawn from them, playlists and their members. Robolectric's own media provider keeps one
 * files table, with no album/artist views and no playlist members, which the Daemon and the music
 * commands read.
 */
public final class MediaStoreProvider extends ContentProvider {
    /**
     * Created in onCreate, so it exists only after install(); each install starts an empty
     * database.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, which is gone when the provider is dropped.
        db = SQLiteDatabase.create(null);
        // Columns are untyped, so SQLite stores values with whatever type insert gives them.
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data, _display_name, title, title_key, album,"
                + " album_id, album_key, artist, artist_id, track, is_music)");
        // Album rows are derived from audio, so numsongs counts the songs seeded with that
        // album_id.
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, COUNT(*) AS numsongs"
                + " FROM audio GROUP BY album_id");
        // An artist's album count is the number of distinct album_ids among its songs; for
        // example, two Abbey Road songs and one Revolver song give 2 albums and 3 tracks.
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, COUNT(DISTINCT album_id)"
                + " AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name, _data)");
        // play_order holds the member's index in the list passed to playlist().
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id, audio_id, play_order)");
        return true;
    }

    /**
     * Maps a URI path to a table. For example, "external/audio/media" has 3 segments and segment 2
     * is "media", so it maps to audio; "external/audio/albums" maps to albums;
     * "external/audio/playlists/3/members" has 5 segments, so it maps to members.
     */
    private static String table(Uri uri) {
        List<String> s = uri.getPathSegments();
        return s.size() > 4 ? "members" : s.get(2).equals("media") ? "audio" : s.get(2);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // For members, any selection the caller gave is dropped and replaced by the playlist id in
        // path segment 3, so selection args that expect placeholders would not match.
        if (table(uri).equals("members"))
            selection = "playlist_id=" + uri.getPathSegments().get(3);
        // The table name comes straight from the path, so the albums and artists views can be
        // queried like tables.
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (table(uri).equals("members"))
            values.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
        // db.insert returns the new row id, or -1 if it fails, and that number is appended to the
        // URI as given.
        return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    static MediaStoreProvider install() {
        return Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    /** Adds a song (a file that exists, as the Daemon checks) and returns its id. */
    int song(int id, String title, int albumId, String album, int artistId, String artist, int track) {
        // The file is named after the title, so two songs with the same title share one file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), title + ".mp3");
        try {
            file.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("_data", file.getPath());
        v.put("_display_name", file.getName());
        v.put("title", title);
        // The keys are just lower-cased names, so lookups by key are case-insensitive.
        v.put("title_key", title.toLowerCase());
        v.put("album", album);
        v.put("album_id", albumId);
        v.put("album_key", album.toLowerCase());
        v.put("artist", artist);
        v.put("artist_id", artistId);
        v.put("track", track);
        v.put("is_music", 1);
        // This URI's path ends in "media", so the row goes into the audio table.
        insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        return id;
    }

    void playlist(int id, String name, int... songs) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("name", name);
        v.put("_data", "/playlists/" + name);
        insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, v);
        // Members are inserted in argument order, with play_order 0, 1, 2 and so on.
        for (int i = 0; i < songs.length; i++) {
            v = new ContentValues();
            v.put("audio_id", songs[i]);
            v.put("play_order", i);
            insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), v);
        }
    }
}
