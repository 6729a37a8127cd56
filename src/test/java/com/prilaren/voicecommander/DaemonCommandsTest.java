/*
 * Runs the command-building path end to end. It seeds one contact, one app and one song with its
 * album, artist and playlist rows, starts the VoiceCommander service and follows it to the Daemon.
 * It then waits for the all-commands broadcast and checks that each list Fixtures.names reads back
 * holds exactly the one seeded name. Last, it feeds a phrase to the service's 8 kHz recognizer
 * through heardItem and polls until the engine reports the expected item id. Fixtures.setUp runs
 * before each test, so each test starts from fresh fixtures.
 */
package com.prilaren.voicecommander;

import android.content.Intent;
import android.provider.MediaStore.Audio;

import com.prilaren.cvc.config.ActionNames;
import com.prilaren.daemon.Daemon;
import com.prilaren.daemon.Fixtures;
import com.prilaren.engine.Vsr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static com.prilaren.daemon.Fixtures.row;

@RunWith(RobolectricTestRunner.class)
public class DaemonCommandsTest {
    @Before
    public void setUp() throws Exception {
        Fixtures.setUp();
    }

    /** The service's "CVC" start: the Daemon builds the six files, then the loader adds them. */
    @Test
    public void cvcBuildsTheCommandFilesThatTheServiceLoads() throws Exception {
        Fixtures.addContact(1, "Ann Lee");
        Fixtures.addApp("com.example.maps", "Maps");
        // The song row's _data column names this file, so the file is created on disk before the
        // row is inserted.
        File song = new File(Fixtures.app.getFilesDir(), "blue.mp3");
        song.createNewFile();
        Fixtures.media.insert(Audio.Media.EXTERNAL_CONTENT_URI, row("_id", 7, "_data", song, "_display_name",
                "blue.mp3", "album", "Kind of Blue", "artist", "Miles", "title", "Blue in Green", "album_id", 3));
        Fixtures.media.insert(Audio.Albums.EXTERNAL_CONTENT_URI,
                row("_id", 3, "album", "Kind of Blue", "artist", "Miles", "numsongs", 1));
        Fixtures.media.insert(Audio.Artists.EXTERNAL_CONTENT_URI,
                row("_id", 5, "artist", "Miles", "number_of_albums", 1, "number_of_tracks", 1));
        Fixtures.media.insert(Audio.Playlists.EXTERNAL_CONTENT_URI, row("_id", 9, "name", "Road", "_data", "/road"));
        // Recording starts before the service is built, so a broadcast sent early is still kept;
        // the waitFor below ends as soon as the list holds one intent.
        List<Intent> added = Fixtures.record(ActionNames.ACTION_ADD_ALLCOMMANDS);

        ServiceController<VoiceCommander> service = Robolectric.buildService(VoiceCommander.class).create();
        ServiceController<Daemon> daemon = Fixtures.followToDaemon(null);
        Fixtures.waitFor(() -> !added.isEmpty());
        assertEquals(asList("Ann Lee"), Fixtures.names(1));
        assertEquals(asList("Maps"), Fixtures.names(2));
        assertEquals(asList("Blue in Green"), Fixtures.names(4));
        assertEquals(asList("Kind of Blue"), Fixtures.names(8));
        assertEquals(asList("Miles"), Fixtures.names(16));
        assertEquals(asList("Road"), Fixtures.names(32));
        VoiceCommander vc = service.get();
        // Polled, because the recognizer handle can still be 0 while commands load; heardItem
        // answers -1 for a 0 handle, so the loop keeps waiting until the loaded commands recognise
        // the phrase.
        Fixtures.waitFor(() -> heardItem(vc.recognizer8kHandle, "call Ann Lee") == 0x10000001);
        // The daemon is destroyed before the service that started it.
        daemon.destroy();
        service.destroy();
    }

    /** The central item id that the engine returns for the phrase, or -1. */
    private static int heardItem(int handle, String phrase) {
        // A handle of 0 means no recognizer exists yet; the engine is not called at all.
        if (handle == 0)
            return -1;
        // Each char becomes one 16-bit little-endian sample, two bytes apiece: "call Ann Lee" has
        // 12 chars and fills a 24-byte direct buffer.
        ByteBuffer samples = ByteBuffer.allocateDirect(phrase.length() * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (char c : phrase.toCharArray())
            samples.putShort((short) c);
        Vsr.StartRecognition(handle);
        Vsr.AddSample_Nio(handle, samples);
        // After the phrase, 320 zero bytes (160 silent 16-bit samples) are fed before the result
        // is read.
        Vsr.AddSample_Nio(handle, ByteBuffer.allocateDirect(320));
        // The ids start at -1, so if GetNBestPath leaves them untouched the method returns -1;
        // index 1 is the central item that the caller compares.
        int[] ids = {-1, -1, -1};
        Vsr.GetNBestPath(handle, 0, new short[1], new char[128], new char[128], new char[128], new int[3], ids);
        return ids[1];
    }
}
