/*
 * Checks what launching the game starts: in landscape the engine is created, started and resumed
 * and billing is bound, while in portrait nothing starts until focus returns in landscape.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class StartTest
{
	@Test public void startsTheEngineInLandscapeAndBindsBilling() throws Exception
	{
		Activity game = Engine.launch().get();

		// The create call carries the activity's absolute files and cache paths, so the expected
		// line is built from the same activity.
		String app = "NativeCreateApp assets " + game.getFilesDir().getAbsolutePath() + " " + game.getCacheDir().getAbsolutePath() + " 160.0 35 44100 512";
		assertEquals(List.of(app, "NativeOnStart", "NativeOnResume"), Engine.received(game));
		assertTrue(shadowOf(game.getApplication()).getBoundServiceConnections().contains(game));
	}

	@Test @Config(qualifiers = "port") public void inPortraitWaitsForFocusInLandscape() throws Exception
	{
		ActivityController<DGKitActivity> controller = Engine.launch();
		Activity game = controller.get();
		controller.windowFocusChanged(true);
		// Focus in portrait creates no view with id 1.
		assertNull(game.findViewById(1));

		RuntimeEnvironment.setQualifiers("land");
		// Switching to landscape and regaining focus creates the DGView and the engine.
		controller.windowFocusChanged(true);
		assertTrue(game.findViewById(1) instanceof DGView);
		assertTrue(Engine.received(game).get(0).startsWith("NativeCreateApp assets " + game.getFilesDir().getAbsolutePath()));
	}
}
