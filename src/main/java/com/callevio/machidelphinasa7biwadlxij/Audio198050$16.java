package com.callevio.machidelphinasa7biwadlxij;

/**
 * Listener for one item. A loaded track is streamed, and selected errors are recorded.
 */
final class Audio198050$16 implements AudioSource.AudioSourceListener {
    final Audio198050 outer;
    final AudioItem item;

    Audio198050$16(Audio198050 arg1, AudioItem arg2) {
        super();
        this.outer = arg1;
        this.item = arg2;
    }

    @Override
    public final void onTrackLoaded(LoadedTrack trackInfo)
    {
        this.outer.streamAudio(this.item, trackInfo);
    }

    @Override
    public final void onError(String arg6, int errorCode) {
        // Only codes -3 and -1 store the message. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                this.outer.errorMessage = arg6;
                break;
            }
            default:
                break;
        }

    }
}
