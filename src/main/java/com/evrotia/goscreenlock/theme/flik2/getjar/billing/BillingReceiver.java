/*
 * Handles the two market broadcasts. Signed purchase-state data is checked by Security, and each
 * order is handed to ResponseHandler. A response code is matched to its sent request through
 * BillingService.checkResponseCode.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evrotia.goscreenlock.theme.flik2.getjar.PayId;
import com.evrotia.goscreenlock.theme.flik2.getjar.XmlUtils;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts.PurchaseState;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts.ResponseCode;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 接收市场的广播：请求结果，以及签名的购买状态数据
 */
public class BillingReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Consts.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
			// Security decodes PayId.APP_BILLING_SECURITY_KEY, so XmlUtils.initData is called
			// whenever that key is still null.
			if (PayId.APP_BILLING_SECURITY_KEY == null) {
				XmlUtils.initData(context);
			}
			JSONArray orders = Security.verifyPurchase(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
					intent.getStringExtra(Consts.INAPP_SIGNATURE));
			// A null result from a bad signature or bad JSON skips the loop. Missing fields take
			// opt defaults: purchaseState 0 maps to PURCHASED, and an absent payload gives null.
			for (int i = 0; orders != null && i < orders.length(); i++) {
				JSONObject order = orders.optJSONObject(i);
				ResponseHandler.purchaseResponse(PurchaseState.valueOf(order.optInt("purchaseState")),
						order.optString("productId"), order.optLong("purchaseTime"),
						order.optString("developerPayload", null));
			}
		} else if (Consts.ACTION_RESPONSE_CODE.equals(action)) {
			// A missing response code defaults to RESULT_ERROR's ordinal, and a missing request id
			// becomes -1.
			BillingService.checkResponseCode(intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1),
					ResponseCode.valueOf(intent.getIntExtra(Consts.INAPP_RESPONSE_CODE,
							ResponseCode.RESULT_ERROR.ordinal())));
		}
	}
}
