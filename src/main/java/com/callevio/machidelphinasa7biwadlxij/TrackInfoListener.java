/*
 * Receives the artist, album, genre and year tags read for a track.
 */
package com.callevio.machidelphinasa7biwadlxij;

interface TrackInfoListener
{
	void onTrackInfo(TrackDetails trackDetails);
}
