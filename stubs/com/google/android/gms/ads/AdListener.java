// Stand-in for the mobile ads SDK's AdListener, an ad service that is not rebuilt here: the
// callbacks the app overrides, for a failed load and a loaded ad.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLoaded() {
	}
}
