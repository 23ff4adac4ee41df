/*
 * Keeps downloaded album art bitmaps by URL in one process-wide instance. fetch() downloads on a
 * new thread and posts both the map write and the callback to the main looper, so the map is only
 * written on the main thread. getBigImage returns null for a URL until its fetch has come back.
 */
package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AlbumArtCache {

	private static final AlbumArtCache sInstance = new AlbumArtCache();

	private final Map<String, Bitmap> mBigImages = new HashMap<>();

	public static AlbumArtCache getInstance() {
		return sInstance;
	}

	public Bitmap getBigImage(String url) {
		return mBigImages.get(url);
	}

	/** Downloads and decodes the image off the main thread, then caches it and runs onFetched on the main thread. */
	public void fetch(String url, Runnable onFetched) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(() -> {
			try (InputStream in = new URL(url).openStream()) {
				final Bitmap bitmap = BitmapFactory.decodeStream(in);
				// A stream that does not decode gives no entry and no callback, the same as an IO
				// error.
				if (bitmap != null) {
					handler.post(() -> {
						mBigImages.put(url, bitmap);
						onFetched.run();
					});
				}
			} catch (IOException e) {
				// nothing to show: the notification keeps the track icon
			}
		}).start();
	}
}
