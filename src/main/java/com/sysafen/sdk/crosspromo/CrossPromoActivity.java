/*
 * Full-screen activity that shows one CrossPromoAdView, built from its intent extras, and relays
 * the view's listener events to the CrossPromoClient singleton. It finishes itself when the view
 * closes or fails, and finish finalizes the view once before the activity goes away.
 */
package com.sysafen.sdk.crosspromo;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;

import org.json.JSONObject;

public class CrossPromoActivity extends Activity implements CrossPromoAdViewListener
{
	private static final String TAG = "FGLSDK::CrossPromoActivity";
	CrossPromoAdView m_view;

	public void onCreate (Bundle savedInstanceState)
	{
		Log.d(TAG,"onCreate");

		// A missing extras bundle throws here and is ignored, which leaves the default
		// orientation.
		try
		{
			int rotation = this.getIntent().getExtras().getInt("rotation");
			this.setRequestedOrientation(rotation);
		}
		catch (Exception e) { }
		
		super.onCreate(savedInstanceState);

		// If building the view fails, the error is only logged, and the activity stays open with
		// no content.
		try
		{
			m_view = new CrossPromoAdView(this,this.getIntent().getExtras(), this);
	
			RelativeLayout l = new RelativeLayout(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
			l.addView(m_view, params);
	
			this.setContentView(l);
		}
		catch (Exception e)
		{
			Log.d(TAG,"exception in onCreate: " + e.toString());
			e.printStackTrace();
		}
	}
	
	public void finish()
	{
		Log.d(TAG,"finish");
		
		try
		{
			// Nulling the view after finalize keeps a second finish call from finalizing it again.
			if (m_view != null)
			{
				m_view.finalize();
				m_view = null;
			}
		}
		catch (Exception e)
		{
			Log.d(TAG,"exception in finish: " + e.toString());
			e.printStackTrace();
		}

		super.finish();
	}
	
	@Override
	public void onViewClosed(CrossPromoAdView adView)
	{
		// The client hears of the close before the activity finishes.
		CrossPromoClient.getInstance().onViewClosed(adView);
		this.finish();
	}
	
	@Override
	public void onAdOpened(CrossPromoAdView adView, JSONObject ad) { CrossPromoClient.getInstance().onAdOpened(adView, ad); }
	
	@Override
	public void onAdClicked(CrossPromoAdView adView, JSONObject ad) { CrossPromoClient.getInstance().onAdClicked(adView, ad); }
	
	@Override
	public void onAdFailed(CrossPromoAdView adView)
	{
		CrossPromoClient.getInstance().onAdFailed(adView);
		finish();
	}
}
