/*
 * Builds and refreshes the media-playback notification for a MusicService, and turns taps on its
 * buttons into transport controls on the service's media session. A MediaControllerCompat bound to
 * the service's session token feeds playback state and metadata to a callback, which reposts the
 * notification when they change. startNotification takes the first snapshot, registers that
 * callback and this receiver, and puts the service in the foreground. stopNotification undoes all
 * of it. Button taps arrive as package-scoped broadcasts, which onReceive maps to pause, play,
 * stop, skip or a custom reset action on the shared controller.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.obvizo.optimalsupspe.R;
import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

public class MusicNotificationManager extends BroadcastReceiver {

	/**
	 * Fixed dark gray, set once and applied as the notification accent color with colorizing
	 * turned on.
	 */
	private final int mNotificationColor;

	private NotificationManagerCompat mNotificationManager;

	/**
	 * All five button intents use request code 100 but different actions, so each is a separate
	 * PendingIntent. FLAG_CANCEL_CURRENT replaces any earlier intent with the same action.
	 */
	private final PendingIntent mPauseIntent;
	private final PendingIntent mStopIntent;
	private final PendingIntent mPlayIntent;
	private final PendingIntent mPreviousIntent;
	private final PendingIntent mNextIntent;

	/**
	 * Single ID used to post, repost and cancel the notification, and also passed to the service's
	 * foreground start.
	 */
	private final int NOTIFICATION_ID = 103;

	private MusicService mMusicService;

	/**
	 * Remembers the token the controller was built from, so updateSessionToken can tell when the
	 * service's session has changed.
	 */
	private MediaSessionCompat.Token mSessionToken;
	private MediaControllerCompat mController;
	private MediaControllerCompat.TransportControls mTransportControls;

	/**
	 * Latest snapshots from the controller. createNotification builds nothing until both are
	 * non-null.
	 */
	private PlaybackStateCompat mPlaybackState;
	private MediaMetadataCompat mMetadata;

	/**
	 * Both are refreshed from metadata in createNotification. The section ID picks the stop
	 * behaviour in onReceive, and the playlist ID lets startNotification detect a playlist change.
	 */
	private String mSectionId;
	private String mPlaylistId;

	/**
	 * Also gates callback registration in updateSessionToken and the timing setup in
	 * setNotificationPlaybackState.
	 */
	private boolean mNotificationDisplayed = false;
	private boolean mIsLiveStream;

	private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat state) {
			mPlaybackState = state;
			// Any state other than stopped or none reposts under the same ID. Stopped or none
			// leaves the foreground with false, unlike stopNotification, which passes true.
			if (state.getState() != PlaybackStateCompat.STATE_STOPPED && state.getState() != PlaybackStateCompat.STATE_NONE) {
				final Notification notification = createNotification();
				if (notification != null) {
					// A null result, meaning metadata or state is still missing, leaves the posted
					// notification as it is.
					mNotificationManager.notify(NOTIFICATION_ID, notification);
				}
			} else {
				mMusicService.stopForegroundForMusicService(false);
			}
		}

		@Override
		public void onMetadataChanged(MediaMetadataCompat metadata) {
			mMetadata = metadata;
			final Notification notification = createNotification();
			if (notification != null) {
				mNotificationManager.notify(NOTIFICATION_ID, notification);
			}
		}

		@Override
		public void onSessionDestroyed() {
			super.onSessionDestroyed();
			// Re-reads the service's token so a new session gets a fresh controller. A
			// RemoteException is swallowed so the callback never throws.
			try {
				updateSessionToken();
			} catch (RemoteException e) {
			}
		}
	};

	public MusicNotificationManager(MusicService service) throws RemoteException {
		mMusicService = service;
		// Resolving the token first gives startNotification a controller to read from. If the
		// service has no session yet, mController stays null.
		updateSessionToken();

		mNotificationColor = Color.DKGRAY;

		mNotificationManager = NotificationManagerCompat.from(service);

		String pkg = mMusicService.getPackageName();
		mPauseIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.optimalsupspe.pause").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
		mPlayIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.optimalsupspe.play").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
		mStopIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.optimalsupspe.stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
		mPreviousIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.optimalsupspe.prev").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
		mNextIntent = PendingIntent.getBroadcast(mMusicService, 100, new Intent("com.obvizo.optimalsupspe.next").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);

		// Clears any notification this app already has posted before the first one is built.
		mNotificationManager.cancelAll();
	}

	public void startNotification(final String id, final String playlistId) {
		if (Settings.getGbsettingsSectionsDisablenotificationplayer(id)) {
			return;
		}

		// Reads state straight from the controller, because on a first start the callback is not
		// yet registered and has delivered nothing.
		mMetadata = mController.getMetadata();
		mPlaybackState = mController.getPlaybackState();

		final Notification notification = createNotification();

		// Registers the callback and receiver only on the first display or when the playlist
		// changed, dropping the earlier ones, so repeated starts add no duplicates.
		if ((!mNotificationDisplayed || !TextUtils.equals(playlistId, mPlaylistId)) && notification != null) {
			if (mNotificationDisplayed) {
				mController.unregisterCallback(mCb);
				mMusicService.unregisterReceiver(this);
			}
			mController.registerCallback(mCb);
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.obvizo.optimalsupspe.next");
			// Both, as later tracks of other sections may show either button.
			filter.addAction("com.obvizo.optimalsupspe.stop");
			filter.addAction("com.obvizo.optimalsupspe.pause");
			filter.addAction("com.obvizo.optimalsupspe.play");
			filter.addAction("com.obvizo.optimalsupspe.prev");
			mMusicService.registerReceiver(this, filter);
		}

		// The service is moved to the foreground on every successful build, even when the callback
		// was already registered.
		if (notification != null) {
			mNotificationDisplayed = true;
			mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
		}
	}

	public void stopNotification() {
		// Does nothing unless a start succeeded or setStarted(true) was called. Clearing the flag
		// first makes a second call a no-op.
		if (mNotificationDisplayed) {
			mNotificationDisplayed = false;
			mController.unregisterCallback(mCb);
			mMusicService.stopForegroundForMusicService(true);
			// The receiver may not be registered, for example after setStarted(true), so the
			// IllegalArgumentException from unregistering is caught; cancel runs before it and is
			// unaffected.
			try {
				mNotificationManager.cancel(NOTIFICATION_ID);
				mMusicService.unregisterReceiver(this);
			} catch (IllegalArgumentException ex) {
				/*
				 * ignore if the receiver is not registered.
				 */
			}
		}
	}

	public void setStarted(boolean started) {
		// Sets the flag without registering anything. With true, a later startNotification on the
		// same playlist skips registration, and one on a new playlist unregisters first.
		mNotificationDisplayed = started;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (action == null) {
			return;
		}
		switch (action) {
		case "com.obvizo.optimalsupspe.pause":
			mTransportControls.pause();
			break;
		case "com.obvizo.optimalsupspe.play":
			// Replays the media ID from the last metadata, so it relies on mMetadata having been
			// set by a start or a metadata callback.
			mTransportControls.playFromMediaId(mMetadata.getDescription().getMediaId(), null);
			break;
		case "com.obvizo.optimalsupspe.stop":
			// Sections configured not to buffer when stopped get the custom "ACTION_RESET" action
			// instead of a plain stop.
			if (Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
				mTransportControls.sendCustomAction("ACTION_RESET", null);
			} else {
				mTransportControls.stop();
			}
			break;
		case "com.obvizo.optimalsupspe.next":
			mTransportControls.skipToNext();
			break;
		case "com.obvizo.optimalsupspe.prev":
			mTransportControls.skipToPrevious();
			break;
		}
	}

	private void updateSessionToken() throws RemoteException {
		MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
		// True when a token appears or changes. For example, null then a token builds a new
		// controller; the same token changes nothing; a token then null unregisters the callback
		// and nulls mSessionToken, but the old mController stays.
		if (mSessionToken == null && freshToken != null || mSessionToken != null && !mSessionToken.equals(freshToken)) {
			if (mController != null) {
				mController.unregisterCallback(mCb);
			}
			mSessionToken = freshToken;
			if (mSessionToken != null) {
				mController = new MediaControllerCompat(mMusicService, mSessionToken);
				mTransportControls = mController.getTransportControls();
				if (mNotificationDisplayed) {
					mController.registerCallback(mCb);
				}
			}
		}
	}

	/**
	 * Tapping the notification opens the splash activity as single-top, with the deep link to the
	 * current item as its data.
	 */
	private PendingIntent createContentIntent(MediaDescriptionCompat description) {
		Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
		openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		openUI.setData(Uri.parse(createInternalLink(description)));
		return PendingIntent.getActivity(mMusicService, 100, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private String createInternalLink(MediaDescriptionCompat description) {
		final String sectionId = description.getMediaId();
		final String articleId = mMetadata.getString("__UNFORMATTED_ID__");
		final String link;
		// If either ID is empty, the link is an empty string instead of a half-filled one.
		if (TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(articleId)) {
			link = "";
		} else {
			// Example: section "s1" and item "a9" give the custom scheme followed by
			// "#!section=s1&item=a9".
			link = String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME + "#!section=%s&item=%s", sectionId, articleId);
		}
		return link;
	}

	private Notification createNotification() {
		// Besides building, this refreshes mSectionId, mPlaylistId and mIsLiveStream, which
		// onReceive, startNotification and addPlayPauseAction read afterwards.
		if (mMetadata == null || mPlaybackState == null) {
			return null;
		}

		mSectionId = mMetadata.getString("__SECTION_ID__");
		mPlaylistId = mMetadata.getString("__PLAYLIST_ID__");
		// String.valueOf turns a missing section ID into the text "null" rather than passing null
		// to Settings.
		mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mMusicService, "media_channel");

		final MediaDescriptionCompat description = mMetadata.getDescription();
		Bitmap art;
		String url = mMetadata.getString("__LARGE_THUMBNAIL__");
		// When a thumbnail URL is present but the cache returns nothing, the generic audio icon is
		// used; with no URL, the app icon is used.
		if (url != null && !url.isEmpty()) {
			art = AlbumArtCache.getInstance().getBigImage(url);
			if (art == null) {
				art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.ic_audiotrack_white_24dp);
			}
		} else {
			art = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
		}

		// The compact view shows only play/pause. It sits at index 1 when a previous button was
		// added before it, otherwise at index 0.
		int playPauseIndex = 0;

		// If skip to previous action is enabled
		if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
			notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp, mMusicService.getString(R.string.label_previous), mPreviousIntent);
			playPauseIndex = 1;
		}

		addPlayPauseAction(notificationBuilder);

		// If skip to next action is enabled
		if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
			notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp, mMusicService.getString(R.string.label_next), mNextIntent);
		}

		notificationBuilder.setColorized(true);

		// The index must match the order of addAction calls above.
		androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(playPauseIndex);

		style.setMediaSession(mSessionToken);

		style.setShowCancelButton(true);
		// The cancel button sends a media-button broadcast to this package, carrying a key-down
		// event with KEYCODE_UNKNOWN.
		style.setCancelButtonIntent(createActionIntent());

		notificationBuilder.setStyle(style);

		notificationBuilder.setColor(mNotificationColor);

		notificationBuilder.setSmallIcon(R.drawable.ic_audiotrack_white_24dp);
		notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
		notificationBuilder.setContentIntent(createContentIntent(description));
		notificationBuilder.setContentTitle(description.getTitle());
		notificationBuilder.setContentText(description.getSubtitle());
		notificationBuilder.setLargeIcon(art);

		// setNotificationPlaybackState may still turn the chronometer off when not playing.
		if (!mIsLiveStream) {
			notificationBuilder.setUsesChronometer(true);
		}

		/*
		 * Update the notification
		 */
		setNotificationPlaybackState(notificationBuilder);

		return notificationBuilder.build();

	}

	private PendingIntent createActionIntent() {
		Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		intent.setPackage(mMusicService.getPackageName());
		intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
		// Request code 0 with no flags, so repeated calls match the same PendingIntent.
		return PendingIntent.getBroadcast(mMusicService, 0, intent, 0);
	}

	/**
	 * Add the specific play/pause action to the notification.
	 */
	private void addPlayPauseAction(NotificationCompat.Builder builder) {
		final String label;
		final int icon;
		final PendingIntent intent;

		// While playing, a live stream shows a stop icon bound to the stop intent (still labelled
		// pause); other streams get pause. Any other state shows play.
		if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
			label = mMusicService.getString(R.string.label_pause);
			if (mIsLiveStream) {
				icon = R.drawable.ic_stop_white_24dp;
				intent = mStopIntent;
			} else {
				icon = R.drawable.ic_pause_white_24dp;
				intent = mPauseIntent;
			}
		} else {
			label = mMusicService.getString(R.string.label_play);
			icon = R.drawable.ic_play_arrow_white_24dp;
			intent = mPlayIntent;
		}
		builder.addAction(new NotificationCompat.Action(icon, label, intent));
	}

	/**
	 * Update the state based on a change on the {@link #mPlaybackState}.
	 * Show or hide the elapsed time depending on the state
	 * and make the notification ongoing while playing.
	 */
	private void setNotificationPlaybackState(NotificationCompat.Builder builder) {
		// On a first start, startNotification builds before setting mNotificationDisplayed, so
		// this branch runs, and the foreground start comes right after.
		if (mPlaybackState == null || !mNotificationDisplayed) {
			mMusicService.stopForegroundForMusicService(false);
			return;
		}

		if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING && mPlaybackState.getPosition() >= 0) {
			// Example: a position of 30000 ms sets the time 30 seconds back, so the chronometer
			// starts at 0:30 and counts up.
			builder.setWhen(System.currentTimeMillis() - mPlaybackState.getPosition());
			builder.setShowWhen(true);
			if (!mIsLiveStream) {
				builder.setUsesChronometer(true);
			}
		} else {
			builder.setWhen(0);
			builder.setShowWhen(false);
			builder.setUsesChronometer(false);
		}

		// Make sure that the notification can be dismissed by the user when we are not playing:
		builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
	}

}
