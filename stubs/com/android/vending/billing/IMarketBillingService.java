// Stand-in for the market's in-app billing binder interface, version 1 (the market is a billing host
// that can't be had): one call, sendBillingRequest. Proxy carries it to a market in another process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {
	Bundle sendBillingRequest(Bundle request) throws RemoteException;

	/**
	 * Unlike an AIDL-generated Stub, this one has no onTransact, so a Proxy call sent into it is
	 * never unpacked into sendBillingRequest; only local calls reach it.
	 */
	abstract class Stub extends Binder implements IMarketBillingService {
		static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IMarketBillingService asInterface(IBinder binder) {
			if (binder == null) {
				return null;
			}
			IInterface local = binder.queryLocalInterface(DESCRIPTOR);
			return local instanceof IMarketBillingService ? (IMarketBillingService) local : new Proxy(binder);
		}

		public IBinder asBinder() {
			return this;
		}
	}

	class Proxy implements IMarketBillingService {
		private final IBinder mRemote;

		Proxy(IBinder remote) {
			mRemote = remote;
		}

		public IBinder asBinder() {
			return mRemote;
		}

		public Bundle sendBillingRequest(Bundle request) throws RemoteException {
			Parcel data = Parcel.obtain();
			Parcel reply = Parcel.obtain();
			try {
				data.writeInterfaceToken(Stub.DESCRIPTOR);
				data.writeInt(1);
				request.writeToParcel(data, 0);
				mRemote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
				reply.readException();
				return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
			} finally {
				reply.recycle();
				data.recycle();
			}
		}
	}
}
