/*
 * Keeps the station list as a static list of string maps and derives browse items, stream
 * addresses, logos and session metadata from it. A media id is the decimal index into that list,
 * and station() parses it back into an index. Every lookup therefore depends on generateStations
 * having last run with the same list the ids were handed out from.
 */
package br.radio.upacarai;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** The stations loaded from the web service; a station's media id is its position in the list. */
public class StationsLibrary {
    private static List<HashMap<String, String>> stations = new ArrayList<>();

    public static void generateStations(List<HashMap<String, String>> list) {
        // Copies the outer list only, so the caller's later adds or removes don't shift the ids;
        // the maps themselves are shared.
        stations = new ArrayList<>(list);
    }

    public static List<MediaBrowserCompat.MediaItem> getMediaItems(boolean favourites) {
        List<MediaBrowserCompat.MediaItem> items = new ArrayList<>();
        // Each station's id is its index, e.g. the third station gets "2", and items come out in
        // list order.
        for (int i = 0; i < stations.size(); i++) {
            // A station without a "logo" entry gets no icon rather than an attempt to parse null.
            String logo = stations.get(i).get("logo");
            items.add(new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder()
                    .setMediaId(String.valueOf(i))
                    .setTitle(stations.get(i).get("name"))
                    .setIconUri(logo == null ? null : Uri.parse(logo))
                    .build(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
        }
        return items;
    }

    public static String getMusicFilename(String mediaId) {
        return station(mediaId).get("streaminglink");
    }

    /** Loads the station's logo; it blocks, so it runs on a background thread. */
    public static Bitmap getAlbumBitmap(Context context, String mediaId) {
        return AutoMediaService.imageLoader.loadImageSync(station(mediaId).get("logo"));
    }

    public static MediaMetadataCompat getMetadata(Context context, String mediaId) {
        HashMap<String, String> station = station(mediaId);
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.get("name"))
                .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, station.get("logo"))
                .build();
    }

    private static HashMap<String, String> station(String mediaId) {
        // A non-numeric id throws NumberFormatException and an index past the end throws
        // IndexOutOfBoundsException, so ids must come from the current list.
        return stations.get(Integer.parseInt(mediaId));
    }
}
