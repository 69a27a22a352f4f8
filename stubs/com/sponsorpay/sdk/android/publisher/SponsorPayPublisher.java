// Stand-in for the SponsorPay SDK (an ad service): the offer wall is an Intent with the ids given.
package com.sponsorpay.sdk.android.publisher;

import android.content.Context;
import android.content.Intent;

public class SponsorPayPublisher {
	public static final String ACTION_OFFER_WALL = "com.sponsorpay.sdk.android.OFFER_WALL";

	public static Intent getIntentForOfferWallActivity(Context context, String userId,
			boolean shouldStayOpen, String appId) {
		// The SDK's Intent names its offer-wall activity class instead.
		return new Intent(ACTION_OFFER_WALL).putExtra("userId", userId)
				.putExtra("shouldStayOpen", shouldStayOpen).putExtra("appId", appId);
	}
}
