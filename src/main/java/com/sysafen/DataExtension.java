/*
 * Exposes a static call that returns the String Fudi.get produces for a given Android Context.
 */
package com.sysafen;

import android.content.Context;

import com.sysafen.data.Fudi;

public class DataExtension
{
	public static String getFudi(Context context)
	{
		return Fudi.get(context);
	}
}
