// Stand-in for the Tapjoy SDK (an ad service): the offers are an Intent started with the app id given.
package com.tapjoy.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;

public class TapjoyConnect {
	public static final String ACTION_OFFERS = "com.tapjoy.OFFERS";

	private static TapjoyConnect sInstance;
	private final Context mContext;
	private final String mAppId;

	private TapjoyConnect(Context context, String appId) {
		mContext = context;
		mAppId = appId;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		// secretKey is ignored and nothing contacts Tapjoy, whereas the SDK connects here.
		sInstance = new TapjoyConnect(context, appId);
	}

	public static TapjoyConnect getTapjoyConnectInstance() {
		return sInstance;
	}

	public void showOffers() {
		mContext.startActivity(new Intent(ACTION_OFFERS).putExtra("appId", mAppId)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
