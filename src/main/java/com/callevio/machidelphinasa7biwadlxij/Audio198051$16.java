package com.callevio.machidelphinasa7biwadlxij;

/**
 * Forwards a loaded track for the given item to the owner.
 */
final class Audio198051$16 implements AudioSource.AudioSourceListener {
	final /* synthetic */ Audio198051 owner;
	final /* synthetic */ AudioItem item;

	Audio198051$16(final Audio198051 audio198051, final AudioItem item) {
		this.owner = audio198051;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final LoadedTrack track) {
		Audio198051.access$3100(this.owner, this.item, track);
	}

	@Override
	public final void onError(final String errorMessage, final int errorType) {
		// Only error types -3 and -1 store the message on the owner. All other types are ignored.
		switch (errorType) {
			case -3:
			case -1: {
				this.owner.errorMessage = errorMessage;
				break;
			}
		}
	}
}
