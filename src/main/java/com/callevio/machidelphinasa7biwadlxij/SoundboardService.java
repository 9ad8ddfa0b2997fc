/*
 * A foreground media-playback service built on AudioService that plays soundboard clips on
 * command. onStartCommand maps each intent action string to a playback method, such as play,
 * pause, skip, stop, rewind, set URL or conditional pause/play. When the media is prepared,
 * onPrepared marks the status as Playing, puts the track title into the notification, then starts
 * the player. Callbacks for completion, errors, progress and start/stop do nothing here. Binding
 * returns a ServiceBinder built around this instance.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService
{
	@Override
	public IBinder onBind(Intent intent)
	{
		// Gives bound clients a binder built around this service instance.
		return new ServiceBinder<>(this);
	}

	/* (non-Javadoc)
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
     */
	@Override
	public void onPrepared(MediaPlayer mp)
	{
    	/*
    	 * Called when media is ready to be played. Indicates the player obtained all of the media information
    	 * and is now ready to enter a start state (paused or playing).
    	 *
    	 * mp - the MediaPlayer that is ready for playback
    	 */
		setPlaybackStatus(PlaybackStatus.Playing);

		// The title plus a localized label in brackets. For example, the title "Bark" with the
		// label "Playing" gives "Bark (Playing)".
		String ticker = getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")";
		updateNotification(ticker);

		// The status and notification are set before the player starts.
		startPlayer();
	}

	@Override
	protected final void onPlaybackComplete()
	{

	}

	@Override
	protected final void onPlaybackError()
	{

	}

	@Override
	protected final void onTrackProgress(String trackName, long playTime)
	{

	}

	@Override
	final void resetPlayerState()
	{
		// Asks the controller for the music stream only when the state is not already Acquired. A
		// null controller or a refused request leaves the state unchanged, so a later call asks
		// again.
		if (playerState != PlayerState.Acquired && controller != null && controller.request(AudioManager.STREAM_MUSIC))
		{
			playerState = PlayerState.Acquired;
		}
	}

	@Override
	protected final void setSource(String path)
	{

	}

	@Override
	final int getMode()
	{
		// The Service flag that removes the notification when the service leaves the foreground.
		return STOP_FOREGROUND_REMOVE;
	}

	@Override
	final int getServiceType()
	{
		// Declares the media-playback foreground service type.
		return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
	}

	@Override
	public final String getPlayAction()
	{
		// onStartCommand compares incoming intent actions against these strings, so senders must
		// use the same text.
		return "com.callevio.machidelphinasa7biwadlxij.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction()
	{
		return "com.callevio.machidelphinasa7biwadlxij.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction()
	{
		return "com.callevio.machidelphinasa7biwadlxij.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction()
	{
		return "com.callevio.machidelphinasa7biwadlxij.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction()
	{
		return "com.callevio.machidelphinasa7biwadlxij.soundboard.action.REWIND";
	}

	@Override
	protected final void onPlaybackStarted()
	{

	}

	@Override
	protected final void onPlaybackStopped()
	{

	}

	@Override
	final void startPlayback(Intent data)
	{
		// If a track is already playing, restart it from the beginning
		if (playbackStatus == PlaybackStatus.Playing && playerCommands != null && playerCommands.supports(PlayerCommands.Command.SEEK_TO))
		{
			// Without SEEK_TO support, the seek is skipped and startPlayback runs unchanged.
			playerCommands.seekTo(0);
		}
		super.startPlayback(data);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is ignored, and the method still returns START_NOT_STICKY.
		if (intent != null)
		{
			String action = intent.getAction();
			// The constant is the receiver of equals, so a null action matches no branch. An
			// unknown action falls through and does nothing.
			if (getPlayAction().equals(action))
			{
				startPlayback(intent);
			}
			else if (getPauseAction().equals(action))
			{
				pausePlayback(true);
			}
			else if (getSkipAction().equals(action))
			{
				skipTrack();
			}
			else if (getStopAction().equals(action))
			{
				stopPlayback();
			}
			else if (getRewindAction().equals(action))
			{
				rewindTrack();
			}
			else if ("com.callevio.machidelphinasa7biwadlxij.soundboard.action.URL".equals(action))
			{
				// The remaining three actions have no getter and are matched by literal strings.
				setUrl(intent);
			}
			else if ("com.callevio.machidelphinasa7biwadlxij.soundboard.action.PAUSE_IF_PLAYING".equals(action))
			{
				pauseIfPlaying();
			}
			else if ("com.callevio.machidelphinasa7biwadlxij.soundboard.action.PLAY_IF_PAUSED".equals(action))
			{
				playIfPaused(intent);
			}
		}

		// The system does not recreate the service after killing it.
		return START_NOT_STICKY;
	}
}
