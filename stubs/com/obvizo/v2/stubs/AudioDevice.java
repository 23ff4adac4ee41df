/*
 * Installed as the MediaPlayer shadow, so MusicService's players finish after LENGTH of looper
 * time.
 */
package com.obvizo.v2.stubs;

import android.media.MediaPlayer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Stand-in for the phone's audio device: Robolectric's MediaPlayer plays only sources it has media info for, so
 * every source gets a length of three minutes and is prepared at once.
 */
@Implements(MediaPlayer.class)
public class AudioDevice extends ShadowMediaPlayer {

	public static final int LENGTH = 180000;

	@Override
	public void doSetDataSource(DataSource dataSource) {
		setMediaInfoProvider(source -> new MediaInfo(LENGTH, 0));
		super.doSetDataSource(dataSource);
	}
}
