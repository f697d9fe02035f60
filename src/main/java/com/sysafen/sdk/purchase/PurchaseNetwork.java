/*
 * Callbacks a revenue-tracking backend implements; the manager keys backends by name() and calls
 * these from background tasks with an advertising id.
 */
package com.sysafen.sdk.purchase;

import android.content.Context;

public interface PurchaseNetwork
{
	public String name();

	public void onFirstLaunch(Context context, String advertisingId);
	
	public void reportAdIncome(Context context, String advertisingId, String productPrice);

	public void reportPurchase(Context context, String advertisingId, String productName, String productPrice);
}
