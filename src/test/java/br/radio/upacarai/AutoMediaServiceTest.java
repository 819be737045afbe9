/*
 * Tests AutoMediaService end to end under Robolectric. Each test builds a HeadUnit on a JSON data
 * file, which starts the local web server and the service and connects a browser and a controller.
 * The test then drives the session through transport controls, audio focus and media buttons. It
 * waits through HeadUnit.pump until the playback state, the stream address or the now-playing
 * metadata reaches the expected value. The @After method closes the head unit so the service's
 * statics are reset before the next test.
 */
package br.radio.upacarai;

import static android.support.v4.media.session.PlaybackStateCompat.STATE_NONE;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PAUSED;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_PLAYING;
import static android.support.v4.media.session.PlaybackStateCompat.STATE_STOPPED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.view.KeyEvent;

import androidx.media3.exoplayer.ExoPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoMediaServiceTest {
    /**
     * A fresh folder per test, removed afterwards; startWithout writes its trimmed data file
     * there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HeadUnit car;

    @After
    public void stopCar() {
        // car stays null when the HeadUnit constructor threw, and a test that closes the head unit
        // itself sets it to null first.
        if (car != null) {
            car.close();
        }
    }

    private void start() throws Exception {
        car = new HeadUnit(new File(HeadUnit.DATA));
    }

    /** Starts on the data file less one section, so that the request for it fails. */
    private void startWithout(String section) throws Exception {
        // Reads the default data file, removes one top-level key and writes the rest to the
        // temporary folder. The server serves files from the data file's own folder, so logos and
        // artwork from there are not found either.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(HeadUnit.DATA).toPath()), StandardCharsets.UTF_8));
        data.remove(section);
        File file = folder.newFile("radio.json");
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        car = new HeadUnit(file);
    }

    private String domain() {
        // The server's base address as the app knows it; expected addresses such as domain() +
        // "logos/rock.png" are built from it.
        return car.app.getString(R.string.app_domain);
    }

    /** Waits until the stream at the given path of the web service plays. */
    private void awaitPlaying(String stream) {
        // Both checks are needed: after a switch, the state alone would already match while the
        // previous stream still plays.
        HeadUnit.pump(() -> car.state() == STATE_PLAYING && car.playing().equals(stream));
    }

    private void awaitState(int state) {
        HeadUnit.pump(() -> car.state() == state);
    }

    /**
     * Art width tells which image arrived: per the test's own comment, 96 is catalogue artwork and
     * 48 the station's logo.
     */
    private void awaitNowPlaying(String artist, String song, int artSize) {
        HeadUnit.pump(() -> {
            MediaMetadataCompat metadata = car.metadata();
            Bitmap art = metadata == null ? null : metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
            // art is checked first, so metadata is known non-null when its strings are read.
            return art != null && art.getWidth() == artSize && artist.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    && song.equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        });
    }

    private static List<String> titles(List<MediaBrowserCompat.MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaBrowserCompat.MediaItem item : items) {
            titles.add(String.valueOf(item.getDescription().getTitle()));
        }
        return titles;
    }

    @Test
    public void startLoadsTheStateOneStationsInOrder() throws Exception {
        start();
        List<MediaBrowserCompat.MediaItem> stations = car.children(AutoMediaService.MEDIA_ID_STATIONS);
        // Titles must come back in list order, since each station's position is its media id.
        assertEquals(List.of("Upacarai Rock", "Upacarai Country", "Upacarai News"), titles(stations));
        // The server replaces "{host}" in the data file's addresses with its host and port, so
        // icon URIs start with the app domain.
        assertEquals(domain() + "logos/rock.png", stations.get(0).getDescription().getIconUri().toString());
        assertEquals(domain() + "logos/noticias.png", stations.get(2).getDescription().getIconUri().toString());
    }

    @Test
    public void browseGivesTheFolderThenEachStationByItsMediaId() throws Exception {
        start();
        // root holds one browsable folder, and a station's own id used as a parent yields just
        // that station as a playable item.
        List<MediaBrowserCompat.MediaItem> root = car.children("root");
        assertEquals(1, root.size());
        assertEquals(AutoMediaService.MEDIA_ID_STATIONS, root.get(0).getMediaId());
        assertTrue(root.get(0).isBrowsable());
        String id = car.children(AutoMediaService.MEDIA_ID_STATIONS).get(1).getMediaId();
        List<MediaBrowserCompat.MediaItem> station = car.children(id);
        assertEquals(List.of("Upacarai Country"), titles(station));
        assertTrue(station.get(0).isPlayable());
    }

    @Test
    public void playFromMediaIdPlaysTheStationsStream() throws Exception {
        start();
        car.controls().playFromMediaId("0", null);
        awaitPlaying(domain() + "stream/7");
        assertEquals("Upacarai Rock", car.metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(domain() + "logos/rock.png", car.metadata().getString(MediaMetadataCompat.METADATA_KEY_ART_URI));
        assertTrue(car.session.isActive());

        car.controls().playFromMediaId("1", null);
        awaitPlaying(domain().replace("http:", "icy:") + "stream/5");
        assertEquals("Upacarai Country", car.metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void pausePlayStopAudioFocusAndMediaButtons() throws Exception {
        start();
        car.controls().playFromMediaId("0", null);
        awaitState(STATE_PLAYING);
        car.controls().pause();
        awaitState(STATE_PAUSED);
        car.controls().play();
        awaitState(STATE_PLAYING);

        // Robolectric's AudioManager shadow records the last focus request, so the listener the
        // service registered can be called directly to simulate losing and regaining focus.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) car.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        awaitState(STATE_PAUSED);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitState(STATE_PLAYING);

        // Media buttons reach the callback through the proxy's sendMediaButton branch in HeadUnit.
        car.controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        awaitState(STATE_PAUSED);
        car.controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        awaitState(STATE_PLAYING);

        car.controls().stop();
        // stop deactivates the session, and the player is left not set to play.
        HeadUnit.pump(() -> !car.session.isActive());
        assertFalse(HeadUnit.player().getPlayWhenReady());
    }

    @Test
    public void commandsBeforeTheStationsLoadDoNothing() throws Exception {
        // These controls run right after the service is created, before the stations load. The
        // stations still load, yet the state stays NONE, so none of the three commands started
        // playback.
        car = new HeadUnit(new File(HeadUnit.DATA), controls -> {
            controls.pause();
            controls.play();
            controls.playFromMediaId("0", null);
        });
        assertEquals(3, car.children(AutoMediaService.MEDIA_ID_STATIONS).size());
        assertEquals(STATE_NONE, car.state());
    }

    @Test
    public void skipsPlayTheChosenStationAndWrapAround() throws Exception {
        start();
        car.controls().playFromMediaId("0", null);
        awaitPlaying(domain() + "stream/7");
        car.controls().skipToNext();
        awaitPlaying(domain().replace("http:", "icy:") + "stream/5");
        car.controls().skipToNext();
        awaitPlaying(domain() + "stream/9");
        car.controls().skipToNext();
        awaitPlaying(domain() + "stream/7");
        car.controls().skipToPrevious();
        awaitPlaying(domain() + "stream/9");
        car.controls().skipToQueueItem(1);
        awaitPlaying(domain().replace("http:", "icy:") + "stream/5");
        assertEquals(1, HeadUnit.player().getMediaItemCount());
    }

    @Test
    public void eachIcyTitleBecomesArtistAndSongWithCoverArt() throws Exception {
        start();
        car.controls().playFromMediaId("0", null);
        // In the catalogue: its artwork; not in it: the station's logo; no " - ": the station's title.
        awaitNowPlaying("Os Tropeiros", "Estrada Velha", 96);
        // The waits run in turn, so the songs must appear in this order, each within pump's
        // 30-second limit.
        awaitNowPlaying("Banda Sul", "Mare Alta", 48);
        awaitNowPlaying("", "Upacarai Rock", 48);
    }

    @Test
    public void theEndOfAStreamClearsNowPlayingAndStops() throws Exception {
        start();
        // Station 2's stream ends after its songs when the server closes the connection; the end
        // must stop playback and null the static now-playing fields.
        car.controls().playFromMediaId("2", null);
        awaitNowPlaying("Jornal", "Edicao da Manha", 64);
        awaitState(STATE_STOPPED);
        assertNull(AutoMediaService.artistMeta);
        assertNull(AutoMediaService.songMeta);
        assertNull(AutoMediaService.coverArt);
    }

    @Test
    public void onDestroyReleasesThePlayerAndTheSession() throws Exception {
        start();
        car.controls().playFromMediaId("0", null);
        awaitState(STATE_PLAYING);
        ExoPlayer player = HeadUnit.player();
        // car is cleared before closing, so the @After method does not close the head unit a
        // second time.
        HeadUnit stopped = car;
        car = null;
        stopped.close();
        assertTrue(player.isReleased());
        // MediaSessionCompat keeps its state in mImpl, and the implementation's mDestroyed flag
        // must be set once the service is destroyed.
        Object session = HeadUnit.field(stopped.session.getClass(), "mImpl").get(stopped.session);
        assertTrue((Boolean) HeadUnit.field(session.getClass(), "mDestroyed").get(session));
    }

    @Test
    public void aFailedLanguagesRequestLeavesNoStationsButStillInitialises() throws Exception {
        // Without the languages section the server answers that request with a dropped connection;
        // the stations stay empty, yet the player is still created.
        startWithout("languages");
        assertTrue(car.children(AutoMediaService.MEDIA_ID_STATIONS).isEmpty());
        assertNotNull(HeadUnit.player());
        // With no stations there is nothing to play.
        car.controls().play();
        car.controls().playFromMediaId("0", null);
        // One tick lets posted work run; with no stations, play and playFromMediaId leave the
        // state at NONE.
        HeadUnit.tick();
        assertEquals(STATE_NONE, car.state());
    }

    @Test
    public void anEmptyAdministratorAreaAnswerStillLoadsTheStations() throws Exception {
        // The AdministratorArea request then gets an empty 200 body, and the stations must still
        // load.
        startWithout("administratorarea");
        assertEquals(3, car.children(AutoMediaService.MEDIA_ID_STATIONS).size());
    }

    @Test
    public void aFailedSettingsRequestKeepsNowPlayingOff() throws Exception {
        startWithout("settings");
        car.controls().playFromMediaId("0", null);
        awaitPlaying(domain() + "stream/7");
        // 100 ticks give the service time in which it could have fetched ICY titles;
        // enablemetadata staying "no" and no artist key show now-playing stayed off.
        for (int i = 0; i < 100; i++) {
            HeadUnit.tick();
        }
        assertEquals("no", AutoMediaService.enablemetadata);
        assertEquals("Upacarai Rock", car.metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertFalse(car.metadata().containsKey(MediaMetadataCompat.METADATA_KEY_ARTIST));
    }
}
