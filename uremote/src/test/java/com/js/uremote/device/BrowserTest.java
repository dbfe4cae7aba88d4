/*
 * Drives DeviceManager's drive browser and playlist handling against a UTrackStandIn on a loopback
 * address. Listings arrive asynchronously, so browsed waits until the manager's current path
 * matches before any items are read, and item looks up an entry by name in the listing shown at
 * that moment. The test walks the root, a long folder, songs and playlists, and checks the
 * listings, opened titles, the loaded playlist's songs, and that exiting and refreshing update the
 * state.
 */
package com.js.uremote.device;

import com.js.uremote.browser.BrowserItem;
import com.js.uremote.playlist.PlaylistInfo;
import com.js.uremote.playlist.PlaylistSong;
import com.js.uremote.playlist.PlaylistStartAction;
import com.js.uremote.playlist.PlaylistStatus;
import org.junit.jupiter.api.Test;
import stubs.UTrackStandIn;

import java.io.IOException;
import java.time.Duration;
import java.util.List;

import static com.js.uremote.TestFrames.await;
import static org.junit.jupiter.api.Assertions.*;

class BrowserTest {
    static BrowserItem item(DeviceManager manager, String name) {
        // orElseThrow fails the test with NoSuchElementException when the name is not in the
        // current listing.
        return manager.getBrowserDirectory().items().stream().filter(found -> found.name().equals(name))
                .findFirst().orElseThrow();
    }

    static void browsed(DeviceManager manager, String path) throws InterruptedException {
        await(path, () -> path.equals(manager.getBrowserDirectory().path()));
    }

    @Test
    void browsesTheDriveAndOpensSongsAndPlaylists() throws Exception {
        try (UTrackStandIn device = new UTrackStandIn("127.0.0.8", "Stage", "02:00:00:00:00:08", 1, "OFF");
             DeviceManager manager = new DeviceManager("lo")) {
            manager.connect(new DeviceRecord("Stage", "02:00:00:00:00:08", "127.0.0.8"));
            manager.browseRoot();
            browsed(manager, "/");
            assertEquals(List.of(new BrowserItem(0, "Songs", BrowserItem.Type.FOLDER),
                    new BrowserItem(1, "Multitracks", BrowserItem.Type.FOLDER),
                    new BrowserItem(2, "Archive", BrowserItem.Type.FOLDER),
                    new BrowserItem(3, "#PLAYLISTS", BrowserItem.Type.FOLDER)), manager.getBrowserDirectory().items());
            manager.browseInto(item(manager, "Archive"));
            browsed(manager, "/Archive/");
            // The Archive folder holds 40 entries, more than one page, and the whole listing is
            // expected once its path is shown.
            assertEquals(40, manager.getBrowserDirectory().items().size(), "a directory longer than a page arrives whole");
            manager.browseUp();
            browsed(manager, "/");
            manager.browseInto(item(manager, "Songs"));
            browsed(manager, "/Songs/");
            manager.openSong(item(manager, "Ballad.wav"));
            // The title is checked right after openSong returns, with no waiting.
            assertEquals("Ballad", manager.getPlaybackInfo().title());
            // A .wav entry cannot be opened as a playlist and throws IOException.
            assertThrows(IOException.class, () -> manager.openPlaylist(item(manager, "Finale.wav")));

            manager.browseRoot();
            browsed(manager, "/");
            manager.browseInto(item(manager, "#PLAYLISTS"));
            browsed(manager, "/#PLAYLISTS/");
            manager.openPlaylist(item(manager, "Evening.play"));
            // The playlist loads asynchronously, so the test waits for it before comparing.
            await("playlist", () -> manager.getPlaylistInfo().isLoaded());
            assertEquals(new PlaylistInfo("/#PLAYLISTS/Evening.play", "Evening", List.of(
                    new PlaylistSong(0, "Intro", "/Songs/Intro.wav", PlaylistStartAction.WAIT, Duration.ZERO),
                    new PlaylistSong(1, "Ballad", "/Songs/Ballad.wav", PlaylistStartAction.DELAYED_PLAY, Duration.ofSeconds(5)),
                    new PlaylistSong(2, "Finale", "/Songs/Finale.wav", PlaylistStartAction.NO_WAIT, Duration.ZERO)),
                    PlaylistStatus.LOADED), manager.getPlaylistInfo());
            manager.selectPlaylistSong(2);
            // Selecting song index 2 changes the playback title by the time the call returns.
            assertEquals("Finale", manager.getPlaybackInfo().title());
            manager.exitPlaylist();
            await("playlist exit", () -> manager.getPlaylistInfo().status() == PlaylistStatus.NOT_LOADED);
            manager.refreshBrowser();
            // The path stays the same on refresh, so the new listing is awaited by its size.
            await("refresh", () -> manager.getBrowserDirectory().items().size() == 1);
        }
    }
}
