/*
 * Runs one scripted drive and prints each step. It lists every folder under root with its
 * stations, then plays the first station and prints each change of the now-playing text until the
 * stream stops. It then skips to the next, the previous and the last queue item, pauses, plays and
 * stops, waiting after each command for the expected state and stream. The data file comes from a
 * system property, so other files can be driven the same way.
 */
package br.radio.upacarai;

import android.graphics.Bitmap;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, outside the default test run: a head unit browses the stations of the data
 * file (-Dstubs.data, stubs/radio.json by default), plays the first one and drives it.
 */
@RunWith(RobolectricTestRunner.class)
public class HeadUnitExample {
    /**
     * Names for the printed states; any other state prints as null.
     */
    private static final Map<Integer, String> STATES = Map.of(PlaybackStateCompat.STATE_NONE, "NONE",
            PlaybackStateCompat.STATE_STOPPED, "STOPPED", PlaybackStateCompat.STATE_PAUSED, "PAUSED",
            PlaybackStateCompat.STATE_PLAYING, "PLAYING", PlaybackStateCompat.STATE_BUFFERING, "BUFFERING");

    @Test
    public void drive() throws Exception {
        // try-with-resources closes the head unit, resetting the service's statics, even when a
        // wait fails.
        try (HeadUnit car = new HeadUnit(new File(System.getProperty("stubs.data", HeadUnit.DATA)))) {
            for (MediaBrowserCompat.MediaItem folder : car.children("root")) {
                System.out.println("root > " + folder.getMediaId() + " \"" + folder.getDescription().getTitle() + "\"");
                for (MediaBrowserCompat.MediaItem station : car.children(folder.getMediaId())) {
                    System.out.println("  station " + station.getMediaId() + " \"" + station.getDescription().getTitle()
                            + "\" icon " + station.getDescription().getIconUri());
                }
            }
            List<MediaBrowserCompat.MediaItem> stations = car.children(AutoMediaService.MEDIA_ID_STATIONS);
            // Uses the first station's own media id rather than assuming "0".
            car.controls().playFromMediaId(stations.get(0).getMediaId(), null);
            step(car, "play " + stations.get(0).getMediaId(), PlaybackStateCompat.STATE_PLAYING, 0);
            // The now-playing titles, until the stream ends.
            String shown = show(car);
            // The text is recomputed every tick so only changes are printed; the loop ends only
            // when the state becomes STOPPED.
            while (car.state() != PlaybackStateCompat.STATE_STOPPED) {
                HeadUnit.tick();
                if (!show(car).equals(shown)) {
                    shown = show(car);
                    System.out.println("  now playing: " + shown);
                }
            }
            car.controls().skipToNext();
            // 1 % size is 1 with three stations and wraps to 0 when there is just one, matching a
            // wrapping skip.
            step(car, "skip to next", PlaybackStateCompat.STATE_PLAYING, 1 % stations.size());
            car.controls().skipToPrevious();
            // Previous from position 1, or from 0 with a single station, lands on 0.
            step(car, "skip to previous", PlaybackStateCompat.STATE_PLAYING, 0);
            // The last queue index, e.g. 2 with three stations.
            car.controls().skipToQueueItem(stations.size() - 1);
            step(car, "skip to queue item " + (stations.size() - 1), PlaybackStateCompat.STATE_PLAYING, stations.size() - 1);
            car.controls().pause();
            // -1 waits for the state alone; the stream is still printed.
            step(car, "pause", PlaybackStateCompat.STATE_PAUSED, -1);
            car.controls().play();
            step(car, "play", PlaybackStateCompat.STATE_PLAYING, stations.size() - 1);
            car.controls().stop();
            // stop is awaited through the session becoming inactive rather than through a state.
            HeadUnit.pump(() -> !car.session.isActive());
            System.out.println("stop: " + show(car) + ", session active " + car.session.isActive());
        }
    }

    /** Waits until the station at position (or, for -1, any) plays its stream in the given state. */
    private static void step(HeadUnit car, String what, int state, int position) {
        // The expected stream is the station's streaminglink from StationsLibrary.
        String stream = position < 0 ? null : StationsLibrary.getMusicFilename(String.valueOf(position));
        HeadUnit.pump(() -> car.state() == state && (stream == null || car.playing().equals(stream)));
        // car.playing() throws if the player has no current item.
        System.out.println(what + ": " + show(car) + ", stream " + car.playing());
    }

    private static String show(HeadUnit car) {
        MediaMetadataCompat metadata = car.metadata();
        Bitmap art = metadata == null ? null : metadata.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART);
        // Null metadata prints null title and artist, and art prints as width x height, e.g.
        // "48x48".
        return "state " + STATES.get(car.state()) + ", title \"" + (metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                + "\", artist \"" + (metadata == null ? null : metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                + "\", art " + (art == null ? "none" : art.getWidth() + "x" + art.getHeight());
    }
}
