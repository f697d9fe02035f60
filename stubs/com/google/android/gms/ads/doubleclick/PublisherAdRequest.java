// Stand-in for Google Mobile Ads' DFP request (an ad service, not rebuilt).
package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.NetworkExtras;

public class PublisherAdRequest
{
	final NetworkExtras mExtras;

	PublisherAdRequest(NetworkExtras extras)
	{
		mExtras = extras;
	}

	public static class Builder
	{
		private NetworkExtras mExtras;

		public Builder addNetworkExtras(NetworkExtras extras)
		{
			mExtras = extras;
			return this;
		}

		public PublisherAdRequest build()
		{
			return new PublisherAdRequest(mExtras);
		}
	}
}
