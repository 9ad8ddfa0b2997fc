package com.callevio.machidelphinasa7biwadlxij;

final class Audio198050$17 implements TrackInfoListener {
    final Audio198050 outer;
    final AudioItem item;

    Audio198050$17(Audio198050 arg1, AudioItem arg2) {
        super();
        this.outer = arg1;
        this.item = arg2;
    }

    /**
     * Fills the track info fields from details, then shows dialog 2 in place of dialog 3.
     */
    @Override
    public final void onTrackInfo(TrackDetails details) {
        this.outer.removeDialog(3);
        Audio198050.access$5100(this.outer);

        String trackTitle = this.item.title;

        this.outer.trackInfoTitle = trackTitle;

        // With no details, artist, album and year are blank rather than left from a previous
        // track.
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

        Audio198050.access$4900(this.outer);

        // Set before access$5300 and showDialog(2). The Runnable fallback calls access$5300
        // earlier, before the fields are filled.
        this.outer.trackInfoVisible = true;
        Audio198050.access$5300(this.outer);
        this.outer.showDialog(2);
    }
}
