/*
 * Queries the device's external audio store and returns track ids as a two-row array. Row 0 holds
 * media ids and row 1 album ids, both in the query's sort order. Each public lookup builds a
 * selection and an order, runs it through queryCursor, converts the cursor with readIds, then
 * closes it. A null cursor yields the shared EMPTY_IDS. isMediaEmpty only counts music rows with a
 * non-empty title.
 */
package com.prilaren.utility;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Arrays;

/**
 * Global static queries for media ids.
 *
 */
public final class MediaQueries
{

	/**
	 * Shared by every caller; both rows have length zero, so nothing can be written into them.
	 */
	private static final int[][] EMPTY_IDS = new int[2][0];

	// //////////////////////////////////////
	// Methods
	// //////////////////////////////////////
	public static int[][] getArtistTrackIds(final Context context, final int artistId)
	{
		final Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String[] ids = {
				MediaStore.Audio.Media._ID, // 0
				MediaStore.Audio.Media.ALBUM_ID // 1
		};
		// Only music rows of this artist are matched. Sorting by album key, then track, keeps each
		// album's tracks together in track order.
		final String selection = MediaStore.Audio.Media.ARTIST_ID + "=" + artistId + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
		final String order = MediaStore.Audio.Media.ALBUM_KEY + "," + MediaStore.Audio.Media.TRACK;
		Cursor cursor = queryCursor(context, mediaUri, ids, selection, order);
		int[][] idarr = null;
		if (cursor != null)
		{
			idarr = readIds(cursor);
			cursor.close();
		} else
		{
			idarr = EMPTY_IDS;
		}
		return idarr;
	}

	public static int[][] getAlbumTrackIds(final Context context, final int albumId)
	{
		final Uri mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		final String[] ids = {
				MediaStore.Audio.Media._ID, // 0
		};
		final String selection = MediaStore.Audio.Media.ALBUM_ID + "=" + albumId + " AND " + MediaStore.Audio.Media.IS_MUSIC + "=1";
		// The projection has no album column, so readIds leaves row 1 as zeros.
		final String order = MediaStore.Audio.Media.TRACK;

		Cursor cursor = queryCursor(context, mediaUri, ids, selection, order);
		int[][] idarr = null;
		if (cursor != null)
		{
			idarr = readIds(cursor);
			// Row 1 is filled with albumId, since every matched track belongs to that album.
			Arrays.fill(idarr[1], albumId);
			cursor.close();
		} else
		{
			idarr = EMPTY_IDS;
		}

		return idarr;
	}

	public static int[][] getPlaylistTrackIds(final Context context, final int playListId)
	{
		final String projection[] = {
				MediaStore.Audio.Playlists.Members.AUDIO_ID, // 0
		};
		// This cursor has only the AUDIO_ID column, so readIds falls back to it, and row 1 stays
		// all zeros.
		final Uri membersUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playListId);
		final String orderBy = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
		final Cursor cursor = queryCursor(context, membersUri, projection, null, orderBy);

		int[][] idarr = null;
		if (cursor != null)
		{
			idarr = readIds(cursor);
			cursor.close();
		} else
		{
			idarr = EMPTY_IDS;
		}
		return idarr;
	}

	public static boolean isMediaEmpty(final Context context)
	{
		final String[] TRACK_PROJECTION = {
				MediaStore.Audio.Media._ID
		};
		// A track counts only if it is music and its title is not empty.
		final String selection = String.format("%s!='' AND %s=1", MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.IS_MUSIC);
		final String sort_by = MediaStore.Audio.Media.TITLE_KEY;
		final Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		Cursor cursor = context.getContentResolver().query(uri, TRACK_PROJECTION, selection, null, sort_by);
		boolean isEmpty = true;
		if (cursor != null)
		{
			// Any matching row means the store is not empty. A null cursor is reported as empty.
			isEmpty = cursor.getCount() > 0 ? false : true;
			cursor.close();
		}

		return isEmpty;
	}


	// ========================================
	// Private Methods
	// ========================================
	private static int[][] readIds(Cursor cursor)
	{
		final int[][] idarr;
		if (cursor == null)
		{
			idarr = EMPTY_IDS;
		} else
		{
			int count = cursor.getCount();
			idarr = new int[2][count];
			// Rows are read from the first one forward, once per counted row.
			cursor.moveToFirst();
			// This returns -1 when the projection lacks ALBUM_ID, which makes row 1 zero.
			int iColAlbumId = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

			int iColMediaId = -1;
			try
			{
				iColMediaId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
			} catch (IllegalArgumentException e)
			{
				// Playlist member cursors have no _ID in their projection. If AUDIO_ID is missing
				// too, the exception reaches the caller.
				iColMediaId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID);
			}
			for (int i = 0; i < count; i++)
			{
				idarr[0][i] = cursor.getInt(iColMediaId);
				idarr[1][i] = iColAlbumId >= 0 ? cursor.getInt(iColAlbumId) : 0;
				cursor.moveToNext();
			}
		}
		return idarr;
	}

	private static Cursor queryCursor(Context context, Uri uri, String[] projection, String selection, String order)
	{
		Cursor cursor = null;
		try
		{
			ContentResolver resolver = context.getContentResolver();
			if (resolver != null)
				cursor = resolver.query(uri, projection, selection, null, order);
		} catch (UnsupportedOperationException ex)
		{
			// the provider does not support the query; no cursor
		}
		return cursor;
	}
}
