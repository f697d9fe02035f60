/*
 * Draws a full-width promotional banner: a vertical gradient, a logo scaled to the full height at
 * the left, a close button at the top-right, and a centered call-to-action in the width left over.
 * onSizeChanged must run before the other methods are useful, since it stores the size and builds
 * the gradient and text size that onDraw and onTouchEvent rely on. A press in the close area shows
 * the pressed image. The release either dismisses through FGLReceiver or goes through
 * performClick, which opens the games wall under this view's own placement name.
 */
package com.sysafen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ActuallyFreeView extends View {

	private static final String TAG = "FGLSDK::ActuallyFreeView";

	private Paint mBackgroundPaint;
	private Paint mLogoPaint;
	private TextPaint mTextPaint;
	private Bitmap mActuallyFreeLogoBitmap;
	private Bitmap mNormalCloseButtonBitmap;
	private Bitmap mDownCloseButtonBitmap;
	private boolean mCloseButtonIsDown;
	private Typeface mFont;
	private int mWidth;
	private int mHeight;
	/**
	 * Set by the first dismiss, so later taps on the close area never ask FGLReceiver to remove
	 * the view again.
	 */
	private boolean mDismissed;
	private Activity mActivity;

	/**
	 * Recycles the logo and drops the paints and typeface; afterwards the null and isRecycled
	 * checks in onDraw skip all drawing.
	 */
	@Override
	public void finalize() {
		mTextPaint = null;
		mLogoPaint = null;
		mBackgroundPaint = null;
		if (mActuallyFreeLogoBitmap != null) {
			mActuallyFreeLogoBitmap.recycle();
			mActuallyFreeLogoBitmap = null;
		}
		mFont = null;
	}

	/**
	 * Decodes all three bitmaps once. onTouchEvent and onDraw divide by the normal close bitmap's
	 * width and height, so that bitmap must decode to a non-empty image.
	 */
	public ActuallyFreeView(Activity activity) {
		super(activity);

		mActivity = activity;

		mActuallyFreeLogoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.actuallyfree);
		mNormalCloseButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fglclosenormal);
		mDownCloseButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.fglclosedown);

		mFont = Typeface.defaultFromStyle(Typeface.BOLD);

		mBackgroundPaint = new Paint();
		mBackgroundPaint.setAntiAlias(true);

		mLogoPaint = new Paint();
		mLogoPaint.setColor(0xffffffff);
		mLogoPaint.setAntiAlias(true);
		mLogoPaint.setFilterBitmap(true);

		mTextPaint = new TextPaint();
		mTextPaint.setColor(0xff000000);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTypeface(mFont);
	}

	/**
	 * The gradient spans exactly from y=0 to the view height, so its first color sits on the top
	 * edge and its last on the bottom edge.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		mWidth = w;
		mHeight = h;
		Log.d(TAG, "onSizeChanged: w=" + mWidth + ", h=" + mHeight);

		// Linear gradient vertical from 0xff37b6f1 to 0xffffffff
		mBackgroundPaint.setShader(new LinearGradient(0, 0, 0, mHeight, 0xff37b6f1, 0xffffffff, Shader.TileMode.MIRROR));

		// Set basic text size
		int nDesiredTextHeight = mHeight / 4;
		// Text size is a quarter of the height, capped at 100 px: a 300-pixel-high view gets 75, a
		// 600-pixel-high view gets 100.
		if (nDesiredTextHeight > 100) {
			nDesiredTextHeight = 100;
		}
		mTextPaint.setTextSize(nDesiredTextHeight);
	}

	/**
	 * Returns true for every event, so the view keeps receiving the gesture through ACTION_UP.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Here we capture the tap and decide whether it's worth capturing or not
		float eventX = event.getX();
		float eventY = event.getY();
		int nCloseButtonWidth = 0;
		int nCloseButtonHeight = 0;
		// Hit-test geometry mirrors onDraw, scaled against a 1920-pixel reference. For example, a
		// 1280-wide landscape view gives a 86-pixel button and an 66-pixel margin.
		int nCloseMargin = 0;
		boolean bHitClose = false;
		// Landscape views scale the button from the width, all others from the height, and the
		// other side follows the bitmap's aspect ratio.
		if (mWidth > mHeight) {
			nCloseButtonWidth = (mWidth * 130) / 1920;
			nCloseButtonHeight = nCloseButtonWidth * mNormalCloseButtonBitmap.getHeight() / mNormalCloseButtonBitmap.getWidth();
			nCloseMargin = (mWidth * 100) / 1920;
		}
		else {
			nCloseButtonHeight = (mHeight * 130) / 1920;
			nCloseButtonWidth = nCloseButtonHeight * mNormalCloseButtonBitmap.getWidth() / mNormalCloseButtonBitmap.getHeight();
			nCloseMargin = (mHeight * 100) / 1920;
		}
		// The hit area is the drawn button widened by the margin to the left and below, so taps
		// near the corner also count.
		if (eventX >= (float)(mWidth - nCloseButtonWidth - nCloseMargin) && eventY < (float)(nCloseButtonHeight + nCloseMargin)) {
			bHitClose = true;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN && bHitClose) {
			setCloseButtonState(true);
		}
		// Any release clears the pressed image, and only the release position decides: pressing
		// the button and lifting outside it calls performClick instead of dismissing.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			setCloseButtonState(false);
			if (!bHitClose) {
				this.performClick();
			}
			else {
				dismiss();
			}

		}

		return true;
	}

	private void setCloseButtonState(boolean bDown) {
		if (mCloseButtonIsDown != bDown) {
			mCloseButtonIsDown = bDown;
			invalidate();
		}
	}

	private void dismiss() {
		if (!mDismissed) {
			Log.d(TAG, "closed by user");
			mDismissed = true;
			FGLReceiver.removeActuallyFreeView(mActivity);
		}
	}

	/**
	 * Switches the current placement to this view's name just for the showActuallyFreeGames call,
	 * then puts the caller's placement back.
	 */
	@Override
	public boolean performClick() {
		Log.d(TAG, "tap registered");
		// Load Actually Free Games wall
		String previousPlacement = FGLReceiver.getCurrentPlacement();
		FGLReceiver.setCurrentPlacement("actuallyfreegames_view");
		FGLReceiver.showActuallyFreeGames(getContext());
		FGLReceiver.setCurrentPlacement(previousPlacement);
		return super.performClick();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		// Check that resources loaded okay. If not, we won't draw anything
		if (mBackgroundPaint != null && mLogoPaint != null && mTextPaint != null && mActuallyFreeLogoBitmap != null && !mActuallyFreeLogoBitmap.isRecycled() && mFont != null) {

			// Draw the background
			canvas.drawPaint(mBackgroundPaint);

			// Draw the logo
			int nLogoWidth = (mActuallyFreeLogoBitmap.getWidth() * mHeight) / mActuallyFreeLogoBitmap.getHeight();
			// The logo fills the full height and keeps its aspect ratio: a 200x100 bitmap in a
			// 150-high view is drawn 300 wide.
			canvas.drawBitmap(mActuallyFreeLogoBitmap, null, new RectF(0, 0, nLogoWidth, mHeight), mLogoPaint);

			// Draw the close button
			int nCloseButtonWidth = 0;
			int nCloseButtonHeight = 0;
			if (mWidth > mHeight) {
				nCloseButtonWidth = (mWidth * 130) / 1920;
				nCloseButtonHeight = nCloseButtonWidth * mNormalCloseButtonBitmap.getHeight() / mNormalCloseButtonBitmap.getWidth();
			}
			else {
				nCloseButtonHeight = (mHeight * 130) / 1920;
				nCloseButtonWidth = nCloseButtonHeight * mNormalCloseButtonBitmap.getWidth() / mNormalCloseButtonBitmap.getHeight();
			}

			if (mCloseButtonIsDown) {
				// Unlike the touch hit area, the drawn button sits flush in the top-right corner
				// with no margin.
				canvas.drawBitmap(mDownCloseButtonBitmap, null, new RectF(mWidth - nCloseButtonWidth, 0, mWidth, nCloseButtonHeight), mLogoPaint);
			}
			else {
				canvas.drawBitmap(mNormalCloseButtonBitmap, null, new RectF(mWidth - nCloseButtonWidth, 0, mWidth, nCloseButtonHeight), mLogoPaint);
			}

			// Prepare the text for drawing : force it to fit in the remaining space and center it
			StaticLayout sl = new StaticLayout("Tap for more Actually Free Games!", mTextPaint, mWidth - nLogoWidth, Layout.Alignment.ALIGN_CENTER, 1.f, 1.f, false);
			int nTextHeight = sl.getHeight();
			canvas.save();
			canvas.translate(nLogoWidth, (mHeight - nTextHeight) / 2);
			sl.draw(canvas);
			canvas.restore();
		}

	}

}
