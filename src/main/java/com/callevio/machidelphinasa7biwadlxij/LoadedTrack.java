package com.callevio.machidelphinasa7biwadlxij;

/**
 * A track ready to be played: where the player takes it from.
 */
final class LoadedTrack
{
	final String location;

	LoadedTrack(String location)
	{
		this.location = location;
	}
}
