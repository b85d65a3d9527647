// Stand-in for the Play Store's billing service. Unpaid: nothing owned, every buy cancelled.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.*;

public class PlayStoreBillingService extends IInAppBillingService.Stub {
	// token to { purchase JSON, signature }
	protected final Map<String, String[]> mOwned = new LinkedHashMap<>();

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", 1);
		return bundle;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> data = new ArrayList<>(), signatures = new ArrayList<>();
		for (String[] purchase : mOwned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		// Unlike the real service, this puts no RESPONSE_CODE, so Bundle.getInt reads 0.
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return bundle;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? 0 : 8;
	}
}
