/*
 * Binds AudioScreen's playlist hooks to Audio198050_PlaylistManager's static current playlist and
 * supplies the playback and track-info callbacks. A loaded track goes from PlayListener to
 * streamAudio. TrackInfoDisplay (with tags or with null) and NoTrackInfo set the six trackInfo
 * fields, rebuild infoText and open dialog 2, after removing dialog 3 and dropping the old info
 * dialog. TrackInfoFailed only removes dialog 3 and shows a toast. This screen shows the year tag
 * and the item's description, and each static callback keeps the screen in outer.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.widget.Toast;

/**
 * The track list of Audio198050_PlaylistManager's current playlist.
 */
public final class Audio198050 extends AudioScreen {
    /**
     * composeInfoText joins these in this order. Title and description come from the item, artist,
     * album and year come from TrackDetails or are blank, and comment is blank on every path here.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription;
    /**
     * Set true by both info paths and never reset in this class.
     */
    boolean trackInfoVisible;
    /**
     * Text of the last -1 or -3 error from AudioSource.load.
     */
    String errorMessage;

    @Override
    Class<?> getPlaylistManager() {
        return Audio198050_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audio198050_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audio198050_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioSource.AudioSourceListener newPlayListener(AudioItem item) {
        return new PlayListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item) {
        return new TrackInfoDisplay(this, item);
    }

    @Override
    Runnable newNoTrackInfo(AudioItem item) {
        return new NoTrackInfo(this, item);
    }

    @Override
    Runnable newTrackInfoFailed() {
        return new TrackInfoFailed(this);
    }

    // composes the info dialog's text from the fields
    void composeInfoText() {
        infoText = lines(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoComment, trackInfoDescription);
    }

    static final class PlayListener implements AudioSource.AudioSourceListener {
        final Audio198050 outer;
        final AudioItem item;

        PlayListener(Audio198050 audio, AudioItem audioItem) {
            this.outer = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackLoaded(LoadedTrack trackInfo)
        {
            this.outer.streamAudio(this.item, trackInfo);
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Example: an item whose type is video/mp4 gets -3 and its message is stored. A failed
            // cache download reports -2, falls to default and is dropped, as is any other code.
            switch (errorCode) {
                case -3:
                case -1: {
                    this.outer.errorMessage = message;
                    break;
                }
                default:
                    break;
            }

        }
    }

    static final class TrackInfoDisplay implements TrackInfoListener {
        final Audio198050 outer;
        final AudioItem item;

        TrackInfoDisplay(Audio198050 audio, AudioItem audioItem) {
            this.outer = audio;
            this.item = audioItem;
        }

        @Override
        public final void onTrackInfo(TrackDetails details) {
            this.outer.removeDialog(3);
            this.outer.dropInfoDialog();

            this.outer.trackInfoTitle = this.item.title;

            // Null details mean no tags, so the three tag fields are blanked rather than left from
            // an earlier track. From TrackDetails.read, a missing year is already an empty string.
            if (details != null) {
                this.outer.trackInfoArtist = details.artist;
                this.outer.trackInfoAlbum = details.album;
                this.outer.trackInfoYear = details.year;
            } else {
                this.outer.trackInfoArtist = "";
                this.outer.trackInfoAlbum = "";
                this.outer.trackInfoYear = "";
            }

            this.outer.trackInfoComment = "";
            this.outer.trackInfoDescription = this.item.description;

            // Must follow every field assignment above, since it reads all six at once; called
            // earlier, it would compose the previous track's values.
            this.outer.composeInfoText();

            // Set before endInfoRequest and showDialog(2). The NoTrackInfo fallback calls
            // endInfoRequest earlier, before the fields are filled.
            this.outer.trackInfoVisible = true;
            this.outer.endInfoRequest();
            this.outer.showDialog(2);
        }
    }

    static final class NoTrackInfo implements Runnable {
        final Audio198050 outer;
        final AudioItem item;

        NoTrackInfo(Audio198050 audio, AudioItem audioItem) {
            this.outer = audio;
            this.item = audioItem;
        }

        @Override
        public final void run() {
            // Leaves the same fields as TrackInfoDisplay given null details: title and description
            // are taken from the item, and the other four are blank.
            this.outer.removeDialog(3);
            this.outer.dropInfoDialog();
            this.outer.endInfoRequest();

            this.outer.trackInfoTitle = this.item.title;
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
            this.outer.trackInfoComment = "";
            this.outer.trackInfoDescription = this.item.description;

            this.outer.composeInfoText();

            this.outer.trackInfoVisible = true;
            this.outer.showDialog(2);
        }
    }

    static final class TrackInfoFailed implements Runnable {
        final Audio198050 outer;

        TrackInfoFailed(Audio198050 audio) {
            this.outer = audio;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(3);
            // Closes dialog 3 and shows a long toast.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                    .show();
        }
    }
}
