package com.zalmevan.dgkit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.android.vending.billing.PlayStoreStandIn;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's part for the start and the tests: starts the game as Android does, binds billing, reads what the engine received. */
final class Engine
{
	/**
	 * Uses the package's launch intent, so the manifest must declare a launcher activity. setup()
	 * runs create, start and resume.
	 */
	static ActivityController<DGKitActivity> launch()
	{
		Application app = RuntimeEnvironment.getApplication();
		return Robolectric.buildActivity(DGKitActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
	}

	/**
	 * Must match the game's bind intent, with package com.android.vending, or the store is never
	 * bound.
	 */
	static final String BILLING = "com.android.vending.billing.InAppBillingService.BIND";

	/** The host's part: binds the game's billing intent to a store stand-in selling the catalogue. */
	static PlayStoreStandIn bindStore(Map<String, String> catalogue)
	{
		Application app = RuntimeEnvironment.getApplication();
		PlayStoreStandIn store = new PlayStoreStandIn(app, catalogue);
		Intent billing = new Intent(BILLING).setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing, new ComponentName("com.android.vending", "PlayStoreStandIn"), store);
		return store;
	}

	/** The calls that the engine received since the last time this was asked. */
	static List<String> received(Activity game) throws IOException
	{
		File log = new File(game.getFilesDir(), "dgkit.log");
		// No log means the engine received nothing since the last read.
		if (!log.exists()) return List.of();
		List<String> calls = Files.readAllLines(log.toPath());
		// Deleting makes the next read return only later calls.
		log.delete();
		return calls;
	}

	/** A device's surface holder: a real surface, and the fixed size it is asked for. */
	static class DeviceSurfaceHolder extends ShadowSurfaceView.FakeSurfaceHolder
	{
		final Surface surface = new Surface(new SurfaceTexture(false));
		int fixedWidth;
		int fixedHeight;

		@Override public Surface getSurface()
		{
			return surface;
		}

		/**
		 * Records the size instead of resizing, so tests can read what the game asked for.
		 */
		@Override public void setFixedSize(int width, int height)
		{
			fixedWidth = width;
			fixedHeight = height;
		}
	}
}
