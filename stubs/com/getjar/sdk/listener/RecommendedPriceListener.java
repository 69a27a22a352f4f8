// Stand-in for the GetJar SDK: receives a recommended price.
package com.getjar.sdk.listener;

public interface RecommendedPriceListener {
	void recommendedPriceEvent(long price);
}
