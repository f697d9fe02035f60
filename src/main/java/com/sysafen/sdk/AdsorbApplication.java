/*
 * Installs MultiDex as soon as the base context is attached, then starts GoogleAnalyticsManager
 * once the application is created. Each body carries an @Inject annotation placing it at the start
 * or end of an application method, and each ends with InjectionUtils.END_INJECTION().
 */
package com.sysafen.sdk;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.sysafen.sdk.tools.Inject;
import com.sysafen.sdk.tools.InjectionMethod;
import com.sysafen.sdk.tools.InjectionUtils;
import com.sysafen.sdk.tools.InsertionLocation;
import com.sysafen.sdk.tools.TargetClass;

// Application with MultiDex and Google Analytics support
public class AdsorbApplication extends Application {

	private static final String TAG = "FGLSDK::AdsorbApplication";

	@Override
	@Inject(insertion = InsertionLocation.START_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND, targetClass = TargetClass.APPLICATION)
	protected void attachBaseContext(Context base) {
		// super must run first, because MultiDex.install needs the attached base context.
		super.attachBaseContext(base);
		Log.d(TAG, "MultiDex.install");
		MultiDex.install(this);
		InjectionUtils.END_INJECTION();
	}

	@Override
	@Inject(insertion = InsertionLocation.END_OF_METHOD, method = InjectionMethod.INSERT_OR_APPEND, targetClass = TargetClass.APPLICATION)
	public void onCreate() {
		super.onCreate();
		GoogleAnalyticsManager.onCreateStatic(this);
		InjectionUtils.END_INJECTION();
	}
	
}
