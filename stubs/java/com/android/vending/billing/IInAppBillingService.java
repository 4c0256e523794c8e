// Stand-in for Google Play's in-app billing service interface: the billing service is not rebuilt.
// Where the host hands over no binder of this interface (no store on the device), it answers unpaid:
// an empty purchase list and no buy intent. Only a binder that a test registers answers otherwise.
package com.android.vending.billing;

import java.util.ArrayList;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

	abstract class Stub extends Binder implements IInAppBillingService {

		private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		public static IInAppBillingService asInterface(IBinder obj) {
			IInterface local = obj == null ? null : obj.queryLocalInterface(DESCRIPTOR);
			if (local instanceof IInAppBillingService) {
				return (IInAppBillingService) local;
			}
			return new Unpaid();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}
	}

	final class Unpaid extends Stub {

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle risposta = new Bundle();
			risposta.putInt("RESPONSE_CODE", 0);
			risposta.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			return risposta;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle risposta = new Bundle();
			risposta.putInt("RESPONSE_CODE", 3); // billing non disponibile
			return risposta;
		}
	}
}
