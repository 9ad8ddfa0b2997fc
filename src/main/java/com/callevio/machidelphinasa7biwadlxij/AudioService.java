/*
 * Runs playback over one MediaPlayer that onCreate builds and onDestroy releases. startPlayback
 * sets the data source and prepares the player asynchronously, and onPrepared then starts it; a
 * location that is already prepared skips straight to onPrepared. Pause, skip, stop and rewind
 * each act only from the statuses they check. Status changes in this class go through
 * setPlaybackStatus, which stores the status and broadcasts it with the current item, while
 * updateNotification and leaveForeground move the service into and out of the foreground.
 */
package com.callevio.machidelphinasa7biwadlxij;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * A playback service over one MediaPlayer: it takes audio focus, plays the item and location that
 * a PLAY intent names, broadcasts each change of its PlaybackStatus and shows the playback
 * notification. Subclasses name the actions and receive the playback hooks.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener
{
	/**
	 * The broadcast carries the status name under EXTRA_STATE and the current item, possibly null,
	 * under EXTRA_CURRENT_ITEM.
	 */
	static final String ACTION_STATE_CHANGED = "com.callevio.machidelphinasa7biwadlxij.broadcast.STATE_CHANGED";
	static final String EXTRA_STATE = "com.callevio.machidelphinasa7biwadlxij.extra.STATE";
	static final String EXTRA_CURRENT_ITEM = "com.callevio.machidelphinasa7biwadlxij.extra.CURRENT_ITEM";
	/**
	 * Holds the path or url to play; startPlayback and setUrl read it from incoming intents.
	 */
	static final String EXTRA_LOCATION = "com.callevio.machidelphinasa7biwadlxij.extra.LOCATION";

	private static final String CHANNEL_ID = "playback";
	/**
	 * Each updateNotification posts under this single id, so every update replaces the one
	 * playback notification.
	 */
	private static final int NOTIFICATION_ID = 1;

	public enum PlaybackStatus
	{
		Stopped, Preparing, Playing, Paused
	}

	public enum PlayerState
	{
		Released, Acquired
	}

	// asks the AudioManager for audio focus; losing it lets the next request ask again
	final class AudioFocusController implements AudioManager.OnAudioFocusChangeListener
	{
		boolean request(int streamType)
		{
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
					== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}

		@Override
		public void onAudioFocusChange(int focusChange)
		{
			// Only a permanent loss marks the player released; transient losses leave the state
			// unchanged, and startPlayback does nothing while the state is not Acquired.
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			{
				playerState = PlayerState.Released;
			}
		}
	}

	static final class PlayerCommands
	{
		enum Command
		{
			SEEK_TO
		}

		private final AudioService service;

		PlayerCommands(AudioService service)
		{
			this.service = service;
		}

		// a prepared player can seek
		boolean supports(Command command)
		{
			// Seeking needs a prepared player, so Stopped and Preparing report no support whatever
			// the command.
			return service.playbackStatus == PlaybackStatus.Playing || service.playbackStatus == PlaybackStatus.Paused;
		}

		void seekTo(int milliseconds)
		{
			service.player.seekTo(milliseconds);
		}
	}

	/**
	 * In this class it is written only through setPlaybackStatus, so each change is also
	 * broadcast.
	 */
	protected PlaybackStatus playbackStatus = PlaybackStatus.Stopped;
	protected PlayerState playerState = PlayerState.Released;
	protected AudioFocusController controller;
	protected PlayerCommands playerCommands;
	protected MediaPlayer player;
	protected AudioItem currentItem;
	// where the next PLAY plays from, and what the player was last prepared with
	private String location;
	/**
	 * Cleared on stop, skip and failure, so the next PLAY of the same location sets the data
	 * source and prepares again.
	 */
	private String preparedLocation;

	protected abstract void onPlaybackComplete();

	protected abstract void onPlaybackError();

	protected abstract void onTrackProgress(String trackName, long playTime);

	/**
	 * startPlayback calls this before it checks playerState, so an implementation can set the
	 * state that decides whether playback goes ahead.
	 */
	abstract void resetPlayerState();

	protected abstract void setSource(String path);

	// the flags stopForeground takes when playback stops
	abstract int getMode();

	// the foreground service type
	abstract int getServiceType();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	protected abstract void onPlaybackStarted();

	protected abstract void onPlaybackStopped();

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Other methods use these objects without null checks, so they rely on onCreate having run
		// first.
		controller = new AudioFocusController();
		playerCommands = new PlayerCommands(this);
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// The status becomes Stopped before the hook runs, and preparedLocation stays set,
				// so replaying the same location goes straight to onPrepared.
				setPlaybackStatus(PlaybackStatus.Stopped);
				onPlaybackComplete();
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				failPlayback();
				// Returning true marks the error as handled, so MediaPlayer does not also call the
				// completion listener.
				return true;
			}
		});
	}

	@Override
	public void onDestroy()
	{
		player.release();
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(controller);
		super.onDestroy();
	}

	void setPlaybackStatus(PlaybackStatus status)
	{
		playbackStatus = status;
		Intent intent = new Intent(ACTION_STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATE, status.name());
		intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(intent);
	}

	String getTrackTitle()
	{
		// Falls back to the raw location when no item was given; a PLAY carrying only
		// EXTRA_LOCATION shows the url as the title.
		return currentItem != null ? currentItem.title : location;
	}

	void startPlayer()
	{
		player.start();
		onPlaybackStarted();
	}

	private PendingIntent action(String action)
	{
		// The explicit intent names the concrete subclass through getClass(), so each button
		// starts this same service with its action.
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	// shows the playback notification, with buttons that send the service's actions back to it
	void updateNotification(String ticker)
	{
		// Channels exist only from Android O; creating one again with the same id does not add a
		// second channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification)
				.setTicker(ticker)
				.setContentTitle(getTrackTitle())
				.setContentText(ticker)
				.setOngoing(true)
				.addAction(0, "Rewind", action(getRewindAction()))
				.addAction(0, "Play", action(getPlayAction()))
				.addAction(0, "Pause", action(getPauseAction()))
				.addAction(0, "Skip", action(getSkipAction()))
				.addAction(0, "Stop", action(getStopAction()));
		// The overload that takes a foreground service type exists only from Android Q.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			startForeground(NOTIFICATION_ID, builder.build(), getServiceType());
		else
			startForeground(NOTIFICATION_ID, builder.build());
	}

	private void leaveForeground(boolean keepNotification)
	{
		// From N, stopForeground takes flags: 0 keeps the notification, otherwise the subclass's
		// getMode decides; before N the boolean removes it when true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			stopForeground(keepNotification ? 0 : getMode());
		else
			stopForeground(!keepNotification);
	}

	private void failPlayback()
	{
		// Clearing this forces the next PLAY to set the data source again instead of reusing the
		// failed preparation.
		preparedLocation = null;
		setPlaybackStatus(PlaybackStatus.Stopped);
		onPlaybackError();
	}

	/**
	 * Plays the item and location that the intent names, or else the last ones given. The player
	 * is prepared asynchronously and onPrepared starts it; a track it already holds starts at once.
	 */
	void startPlayback(Intent data)
	{
		if (data.hasExtra(EXTRA_CURRENT_ITEM))
			currentItem = data.getParcelableExtra(EXTRA_CURRENT_ITEM);
		if (data.hasExtra(EXTRA_LOCATION))
			location = data.getStringExtra(EXTRA_LOCATION);
		resetPlayerState();
		// With no Acquired state or no known location the call returns, leaving the status as it
		// was.
		if (playerState != PlayerState.Acquired || location == null)
			return;
		// Example: a PLAY for the prepared location while Paused or Stopped goes straight to
		// onPrepared; while still Preparing it falls through and prepares again.
		if (location.equals(preparedLocation) && playbackStatus != PlaybackStatus.Preparing)
		{
			onPrepared(player);
			return;
		}
		// reset returns the player to its idle state, which setDataSource requires.
		player.reset();
		try
		{
			player.setDataSource(location);
		}
		catch (IOException | RuntimeException e)
		{
			// A location the player rejects becomes a playback error: the status goes to Stopped,
			// the error hook runs, and nothing is prepared.
			failPlayback();
			return;
		}
		setSource(location);
		// Recorded before prepareAsync so a repeated PLAY for this location is recognised, with
		// the Preparing status check deciding whether to reuse it.
		preparedLocation = location;
		setPlaybackStatus(PlaybackStatus.Preparing);
		player.prepareAsync();
	}

	void pausePlayback(boolean keepNotification)
	{
		if (playbackStatus == PlaybackStatus.Playing)
		{
			player.pause();
			setPlaybackStatus(PlaybackStatus.Paused);
			// The progress hook gets the position at the moment of pausing.
			onTrackProgress(getTrackTitle(), player.getCurrentPosition());
			// keepNotification true, as pauseIfPlaying passes, leaves the foreground but keeps the
			// notification showing.
			leaveForeground(keepNotification);
		}
	}

	void skipTrack()
	{
		// Stopped or Preparing does nothing; a skip reports through onPlaybackComplete, the same
		// hook a natural end uses.
		if (playbackStatus == PlaybackStatus.Playing || playbackStatus == PlaybackStatus.Paused)
		{
			player.stop();
			preparedLocation = null;
			setPlaybackStatus(PlaybackStatus.Stopped);
			onPlaybackComplete();
		}
	}

	void stopPlayback()
	{
		if (playbackStatus != PlaybackStatus.Stopped)
		{
			// Progress is recorded before player.stop() runs.
			onTrackProgress(getTrackTitle(), player.getCurrentPosition());
			player.stop();
			preparedLocation = null;
			setPlaybackStatus(PlaybackStatus.Stopped);
			onPlaybackStopped();
		}
		// Runs even when already stopped, so a stop leaves the foreground and removes the
		// notification in every status.
		leaveForeground(false);
	}

	void rewindTrack()
	{
		// Seeking to 0 restarts the track, but only while Playing or Paused.
		if (playerCommands.supports(PlayerCommands.Command.SEEK_TO))
			playerCommands.seekTo(0);
	}

	void setUrl(Intent data)
	{
		// Replaces the location, with null when the extra is absent; the next startPlayback uses
		// it.
		location = data.getStringExtra(EXTRA_LOCATION);
	}

	void pauseIfPlaying()
	{
		pausePlayback(true);
	}

	void playIfPaused(Intent data)
	{
		// Resumes only from Paused; other statuses ignore the intent, including its item and
		// location extras.
		if (playbackStatus == PlaybackStatus.Paused)
			startPlayback(data);
	}
}
