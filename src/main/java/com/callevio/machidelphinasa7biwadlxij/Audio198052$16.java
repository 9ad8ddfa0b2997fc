package com.callevio.machidelphinasa7biwadlxij;

/**
 * Forwards a loaded track, together with its item, to owner.
 */
final class Audio198052$16
    implements
        AudioSource.AudioSourceListener
{
    final Audio198052 owner;
    final AudioItem item;
    
    Audio198052$16(final Audio198052 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackLoaded(final LoadedTrack track)
    {
        Audio198052.access$3100(owner, item, track);
    }
    
    @Override
    public final void onError(final String message, final int flags)
    {
        // Only flags -3 and -1 update the owner's status message. All other flags are ignored.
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
