// Stand-in for Google's AIDL of the Play Store's billing service (API 3).
package com.android.vending.billing;

import android.os.*;

public interface IInAppBillingService extends IInterface {
	int isBillingSupported(int apiVersion, String packageName, String type);

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload);

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken);

	int consumePurchase(int apiVersion, String packageName, String purchaseToken);

	abstract class Stub extends Binder implements IInAppBillingService {
		public Stub() {
			attachInterface(this, "IInAppBillingService");
		}

		/**
		 * Gives null for a remote binder, where a generated AIDL stub returns a proxy.
		 */
		public static IInAppBillingService asInterface(IBinder obj) {
			return (IInAppBillingService) obj.queryLocalInterface("IInAppBillingService");
		}

		public IBinder asBinder() {
			return this;
		}
	}
}
