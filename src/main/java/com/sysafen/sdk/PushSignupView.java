/*
 * A full-width popup view that asks the user to opt in or out of push notifications, drawn by
 * scaling a 434-wide layout onto whatever size onMeasure picks. The opt-in flag lives in shared
 * preferences: each tap outside the close box flips it via performClick, and onDraw rereads it
 * every frame to show YES or NO and the happy or sad dragon. Tapping the close box calls dismiss,
 * which removes the view through FGLReceiver. Only then is a changed flag turned into a push
 * register or unregister call, and only when the market metadata is absent or is googleplay.
 */
package com.sysafen.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout.Alignment;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.sysafen.extensions.pushnotifications.FGLPushClientRegister;

public class PushSignupView extends View {
	private final static String TAG = "FGLSDK::PushSignupView";
	/**
	 * Host activity; it supplies resources, metadata, preferences and display metrics, and it is
	 * passed to FGLReceiver and FGLPushClientRegister.
	 */
	Activity		mActivity;
	/**
	 * Current view size from onSizeChanged; getRectForView scales every layout coordinate by
	 * mWidth alone.
	 */
	int				mWidth;
	int				mHeight;
	Bitmap			mSadDragonBitmap;
	Bitmap			mHappyDragonBitmap;
	Bitmap			mPopupBitmap;
	Bitmap			mCloseButtonBitmap;
	Paint			mBackgroundPaint;
	Paint			mImagePaint;
	TextPaint		mNormalTextPaint;
	TextPaint		mLargeTextPaint;
	TextPaint		mToggleTextPaint;
	Typeface		mNormalFont;
	Typeface		mLargeFont;
	/**
	 * Set once by dismiss; afterwards dismiss does nothing and performClick no longer toggles the
	 * preference.
	 */
	boolean			mDismissed;
	boolean			mCloseButtonIsDown;
	/**
	 * Set by performClick and cleared by dismiss, so a register or unregister call is made only if
	 * the user toggled at least once while the view was shown.
	 */
	boolean			mSettingChanged;
	/**
	 * Static, so the genre set through setChannel is shared by every instance and lasts beyond any
	 * single popup.
	 */
	static String	mChannel = 		"puzzle";
	/**
	 * When the pushview_label metadata is present, onDraw uses it in place of the formatted
	 * channel name.
	 */
	String			mLabel = null;
	
