// Stand-in for the GetJar SDK's price localization: the recommended price is the price given.
package com.getjar.sdk;

import com.getjar.sdk.listener.RecommendedPriceListener;

public class Localization {
	public Localization(GetJarContext context) {
	}

	public void getRecommendedPriceAsync(long price, RecommendedPriceListener listener) {
		// Answered before returning, unlike the SDK's asynchronous lookup.
		listener.recommendedPriceEvent(price);
	}
}
