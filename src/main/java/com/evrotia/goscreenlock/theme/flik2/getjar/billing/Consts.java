/*
 * Holds the action names, broadcast extra keys and request/response Bundle keys shared by
 * BillingService, BillingReceiver and Security. Two enums turn the market's integer codes into
 * constants by ordinal position.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar.billing;

/**
 * 应用内付费（市场计费服务第1版）所用的常量
 */
public class Consts {
	/**
	 * 市场对请求的应答码，顺序即市场所用的数值
	 */
	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED, RESULT_SERVICE_UNAVAILABLE, RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE, RESULT_DEVELOPER_ERROR, RESULT_ERROR;

		/**
		 * Maps the integer by ordinal, so the declaration order must not change. Any out-of-range
		 * value, such as -1 or 7, becomes RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			return index < 0 || index >= values.length ? RESULT_ERROR : values[index];
		}
	}

	/**
	 * 订单的购买状态，顺序即市场所用的数值
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED;

		/**
		 * Uses the same ordinal mapping. An unknown state such as 3 becomes CANCELED, so it is
		 * never taken as a purchase.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			return index < 0 || index >= values.length ? CANCELED : values[index];
		}
	}

	/**
	 * BillingService limits its bind to this package through Intent.setPackage.
	 */
	public static final String MARKET_PACKAGE = "com.android.vending";
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
	public static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	public static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

	/** 市场广播中的键 */
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";
	public static final String INAPP_REQUEST_ID = "request_id";
	public static final String INAPP_RESPONSE_CODE = "response_code";

	/** sendBillingRequest的请求与应答中的键 */
	public static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	public static final String BILLING_REQUEST_API_VERSION = "API_VERSION";
	public static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	public static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String BILLING_REQUEST_NONCE = "NONCE";
	public static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";
	public static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
}