	public PushSignupView(Activity a)
	{
		super(a);
		mActivity = a;
		mPopupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.push_popup);
		mHappyDragonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.push_happy);
		mSadDragonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.push_sad);
		mCloseButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.push_close);
		mBackgroundPaint = new Paint();
		mBackgroundPaint.setAntiAlias(true);
		mImagePaint = new Paint();
		mImagePaint.setColor(Color.WHITE);
		mImagePaint.setAntiAlias(true);
		mImagePaint.setFilterBitmap(true);
		mNormalFont = Typeface.defaultFromStyle(Typeface.BOLD);
		mLargeFont = Typeface.defaultFromStyle(Typeface.BOLD);
		mNormalTextPaint = new TextPaint();
		mNormalTextPaint.setColor(0xFF000000);
		mNormalTextPaint.setAntiAlias(true);
		mNormalTextPaint.setTypeface(mNormalFont);
		mLargeTextPaint = new TextPaint();
		mLargeTextPaint.setColor(0xFF000000);
		mLargeTextPaint.setAntiAlias(true);
		mLargeTextPaint.setTypeface(mLargeFont);
		mToggleTextPaint = new TextPaint();
		mToggleTextPaint.setColor(0xFFFFFFFF);
		mToggleTextPaint.setAntiAlias(true);
		mToggleTextPaint.setTypeface(mNormalFont);
		
		// Load any metadata we may need
		String label = null;
		try
		{
			ApplicationInfo ai =  mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), 
					PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
			if (ai.metaData != null)
				label = ai.metaData.getString("fgl.adsorb.pushview_label");
		} catch (Exception e) {
		}
		if (label != null)
			mLabel = label;
	}

	/**
	 * A null channel is ignored and keeps the previous value; "hiddenobject" in any case becomes
	 * "hidden object", which onDraw later shows as "Hidden object".
	 */
	static void setChannel(String channel)
	{
		if (channel != null)
		{
			mChannel = channel;
			if (mChannel.equalsIgnoreCase("hiddenobject"))
				mChannel = "hidden object";
		}
	}
	
	@Override
	public void finalize()
	{
		// Each bitmap is recycled only if it is still live. onDraw checks for null or recycled
		// bitmaps and returns early, so it draws nothing after this runs.
		if (mCloseButtonBitmap != null && !mCloseButtonBitmap.isRecycled())
			mCloseButtonBitmap.recycle();
		if (mSadDragonBitmap != null && !mSadDragonBitmap.isRecycled())
			mSadDragonBitmap.recycle();
		if (mHappyDragonBitmap != null && !mHappyDragonBitmap.isRecycled())
			mHappyDragonBitmap.recycle();
		if (mPopupBitmap != null && !mPopupBitmap.isRecycled())
			mPopupBitmap.recycle();
		
		mCloseButtonBitmap = null;
		mSadDragonBitmap = null;
		mHappyDragonBitmap = null;
		mPopupBitmap = null;
		mBackgroundPaint = null;
		mImagePaint = null;
	}
	
	@SuppressLint("DrawAllocation")
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		try
		{
			int nViewWidth, nViewHeight;
			DisplayMetrics metrics = new DisplayMetrics();
			float fpushViewScale = 1.0f;
			
			try
			{
				ApplicationInfo ai =  mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), 
						PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (ai.metaData != null)
					fpushViewScale = ai.metaData.getFloat("fgl.adsorb.pushview_scale", 1);
			} catch (Exception e) {
			}
			
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// Landscape screens get half the screen width and portrait screens 80 percent, times
			// the optional scale metadata. A 1920x1080 landscape screen gives 960 wide and
			// 960*145/434 = 320 high; a 1080-wide portrait screen gives 864 by 288.
			float fScaleFactor = (metrics.widthPixels > metrics.heightPixels ? 0.5f : 0.8f) * fpushViewScale;
			// Our prototype is 434x145, scale accordingly!
			nViewWidth = (int)(metrics.widthPixels * fScaleFactor);
			nViewHeight = nViewWidth * 145 / 434;
			
			Log.d(TAG, "onMeasure: measure as w=" + nViewWidth + ", h=" + nViewHeight);
			setMeasuredDimension(MeasureSpec.makeMeasureSpec(nViewWidth, MeasureSpec.UNSPECIFIED), 
					MeasureSpec.makeMeasureSpec(nViewHeight, MeasureSpec.UNSPECIFIED));
		} catch (Exception e) {
		}
	}
	
	@Override protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		mWidth = w;
		mHeight = h;
		
		Log.d(TAG, "onSizeChanged: w=" + mWidth + ", h=" + mHeight);
		// The gradient spans exactly the view height, so it has to be rebuilt here whenever the
		// size changes.
		mBackgroundPaint.setShader(new LinearGradient(0, 0, 0, mHeight, 0xCC222222, 0xCC444444, Shader.TileMode.MIRROR));
		
		// Special stuff for the textpaints, autosize the fonts.
		RectF destRect = getRectForView (15, 31, 284, 72);
		String text = "Receive notifications when we release new **GAME_GENRE** games?";
		// Each loop starts one size above 60, drops one pixel per pass and stops at the first size
		// whose wrapped layout fits the rectangle's height. The size it leaves on the paint is
		// what onDraw uses.
		float percent = 61;
		for (boolean bTooBig = true; bTooBig; )
		{
			bTooBig = false;
			percent--;
			mNormalTextPaint.setTextSize(percent);
			StaticLayout layout = new StaticLayout (text, mNormalTextPaint, (int)destRect.width(), Alignment.ALIGN_NORMAL, 1, 0, false);
			if (layout.getHeight() > destRect.height())
				bTooBig = true;
		}

		destRect = getRectForView (15, 76, 284, 108);
		// Sized with MAYBE! so that the one size fits both YES! and NO!, which onDraw draws with
		// the same paint.
		text = "MAYBE!";
		percent = 61;
		for (boolean bTooBig = true; bTooBig; )
		{
			bTooBig = false;
			percent--;
			mLargeTextPaint.setTextSize(percent);
			StaticLayout layout = new StaticLayout (text, mLargeTextPaint, (int)destRect.width(), Alignment.ALIGN_CENTER, 1, 0, false);
			if (layout.getHeight() > destRect.height())
				bTooBig = true;
		}

		destRect = getRectForView (71, 120, 418, 141);
		text = "Tap to toggle";
		percent = 61;
		for (boolean bTooBig = true; bTooBig; )
		{
			bTooBig = false;
			percent--;
			mToggleTextPaint.setTextSize(percent);
			StaticLayout layout = new StaticLayout (text, mToggleTextPaint, (int)destRect.width(), Alignment.ALIGN_OPPOSITE, 1, 0, false);
			if (layout.getHeight() > destRect.height())
				bTooBig = true;
		}
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override public boolean onTouchEvent(MotionEvent event)
	{
		float evx = event.getX();
		float evy = event.getY();
		boolean bInCloseBox = false;
		
		// Determine if we are hitting the close button region.
		int nAreaWidth, nAreaHeight;
		nAreaWidth = nAreaHeight = 0;
		if (mCloseButtonBitmap != null && !mCloseButtonBitmap.isRecycled())
		{
			// The close box hit area runs from this rectangle's left edge to the right edge of the
			// view, and from the top down to its bottom. At mWidth 868 that is x at least 766 and
			// y below 105.
			RectF closeButtonRect = getRectForView (383, 0, 434, 52);
			nAreaWidth = (int)(mWidth - closeButtonRect.left);
			nAreaHeight = (int)(closeButtonRect.bottom);
		}
		if (evx >= (mWidth - nAreaWidth) && evy < nAreaHeight)
			bInCloseBox = true;
		
		// Only down and up actions are handled. The method still returns true for every event, so
		// the view keeps getting the rest of the gesture.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			if (bInCloseBox)
			{
				setCloseButtonState(true);
			}
		}
		if (event.getAction() == MotionEvent.ACTION_UP)
		{
			// The pressed state is cleared on every up action. If the finger lifts inside the
			// close box the view is dismissed; anywhere else the lift counts as a tap that toggles
			// the opt-in.
			setCloseButtonState(false);
			if (bInCloseBox)
			{
				// Close button hit, close ourselves out and roll with it.
				FGLReceiver.userDismissedPushSignupView(true);
				this.dismiss();
			}
			else
			{
				// User tapped the view, good enough!
				performClick();
			}
		}
		return true;
	}
	
	private void setCloseButtonState(boolean bDown)
	{
		// invalidate runs only when the pressed state actually changes, so repeated down events do
		// not trigger repeated redraws.
		if (mCloseButtonIsDown != bDown)
		{
			mCloseButtonIsDown = bDown;
			invalidate();
		}
	}
	
	public void dismiss()
	{
		// The mDismissed guard makes repeated calls harmless; only the first removes the view and
		// commits the setting.
		if (!mDismissed)
		{
			Log.d(TAG, "closed by user");
			mDismissed = true;
			FGLReceiver.removePushSignupView(mActivity);
			
			// Now, check if we toggled the setting and kick off the registration process directly if so.
			if (mSettingChanged)
			{
				Log.d(TAG, "setting changed, commit new opt-in status");
				mSettingChanged = false;
				boolean bUserIsOptedIn = false;
				try {
					SharedPreferences prefs = mActivity.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
					// If the preference cannot be read, the user is treated as opted out, which
					// leads to an unregister call below.
					bUserIsOptedIn = prefs.getBoolean("adsorb_optin_pushnotif", false);
				} catch (Exception e) {
				}
				
				// Only commit the registration change when no market is set or the market is Google Play.
				String strMarket = null;
				try
				{
					ApplicationInfo ai =  mActivity.getPackageManager().getApplicationInfo(mActivity.getPackageName(), 
							PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
					if (ai.metaData != null)
						strMarket = ai.metaData.getString("fgl.market");
				} catch (Exception e) {};
				// A market value other than googleplay leaves the stored preference as it is but
				// skips the register call; no value at all counts as allowed.
				if (strMarket != null && !strMarket.equalsIgnoreCase("googleplay"))
				{
					Log.d(TAG, "ignoring setting change due to market: " + strMarket);
				}
				else if (bUserIsOptedIn)
				{
					Log.d(TAG, "commit setting -- opt user in");
					FGLPushClientRegister.register(mActivity, FGLReceiver.GCM_PUSH_PROJECT_ID);
				}
				else
				{
					Log.d(TAG, "commit setting -- opt user out");
					FGLPushClientRegister.unregister(mActivity, FGLReceiver.GCM_PUSH_PROJECT_ID);
				}
			}
		}
	}
	
	@Override public boolean performClick()
	{
		// Toggling only writes the preference and flags the change; the register or unregister
		// call waits until dismiss.
		if (!mDismissed)
		{
			Log.d(TAG, "toggle opt-in");
			try {
				SharedPreferences prefs = mActivity.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
				boolean bUserIsOptedIn = false;
				
				try {
					bUserIsOptedIn = prefs.getBoolean("adsorb_optin_pushnotif", false);
				} catch (Exception e) {
				}
				
				// Toggle
				mSettingChanged = true;
				if (!bUserIsOptedIn)
					bUserIsOptedIn = true;
				else
					bUserIsOptedIn = false;
				prefs.edit().putBoolean("adsorb_optin_pushnotif", bUserIsOptedIn).commit();
				// Records that the user has answered the prompt at least once, whichever way the
				// flag now points.
				prefs.edit().putBoolean("adsorb_optin_checked", true).commit();
				
				// Triggers onDraw, which rereads the new preference to swap the YES/NO text and
				// the dragon.
				invalidate();
			} catch (Exception e) {
				Log.d(TAG, "exception storing opt-in state: " + e.toString());
				e.printStackTrace();
			}
		}
		return super.performClick();
	}

	// Maps coordinates of the 434-wide prototype layout onto the current view width.
	private RectF getRectForView(float x1, float y1, float x2, float y2)
	{
		// Both axes are scaled by mWidth/434; this matches the height because onMeasure sets the
		// height to width*145/434. The right and bottom edges are inclusive ends. At mWidth 868,
		// (15, 31, 284, 72) maps to left 30, top 62, right 569, bottom 145.
		return new RectF (
			(float)Math.floor((mWidth * x1) / 434.0f), 
			(float)Math.floor((mWidth * y1) / 434.0f),
			(float)Math.floor((mWidth * (x2 + 1)) / 434.0f - 1), 
			(float)Math.floor((mWidth * (y2 + 1)) / 434.0f - 1)
			);
	}
	
	@SuppressLint({"DrawAllocation", "DefaultLocale"})
	@Override protected void onDraw(Canvas canvas)
	{
		// Returns without drawing once finalize has recycled the bitmaps or cleared the paints.
		if (mActivity == null || mPopupBitmap == null || mPopupBitmap.isRecycled()
				|| mHappyDragonBitmap == null || mHappyDragonBitmap.isRecycled()
				|| mSadDragonBitmap == null || mSadDragonBitmap.isRecycled()
				|| mCloseButtonBitmap == null || mCloseButtonBitmap.isRecycled()
				|| mBackgroundPaint == null || mImagePaint == null)
		{
			return;
		}
		
		// The preference is reread on every draw, so the view follows changes made by performClick
		// or by any other code that writes the same key.
		boolean bUserIsOptedIn = false;
		String strGenre = mChannel;
		try
		{
			SharedPreferences prefs = mActivity.getSharedPreferences(FGLReceiver.FGL_PREFERENCES_FILE, Context.MODE_PRIVATE);
			if (prefs.getBoolean("adsorb_optin_pushnotif", false))
				bUserIsOptedIn = true;
		} catch (Exception e) {
		}
		canvas.drawPaint(mBackgroundPaint);
		
		// Draw the rounded rectangle
		canvas.drawBitmap(mPopupBitmap, null, getRectForView (0, 9, 308, 145), mImagePaint);

		// Draw the main please string
		strGenre = strGenre.toLowerCase();
		// Lowercases the channel and then capitalizes its first letter, so "PUZZLE" is shown as
		// "Puzzle".
		strGenre = Character.toUpperCase(strGenre.charAt(0)) + strGenre.substring(1);
		if (mLabel != null)
			strGenre = mLabel;
		RectF pleaTextRect = getRectForView(15, 31, 284, 72);
		String pleaString = "Receive notifications when we release new " + strGenre + " games?";
		// The layout wraps to the rectangle width. canvas.translate then moves it to the
		// rectangle's top-left corner, because StaticLayout always draws starting at the origin.
		StaticLayout pleaLayout = new StaticLayout (pleaString, mNormalTextPaint, (int)pleaTextRect.width(), 
				Alignment.ALIGN_NORMAL, 1, 0, false);
		canvas.save();
		canvas.translate(pleaTextRect.left, pleaTextRect.top);
		pleaLayout.draw(canvas);
		canvas.restore();

		// Draw the yes/no text
		RectF yesNoTextRect = getRectForView(15, 76, 284, 108);
		String yesNoString = "YES!";
		if (!bUserIsOptedIn)
			yesNoString = "NO!";
		StaticLayout yesNoLayout = new StaticLayout (yesNoString, mLargeTextPaint, (int)yesNoTextRect.width(), 
				Alignment.ALIGN_CENTER, 1, 0, false);
		canvas.save();
		canvas.translate(yesNoTextRect.left, yesNoTextRect.top);
		yesNoLayout.draw(canvas);
		canvas.restore();

		// Draw the toggle text
		RectF textRect = getRectForView(71, 120, 418, 141);
		String toggleString = "Tap to toggle";
		StaticLayout toggleLayout = new StaticLayout (toggleString, mToggleTextPaint, (int)textRect.width(), 
				Alignment.ALIGN_OPPOSITE, 1, 0, false);
		canvas.save();
		canvas.translate(textRect.left, textRect.top);
		toggleLayout.draw(canvas);
		canvas.restore();

		// Draw the dragon graphic
		if (bUserIsOptedIn)		
			canvas.drawBitmap(mHappyDragonBitmap, null, getRectForView(320, 4, 405, 121), mImagePaint);
		else
			canvas.drawBitmap(mSadDragonBitmap, null, getRectForView(320, 4, 405, 121), mImagePaint);
		
		// Draw the close button
		canvas.drawBitmap(mCloseButtonBitmap, null, getRectForView(393, 0, 434, 42), mImagePaint);
	}
}
