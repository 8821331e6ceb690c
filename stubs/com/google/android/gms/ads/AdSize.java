// Stand-in for the mobile ads SDK's AdSize, an ad service that is not rebuilt here: a plain
// banner size.
package com.google.android.gms.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
