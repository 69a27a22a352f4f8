// Stand-in for the market's billing service (a billing host that can't be had); a run binds it with
// Robolectric's setComponentNameAndServiceForBindService. It answers unpaid: billing is supported, the
// buyer leaves every buy page (RESULT_USER_CANCELED for that request), a restore gives RESULT_OK and
// no orders, and it never sends a purchase state.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class StandInMarket extends IMarketBillingService.Stub {
	public static final String ACTION_BUY_PAGE = "com.android.vending.billing.BUY_PAGE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;

	private final Context mContext;
	private long mNextRequestId = 1;

	public StandInMarket(Context context) {
		mContext = context;
	}

	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			return response;
		}
		long requestId = mNextRequestId++;
		response.putLong("REQUEST_ID", requestId);
		int outcome = RESULT_OK;
		if ("REQUEST_PURCHASE".equals(method)) {
			Intent buyPage = new Intent(ACTION_BUY_PAGE).putExtra("itemId", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext, 0, buyPage, 0));
			outcome = RESULT_USER_CANCELED;
		}
		// The response-code broadcast goes out before this call returns the request id, whereas
		// the market sends it later, once it has processed the request.
		mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.setPackage(request.getString("PACKAGE_NAME"))
				.putExtra("request_id", requestId).putExtra("response_code", outcome));
		return response;
	}
}
