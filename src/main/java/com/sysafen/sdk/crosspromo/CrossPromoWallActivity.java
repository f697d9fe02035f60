/*
 * Shows the more-games wall. It logs an impression on creation, then wires a close button and a
 * CrossPromoWallList whose taps arrive in onAppClicked. The m_bDismissed flag lets only one close
 * or tap act. A tap either launches an installed game or opens the game's store link, rewriting
 * Play and Amazon web links to store-app schemes, and then finishes. Every finish notifies
 * FGLReceiver.onShowMoreGamesDismissed.
 */
package com.sysafen.sdk.crosspromo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.sysafen.adsorb.tracking.ImpressionTracker;
import com.sysafen.sdk.AdsorbEvent;
import com.sysafen.sdk.FGLReceiver;
import com.sysafen.sdk.R;

import org.json.JSONObject;

public class CrossPromoWallActivity extends Activity implements CrossPromoWallListListener
{
	private final static String TAG = "FGLSDK::CrossPromoWallActivity";

	CrossPromoAdView m_view;
	/**
	 * Created in onCreate and passed to each logged event (dismiss, app_open, app_install), so
	 * those events are tied to this wall's impression.
	 */
	ImpressionTracker m_impressionTracker;
	/**
	 * Set by the first close or tap so that a second one does nothing; onAppClicked clears it
	 * again if its action fails.
	 */
	boolean m_bDismissed;
	
	public void onCreate (Bundle savedInstanceState)
	{
		Log.d(TAG,"onCreate");

		try
		{
			int rotation = this.getIntent().getExtras().getInt("rotation");
			this.setRequestedOrientation(rotation);
		}
		catch (Exception e) { }
		
		super.onCreate(savedInstanceState);

		// Logged outside the try, so the impression is recorded even if inflating the layout below
		// fails.
		m_impressionTracker = AdsorbEvent.logImpression(FGLReceiver.getCurrentPlacement(), "more_games_wall");
		
		try
		{
			this.setContentView(R.layout.fgl_moregames_wall);

			ImageView closeButton = (ImageView) findViewById(R.id.fgl_moreGamesWallClose);
			closeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
	        		if (!m_bDismissed)
	        		{
						m_bDismissed = true;
						Log.d(TAG,"dismiss");
						AdsorbEvent.logEvent(m_impressionTracker, "dismiss");
						finish();
	        		}
	            }
			});
			closeButton.setClickable(true);

			// If this view is not a CrossPromoWallList, the cast throws and is caught; the close
			// button is already wired, but taps on games are not handled.
			CrossPromoWallList wall = (CrossPromoWallList) findViewById(R.id.fgl_moreGamesWallList);
			wall.setEventListener(this);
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
			if (m_view != null)
			{
				m_view.finalize();
				m_view = null;
			}

			// Runs on every finish, including after an app tap. Being inside the try means a
			// failure here is logged and super.finish still runs.
			FGLReceiver.onShowMoreGamesDismissed(this);
		}
		catch (Exception e)
		{
			Log.d(TAG,"exception in finish: " + e.toString());
			e.printStackTrace();
		}
		
		super.finish();
	}

	public void onAppClicked(JSONObject app)
	{
		if (!m_bDismissed)
		{
			try
			{
				Log.d(TAG,"onAppClicked");

				boolean amazonBuild = false;
				// Set before any work, so a second tap while the launch is underway is ignored.
				m_bDismissed = true;

				// A missing "packagename" throws here, before anything is logged or launched.
				// The catch below clears m_bDismissed again, so the wall can still be closed.
				String strPackageName = app.getString("packagename");

				// Only the presence of "_installed" matters, not its value.
				if (app.has("_installed"))
				{
					Log.d(TAG,"launch game: " + strPackageName);
					
					PackageManager PM = getPackageManager();
					// getLaunchIntentForPackage returns null when the package has no launch
					// activity; the event is still logged, and the wall finishes without starting
					// anything.
					Intent it = PM.getLaunchIntentForPackage(strPackageName);

					AdsorbEvent.logEvent(m_impressionTracker, "app_open", strPackageName);

					if (it != null)
						startActivity(it);
				}
				else
				{
					Log.d(TAG,"install game: " + strPackageName);

					String strOpenURL = null;
			        String strGoogleHttpsPrefix = "https://play.google.com/store/apps/details?";
			        String strAmazonHttpPrefix = "http://www.amazon.com/gp/mas/dl/android?";
				
					try { 
					
						// Reads the manifest meta-data "fgl.market". Only the exact value "amazon"
						// selects Amazon links, and any lookup failure leaves the Play default.
						ApplicationInfo ai = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
						if (ai.metaData != null)
						{
							String str = ai.metaData.getString("fgl.market");
							if (str != null && str.equals("amazon")) { amazonBuild = true; }
						}
					} catch (Exception e) { }
					
					// An Amazon build without "install_link_amazon" falls back to "install_link".
					// If "install_link" is missing, getString throws, and the outer catch handles
					// it.
					if (amazonBuild && app.has("install_link_amazon"))
					{
						strOpenURL = app.getString("install_link_amazon");
					}
					else
					{
						strOpenURL = app.getString("install_link");
					}

					Log.d(TAG,"install link: " + strOpenURL);
					
					// rewrite link to open in Play Store if it is pointing to Google Play.
					if (strOpenURL.startsWith(strGoogleHttpsPrefix))
					{
						strOpenURL = "market://details?" + strOpenURL.substring(strGoogleHttpsPrefix.length());
						Log.d(TAG,"rewritten as market link: " + strOpenURL);
					}
					else if (strOpenURL.startsWith(strAmazonHttpPrefix))
					{
						strOpenURL = "amzn://apps/android?" + strOpenURL.substring(strAmazonHttpPrefix.length());
						Log.d(TAG,"rewritten as amzn link: " + strOpenURL);
					}

					// The install event and trackInstalledApp both run before startActivity, so
					// both happen even if the launch then throws.
					AdsorbEvent.logEvent(m_impressionTracker, "app_install", strPackageName);

					CrossPromoClient.getInstance().trackInstalledApp(app);
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(strOpenURL));
					// If no activity handles the URI, this throws and the catch logs it, so the
					// wall is not finished but stays open to be closed.
					startActivity(intent);
				}
				
				// Reached only when no step above threw, so a failed tap leaves the wall open.
				finish();
			}
			catch (Exception e)
			{
				Log.d(TAG,"exception in onAppClicked: " + e.toString());
				e.printStackTrace();
				// Clearing the flag lets the user tap another game or close the wall.
				m_bDismissed = false;
			}
		}
	}
}
