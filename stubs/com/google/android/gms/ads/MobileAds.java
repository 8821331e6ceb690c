// Stand-in for the mobile ads SDK's MobileAds, an ad service that is not rebuilt here: it starts
// nothing and talks to no network.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	public static void initialize(Context context, String applicationId) {
	}
}
