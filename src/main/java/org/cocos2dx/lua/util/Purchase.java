/*
 * Parses one store purchase record, keeping the raw JSON text and the signature exactly as given.
 */
package org.cocos2dx.lua.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	private final String mOriginalJson, mSignature, mOrderId;
	final String mToken;

	public Purchase(String originalJson, String signature) throws JSONException {
		JSONObject json = new JSONObject(originalJson);
		mOriginalJson = originalJson;
		mSignature = signature;
		// A missing orderId does not fail, but a missing purchaseToken throws JSONException, so
		// every Purchase carries the token that consumeAsync sends.
		mOrderId = json.optString("orderId");
		mToken = json.getString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getOrderId() {
		return mOrderId;
	}
}
