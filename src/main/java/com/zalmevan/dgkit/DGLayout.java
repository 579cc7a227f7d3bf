/*
 * A view group that places a banner child, identified by view id 2, at a position set from
 * outside, and reports banner status and size through NativeSetAdStatus. setBannerPos stores the
 * position and visibility, then schedules a layout pass. onMeasure applies the visibility and
 * records the banner's measured size, sending it on when non-zero. onLayout places the banner at
 * the stored position and every other child at the origin. setBannerStatus stores the status, and
 * for states with no ad it clears the size and hides the banner.
 */
package com.zalmevan.dgkit;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

class DGLayout extends ViewGroup
{
    public DGLayout(Context context)
    {
        super(context);
    }

    /**
     * Status codes held in eBannerStatus. NO_AD, ERROR and AD_FLUSHED each reset the banner size
     * to zero in setBannerStatus.
     */
    final int ADSTATUS_NO_AD = 0;
    final int ADSTATUS_AD_LOADED = 1;
    final int ADSTATUS_ERROR = 2;
    final int ADSTATUS_AD_FLUSHED = 3;
    final int ADSTATUS_VIDEO_PLAYING = 4;
    final int ADSTATUS_VIDEO_SUCCESSFULLY_SHOWN = 5;

    /**
     * Until setBannerPos is called, the banner is laid out at -1000,-1000.
     */
    private int nBannerPosX = -1000;
    private int nBannerPosY = -1000;
    private int nBannerWidth;
    private int nBannerHeight;
    private boolean bBannerVisible = false;
    private int eBannerStatus;

    public void setBannerPos(int px, int py, boolean visible)
    {
        nBannerPosX = px;
        nBannerPosY = py;
        bBannerVisible = visible;

        // requestLayout is posted to the view's message queue rather than called directly, so the
        // new position and visibility take effect on a later measure and layout pass run on the UI
        // thread.
        post(new Runnable()
           {
               @Override
               public void run()
               {
                   requestLayout();
               }
          });
    }

    public void setBannerStatus(int status)
    {
        eBannerStatus = status;

        // For example, status ERROR sets width and height to 0, so the native side receives (2, 0,
        // 0).
        if ((status == ADSTATUS_NO_AD) || (status == ADSTATUS_ERROR) || (status == ADSTATUS_AD_FLUSHED))
        {
            // no ad shown: reset size and visibility
            nBannerWidth = 0;
            nBannerHeight = 0;
            bBannerVisible = false;
        }

        // For the other statuses, the size sent is whatever onMeasure last recorded, which is 0x0
        // if no pass has run since a reset.
        NativeSetAdStatus(status, nBannerWidth, nBannerHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int count = getChildCount();
        int maxWidth = 0;
        int maxHeight = 0;

        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            int childID = child.getId();

            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();

            if (width > maxWidth) maxWidth = width;
            if (height > maxHeight) maxHeight = height;

            // Only the child with id 2 is treated as the banner. Its size and visibility are
            // refreshed on every measure pass.
            if (childID == 2)
            {
                nBannerWidth = width;
                nBannerHeight = height;

                // show or hide the banner as requested
                if (bBannerVisible) child.setVisibility(View.VISIBLE);
                else child.setVisibility(View.GONE);

                // and let the native code know about the new size
                if ((nBannerWidth > 0) && (nBannerHeight > 0))
                {
                    // This is sent on every measure pass with a non-zero banner size, not only
                    // when the size changes.
                    NativeSetAdStatus(eBannerStatus, nBannerWidth, nBannerHeight);
                }
            }
        }

        // The group asks for the largest child width and height, clamped by the parent's measure
        // specs.
        setMeasuredDimension(resolveSize(maxWidth, widthMeasureSpec), resolveSize(maxHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int count = getChildCount();

        for (int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            int childID = child.getId();
            int nX = 0;
            // Children other than the banner are placed at 0,0 with their measured size.
            int nY = 0;

            if (childID == 2)
            {
                nX = nBannerPosX;
                nY = nBannerPosY;
            }

            // only relayout a child whose position or size has changed
            int cw = child.getMeasuredWidth();
            int ch = child.getMeasuredHeight();

            if ((child.getLeft() != nX) || (child.getTop() != nY) || (child.getWidth() != cw) || (child.getHeight() != ch)) // position and size checks
            {
                child.layout(nX, nY, cw + nX, ch + nY);
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas)
    {
    }

    /**
     * Native callback receiving the status code and the banner size in pixels.
     */
    public native void NativeSetAdStatus(int status, int width, int height);
}
