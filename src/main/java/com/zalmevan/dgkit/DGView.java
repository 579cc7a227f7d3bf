/*
 * A surface view that, in landscape, sizes itself to the display, and forwards touchscreen input
 * to native code. onMeasure picks the display-metrics width and the larger of the metrics and real
 * heights, then writes them into the layout params. onTouchEvent reports each pointer's position
 * and its down or up state, keyed by pointer id.
 */
package com.zalmevan.dgkit;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.WindowManager;

public class DGView extends SurfaceView
{
	public int nViewWidth;
	public int nViewHeight;

	public DGView(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The superclass measurement still stands for this pass. The landscape size below only
		// changes the layout params, which apply from the next layout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// we only want our view to be our full resolution in landscape
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
			int screenWidth_DM = displayMetrics.widthPixels;
			int screenHeight_DM = displayMetrics.heightPixels;
			// These stay 0 below Jelly Bean MR1, so the height comparison then keeps the metrics
			// height.
			int screenWidth_REAL = 0;
			int screenHeight_REAL = 0;

			// read the real display size where available
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
				WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
				Display display = windowManager.getDefaultDisplay();
				Point outPoint = new Point();

				display.getRealSize(outPoint);

				screenWidth_REAL = outPoint.x;
				screenHeight_REAL = outPoint.y;
			}

			// DM width, and the greatest height of DM and REAL
			nViewWidth = screenWidth_DM;
			nViewHeight = screenHeight_DM;

			// For example, metrics 1280x720 and real 1280x800 give 1280x800, while real 1280x700
			// gives 1280x720.
			if (screenHeight_REAL > nViewHeight) nViewHeight = screenHeight_REAL;

			System.out.println("DGView: DM " + screenWidth_DM + "x" + screenHeight_DM + ", REAL " + screenWidth_REAL + "x" + screenHeight_REAL + ", OUT " + nViewWidth + "x" + nViewHeight);

			getLayoutParams().width = nViewWidth;
			getLayoutParams().height = nViewHeight;
		}
	}

	public boolean onTouchEvent (MotionEvent event)
	{
		// touchscreen input
		int source = event.getSource();

		// Only events from a touchscreen pointer source are forwarded.
		if ((source & InputDevice.SOURCE_CLASS_POINTER) != 0 && (source & InputDevice.SOURCE_TOUCHSCREEN) != 0)
		{
			int action = event.getActionMasked();

			if (action == MotionEvent.ACTION_MOVE)
			{
		        // Move events carry every active pointer, so each one's position is sent, not just
		        // the one at the action index.
		        for (int i = 0; i < event.getPointerCount(); i++)
		        {
		        	int id = event.getPointerId(i);

		        	if (id != MotionEvent.INVALID_POINTER_ID)
		        	{
		            	NativeSetFingerPosition(id, event.getX(i), event.getY(i));
		        	}
		        }
			}
			else
			{
				// pointer down / up
				int id = event.getPointerId(event.getActionIndex());

				// The position is sent before the down or up state, so the native side knows where
				// the finger touched or lifted.
				NativeSetFingerPosition(id, event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));

				if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_POINTER_DOWN))
				{
					NativeSetFingerDown(id, true);
				}
				else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_POINTER_UP))
				{
					NativeSetFingerDown(id, false);
				}
				else if (action == MotionEvent.ACTION_CANCEL)
				{
					// a cancelled gesture releases every finger that is down
					for (int i = 0; i < event.getPointerCount(); i++) NativeSetFingerDown(event.getPointerId(i), false);
				}
			}
		}

		// Every event is consumed, including ones that are not from a touchscreen, so later events
		// of the gesture keep coming to this view.
		return true;
	}

    public native int NativeGetAllowOverscan();
    public native void NativeSetDeviceInset(int l, int t, int r, int b);
    /**
     * The index argument receives the pointer id from the event, not the pointer's position in the
     * event.
     */
    public native void NativeSetFingerPosition(int index, float x, float y);
    public native void NativeSetFingerDown(int index, boolean down);
}
