/*
 * Full-screen image view that loads a portrait or landscape bitmap from resources to match its
 * current size, stretches the bitmap to fill the view, and sorts each tap into a close hit or a
 * click. onSizeChanged picks the orientation and decodes the bitmap. onTouchEvent scales the close
 * rectangle from bitmap pixels to view pixels and tests the tap against it. When the finger lifts,
 * the view either calls the listener's onClicked through performClick or its onDismissed through
 * dismiss. Once the view is dismissed, later touches are consumed and ignored.
 */
package com.sysafen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class FGLImageView extends View
{
    private static final String TAG = "FGLSDK::FGLImageView";

    private enum Orientation
    {
        NONE,
        LANDSCAPE,
        PORTRAIT
    };

    private Activity m_activity;
    private Bitmap m_bitmap;
    private Paint m_paint;

    private FGLImageViewListener m_listener;
    /**
     * Close-button bounds are given in the pixel coordinates of the matching bitmap, not of the
     * view, and are scaled on each touch.
     */
    private Rect m_portraitCloseRect;
    private Rect m_landscapeCloseRect;

    private Orientation m_curOrientation = Orientation.NONE;
    private int m_portraitResourceId;
    private int m_landscapeResourceId;
    private int m_curWidth;
    private int m_curHeight;
    /**
     * dismiss sets this flag once; after that, touches do nothing and onDismissed is not sent
     * again.
     */
    private boolean m_dismissed;

    public static interface FGLImageViewListener
    {
        public void onClicked(FGLImageView imageView, Activity activity);
        public void onDismissed(FGLImageView imageView, Activity activity);
    }

    public FGLImageView(Activity activity, int portraitResourceId, int landscapeResourceId, Rect portraitCloseRect, Rect landscapeCloseRect, FGLImageViewListener listener)
    {
        super(activity);

        m_activity = activity;
        m_portraitResourceId = portraitResourceId;
        m_landscapeResourceId = landscapeResourceId;
        m_portraitCloseRect = portraitCloseRect;
        m_landscapeCloseRect = landscapeCloseRect;
        m_listener = listener;

        m_paint = new Paint();
        m_paint.setColor(Color.WHITE);
        m_paint.setAntiAlias(true);
        m_paint.setFilterBitmap(true);

        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void finalize()
    {
        if (m_bitmap != null) {
            m_bitmap.recycle();
            m_bitmap = null;
        }

        m_paint = null;
    }

    /**
     * The flag check ensures the dismissal is reported only once, even if the user taps close
     * repeatedly.
     */
    private void dismiss()
    {
        if (!m_dismissed)
        {
            Log.d(TAG, "closed by user");
            m_dismissed = true;
            if (m_listener != null) {
                m_listener.onDismissed(this, m_activity);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        Log.d(TAG, "onSizeChanged: " + w + " x " + h);

        m_curWidth = w;
        m_curHeight = h;

        // A view wider than it is tall selects landscape, and a square or taller view selects
        // portrait. The bitmap is decoded only when the orientation changes, and the old bitmap is
        // recycled first to free its pixels before the new decode.
        if (w > h)
        {
            if (m_curOrientation != Orientation.LANDSCAPE)
            {
                if (m_bitmap != null) {
                    m_bitmap.recycle();
                    m_bitmap = null;
                }

                Log.d(TAG, "switch to landscape view");
                m_curOrientation = Orientation.LANDSCAPE;
                m_bitmap = BitmapFactory.decodeResource(getResources(), m_landscapeResourceId);
            }
        }

        else if (m_curOrientation != Orientation.PORTRAIT)
        {
            if (m_bitmap != null) {
                m_bitmap.recycle();
                m_bitmap = null;
            }

            Log.d(TAG, "switch to portrait view");
            m_curOrientation = Orientation.PORTRAIT;
            m_bitmap = BitmapFactory.decodeResource(getResources(), m_portraitResourceId);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        final float x = event.getX();
        final float y = event.getY();

        boolean bHitClose = false;

        // Touches are ignored until a bitmap of non-zero size is loaded and the view has been
        // measured, which also keeps the divisions below from dividing by zero.
        if (!m_dismissed && m_bitmap != null && m_bitmap.getWidth() > 0 && m_bitmap.getHeight() > 0 && m_curWidth > 0 && m_curHeight > 0)
        {
            // The tap tolerance scales with view width at 100 px per 1920 px of width; for
            // example, 540 * 100 / 1920 = 28 px. A floor of 10 px is applied below.
            int margin = m_curWidth * 100 / 1920;
            Rect rect;
            if (m_curOrientation == Orientation.PORTRAIT) {
                // A copy is taken so the scaling below does not overwrite the stored rectangle.
                rect = new Rect(m_portraitCloseRect);
            } else {
                rect = new Rect(m_landscapeCloseRect);
            }

            if (margin < 10) {margin = 10;}

            Log.d(TAG, "close rect in image space is " + rect + " for orientation " + m_curOrientation);
            Log.d(TAG, "image width=" + m_bitmap.getWidth() + ", height=" + m_bitmap.getHeight());
            Log.d(TAG, "margin is " + margin);

            // Maps bitmap pixels to view pixels with integer math; for example, a left edge of 900
            // in a 1080-wide bitmap shown in a 540-wide view becomes 900 * 540 / 1080 = 450. Width
            // and height scale separately because onDraw stretches the image without keeping its
            // aspect ratio.
            rect.left = rect.left * m_curWidth / m_bitmap.getWidth();
            rect.top = rect.top * m_curHeight / m_bitmap.getHeight();
            rect.right = rect.right * m_curWidth / m_bitmap.getWidth();
            rect.bottom = rect.bottom * m_curHeight / m_bitmap.getHeight();

            Log.d(TAG, "tapped at x=" + x + ", y=" + y + ", close rect in screen space is " + rect);

            // The rectangle is grown by the margin on every side; the left and top edges are
            // inclusive, and the right and bottom edges are exclusive.
            if (x >= rect.left - margin && y >= rect.top - margin && x < rect.right + margin && y < rect.bottom + margin) {
                bHitClose = true;
                Log.d(TAG, "tapped the close button");
            } else {
                Log.d(TAG, "tapped the call to action image");
            }

            // The hit test runs on every event, but only the lift acts, so a press followed by a
            // drag is judged by where the finger leaves the screen.
            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                if (!bHitClose)
                {
                    performClick();
                }

                else
                {
                    // user dismissed
                    dismiss();
                }
            }
        }

        // Consuming every event keeps the view receiving the rest of the gesture, including
        // ACTION_UP.
        return true;
    }

    @Override
    public boolean performClick() {
        Log.d(TAG, "tap registered");
        // The listener is notified before super.performClick, so any OnClickListener and the
        // accessibility click event follow the listener call.
        if (m_listener != null) {
            m_listener.onClicked(this, m_activity);
        }

        return super.performClick();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (m_bitmap != null)
        {
            // A null source rectangle draws the whole bitmap, stretched to the view's size.
            canvas.drawBitmap(m_bitmap, null, new RectF(0, 0, m_curWidth, m_curHeight), m_paint);
        }
    }
}
