/*
 * Binds AudioScreen's playlist hooks to Audio198052_PlaylistManager's static current playlist and
 * creates the callback objects AudioScreen asks for. PlayListener forwards a loaded track to
 * streamAudio and stores the text of certain errors in statusMessage. TrackInfoDisplay and
 * NoTrackInfo remove dialog 3, drop the old info dialog, fill six info fields, compose infoText,
 * set infoReady and show dialog 2. TrackInfoFailed removes dialog 3 and shows a toast. This screen
 * uses the year tag and the item's description, and each static callback reaches the screen
 * through owner.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.widget.Toast;

/**
 * The track list of Audio198052_PlaylistManager's current playlist.
 */
public final class Audio198052 extends AudioScreen
{
    /**
     * composeInfoText joins these in this order. Title and description come from the item, artist,
     * album and year come from TrackDetails or are blank, and comment is blank on both paths.
     */
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * Set true by both info paths and never cleared in this class.
     */
    boolean infoReady;
    /**
     * Holds the message of the last -1 or -3 error from AudioSource.load.
     */
    String statusMessage;

    @Override
    Class<?> getPlaylistManager()
    {
        return Audio198052_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist()
    {
        return Audio198052_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist)
    {
        Audio198052_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    AudioSource.AudioSourceListener newPlayListener(AudioItem item)
    {
        return new PlayListener(this, item);
    }

    @Override
    TrackInfoListener newTrackInfoListener(AudioItem item)
    {
        return new TrackInfoDisplay(this, item);
    }

    @Override
    Runnable newNoTrackInfo(AudioItem item)
    {
        return new NoTrackInfo(this, item);
    }

    @Override
    Runnable newTrackInfoFailed()
    {
        return new TrackInfoFailed(this);
    }

    // composes the info dialog's text from the fields
    void composeInfoText()
    {
        infoText = lines(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription);
    }

    static final class PlayListener
        implements
            AudioSource.AudioSourceListener
    {
        final Audio198052 owner;
        final AudioItem item;
        
        PlayListener(final Audio198052 owner, final AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
        
        @Override
        public final void onTrackLoaded(final LoadedTrack track)
        {
            owner.streamAudio(item, track);
        }
        
        @Override
        public final void onError(final String message, final int flags)
        {
            // flags is compared as one whole code: only -3 (type not starting with audio/) and -1
            // (no url) store the message. The -2 of a failed cache download reaches default and is
            // dropped.
            switch (flags)
            {
            case -3:
            case -1:
                owner.statusMessage = message;
                break;
            default:
                break;
            }
        }
    }

    static final class TrackInfoDisplay
        implements
            TrackInfoListener
    {
        final Audio198052 owner;
        final AudioItem item;
        
        TrackInfoDisplay(final Audio198052 owner, final AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
        
        @Override
        public final void onTrackInfo(final TrackDetails details)
        {
            owner.removeDialog(3);
            
            owner.dropInfoDialog();
            
            owner.infoTitle = item.title;
            
            // Null details blank the three tag fields so an earlier track's values do not remain.
            // TrackDetails.read already maps a missing tag to an empty string.
            if (details != null)
            {
                owner.infoArtist = details.artist;
                owner.infoAlbum = details.album;
                owner.infoYear = details.year;
            }
            else
            {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoYear = "";
            }
            owner.infoComment = "";
            owner.infoDescription = item.description;
            
            // Must come after every field assignment above, because it reads all six together.
            owner.composeInfoText();
            owner.infoReady = true;
            
            // Runs after infoText and infoReady are set, so both hold the new track by the time
            // the request ends.
            owner.endInfoRequest();
            
            owner.showDialog(2);
        }
    }

    static final class NoTrackInfo
        implements
            Runnable
    {
        final Audio198052 owner;
        final AudioItem item;
        
        NoTrackInfo(final Audio198052 owner, final AudioItem item)
        {
            this.owner = owner;
            this.item = item;
        }
        
        /**
         * Fallback with no details: only the title and description come from the item, and the other
         * info fields are blank. Unlike the details path, endInfoRequest runs before the fields are
         * filled.
         */
        @Override
        public final void run()
        {
            owner.removeDialog(3);
            
            owner.dropInfoDialog();
            owner.endInfoRequest();
            
            owner.infoTitle = item.title;
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
            owner.infoComment = "";
            owner.infoDescription = item.description;
            owner.composeInfoText();
            owner.infoReady = true;
            
            owner.showDialog(2);
        }
    }

    static final class TrackInfoFailed
        implements
            Runnable
    {
        final Audio198052 owner;

        TrackInfoFailed(final Audio198052 owner)
        {
            this.owner = owner;
        }
        
        @Override
        public final void run()
        {
            // The info fields, infoText and infoReady are left unchanged, and dialog 2 is not
            // shown.
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
