/*
 * Keeps one static registered observer and routes every market result to it. Each public method
 * wraps its callback in a Call; post reads the observer under the class lock and queues the call
 * on that observer's Handler. Results that arrive while no observer is registered are dropped, not
 * stored.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar.billing;

import android.app.PendingIntent;
import android.content.Intent;

import com.evrotia.goscreenlock.theme.flik2.getjar.billing.BillingService.RequestPurchase;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.BillingService.RestoreTransactions;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts.PurchaseState;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts.ResponseCode;

/**
 * 把市场的应答转交给已注册的观察者（在观察者的Handler上）
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		// A new registration replaces any earlier observer instead of adding to it.
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Only the observer that is currently registered can clear the slot. A late unregister
		// from a replaced observer leaves the new one in place.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	/**
	 * 对观察者的一次回调
	 */
	private interface Call {
		void on(PurchaseObserver observer);
	}

	/**
	 * 在已注册观察者的Handler上执行回调
	 */
	private static void post(final Call call) {
		final PurchaseObserver observer;
		synchronized (ResponseHandler.class) {
			// Only the read is locked. The callback runs later on the Handler with the observer
			// captured here, even if that observer has been unregistered by then.
			observer = sPurchaseObserver;
		}
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					call.on(observer);
				}
			});
		}
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		post(new Call() {
			public void on(PurchaseObserver observer) {
				observer.onBillingSupported(supported);
			}
		});
	}

	public static void buyPageIntentResponse(final PendingIntent pendingIntent, final Intent intent) {
		post(new Call() {
			public void on(PurchaseObserver observer) {
				observer.startBuyPageActivity(pendingIntent, intent);
			}
		});
	}

	/**
	 * 一个签名已验证的订单
	 */
	public static void purchaseResponse(final PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		post(new Call() {
			public void on(PurchaseObserver observer) {
				observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
			}
		});
	}

	public static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		post(new Call() {
			public void on(PurchaseObserver observer) {
				observer.onRequestPurchaseResponse(request, responseCode);
			}
		});
	}

	public static void responseCodeReceived(final RestoreTransactions request,
			final ResponseCode responseCode) {
		post(new Call() {
			public void on(PurchaseObserver observer) {
				observer.onRestoreTransactionsResponse(request, responseCode);
			}
		});
	}
}
