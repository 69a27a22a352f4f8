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
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	private static synchronized PurchaseObserver observer() {
		return sPurchaseObserver;
	}

	public static void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	public static void buyPageIntentResponse(final PendingIntent pendingIntent, final Intent intent) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.startBuyPageActivity(pendingIntent, intent);
				}
			});
		}
	}

	/**
	 * 一个签名已验证的订单
	 */
	public static void purchaseResponse(final PurchaseState purchaseState, final String productId,
			final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(purchaseState, productId, 1, purchaseTime,
							developerPayload);
				}
			});
		}
	}

	public static void responseCodeReceived(final RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	public static void responseCodeReceived(final RestoreTransactions request,
			final ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}
}
