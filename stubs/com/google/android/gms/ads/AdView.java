// Stand-in for the mobile ads SDK's AdView, an ad service that is not rebuilt here: an empty
// view that loads no ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	public void setAdSize(AdSize adSize) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void loadAd(AdRequest adRequest) {
	}

	public void setAdListener(AdListener adListener) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
