/*
 * Runs MusicService under Robolectric as a command-line player and also serves as
 * MusicServiceTest's helper; describe() flattens state, foreground status and the notification
 * into one comparable string.
 */
package com.obvizo.v2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import com.obvizo.v2.core.common.music.MusicService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The start: does the phone's part. Creates MusicService, plays the JSON playlist -Dplaylist through a controller on
 * its token, presses the notification buttons named in -Dpress, and prints the state and notification after each.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {

	/**
	 * Indexed by the PlaybackStateCompat state number, so the order must stay that of those
	 * constants, 0 to 7.
	 */
	private static final String[] STATES = { "NONE", "STOPPED", "PAUSED", "PLAYING", "FAST_FORWARDING", "REWINDING", "BUFFERING", "ERROR" };

	public final MusicService service = Robolectric.setupService(MusicService.class);
	public final MediaControllerCompat controller = new MediaControllerCompat(service, service.getSessionToken());

	@Test
	public void start() throws Exception {
		play(new String(Files.readAllBytes(Paths.get(System.getProperty("playlist", "stubs/playlist.json")))));
		System.out.println("play, as first posted: " + describe(shadowOf(service).getLastForegroundNotification()));
		awaitArt();
		System.out.println("play: " + describe());
		for (String name : System.getProperty("press", "").split(",")) {
			if (!name.isEmpty()) {
				press(name);
				System.out.println(name + ": " + describe());
			}
		}
	}

	/** Hands the service the playlist, as the app's UI does: its tracks as metadata, and the index to play. */
	public void play(String json) throws Exception {
		final JSONArray array = new JSONArray(json);
		final ArrayList<MediaMetadataCompat> tracks = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			final JSONObject track = array.getJSONObject(i);
			tracks.add(new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, track.optString("section", null))
					.putString("__SECTION_ID__", track.optString("section", null))
					.putString("__PLAYLIST_ID__", track.optString("playlist", null))
					.putString("__UNFORMATTED_ID__", track.optString("item", null))
					.putString("__LARGE_THUMBNAIL__", track.optString("thumbnail", null))
					.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, track.optString("title"))
					.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, track.optString("subtitle"))
					.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, track.optString("uri")).build());
		}
		final Bundle extras = new Bundle();
		extras.putParcelableArrayList("playlist", tracks);
		extras.putInt("index", 0);
		// The section id goes as the media id, but the service reads only the extras.
		controller.getTransportControls().playFromMediaId(tracks.get(0).getString("__SECTION_ID__"), extras);
		ShadowLooper.idleMainLooper();
	}

	/** Presses a button: sends the PendingIntent that the notification manager made for it. */
	public void press(String name) throws Exception {
		// With FLAG_NO_CREATE, getBroadcast returns null when the notification never made that
		// intent, so pressing a button that is not shown throws.
		PendingIntent.getBroadcast(service, 100, new Intent("com.obvizo.optimalsupspe." + name).setPackage(service.getPackageName()), PendingIntent.FLAG_NO_CREATE).send();
		ShadowLooper.idleMainLooper();
	}

	/** Gives the album art fetch, which runs off the main thread, time to come back. */
	public void awaitArt() throws InterruptedException {
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
	}

	public Notification notification() {
		return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(103);
	}

	public String describe() {
		return describe(notification());
	}

	public String describe(Notification notification) {
		final String text = "state=" + STATES[controller.getPlaybackState().getState()] + " foreground="
				+ (shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped());
		if (notification == null) {
			return text + " notification=none";
		}
		final ArrayList<CharSequence> actions = new ArrayList<>();
		for (Notification.Action action : notification.actions) {
			actions.add(action.title);
		}
		final Bitmap icon = notification.getLargeIcon().getBitmap();
		return text + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT)
				+ " actions=" + actions + " ongoing=" + ((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0)
				+ " chronometer=" + notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)
				+ " icon=" + icon.getWidth() + "x" + icon.getHeight() + " #" + Integer.toHexString(icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2)) + " link=" + shadowOf(notification.contentIntent).getSavedIntent().getDataString();
	}
}
