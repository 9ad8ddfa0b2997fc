/*
 * Drives SoundboardService through start intents whose actions are ACTION followed by a verb, and
 * checks the fields playerState, player and currentItem, the foreground notification, and the
 * ACTION_STATE_CHANGED broadcasts gathered by states(). Media info for BELL and GONG is registered
 * before each test so that ShadowMediaPlayer can prepare either one. The Interstitial subclass
 * fixes the ad timing and result, which lets the tests record when InterstitialHelperBase runs its
 * action relative to the ad. The last test covers the static state receiver that records the next
 * paused item.
 */
package com.callevio.machidelphinasa7biwadlxij;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    static final String ACTION = "com.callevio.machidelphinasa7biwadlxij.soundboard.action.";
    static final String BELL = "https://audio.example.com/soundboard/bell.mp3";
    static final String GONG = "https://audio.example.com/soundboard/gong.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SystemPart system = new SystemPart();
    private final AudioItem bell = new AudioItem("Bell", "A bell", "bell.mp3", BELL, "audio/mpeg");

    @Before
    public void media() {
        for (String location : new String[] {BELL, GONG}) {
            // A duration of 10000 ms with no preparation delay; the tests later move the position
            // within this range.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location), new ShadowMediaPlayer.MediaInfo(10000, 0));
        }
    }

    /**
     * Sends a bare action with no extras, so the service acts on whatever item and location it
     * already holds.
     */
    private SoundboardService send(String action) {
        system.start(new Intent(action, null, app, SoundboardService.class));
        return service();
    }

    private SoundboardService service() {
        return (SoundboardService) system.services.get(SoundboardService.class.getName()).get();
    }

    /**
     * PLAY carries both the item and its location; a repeated call resends the same bell item.
     */
    private SoundboardService play() {
        system.start(new Intent(ACTION + "PLAY", null, app, SoundboardService.class)
                .putExtra(AudioService.EXTRA_CURRENT_ITEM, bell).putExtra(AudioService.EXTRA_LOCATION, BELL));
        return service();
    }

    /** The states broadcast since the last call, each with its item's title. */
    private List<String> states() {
        List<String> states = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (AudioService.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                AudioItem item = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
                states.add(intent.getStringExtra(AudioService.EXTRA_STATE) + " " + item.title);
            }
        }
        // Clearing after each read means every call returns only the new broadcasts, and some
        // tests call it just to throw away earlier ones.
        shadowOf(app).clearBroadcastIntents();
        return states;
    }

    @Test
    public void playTakesFocusPlaysAndNotifies() {
        SoundboardService service = play();
        assertSame(AudioService.PlayerState.Acquired, service.playerState);
        // A first play is announced as Preparing and then Playing.
        assertEquals(java.util.Arrays.asList("Preparing Bell", "Playing Bell"), states());
        assertSame(ShadowMediaPlayer.State.STARTED, shadowOf(service.player).getState());
        assertEquals("Bell (playing)", shadowOf(service).getLastForegroundNotification().tickerText.toString());

        // Playing the same item again restarts it at 0 and broadcasts only Playing, without a
        // second Preparing.
        shadowOf(service.player).setCurrentPosition(5000);
        play();
        assertEquals(0, service.player.getCurrentPosition());
        assertEquals(java.util.Arrays.asList("Playing Bell"), states());
    }

    @Test
    public void controlsActOnWhatPlays() {
        SoundboardService service = play();
        states();
        send(ACTION + "PAUSE");
        // The second pause request finds nothing playing and sends no broadcast, so exactly one
        // Paused is expected.
        send(ACTION + "PAUSE_IF_PLAYING");
        assertEquals(java.util.Arrays.asList("Paused Bell"), states());
        send(ACTION + "PLAY_IF_PAUSED");
        // Only the first PLAY_IF_PAUSED resumes playback; the second finds the player already
        // playing and is ignored.
        send(ACTION + "PLAY_IF_PAUSED");
        assertEquals(java.util.Arrays.asList("Playing Bell"), states());
        send(ACTION + "PAUSE_IF_PLAYING");
        assertEquals(java.util.Arrays.asList("Paused Bell"), states());

        shadowOf(service.player).setCurrentPosition(4000);
        // REWIND moves the position back to 0 without broadcasting a state, since only SKIP's
        // Stopped follows it.
        send(ACTION + "REWIND");
        assertEquals(0, service.player.getCurrentPosition());
        send(ACTION + "SKIP");
        assertEquals(java.util.Arrays.asList("Stopped Bell"), states());

        // URL only stores a new location; the PLAY that follows, with no extras, plays GONG.
        system.start(new Intent(ACTION + "URL", null, app, SoundboardService.class).putExtra(AudioService.EXTRA_LOCATION, GONG));
        send(ACTION + "PLAY");
        assertEquals(DataSource.toDataSource(GONG), shadowOf(service.player).getDataSource());
        states();
        // Neither a null intent nor an unknown action may broadcast anything.
        service.onStartCommand(null, 0, 99);
        send(ACTION + "UNKNOWN");
        assertTrue(states().isEmpty());

        // STOP stops the player, leaves the foreground state and removes the notification.
        send(ACTION + "STOP");
        assertEquals(java.util.Arrays.asList("Stopped Bell"), states());
        assertSame(ShadowMediaPlayer.State.STOPPED, shadowOf(service.player).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void notificationButtonsSendTheirActionsBack() {
        Notification notification = shadowOf(play()).getLastForegroundNotification();
        states();
        // Finds the notification button titled Pause and feeds its saved intent back into the
        // service.
        for (Notification.Action action : notification.actions) {
            if ("Pause".contentEquals(action.title)) {
                system.start(shadowOf(action.actionIntent).getSavedIntent());
            }
        }
        assertEquals(java.util.Arrays.asList("Paused Bell"), states());
    }

    /** An ad network whose timing and answer the test sets. */
    static final class Interstitial extends InterstitialHelperBase {
        /**
         * state is returned by getState as the action timing, shown is what showAd reports, and
         * events records the order in which the ad and the action happen.
         */
        final int state;
        final boolean shown;
        final List<String> events = new ArrayList<>();

        Interstitial(int state, boolean shown) {
            this.state = state;
            this.shown = shown;
        }

        protected boolean isAvailable(Activity context) {
            return true;
        }

        protected boolean isLoaded() {
            return true;
        }

        protected int getState() {
            return state;
        }

        protected boolean showAd(Activity activity) {
            events.add("ad");
            return shown;
        }

        List<String> show() {
            // A null activity is enough here because isAvailable and showAd ignore it.
            show(null, () -> events.add("action"));
            return events;
        }
    }

    @Test
    public void interstitialRunsTheActionOnceWhereItsTimingSays() {
        // BEFORE_SHOW runs the action before the ad and AFTER_SHOW runs it after. With ON_CLOSE
        // and an ad that was not shown, the action follows at once.
        assertEquals(java.util.Arrays.asList("action", "ad"), new Interstitial(ActionTiming.BEFORE_SHOW, true).show());
        assertEquals(java.util.Arrays.asList("ad", "action"), new Interstitial(ActionTiming.AFTER_SHOW, true).show());
        assertEquals(java.util.Arrays.asList("ad", "action"), new Interstitial(ActionTiming.ON_CLOSE, false).show());

        // With an ad shown, ON_CLOSE ignores the failure and runs the action on the first close
        // only; the second close adds nothing.
        Interstitial onClose = new Interstitial(ActionTiming.ON_CLOSE, true);
        onClose.show();
        onClose.onFailed();
        assertEquals(java.util.Arrays.asList("ad"), onClose.events);
        onClose.onClosed();
        onClose.onClosed();
        assertEquals(java.util.Arrays.asList("ad", "action"), onClose.events);

        // ON_CLOSE_OR_FAIL runs the action on failure, and the close that follows does not run it
        // again.
        Interstitial onFail = new Interstitial(ActionTiming.ON_CLOSE_OR_FAIL, true);
        onFail.show();
        onFail.onFailed();
        onFail.onClosed();
        assertEquals(java.util.Arrays.asList("ad", "action"), onFail.events);
    }

    @Test
    public void stateReceiverKeepsTheNextPausedItemOnly() {
        // Registering twice must still leave a single receiver for the state action.
        InterstitialHelperBase.registerStateReceiver(app);
        InterstitialHelperBase.registerStateReceiver(app);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(AudioService.ACTION_STATE_CHANGED)).size());

        // The static fields are set explicitly, so the test does not depend on values left by
        // earlier code.
        InterstitialHelperBase.currentItem = null;
        InterstitialHelperBase.awaitingCurrentItem = true;
        SoundboardService service = play();
        // The Preparing and Playing broadcasts leave currentItem unset; the Paused broadcast sets
        // it and clears awaitingCurrentItem.
        assertNull(InterstitialHelperBase.currentItem);
        send(ACTION + "PAUSE");
        assertEquals("Bell", InterstitialHelperBase.currentItem.title);
        assertFalse(InterstitialHelperBase.awaitingCurrentItem);

        // With awaitingCurrentItem already cleared, a later pause of a different item leaves the
        // recorded Bell in place.
        service.currentItem = new AudioItem("Gong", null, null, GONG, null);
        send(ACTION + "PLAY_IF_PAUSED");
        send(ACTION + "PAUSE");
        assertEquals("Bell", InterstitialHelperBase.currentItem.title);
        InterstitialHelperBase.unregisterStateReceiver(app);
    }
}
