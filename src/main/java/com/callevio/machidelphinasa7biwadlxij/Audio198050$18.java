package com.callevio.machidelphinasa7biwadlxij;

final class Audio198050$18 implements Runnable {
    final Audio198050 outer;
    final AudioItem item;

    Audio198050$18(Audio198050 arg1, AudioItem arg2) {
        super();
        this.outer = arg1;
        this.item = arg2;
    }

    /**
     * Fallback that shows only the item's title and description. Every other field is cleared so
     * no values from an earlier track remain.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Audio198050.access$5100(this.outer);
        Audio198050.access$5300(this.outer);

        String trackTitle = this.item.title;

        this.outer.trackInfoTitle = trackTitle;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoComment = "";
        this.outer.trackInfoDescription = this.item.description;

        Audio198050.access$4900(this.outer);

        this.outer.trackInfoVisible = true;
        this.outer.showDialog(2);
    }
}
