/*
 * Runs a media browser service that offers a list of radio stations to browsing clients and plays
 * the chosen stream through ExoPlayer behind a MediaSessionCompat. On creation it starts a chain
 * of background requests: languages, playback settings, an album-art lookup link and the stations.
 * Each step starts from the finally block of the one before, so a failed step does not stop the
 * chain. When the chain ends, initAndroidAuto runs on the main thread to build the session queue
 * and create the player, and clients are told the station list changed. Session callbacks pick a
 * queue index, build an HTTP source for that station's stream and, when metadata is enabled, turn
 * ICY titles into artist, song and cover art on the session.
 */
package br.radio.upacarai;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.Metadata;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.metadata.icy.IcyInfo;

import br.radio.upacarai.Stations.Player.PlayerFragment;
import br.radio.upacarai.widgets.IcyURLStreamHandler;
import br.radio.upacarai.widgets.JSONRetriever;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoMediaService extends MediaBrowserServiceCompat {
    /**
     * Media id of the single top-level node returned by onGetRoot; onLoadChildren answers it with
     * one browsable "Stations" entry.
     */
    private static final String ROOT_ID = "root";
    /**
     * Browsable node that lists every station; notifyChildrenChanged uses it once the stations
     * have loaded, so clients that browsed earlier reload it.
     */
    public static final String MEDIA_ID_STATIONS = "__STATIONS__";
    public static final String MEDIA_ID_FAVOURITE_STATIONS = "__FAVOURITE_STATIONS__";
    /**
     * Static so the ICY listener and its cover-art thread can set metadata on it; created in
     * onCreate and released in onDestroy.
     */
    private static MediaSessionCompat mSession;
    /**
     * Stays null until initAndroidAuto runs at the end of the station chain, so playback callbacks
     * that arrive earlier must not touch it.
     */
    private static ExoPlayer player;
    /**
     * Stream of the station last chosen in onPlayFromMediaId; onPlay builds its media source from
     * this value.
     */
    private static MediaItem mediaItem;
    /**
     * Position in queueItems of the current station; the skip callbacks wrap it around both ends
     * of the list.
     */
    private int index = 0;
    /**
     * Filled once in initAndroidAuto, with queue ids equal to list positions 0, 1, 2, and so on,
     * which lets a queue id serve directly as a list index.
     */
    private final List<MediaSessionCompat.QueueItem> queueItems = new ArrayList<>();
    private static AutoMediaService mInstance;
    private AudioManager am;
    private String currentStationId;
    private String streamUrl;
    Context context;
    private Handler handler;
    /**
     * Creates the session and hands its token to the browser service before any network work
     * starts, so clients can connect at once. It then starts the update request on a worker
     * thread, which begins the chain callSettings, callAdministratorArea, callStations.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("TAG", "onCreate: AutoMediaService");
        mInstance = this;

        // Create a MediaSessionCompat
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mSession = new MediaSessionCompat(this, "MyMusicService");
        setSessionToken(mSession.getSessionToken());
        mSession.setCallback(new MediaSessionCallback());
        mSession.getController().registerCallback(new MediaControllerCompat.Callback() {
            @Override
            public void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
            }

            @Override
            public void onPlaybackStateChanged(@Nullable PlaybackStateCompat state) {
            }
        });

        String give_permission = getResources().getString(R.string.give_permission);
        String app_domain = App.getContext().getResources().getString(R.string.app_domain);
        String app_domain_prsr = App.getContext().getResources().getString(R.string.app_domain_prsr);
        String app_domain_ext = App.getContext().getResources().getString(R.string.app_domain_ext);
        // The update endpoint is the concatenation of three string resources; the other calls
        // insert an endpoint name and a slash before the last one.
        String HTTPurl = app_domain + app_domain_prsr + app_domain_ext;
        new Thread(() -> {
            Log.e("TAG", "Update: Start");
            try {
                // The request always sends update id 0.
                int update_id = 0;
                String data = "give_permission=" + URLEncoder.encode(give_permission, "UTF-8") + "&"
                        + "update_id=" + URLEncoder.encode(String.valueOf(update_id), "UTF-8");
                String resp = JSONRetriever.main(HTTPurl, data);
                if (resp != null && resp.length() > 0) {
                    JSONObject nfo = new JSONObject(resp);

                    // Kept as raw JSON text and only parsed in callStations, which reads it as an
                    // object keyed "0", "1", ... with one language code per key.
                    languagesOnline = nfo.getString("languages");

                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                // Runs whether the request succeeded or threw, so the chain always goes on to the
                // settings step.
                callSettings();

            }
        }).start();

    }
    /**
     * Written by the update thread and read later by the station thread. Those two steps never
     * overlap, because each one starts from the finally block of the one before.
     */
    String languagesOnline = "";

    /**
     * Fetches playback settings and appends one map holding enablemetadata and enablecoverart to
     * settings. When that succeeds it is entry 0, where initAndroidAuto looks for it.
     */
    private void callSettings() {
        new Thread(() -> {
            try {
                String app_domain_ext = App.getContext().getResources().getString(R.string.app_domain_ext);
                String url = App.getContext().getResources().getString(R.string.app_domain) +
                        App.getContext().getResources().getString(R.string.app_domain_prsr) +
                        "Settings" +
                        "/" + app_domain_ext;
                // Seconds since the epoch, sent as the dt field; the same form is used by the next
                // two requests.
                long unixTime = System.currentTimeMillis() / 1000L;
                String data = "give_permission=" + URLEncoder.encode(getResources().getString(R.string.give_permission), "UTF-8")
                        + "&platform=" + URLEncoder.encode("android", "UTF-8") + "&dt=" + URLEncoder.encode(String.valueOf(unixTime), "UTF-8");
                String resp = JSONRetriever.main(url, data);
                Log.d("TAG", "resp (Settings): " + resp + " -> " + url);
                JSONObject nfo = new JSONObject(resp);
                Iterator<String> keysNfo = nfo.keys();
                HashMap settingsMap = new HashMap();
                // Every entry of the response writes the same two keys into one map, so with
                // several entries the values of the one read last remain.
                while (keysNfo.hasNext()) {
                    JSONObject object = nfo.getJSONObject(keysNfo.next());
                    String enablemetadata = object.getString("enablemetadata");
                    String enablecoverart = object.getString("enablecoverart");
                    settingsMap.put("enablemetadata", enablemetadata);
                    settingsMap.put("enablecoverart", enablecoverart);
                }
                settings.add(settingsMap);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            } finally {
                callAdministratorArea();
            }
        }).start();
    }
    private static String metaalbumlink;
    /**
     * Fetches the album-art lookup link and appends it to settings. It is entry 1 only when the
     * settings step also succeeded; if that step failed, this map becomes entry 0, and the ICY
     * code, which requires more than one entry, finds no link.
     */
    private void callAdministratorArea() {
        new Thread(() -> {
            try {
                String app_domain_ext = App.getContext().getResources().getString(R.string.app_domain_ext);
                String url = App.getContext().getResources().getString(R.string.app_domain) +
                        App.getContext().getResources().getString(R.string.app_domain_prsr) +
                        "AdministratorArea" +
                        "/" + app_domain_ext;
                long unixTime = System.currentTimeMillis() / 1000L;
                String data = "give_permission=" + URLEncoder.encode(getResources().getString(R.string.give_permission), "UTF-8")
                        + "&platform=" + URLEncoder.encode("android", "UTF-8") + "&dt=" + URLEncoder.encode(String.valueOf(unixTime), "UTF-8");
                String resp = JSONRetriever.main(url, data);
                // The first character of the AdministratorArea response is dropped before parsing;
                // an empty or null response throws an IOException here, which is caught, and the
                // finally block still runs the station load.
                if (resp == null || resp.isEmpty())
                    throw new IOException("Empty AdministratorArea response");
                resp = resp.substring(1);
                JSONObject nfo = new JSONObject(resp);
                Iterator<String> keysNfo = nfo.keys();
                HashMap administratorAreaMap = new HashMap();
                // As in callSettings, each entry overwrites the same key, so the last one read
                // sets metaalbumlink.
                while (keysNfo.hasNext()) {
                    JSONObject object = nfo.getJSONObject(keysNfo.next());
                    String albumLink = object.getString("metaalbumlink");
                    administratorAreaMap.put("metaalbumlink", albumLink);
                }
                settings.add(administratorAreaMap);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            } finally {
                callStations();
            }
        }).start();
    }

    /**
     * Downloads the station list, keeps the entries whose state is 1, and passes one map per
     * station (logo, name, streaminglink) to StationsLibrary.generateStations. Whatever happens,
     * it then posts initAndroidAuto and the list refresh to the main thread.
     */
    private void callStations() {
        new Thread(() -> {
            ArrayList<HashMap<String, String>> stationsArray = new ArrayList<HashMap<String, String>>();
            try {
                String app_domain_ext = App.getContext().getResources().getString(R.string.app_domain_ext);
                String server_url = App.getContext().getResources().getString(R.string.app_domain);
                String app_domain_prsr = App.getContext().getResources().getString(R.string.app_domain_prsr);
                String url = server_url +
                        app_domain_prsr +
                        "Stations" +
                        "/" + app_domain_ext;
                long unixTime = System.currentTimeMillis() / 1000L;
                // date_modified and platform are sent as empty values here.
                String data = "give_permission=" + URLEncoder.encode(App.getContext().getResources().getString(R.string.give_permission), "UTF-8") +
                        "&date_modified=" + URLEncoder.encode("", "UTF-8") +
                        "&platform=" + URLEncoder.encode("", "UTF-8") + "&dt=" + URLEncoder.encode(String.valueOf(unixTime), "UTF-8");
                String resp = JSONRetriever.main(url, data);
                JSONObject nfo = new JSONObject(resp);
                Iterator<String> keysNfo = nfo.keys();
                while (keysNfo.hasNext()) {
                    JSONObject object = nfo.getJSONObject(keysNfo.next());
                    int state = object.getInt("state");
                    if (state == 1) { //Only stations with state 1 are added
                        String logo = object.getString("logo");
                        String priority = object.getString("priority");
                        String catt;
                        if (priority.length() == 1) {
                            catt = priority.substring(0, 1);
                        } else if (priority.length() == 2) {
                            catt = priority.substring(0, 2);
                        } else {
                            catt = priority.substring(0, priority.length());
                        }
                        // If the update step failed, languagesOnline is still empty and this parse
                        // throws a JSONException on the first active station, so generateStations
                        // is skipped while the finally block still runs.
                        JSONObject languageCodes = new JSONObject(languagesOnline);
                        HashMap map = new HashMap();
                        // Each language overwrites the same three keys. For languages
                        // {"0":"A","1":"B"}, the map ends with the title and stream link given
                        // under "B".
                        for (int i = 0; i < languageCodes.length(); i++) {
                            String languageISO = languageCodes.getString(String.valueOf(i));
                            String title = object.getJSONObject("title").getString(languageISO);
                            String streaminglink = object.getJSONObject("streamingurl").getString(languageISO);
                            // Logo paths from the response are relative and are prefixed with the
                            // app domain.
                            map.put("logo", App.getContext().getResources().getString(R.string.app_domain) + logo);
                            map.put("name", title);
                            map.put("streaminglink", streaminglink);
                        }
                        stationsArray.add(map);
                    }
                }
                StationsLibrary.generateStations(stationsArray);
            } catch (JSONException | IOException e) {
                e.printStackTrace();
            } finally {
                // Posting to the main looper puts player creation and the browse notification on
                // the main thread, after the stations have been handed to StationsLibrary.
                new Handler(Looper.getMainLooper()).post(() -> {
                    initAndroidAuto();
                    notifyChildrenChanged(MEDIA_ID_STATIONS);
                });
            }
        }).start();
    }
    static String old_songMeta = "  ";
    public static String artistMeta;
    public static String songMeta;
    private static final long METADATA_POLL_DELAY_MS = 8000;
    /**
     * Stays "no" unless settings entry 0 carries enablemetadata; onPlay attaches the ICY listener
     * only when this reads "yes".
     */
    public static String enablemetadata = "no";
    private Handler metadataHandler;
    private Runnable metadataRunnable;
    /**
     * Static and never cleared here, so after a failed download the session gets the bitmap of an
     * earlier track.
     */
    public static Bitmap coverArt;
    static String imageLink = "";
    /**
     * Filled by the chain: entry 0 holds the settings map and entry 1 the album-link map when both
     * steps succeed.
     */
    ArrayList<HashMap<String, String>> settings = new ArrayList<>();
    public static ImageLoader imageLoader;
    /**
     * Runs once, on the main thread, after the chain. It reads enablemetadata, turns the station
     * items into the session queue, creates the player with a state listener, starts a
     * playback-state poll and initialises the image loader.
     */
    private void initAndroidAuto() {

        handler =  new Handler(Looper.getMainLooper());
        Log.e("TAG", "initAndroidAuto: Settings -> " + settings);
        if(!settings.isEmpty())
            if (settings.get(0).containsKey("enablemetadata"))
                enablemetadata = settings.get(0).get("enablemetadata");
        Log.e("TAG", "initAndroidAuto: enablemetadata=" + enablemetadata);

        int i = 0;
        for (MediaBrowserCompat.MediaItem item : StationsLibrary.getMediaItems(false)) {
            // The counter makes each queue id equal to the item's position, which
            // onPlayFromMediaId and onSkipToQueueItem rely on.
            queueItems.add(new MediaSessionCompat.QueueItem(item.getDescription(), i++));
        }
        mSession.setQueue(queueItems);

        // Create a new instance of the ExoPlayer
        player = new ExoPlayer.Builder(getApplicationContext()).build();
        player.addListener(eventListener);
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
            }
        });

        // The runnable reposts itself only while the player is ready and set to play. The first
        // check comes five seconds after init; once a check finds the player paused or not ready,
        // the polling ends and nothing here restarts it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()) {
                    // update playback state
                    UpdatePlaybackState();

                    // repeat every 5 seconds while playing
                    handler.postDelayed(this, 5000);
                }
            }
        }, 5000);
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(ImageLoaderConfiguration.createDefault(App.getContext()));
    }

    /**
     * Every client gets the same root, whatever its package name or uid.
     */
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return new BrowserRoot(ROOT_ID, null);
    }

    /**
     * The root yields one browsable Stations node, and that node yields the station items. Any
     * other id is looked up in the queue and returned as a single playable item, or as an empty
     * list when no queue item has that id; the favourites id ends up in that branch.
     */
    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {
        List<MediaBrowserCompat.MediaItem> mediaItems = new ArrayList<>();
        if (ROOT_ID.equals(parentId)) {
            mediaItems.add(new MediaBrowserCompat.MediaItem(
                    new MediaDescriptionCompat.Builder()
                            .setMediaId(MEDIA_ID_STATIONS)
                            .setTitle("Stations")
                            .build(),
                    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
            ));
            result.sendResult(mediaItems);
        } else if (MEDIA_ID_STATIONS.equals(parentId)) {
            mediaItems.addAll(StationsLibrary.getMediaItems(false));
            result.sendResult(mediaItems);
        } else {
            // find the MediaSessionCompat.QueueItem with the given mediaId
            MediaSessionCompat.QueueItem queueItem = null;
            for (MediaSessionCompat.QueueItem item : queueItems) {
                if (item.getDescription().getMediaId().equals(parentId)) {
                    queueItem = item;
                    break;
                }
            }

            // if the MediaSessionCompat.QueueItem exists, add it to the list of media items
            if (queueItem != null) {
                mediaItems.add(new MediaBrowserCompat.MediaItem(queueItem.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
            result.sendResult(mediaItems);
        }
    }


    /**
     * Starts as an empty listener so that the first removeListener call in onPlay has something to
     * remove; each metadata-enabled play replaces it.
     */
    private Player.Listener icyListener = new Player.Listener() {};

    /**
     * Pushes a fresh session playback state on every ExoPlayer state change.
     */
    private final Player.Listener eventListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            Player.Listener.super.onPlaybackStateChanged(playbackState);
            UpdatePlaybackState();
        }
    };

    /**
     * Goes through the session's transport controls, so focus loss reaches
     * MediaSessionCallback.onPause and focus gain reaches onPlay. Other focus changes, such as
     * may-duck loss, are ignored.
     */
    AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS)
                // Pause playback
                mSession.getController().getTransportControls().pause();
            else if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
                // Resume playback
                mSession.getController().getTransportControls().play();
        }
    };

    /**
     * Maps the ExoPlayer state onto a session state. Buffering maps to buffering; ready maps to
     * playing or paused depending on playWhenReady; ended clears the fragment's metadata and maps
     * to stopped; idle keeps STATE_NONE. Needs player to exist, so it is only reached after
     * initAndroidAuto.
     */
    private void UpdatePlaybackState() {
        int activeState = PlaybackStateCompat.STATE_NONE;
        int playbackState = player.getPlaybackState();
        Log.e("TAG", "UpdatePlaybackState: playbackState=" + playbackState + ", playWhenReady=" + player.getPlayWhenReady());
        switch (playbackState) {
            case Player.STATE_BUFFERING:
                activeState = PlaybackStateCompat.STATE_BUFFERING;
                break;
            case Player.STATE_READY:
                if (player.getPlayWhenReady())
                    activeState = PlaybackStateCompat.STATE_PLAYING;
                else
                    activeState = PlaybackStateCompat.STATE_PAUSED;
                break;
            case Player.STATE_ENDED:
                PlayerFragment.clearMetadata();
                activeState = PlaybackStateCompat.STATE_STOPPED;
                break;
        }
        long actions;
        // Skip actions are advertised only when the queue holds more than one station, so clients
        // show no next or previous control for a single station.
        if (queueItems.size() > 1) {
            actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
                    PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        } else {
            actions = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE |
                    PlaybackStateCompat.ACTION_PLAY_PAUSE;
        }
        // Position is unknown for a live stream; speed is 1 while set to play and 0 otherwise,
        // with the buffered position taken from the player.
        PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(activeState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, player.getPlayWhenReady() ? 1.0f : 0f)
                .setBufferedPosition(player.getBufferedPosition());
        mSession.setPlaybackState(state.build());
    }

    /**
     * Current time in milliseconds since the epoch, as a decimal string.
     */
    public static String getTime() {
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Receives transport commands from the session. Every track change funnels through
     * onPlayFromMediaId, which sets mediaItem and index and then calls onPlay to start the stream.
     */
    private final class MediaSessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onPlay() {
            // index has to point into queueItems. With an empty queue (the stations are not loaded
            // yet, or failed to load) there is nothing to play.
            if (queueItems.isEmpty())
                return;
            // The media id and title are captured here, so the ICY listener created below keeps
            // referring to this station.
            String station_id = queueItems.get(index).getDescription().getMediaId();
            String station_title = queueItems.get(index).getDescription().getTitle().toString();
            Log.e("TAG", "onPlay: mediaId=" + station_id + ", title=" + station_title);
            // Request audio focus here using android.media.AudioManager.requestAudioFocus(android.media.AudioManager.OnAudioFocusChangeListener listener, int streamType, int durationHint)
            int result = am.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            // Nothing is started unless focus is granted; afChangeListener then pauses or resumes
            // on later focus changes.
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {

                // Tell the system that we're playing, so it can update the UI.
                mSession.setActive(true);

                // mediaItem is set only by onPlayFromMediaId, so a plain play before any station
                // was chosen just activates the session and updates the state.
                if (mediaItem != null) {
                    // URL.setURLStreamHandlerFactory may be set only once per JVM and later calls
                    // throw an Error, which the Throwable catch absorbs; the handler installed on
                    // the first play stays in place.
                    try {
                        // Adds a handler capable of handling the `icy://` scheme.
                        URL.setURLStreamHandlerFactory(protocol -> {
                            if ("icy".equals(protocol)) {
                                return new IcyURLStreamHandler();
                            }
                            return null;
                        });

                    } catch (Throwable e) {
                        // This will fail if the handler was already set, skipping that error
                        Log.w("TAG", "ICY handler already set: " + e);
                    }

                    String name = App.getContext().getResources().getString(R.string.app_name);
                    String userAgent = Util.getUserAgent(App.getContext(), name);
                    DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
                    // Lets a redirect switch between http and https, and either stage gives up
                    // after 8 seconds without a connection or data.
                    dataSourceFactory.setAllowCrossProtocolRedirects(true);
                    dataSourceFactory.setConnectTimeoutMs(8000);
                    dataSourceFactory.setReadTimeoutMs(8000);
                    dataSourceFactory.setUserAgent(userAgent);
                    Log.e("TAG", "onPlay: mediaItem URI=" + mediaItem.localConfiguration.uri);
                    ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
                    // setMediaSource replaces the playlist, so the chosen station's stream is the
                    // one that plays.
                    player.setMediaSource(mediaSource);
                    if (enablemetadata != null) {
                        if (enablemetadata.equals("yes")) {
                            // Each play replaces the listener of the play before, so each ICY update
                            // runs the cover art fetch once, for the station that plays.
                            player.removeListener(icyListener);
                            player.addListener(icyListener = new Player.Listener() {
                                @Override
                                public void onMetadata(Metadata metadata) {
                                    // A metadata block may hold several entries; only IcyInfo
                                    // entries are handled, and each one triggers its own cover-art
                                    // fetch.
                                    for (int i = 0; i < metadata.length(); i++) {

                                        Metadata.Entry entry = metadata.get(i);
                                        if (entry instanceof IcyInfo) {
                                            String title_from_icy = ((IcyInfo) entry).title;
                                            if (title_from_icy == null) {
                                                title_from_icy = station_title;
                                            }

                                            // The split is made at the first " - " only. "Artist -
                                            // Song - Live" gives artist "Artist" and song "Song -
                                            // Live"; a title without the separator leaves the
                                            // artist empty and shows the station title as the
                                            // song.
                                            String[] parts = title_from_icy.split(" - ", 2);

                                            if(parts.length == 2) {
                                                artistMeta = parts[0].trim();
                                                songMeta = parts[1].trim();
                                            } else {
                                                artistMeta = "";
                                                songMeta = station_title;
                                            }
                                            // Fetch the cover art in the background
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        // The link is refreshed only when settings has a
                                                        // second entry; otherwise the static keeps its
                                                        // earlier value, possibly null, and the lookup is
                                                        // skipped.
                                                        if(settings.size() > 1)
                                                            metaalbumlink = settings.get(1).get("metaalbumlink");
                                                        if (metaalbumlink != null) {
                                                            if(metaalbumlink.length() > 0) {
                                                                //Now we call for the cover art
                                                                String give_permission_cover = App.getContext().getResources().getString(R.string.give_permission_cover);
                                                                // Artist and song are sent as form fields, and the
                                                                // artworkimage field of the reply becomes the image
                                                                // link.
                                                                String data = "give_permission=" + URLEncoder.encode(give_permission_cover, "UTF-8") +
                                                                        "&art_string=" + URLEncoder.encode(artistMeta, "UTF-8") +
                                                                        "&tit_string=" + URLEncoder.encode(songMeta, "UTF-8");
                                                                String resp = JSONRetriever.main(metaalbumlink, data);
                                                                Log.e("TAG", "(COVER-ART) resp: " + resp);
                                                                if (resp != null && resp.length() > 0) {
                                                                    try {
                                                                        JSONObject re = new JSONObject(resp);
                                                                        imageLink = re.getString("artworkimage");
                                                                        Log.e("TAG", "imagelink: " + imageLink);
                                                                    } catch (JSONException e) {
                                                                        imageLink = "noArtwork";
                                                                    }
                                                                } else {
                                                                    imageLink = "noArtwork";
                                                                }
                                                            }
                                                        }

                                                        // A null or empty link left by the steps above is
                                                        // normalised to the "noArtwork" marker. When no
                                                        // lookup ran at all, imageLink still holds its value
                                                        // from the previous track.
                                                        if (imageLink == null)
                                                            imageLink = "noArtwork";
                                                        else if (imageLink.length() <= 0)
                                                            imageLink = "noArtwork";

                                                        Log.d("TAG", "imageLink: " + imageLink);

                                                        try {
                                                            // With the marker, the station's own bitmap from
                                                            // StationsLibrary is used in place of a download.
                                                            if (imageLink != "noArtwork") {
                                                                URL url = new URL(imageLink);

                                                                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                                                                connection.setDoInput(true);
                                                                connection.connect();

                                                                // Convert the input stream to a Bitmap object
                                                                try (InputStream input = connection.getInputStream()) {
                                                                    // BitmapFactory.decodeStream returns null for data
                                                                    // it cannot decode, and that null is put on the
                                                                    // session as album art.
                                                                    coverArt = BitmapFactory.decodeStream(input);
                                                                } finally {
                                                                    connection.disconnect();
                                                                }
                                                            } else {
                                                                coverArt = StationsLibrary.getAlbumBitmap(context, station_id);
                                                            }
                                                        } catch (IOException e) {
                                                            Log.e("TAG", "getBitmapFromURL: " + e);
                                                        } finally {
                                                            // Set the metadata with the cover art on the session
                                                            mSession.setMetadata(new MediaMetadataCompat.Builder()
                                                                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, songMeta)
                                                                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artistMeta)
                                                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, coverArt)
                                                                    .build());
                                                        }

                                                    } catch (Exception exception) {
                                                        exception.printStackTrace();
                                                    }
                                                }
                                            }).start();
                                            // Republishes the playback state after each ICY entry,
                                            // while the cover-art thread is still running.
                                            UpdatePlaybackState();
                                        }
                                    }
                                }
                            });
                        }
                    }
                    // Preparing and then setting playWhenReady starts the stream as soon as it has
                    // buffered; eventListener reports each state on the way.
                    player.prepare();
                    player.setPlayWhenReady(true);
                }
                UpdatePlaybackState();
            }
        }

        /**
         * Looks up the stream URL for the id, moves index to the matching queue item and starts
         * playback through onPlay. It then sets the station's stored metadata, which a later ICY
         * update replaces when metadata is enabled. An id that is not in the queue leaves index
         * unchanged, so onPlay reads the title of the station played before.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Until the queue is built there is no station and no player to play it on.
            if (queueItems.isEmpty())
                return;
            // Get the stream URL from the media ID
            String streamUrl = StationsLibrary.getMusicFilename(mediaId);
            Log.e("TAG", "onPlayFromMediaId: mediaId=" + mediaId + ", streamUrl=" + streamUrl);
            mediaItem = MediaItem.fromUri(streamUrl);
            for (MediaSessionCompat.QueueItem item : queueItems) {
                if (item.getDescription().getMediaId().equals(mediaId)) {
                    // Valid as a list index because initAndroidAuto gives each item its position
                    // as its queue id.
                    index = (int) item.getQueueId();
                    break;
                }
            }
            String name = App.getContext().getResources().getString(R.string.app_name);
            String userAgent = Util.getUserAgent(App.getContext(), name);
            DefaultHttpDataSource.Factory dataSourceFactory = new DefaultHttpDataSource.Factory();
            dataSourceFactory.setAllowCrossProtocolRedirects(true);
            dataSourceFactory.setConnectTimeoutMs(8000);
            dataSourceFactory.setReadTimeoutMs(8000);
            dataSourceFactory.setUserAgent(userAgent);
            ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem);
            // onPlay builds a source from the same mediaItem again, sets it and prepares it before
            // starting playback.
            player.setMediaSource(mediaSource);

            // Prepare the player for playback
            player.prepare();

            // Tell the system that we're playing, so it can update the UI.
            mSession.setActive(true);

            // Start playback
            onPlay();

            mSession.setMetadata(StationsLibrary.getMetadata(getApplicationContext(), mediaId));
        }


        /**
         * Only clears playWhenReady, so the stream stays prepared; then publishes the paused state
         * and gives up audio focus.
         */
        @Override
        public void onPause() {
            // player is only created once the station chain has finished.
            if (player == null)
                return;
            player.setPlayWhenReady(false);

            // Update the playback state
            UpdatePlaybackState();

            // Abandon audio focus
            am.abandonAudioFocus(afChangeListener);
        }

        /**
         * Pauses and then deactivates the session, so clients stop showing it as the active
         * player.
         */
        @Override
        public void onStop() {
            onPause();

            // Tell the system that we're no longer playing, so it can update the UI.
            mSession.setActive(false);

            // Abandon audio focus
            am.abandonAudioFocus(afChangeListener);
        }

        /**
         * Wraps forward: with three stations, index 2 becomes 3 and is reset to 0.
         */
        @Override
        public void onSkipToNext() {
            // Handle skip to the next item in the queue
            index++;
            if (index >= queueItems.size()) {
                index = 0;
            }
            String mediaId = queueItems.get(index).getDescription().getMediaId();
            this.onPlayFromMediaId(mediaId, null);
        }

        /**
         * Wraps backward: with three stations, index 0 becomes -1 and is set to 2.
         */
        @Override
        public void onSkipToPrevious() {
            // Handle skip to the previous item in the queue
            index--;
            if (index < 0) {
                index = queueItems.size() - 1;
            }
            String mediaId = queueItems.get(index).getDescription().getMediaId();
            this.onPlayFromMediaId(mediaId, null);
        }

        /**
         * The id is used directly as a list position, which matches how initAndroidAuto numbered
         * the queue.
         */
        @Override
        public void onSkipToQueueItem(long id) {
            // Handle skip to a specific item in the queue
            String mediaId = queueItems.get((int) id).getDescription().getMediaId();
            this.onPlayFromMediaId(mediaId, null);
        }

        @Override
        public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
            // Leave the handling to the default implementation
            return super.onMediaButtonEvent(mediaButtonEvent);
        }

    }


    /**
     * The player exists only if the station chain finished, so it is stopped and released only
     * when non-null; the session is always deactivated and released.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.stop();
            player.release();
        }

        // Release the MediaSessionCompat
        mSession.setActive(false);
        mSession.release();
        Log.e("TAG", "onDestroy: Called");
    }

    public static final String CHANNEL_ID_1 = "CHANNEL_1";

}
