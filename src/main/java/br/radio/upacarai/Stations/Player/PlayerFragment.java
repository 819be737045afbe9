package br.radio.upacarai.Stations.Player;

import br.radio.upacarai.AutoMediaService;

public class PlayerFragment {
    /** Forgets the now-playing artist, song and cover art that the service keeps. */
    public static void clearMetadata() {
        // HeadUnit.close calls this too, so no title or art reaches the next test.
        AutoMediaService.artistMeta = null;
        AutoMediaService.songMeta = null;
        AutoMediaService.coverArt = null;
    }
}
