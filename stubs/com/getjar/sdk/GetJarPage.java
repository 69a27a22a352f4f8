// Stand-in for the GetJar SDK's purchase page: it shows the product as an Intent and the buyer
// leaves without paying, so the context's receiver gets a CloseResponse. It never sends a purchase.
package com.getjar.sdk;

import android.content.Intent;
import android.os.Bundle;

import com.getjar.sdk.response.CloseResponse;

public class GetJarPage {
	public static final String ACTION_SHOW_PAGE = "com.getjar.sdk.SHOW_PAGE";

	private final GetJarContext mGetJarContext;
	private final Intent mPage = new Intent(ACTION_SHOW_PAGE);

	public GetJarPage(GetJarContext context) {
		mGetJarContext = context;
	}

	public void setProduct(String productId, String name, String description, long price) {
		mPage.putExtra("appId", mGetJarContext.mAppId).putExtra("productId", productId)
				.putExtra("name", name).putExtra("description", description).putExtra("price", price);
	}

	public void showPage() {
		mGetJarContext.mContext.startActivity(new Intent(mPage).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		Bundle answer = new Bundle();
		answer.putSerializable("response", new CloseResponse());
		// The receiver is answered inside showPage; the SDK answers only once the buyer leaves its
		// page.
		mGetJarContext.mReceiver.send(0, answer);
	}
}
