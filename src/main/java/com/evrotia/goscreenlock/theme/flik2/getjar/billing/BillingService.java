/*
 * Talks to the market billing service through IMarketBillingService. Each public call builds a
 * BillingRequest, which runs at once when the service is bound; otherwise it binds and queues the
 * request until onServiceConnected drains the queue in order. A request sends a Bundle, passes the
 * immediate reply to onResponse, and is kept in a static map when the reply carries a request id.
 * The later RESPONSE_CODE broadcast then reaches it through checkResponseCode. setContext must be
 * called before any request, since binding and the package name both use the context.
 */
package com.evrotia.goscreenlock.theme.flik2.getjar.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.evrotia.goscreenlock.theme.flik2.getjar.billing.Consts.ResponseCode;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * 与市场计费服务（第1版）通信：绑定服务并发送请求，连接建立前的请求在连接后发出
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";
	/**
	 * 已发出、等待市场以RESPONSE_CODE广播告知结果的请求
	 */
	private static final HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();
	private static final SecureRandom sRandom = new SecureRandom();

	/**
	 * Holds requests made before the service connected, in the order they were made.
	 */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	private IMarketBillingService mService = null;
	private Context mContext = null;

	/**
	 * 一个发往市场的请求
	 */
	abstract class BillingRequest {
		private final String mMethod;

		BillingRequest(String method) {
			mMethod = method;
		}

		/**
		 * @return false 无法绑定市场服务
		 */
		boolean runRequest() {
			// With a connected service the request runs on the calling thread. It returns true
			// even if the remote call then fails.
			if (mService != null) {
				run();
				return true;
			}
			// A successful bind only means a connection is pending, so the request waits in the
			// queue; true here does not mean it was sent.
			if (bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		void run() {
			Bundle request = new Bundle();
			request.putString(Consts.BILLING_REQUEST_METHOD, mMethod);
			request.putInt(Consts.BILLING_REQUEST_API_VERSION, 1);
			request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
			addParams(request);
			try {
				Bundle response = mService.sendBillingRequest(request);
				// A reply without a code, or with a code outside the enum range, becomes
				// RESULT_ERROR.
				ResponseCode responseCode = ResponseCode.valueOf(response.getInt(
						Consts.BILLING_RESPONSE_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal()));
				// Only accepted requests with an id are remembered; for any other request a later
				// broadcast finds nothing to route to.
				if (responseCode == ResponseCode.RESULT_OK && response.containsKey(Consts.BILLING_RESPONSE_REQUEST_ID)) {
					sSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), this);
				}
				onResponse(responseCode, response);
			} catch (RemoteException e) {
				Log.w(TAG, "market billing service died", e);
				// Clearing mService makes the next runRequest bind again instead of using the dead
				// binder. The failed request is not retried.
				mService = null;
			}
		}

		void addParams(Bundle request) {
		}

		/**
		 * sendBillingRequest的即时应答
		 */
		abstract void onResponse(ResponseCode responseCode, Bundle response);

		/**
		 * 市场稍后广播的请求结果
		 */
		void responseCodeReceived(ResponseCode responseCode) {
		}
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super("CHECK_BILLING_SUPPORTED");
		}

		@Override
		void onResponse(ResponseCode responseCode, Bundle response) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String itemId, String developerPayload) {
			super("REQUEST_PURCHASE");
			mProductId = itemId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request) {
			request.putString(Consts.BILLING_REQUEST_ITEM_ID, mProductId);
			if (mDeveloperPayload != null) {
				request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, mDeveloperPayload);
			}
		}

		@Override
		void onResponse(ResponseCode responseCode, Bundle response) {
			// The buy page opens only when the market accepts the request and supplies the
			// PendingIntent. Otherwise the code goes to the observer at once, as if it had been
			// broadcast.
			PendingIntent buyPage = response.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
			if (responseCode == ResponseCode.RESULT_OK && buyPage != null) {
				ResponseHandler.buyPageIntentResponse(buyPage, new Intent());
			} else {
				responseCodeReceived(responseCode);
			}
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super("RESTORE_TRANSACTIONS");
		}

		@Override
		void addParams(Bundle request) {
			request.putLong(Consts.BILLING_REQUEST_NONCE, sRandom.nextLong());
		}

		@Override
		void onResponse(ResponseCode responseCode, Bundle response) {
			// RESULT_OK is not reported here. The observer hears of success only when the
			// RESPONSE_CODE broadcast arrives for the stored id.
			if (responseCode != ResponseCode.RESULT_OK) {
				responseCodeReceived(responseCode);
			}
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String itemId, String developerPayload) {
		return new RequestPurchase(itemId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/**
	 * 市场以RESPONSE_CODE广播告知某个请求的结果
	 */
	static void checkResponseCode(long requestId, ResponseCode responseCode) {
		// remove makes each broadcast act once; unknown or repeated ids are ignored.
		BillingRequest request = sSentRequests.remove(requestId);
		if (request != null) {
			request.responseCodeReceived(responseCode);
		}
	}

	private boolean bindToMarketBillingService() {
		try {
			return mContext.bindService(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION)
					.setPackage(Consts.MARKET_PACKAGE), this,
					Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Log.e(TAG, "cannot bind to the market billing service", e);
			return false;
		}
	}

	public void onServiceConnected(ComponentName name, IBinder service) {
		mService = IMarketBillingService.Stub.asInterface(service);
		// Re-checks mService because a RemoteException in run sets it to null, which leaves the
		// remaining requests queued.
		while (mService != null && !mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().run();
		}
	}

	public void onServiceDisconnected(ComponentName name) {
		mService = null;
	}

	public void unbind() {
		try {
			// unbindService throws IllegalArgumentException for a connection that was never bound.
			// Ignoring it lets unbind be called at any time.
			mContext.unbindService(this);
		} catch (IllegalArgumentException e) {
			// 未曾绑定
		}
		mService = null;
	}
}
