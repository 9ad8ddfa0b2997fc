package com.callevio.machidelphinasa7biwadlxij;

final class Audio198052$18
    implements
        Runnable
{
    final Audio198052 owner;
    final AudioItem item;
    
    Audio198052$18(final Audio198052 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    /**
     * Fallback with no details: only the title and description come from the item, and the other
     * info fields are blank. Unlike the details path, access$5300 runs before the fields are
     * filled.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        
        Audio198052.access$5100(owner);
        Audio198052.access$5300(owner);
        
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio198052.access$4900(owner);
        owner.infoReady = true;
        
        owner.showDialog(2);
    }
}
