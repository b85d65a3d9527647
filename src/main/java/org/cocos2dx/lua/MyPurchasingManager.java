/*
 * Holds the Amazon user id and marketplace, and turns Amazon receipts into calls to the script
 * layer.
 */
package org.cocos2dx.lua;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.*;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MyPurchasingManager {
	private final Cocos2dxActivity mActivity;
	String mUserId, mMarketplace;

	public MyPurchasingManager(Cocos2dxActivity activity) {
		mActivity = activity;
	}

	public void setAmazonUserId(String userId, String marketplace) {
		mUserId = userId;
		mMarketplace = marketplace;
	}

	public void handleReceipt(Receipt receipt, UserData userData) {
		// A cancelled receipt is dropped: nothing reaches Lua and no fulfillment is sent.
		if (receipt.isCanceled()) return;
		// The Lua call is queued on the GL thread, with the Amazon user id in the signature slot
		// and the receipt id as the order id; the fulfillment below is sent without waiting for
		// it.
		mActivity.runOnGLThread(() -> JniBridgeCtrl.sendIapString(receipt.toJSON().toString(), userData.getUserId(), receipt.getReceiptId()));
		PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
	}
}
