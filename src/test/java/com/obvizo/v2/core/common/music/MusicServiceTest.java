/*
 * Drives MusicService under Robolectric through PlayerStart and checks playback state, foreground
 * status and the notification, compared as describe() strings. Each test plays a JSON playlist,
 * then idles the main looper, presses notification buttons by their broadcast action, or destroys
 * the service. AudioDevice makes every track last three minutes, so idling for three minutes
 * finishes one track. The tests rely on the settings.json sections: 2 and 3 are live, 3 drops its
 * buffer on stop, and 4 disables the notification.
 */
package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvizo.optimalsupspe.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.stubs.PlayerStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	/**
	 * Both tracks share section 1 and playlist p1; only A has a subtitle, so B's notification text
	 * is empty.
	 */
	private static final String TWO_TRACKS = "[{section: '1', playlist: 'p1', item: '11', title: 'A', subtitle: 'a', uri: 'file:///a'},"
			+ " {section: '1', playlist: 'p1', item: '12', title: 'B', uri: 'file:///b'}]";

	private final PlayerStart mStart = new PlayerStart();

	@Test
	public void playsThePlaylistWithItsNotification() throws Exception {
		mStart.play(TWO_TRACKS);
		assertEquals("state=PLAYING foreground=true title=A text=a actions=[Pause, Next] ongoing=true chronometer=true icon=48x48 #ff1976d2 link=optimalsupspe://#!section=1&item=11", mStart.describe());
		// Three minutes of idling completes A, and onCompletion moves on to B, whose actions lose
		// Next and gain Previous.
		ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
		assertTrue(mStart.describe().startsWith("state=PLAYING foreground=true title=B text= actions=[Previous, Pause]"));
		// B is the last track, so its completion gives STOPPED and the service leaves the
		// foreground.
		ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
		assertTrue(mStart.describe().startsWith("state=STOPPED foreground=false title=B"));
	}

	@Test
	public void playsWithoutNotificationWhereTheSectionDisablesIt() throws Exception {
		mStart.play("[{section: '4', playlist: 'p4', uri: 'file:///a'}]");
		// Playback still runs, but the section 4 setting leaves no notification and no foreground.
		assertEquals("state=PLAYING foreground=false notification=none", mStart.describe());
	}

	@Test
	public void notificationOpensTheAppAtTheTrack() throws Exception {
		mStart.play(TWO_TRACKS);
		// Sending the content intent must start the splash activity with the first track's deep
		// link.
		mStart.notification().contentIntent.send();
		final Intent intent = shadowOf(mStart.service.getApplication()).getNextStartedActivity();
		assertEquals(SplashscreenActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("optimalsupspe://#!section=1&item=11", intent.getDataString());
	}

	@Test
	public void serviceEndRemovesTheNotification() throws Exception {
		mStart.play(TWO_TRACKS);
		mStart.service.onDestroy();
		assertNull(mStart.notification());
		assertTrue(shadowOf(mStart.service).isForegroundStopped());
	}

	@Test
	public void missingIdsGiveNoLinkAndNoLiveSection() throws Exception {
		// A missing section id or a missing item id each leaves the link empty.
		mStart.play("[{playlist: 'p1', item: '11', uri: 'file:///a'}]");
		assertTrue(mStart.describe().endsWith("chronometer=true icon=48x48 #ff1976d2 link="));
		mStart.play("[{section: '1', uri: 'file:///a'}]");
		assertTrue(mStart.describe().endsWith(" link="));
	}

	@Test
	public void otherPlaylistIdKeepsOneButtonReceiver() throws Exception {
		mStart.play(TWO_TRACKS);
		((MusicNotificationManager) ReflectionHelpers.getField(mStart.service, "mNotificationManager")).startNotification("1", "p2");
		assertEquals(1, shadowOf(mStart.service.getApplication()).getRegisteredReceivers().size());
	}

	@Test
	public void pauseAndPlayFromTheNotification() throws Exception {
		mStart.play(TWO_TRACKS);
		mStart.press("pause");
		// Pause keeps the service in the foreground but makes the notification not ongoing and
		// swaps Pause for Play.
		assertTrue(mStart.describe().startsWith("state=PAUSED foreground=true title=A text=a actions=[Play, Next] ongoing=false"));
		mStart.press("play");
		assertTrue(mStart.describe().startsWith("state=PLAYING foreground=true title=A text=a actions=[Pause, Next] ongoing=true"));
	}

	@Test
	public void nextAndPreviousFromTheNotification() throws Exception {
		mStart.play(TWO_TRACKS);
		mStart.press("next");
		assertTrue(mStart.describe().startsWith("state=PLAYING foreground=true title=B"));
		mStart.press("prev");
		assertTrue(mStart.describe().startsWith("state=PLAYING foreground=true title=A"));
	}

	@Test
	public void stopFromTheNotificationOfALiveSection() throws Exception {
		mStart.play("[{section: '2', playlist: 'p2', title: 'R', uri: 'file:///live'}]");
		assertEquals(R.drawable.ic_stop_white_24dp, mStart.notification().actions[0].getIcon().getResId());
		mStart.press("stop");
		// Stop takes a live section out of the foreground and hides the chronometer.
		assertTrue(mStart.describe().startsWith("state=STOPPED foreground=false title=R text= actions=[Pause] ongoing=true chronometer=false"));
	}

	@Test
	public void liveStopKeepsTheStreamUnlessItsSectionHasNoBuffer() throws Exception {
		for (String section : new String[] { "2", "3" }) {
			mStart.play("[{section: '" + section + "', playlist: 'p', uri: 'file:///live'}]");
			ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
			mStart.press("stop");
			mStart.press("play");
			// One minute of idling reaches 60000 ms. After stop and then play, section 2 resumes
			// there while section 3 starts again at 0.
			assertEquals(section.equals("2") ? 60000 : 0, mStart.controller.getPlaybackState().getPosition());
		}
	}

	@Test
	public void showsTheTrackIconThenTheFetchedArt() throws Exception {
		mStart.play("[{section: '1', playlist: 'p1', thumbnail: 'file:stubs/art.png', uri: 'file:///a'}]");
		// The first posted notification shows the 24x24 track icon; the fetched 48x48 art appears
		// only after awaitArt.
		assertTrue(mStart.describe(shadowOf(mStart.service).getLastForegroundNotification()).contains(" icon=24x24 #ffff9800 "));
		mStart.awaitArt();
		assertTrue(mStart.describe().contains(" icon=48x48 #ffe91e63 "));
	}

	@Test
	public void artThatFailsToLoadLeavesTheTrackIcon() throws Exception {
		mStart.play("[{section: '1', playlist: 'p1', thumbnail: 'file:stubs/none.png', uri: 'file:///a'}]");
		mStart.awaitArt();
		// When the thumbnail cannot be read or decoded, fetch never calls back and the track icon
		// stays.
		assertTrue(mStart.describe().contains(" icon=24x24 #ffff9800 "));
	}
}
