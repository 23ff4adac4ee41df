/*
 * Plays a playlist handed over by a media controller, one MediaPlayer at a time, and mirrors each
 * track's metadata and playback state on a MediaSessionCompat and a notification. Session
 * callbacks and player listeners all work on mPlaylist and mIndex: onPlayFromMediaId replaces
 * them, play() rebuilds the player and prepares it asynchronously, onPrepared starts audio, and
 * onCompletion advances until the last track. setState recomputes the offered actions from the
 * index on every change, so the skip buttons follow the position.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.media.MediaBrowserServiceCompat;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicService extends MediaBrowserServiceCompat implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

	private MediaSessionCompat mSession;
	private MusicNotificationManager mNotificationManager;
	private MediaPlayer mPlayer;

	private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
	/**
	 * Index of the current track in mPlaylist; skip and completion move it only within 0 to
	 * size-1.
	 */
	private int mIndex;

	@Override
	public void onCreate() {
		super.onCreate();
		// A missing settings.json asset or malformed JSON surfaces as an IllegalStateException, so
		// the service fails to create.
		try {
			Settings.load(this);
			getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("media_channel", "Music", NotificationManager.IMPORTANCE_LOW));
			mSession = new MediaSessionCompat(this, "MusicService");
			mSession.setCallback(new MediaSessionCompat.Callback() {
				@Override
				public void onPlayFromMediaId(String mediaId, Bundle extras) {
					// Extras carry a new playlist and start index. Without extras the call
					// resumes: play() prepares the track afresh when ACTION_RESET has dropped the
					// player, and otherwise start() continues the existing player at its current
					// position.
					if (extras != null) {
						mPlaylist = extras.getParcelableArrayList("playlist");
						mIndex = extras.getInt("index");
						play();
					} else if (mPlayer == null) {
						play();
					} else {
						mPlayer.start();
						setState(PlaybackStateCompat.STATE_PLAYING);
						startNotification();
					}
				}

				@Override
				public void onPause() {
					mPlayer.pause();
					setState(PlaybackStateCompat.STATE_PAUSED);
				}

				@Override
				public void onStop() {
					mPlayer.pause();
					setState(PlaybackStateCompat.STATE_STOPPED);
				}

				@Override
				public void onCustomAction(String action, Bundle extras) {
					// Releasing the player makes the next play-from-id without extras prepare the
					// track again from the start instead of resuming.
					if ("ACTION_RESET".equals(action) && mPlayer != null) {
						mPlayer.release();
						mPlayer = null;
						setState(PlaybackStateCompat.STATE_STOPPED);
					}
				}

				@Override
				public void onSkipToNext() {
					if (mIndex < mPlaylist.size() - 1) {
						mIndex++;
						play();
					}
				}

				@Override
				public void onSkipToPrevious() {
					if (mIndex > 0) {
						mIndex--;
						play();
					}
				}
			});
			setSessionToken(mSession.getSessionToken());
			mNotificationManager = new MusicNotificationManager(this);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void startForegroundForMusicService(int id, Notification notification) {
		startForeground(id, notification);
	}

	public void stopForegroundForMusicService(boolean removeNotification) {
		stopForeground(removeNotification);
	}

	private void play() {
		final MediaMetadataCompat track = mPlaylist.get(mIndex);
		if (mPlayer != null) {
			mPlayer.release();
		}
		mPlayer = new MediaPlayer();
		mPlayer.setOnPreparedListener(this);
		mPlayer.setOnCompletionListener(this);
		mSession.setMetadata(track);
		final String url = track.getString("__LARGE_THUMBNAIL__");
		// Art is downloaded only when it is not yet cached. When it arrives, metadata is
		// republished only if the same track object is still current, so a late download never
		// overwrites a newer track.
		if (url != null && AlbumArtCache.getInstance().getBigImage(url) == null) {
			AlbumArtCache.getInstance().fetch(url, () -> {
				if (mPlaylist.get(mIndex) == track) {
					mSession.setMetadata(track);
				}
			});
		}
		setState(PlaybackStateCompat.STATE_BUFFERING);
		startNotification();
		try {
			mPlayer.setDataSource(track.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
			mPlayer.prepareAsync();
		} catch (IOException e) {
			setState(PlaybackStateCompat.STATE_ERROR);
		}
	}

	private void startNotification() {
		final MediaMetadataCompat track = mPlaylist.get(mIndex);
		mNotificationManager.startNotification(track.getString("__SECTION_ID__"), track.getString("__PLAYLIST_ID__"));
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		player.start();
		setState(PlaybackStateCompat.STATE_PLAYING);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		// After the last track the state becomes STOPPED, but the player stays allocated.
		if (mIndex < mPlaylist.size() - 1) {
			mIndex++;
			play();
		} else {
			setState(PlaybackStateCompat.STATE_STOPPED);
		}
	}

	private void setState(int state) {
		// Skip actions are added only when a neighbour exists: with two tracks, index 0 offers
		// next only and index 1 offers previous only.
		long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
		if (mIndex > 0) {
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
		}
		if (mIndex < mPlaylist.size() - 1) {
			actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
		}
		// Position reads 0 while no player exists, such as after ACTION_RESET; playback speed is
		// always 1.
		final long position = mPlayer == null ? 0 : mPlayer.getCurrentPosition();
		mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions).setState(state, position, 1).build());
	}

	@Override
	public void onDestroy() {
		mNotificationManager.stopNotification();
		if (mPlayer != null) {
			mPlayer.release();
		}
		mSession.release();
		super.onDestroy();
	}

	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		// Any client may connect, but the browse tree is empty, so playback is driven only through
		// session calls.
		return new BrowserRoot("root", null);
	}

	@Override
	public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		result.sendResult(new ArrayList<>());
	}
}
