package com.obvizo.v2.core.common.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.stubs.AudioDevice;
import com.obvizo.v2.stubs.PlayerStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

	private static final String TWO_TRACKS = "[{section: '1', playlist: 'p1', item: '11', title: 'A', subtitle: 'a', uri: 'file:///a'},"
			+ " {section: '1', playlist: 'p1', item: '12', title: 'B', subtitle: 'b', uri: 'file:///b'}]";

	private final PlayerStart mStart = new PlayerStart();

	@Test
	public void playsThePlaylistWithItsNotification() throws Exception {
		mStart.play(TWO_TRACKS);
		assertEquals("state=PLAYING foreground=true title=A text=a actions=[Pause, Next] ongoing=true chronometer=true icon=48x48 link=optimalsupspe://#!section=1&item=11", mStart.describe());
		ShadowLooper.idleMainLooper(AudioDevice.LENGTH, TimeUnit.MILLISECONDS);
		assertEquals("state=PLAYING foreground=true title=B text=b actions=[Previous, Pause] ongoing=true chronometer=true icon=48x48 link=optimalsupspe://#!section=1&item=12", mStart.describe());
		ShadowLooper.idleMainLooper(AudioDevice.LENGTH, TimeUnit.MILLISECONDS);
		assertTrue(mStart.describe().startsWith("state=STOPPED foreground=false title=B"));
	}

	@Test
	public void playsWithoutNotificationWhereTheSectionDisablesIt() throws Exception {
		mStart.play("[{section: '4', playlist: 'p4', item: '41', title: 'A', uri: 'file:///a'}]");
		assertEquals("state=PLAYING foreground=false notification=none", mStart.describe());
	}

	@Test
	public void notificationOpensTheAppAtTheTrack() throws Exception {
		mStart.play(TWO_TRACKS);
		mStart.notification().contentIntent.send();
		final Intent intent = shadowOf(mStart.service.getApplication()).getNextStartedActivity();
		assertEquals(SplashscreenActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("optimalsupspe://#!section=1&item=11", intent.getDataString());
	}

	@Test
	public void serviceEndRemovesTheNotification() throws Exception {
		mStart.play(TWO_TRACKS);
		mStart.service.onDestroy();
		assertEquals(null, mStart.notification());
		assertTrue(shadowOf(mStart.service).isForegroundStopped());
	}

	@Test
	public void missingIdsGiveNoLinkAndNoLiveSection() throws Exception {
		mStart.play("[{playlist: 'p1', item: '11', title: 'A', uri: 'file:///a'}]");
		assertEquals("", shadowOf(mStart.notification().contentIntent).getSavedIntent().getDataString());
		assertTrue(mStart.press("pause"));
		mStart.play("[{section: '1', playlist: 'p2', title: 'A', uri: 'file:///a'}]");
		assertEquals("", shadowOf(mStart.notification().contentIntent).getSavedIntent().getDataString());
	}
}
