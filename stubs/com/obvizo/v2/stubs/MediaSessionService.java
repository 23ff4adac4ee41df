/*
 * Shadows for the framework session classes under MediaSessionCompat, paired through a static map
 * keyed by the session token's binder.
 */
package com.obvizo.v2.stubs;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for the system's media session service, an empty proxy in Robolectric: routes a session's metadata to the
 * controllers of its token, and their transport controls to the session's callback.
 */
public class MediaSessionService {

	private static final Map<Object, Session> SESSIONS = new HashMap<>();

	@Implements(MediaSession.class)
	public static class Session {
		@RealObject
		private MediaSession mSession;
		private final List<Controller> mControllers = new ArrayList<>();
		private MediaSession.Callback mCallback;
		private Handler mHandler;

		@Implementation
		protected void setCallback(MediaSession.Callback callback, Handler handler) {
			mCallback = callback;
			mHandler = handler;
			// A session is registered only once a callback is set; a controller built before then
			// gets no metadata.
			SESSIONS.put(mSession.getSessionToken().getBinder(), this);
		}

		@Implementation
		protected void setMetadata(MediaMetadata metadata) {
			for (Controller controller : mControllers) {
				controller.executeOnMetadataChanged(metadata);
			}
		}
	}

	@Implements(MediaController.class)
	public static class Controller extends ShadowMediaController {
		@Override
		@Implementation
		protected void __constructor__(Context context, MediaSession.Token token) {
			super.__constructor__(context, token);
			final Session session = SESSIONS.get(token.getBinder());
			if (session != null) {
				session.mControllers.add(this);
			}
		}
	}

	@Implements(MediaController.TransportControls.class)
	public static class Controls {
		@RealObject
		private MediaController.TransportControls mControls;

		private void send(Consumer<MediaSession.Callback> call) {
			final MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
			final Session session = SESSIONS.get(controller.getSessionToken().getBinder());
			if (session != null && session.mCallback != null) {
				// Calls run later on the session's handler, so callers idle the looper afterwards.
				session.mHandler.post(() -> call.accept(session.mCallback));
			}
		}

		@Implementation
		protected void pause() {
			send(MediaSession.Callback::onPause);
		}

		@Implementation
		protected void stop() {
			send(MediaSession.Callback::onStop);
		}

		@Implementation
		protected void skipToNext() {
			send(MediaSession.Callback::onSkipToNext);
		}

		@Implementation
		protected void skipToPrevious() {
			send(MediaSession.Callback::onSkipToPrevious);
		}

		@Implementation
		protected void playFromMediaId(String mediaId, Bundle extras) {
			send(callback -> callback.onPlayFromMediaId(mediaId, extras));
		}

		@Implementation
		protected void sendCustomAction(String action, Bundle args) {
			send(callback -> callback.onCustomAction(action, args));
		}
	}
}
