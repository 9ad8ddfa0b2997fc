package com.callevio.machidelphinasa7biwadlxij;

final class Audio198052$17
    implements
        TrackInfoListener
{
    final Audio198052 owner;
    final AudioItem item;
    
    Audio198052$17(final Audio198052 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Closes dialog 3, fills owner's info fields and shows dialog 2. Null details blank the
     * artist, album and year, and the comment is always blank.
     */
    @Override
    public final void onTrackInfo(final TrackDetails details)
    {
        owner.removeDialog(3);
        
        Audio198052.access$5100(owner);
        
        owner.infoTitle = item.title;
        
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
        
        Audio198052.access$4900(owner);
        // infoReady is set only after every field is filled, and before dialog 2 is shown.
        owner.infoReady = true;
        
        Audio198052.access$5300(owner);
        
        owner.showDialog(2);
    }
}
