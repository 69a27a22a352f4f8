/*
 * Base class the UI extends to hear billing results. ResponseHandler queues each callback through
 * post on the observer's Handler, so the abstract methods run on that Handler's thread.
 * startBuyPageActivity launches the market's PendingIntent with the observer's Activity as the
 * sending context.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.evrotia.goscreenlock.theme.flik2.getjar.billing.BillingService.RequestPurchase;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.BillingService.RestoreTransactions;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts.PurchaseState;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts.ResponseCode;

/**
 * 应用内付费结果的观察者，所有回调都在构造时给出的Handler上执行
 */
public abstract class PurchaseObserver {
	private final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	/**
	 * ResponseHandler.purchaseResponse always passes a quantity of 1.
	 */
	public abstract void onPurchaseStateChange(PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(RequestPurchase request, ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(RestoreTransactions request,
			ResponseCode responseCode);

	/**
	 * 从观察者的Activity打开市场的购买页面
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			// A cancelled PendingIntent is only logged; the observer gets no callback for it.
			pendingIntent.send(mActivity, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			Log.e("BillingService", "buy page canceled", e);
		}
	}

	void post(Runnable runnable) {
		mHandler.post(runnable);
	}
}
