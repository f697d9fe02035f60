package com.sysafen.identifier;

import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Reads Android system properties through android.os.SystemProperties, which the SDK can only
 * reach by reflection.
 */
public class SystemPropertiesProxy
{
	private static final String TAG = "FGLSDK::SystemPropertiesProxy";

	/**
	 * Returns the property's value, or "" when it is unset or can't be read.
	 */
	public static String get(Context context, String key)
	{
		try
		{
			Class<?> systemProperties = context.getClassLoader().loadClass("android.os.SystemProperties");
			Method get = systemProperties.getMethod("get", String.class);
			// The method is static, so invoke takes no receiver.
			String value = (String) get.invoke(null, key);
			return value != null ? value : "";
		}
		catch (Exception e)
		{
			// Any failure, such as a missing class or refused reflection, yields "" like an unset
			// property rather than an exception.
			Log.d(TAG, "exception reading " + key + ": " + e.toString());
			return "";
		}
	}
}
