/*
 * Drives DGKitActivity and its DGView in landscape through Robolectric and checks what reaches the
 * engine by reading Engine.received, which returns the calls logged since the last read and then
 * deletes the log. Each test starts from a launched activity whose start-up calls are already
 * drained, so its expected list holds only the calls its own steps cause. Lifecycle, surface, key,
 * touch, layout, screen, URL and banner handling are each checked in turn.
 */
package com.zalmevan.dgkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class DisplayAndInputTest
{
	/**
	 * The system UI flags the game is expected to set again on regaining focus or being given a
	 * resolution; the tests clear them to 0 first, so finding them again proves they were set
	 * anew.
	 */
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	private ActivityController<DGKitActivity> controller;
	private DGKitActivity game;
	private DGView view;

	@Before public void launch() throws Exception
	{
		controller = Engine.launch();
		game = controller.get();
		// The game's view is looked up by id 1.
		view = (DGView) game.findViewById(1);
		// Drains the start-up calls, so each test compares only what its own steps add.
		Engine.received(game);
	}

	@Test public void lifecycleReachesTheEngine() throws Exception
	{
		view.setSystemUiVisibility(0);
		controller.windowFocusChanged(true);
		assertEquals(IMMERSIVE, view.getSystemUiVisibility());

		// Ending the activity must reach the engine as pause, stop and destroy, after the focus
		// call above, and must leave the activity, which is itself the service connection,
		// unbound.
		controller.pause().stop().destroy();
		assertEquals(List.of("NativeOnFocus true", "NativeOnPause", "NativeOnStop", "NativeOnDestroy"), Engine.received(game));
		assertTrue(shadowOf(game.getApplication()).getUnboundServiceConnections().contains(game));
	}

	@Test public void surfaceGoesToTheEngineAtItsResolution() throws Exception
	{
		// Takes the first callback registered on the view's surface holder and feeds it a holder
		// that records the fixed size it is asked for.
		SurfaceHolder.Callback callback = shadowOf(view).getFakeSurfaceHolder().getCallbacks().iterator().next();
		Engine.DeviceSurfaceHolder holder = new Engine.DeviceSurfaceHolder();
		// A 470 by 320 surface doesn't match the engine's resolution, so the holder is asked for a
		// fixed 1280 by 720 instead.
		callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 470, 320);
		assertEquals(1280, holder.fixedWidth);
		assertEquals(720, holder.fixedHeight);
		callback.surfaceChanged(holder, PixelFormat.RGBA_8888, 1280, 720);
		callback.surfaceDestroyed(holder);
		// Across both changes and the destroy, the engine gets the surface, asks for its
		// resolution once, and gets null when the surface goes.
		assertEquals(List.of("NativeSetSurface surface", "NativeGetAppResolutionW", "NativeGetAppResolutionH", "NativeSetSurface null"), Engine.received(game));
	}

	@Test public void keysAndBackReachTheEngine() throws Exception
	{
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// A DPAD_CENTER down from device 1 reaches the engine as key code 96, while plain
		// KEYCODE_A arrives as its own code 29 for both down and up.
		game.dispatchKeyEvent(fromDevice(KeyEvent.KEYCODE_DPAD_CENTER));
		// MENU from a device is consumed, since dispatch returns true, yet no call for it appears
		// in the list.
		assertTrue(game.dispatchKeyEvent(fromDevice(KeyEvent.KEYCODE_MENU)));
		game.onBackPressed();
		assertEquals(List.of("NativeOnKeyDown 29", "NativeOnKeyUp 29", "NativeOnKeyDown 96", "NativeOnBackPressed"), Engine.received(game));
	}

	private static KeyEvent fromDevice(int keyCode)
	{
		// Key down with device id 1, and repeat count, meta state and scan code 0; the tests use
		// it for keys that come from an input device.
		return new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 1, 0);
	}

	@Test public void touchesReachTheEngine() throws Exception
	{
		// The pointer index shifted into place: 1 << 8 = 256, so ORing it into POINTER_DOWN or
		// POINTER_UP names the second pointer, id 6.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_UP, 11, 21));
		// Engine fingers are the pointer ids: a down sends position, then down true; a move sends
		// every pointer's position; a pointer or final up sends the lifted pointer's position,
		// then down false, which is why 6 at 31, 41 appears twice.
		assertEquals(List.of("NativeSetFingerPosition 5 10.0 20.0", "NativeSetFingerDown 5 true",
				"NativeSetFingerPosition 6 30.0 40.0", "NativeSetFingerDown 6 true",
				"NativeSetFingerPosition 5 11.0 21.0", "NativeSetFingerPosition 6 31.0 41.0",
				"NativeSetFingerPosition 6 31.0 41.0", "NativeSetFingerDown 6 false",
				"NativeSetFingerPosition 5 11.0 21.0", "NativeSetFingerDown 5 false"), Engine.received(game));

		// a cancelled gesture lifts every finger that is down
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		// Cancel with two fingers down: whatever else it sends, it must end by lifting both.
		view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 12, 22, 32, 42));
		List<String> received = Engine.received(game);
		assertEquals(List.of("NativeSetFingerDown 5 false", "NativeSetFingerDown 6 false"), received.subList(received.size() - 2, received.size()));
	}

	/** A touchscreen event whose pointers, with ids 5, 6, ..., stand at the given x, y pairs. */
	private static MotionEvent touch(int action, float... xy)
	{
		// Two floats per pointer; integer division drops an odd trailing value, and an empty array
		// gives zero pointers.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++)
		{
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = 5 + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Touchscreen source with x and y precision 1; times, meta state, button state, device id,
		// edge flags and flags are all 0.
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	@Test public void viewTakesTheDisplayWidthAndTheLargerHeight()
	{
		DisplayMetrics metrics = game.getResources().getDisplayMetrics();
		// The real display is made 80 pixels taller than the metrics report; the view must take
		// the taller real height with the metrics width.
		shadowOf(game.getWindowManager().getDefaultDisplay()).setRealHeight(metrics.heightPixels + 80);
		// The layout parameters are checked after a measure pass.
		view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		assertEquals(metrics.widthPixels, view.getLayoutParams().width);
		assertEquals(metrics.heightPixels + 80, view.getLayoutParams().height);
	}

	@Test public void engineSetsResolutionScreenSaverAndOpensUrls() throws Exception
	{
		view.setSystemUiVisibility(0);
		game.setResolution(1280, 720);
		game.disableScreenSaver(true);
		// Both calls take effect only once the main looper runs the work they post.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(IMMERSIVE, view.getSystemUiVisibility());
		assertTrue(view.getKeepScreenOn());
		// A surface change at the resolution already set, sent to the activity itself, produces no
		// engine call.
		game.surfaceChanged(new Engine.DeviceSurfaceHolder(), PixelFormat.RGBA_8888, 1280, 720);
		assertEquals(List.of(), Engine.received(game));

		game.disableScreenSaver(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view.getKeepScreenOn());

		// Opening a URL starts a VIEW intent carrying that URI as its data.
		game.openUrl("https://example.com/kicknfly");
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(Uri.parse("https://example.com/kicknfly"), opened.getData());
	}

	@Test public void bannerHasNoAdAndKeepsItsPlace() throws Exception
	{
		// A banner is requested at width 320; the test then adds the banner view as id 2 at 320 by
		// 50, plus another child that must stay at the origin.
		game.requestBanner(320, "banner");
		View banner = new View(game);
		banner.setId(2);
		View content = new View(game);
		((DGLayout) view.getParent()).addView(banner, new ViewGroup.LayoutParams(320, 50));
		((DGLayout) view.getParent()).addView(content, new ViewGroup.LayoutParams(100, 100));

		// Showing the banner places it at 10, 20 once the looper runs; the engine first hears a
		// status of zeros and later the banner's 320 by 50 size.
		game.setBannerPos(10, 20, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10, banner.getLeft());
		assertEquals(20, banner.getTop());
		assertEquals(0, content.getLeft());
		assertEquals(0, content.getTop());
		assertEquals(View.VISIBLE, banner.getVisibility());
		List<String> received = Engine.received(game);
		assertEquals("NativeSetAdStatus 0 0 0", received.get(0));
		assertTrue(received.contains("NativeSetAdStatus 0 320 50"));

		// Hiding the banner sets it GONE.
		game.setBannerPos(10, 20, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());
	}
}
