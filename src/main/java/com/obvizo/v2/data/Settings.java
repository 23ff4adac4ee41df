/*
 * Loads the "sections" object under "gbsettings" from the settings.json asset into a static field
 * and answers per-section lookups by id. Before load() runs, or for an unknown id, the lookups
 * give null or false.
 */
package com.obvizo.v2.data;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Settings {

	private static JSONObject sSections = new JSONObject();

	public static void load(Context context) throws IOException, JSONException {
		try (InputStream in = context.getAssets().open("settings.json")) {
			// A missing gbsettings or sections key throws JSONException, and the previously loaded
			// sections stay in place.
			sSections = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("gbsettings").getJSONObject("sections");
		}
	}

	public static SettingsConstants.ModuleType getGbsettingsSectionsType(String id) {
		final JSONObject section = sSections.optJSONObject(id);
		// An empty or unknown type string makes valueOf throw IllegalArgumentException.
		return section == null ? null : SettingsConstants.ModuleType.valueOf(section.optString("type"));
	}

	public static boolean getGbsettingsSectionsDisablenotificationplayer(String id) {
		final JSONObject section = sSections.optJSONObject(id);
		return section != null && section.optBoolean("disablenotificationplayer");
	}

	public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String id) {
		final JSONObject section = sSections.optJSONObject(id);
		return section != null && section.optBoolean("livenobufferwhenstopped");
	}
}
