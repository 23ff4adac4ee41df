package com.obvizo.v2.core.common.music.utils;

import android.graphics.Bitmap;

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
}
