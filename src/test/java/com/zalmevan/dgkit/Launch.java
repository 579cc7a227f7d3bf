/*
 * Runs the game once through its whole life, with no assertions: an empty store is bound, the game
 * launches with focus, each surface callback gets a created and a changed surface at the view's
 * size, then every surface is destroyed and the activity is paused, stopped and destroyed.
 */
package com.zalmevan.dgkit;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts the game as Android would, with Robolectric as the host: mvn test -Dtest=Launch */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class Launch
{
	@Test public void start()
	{
		Engine.bindStore(Map.of());
		ActivityController<DGKitActivity> game = Engine.launch().windowFocusChanged(true);

		DGView view = (DGView) game.get().findViewById(1);
		SurfaceHolder holder = new Engine.DeviceSurfaceHolder();
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
		{
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
		}
		// Surfaces are destroyed only after every callback has had its create and change.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) callback.surfaceDestroyed(holder);

		game.pause().stop().destroy();
	}
}
