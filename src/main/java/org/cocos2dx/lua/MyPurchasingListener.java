/*
 * Receives the asynchronous callbacks of the purchasing service and turns them into game events. A
 * successful purchase is reported to the script as BuyStatus(true) on the GL thread, and its
 * receipt is handed to MyPurchasingManager. Every other purchase status reports BuyStatus(false)
 * and posts to AppActivity.mBuyFailedHandler. User-data responses keep the manager's user id and
 * marketplace current, and purchase-update responses replay every receipt through the same
 * handleReceipt path, paging until none remain.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.os.Message;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MyPurchasingListener implements PurchasingListener {

	private static String TAG = "MyPurchasingListener";
	/**
	 * Cached from the last successful user-data response; a failed response clears the manager's
	 * copy but not these fields.
	 */
	private String currentUserId = null;
	private String currentMarketplace = null;
	/**
	 * Shared manager that receives user ids and receipts; this class only routes responses to it.
	 */
	private final MyPurchasingManager iapManager;
	private Activity actMyActivity;
	
	public MyPurchasingListener(MyPurchasingManager iapManager,
			Activity myActivity) {
		this.actMyActivity = myActivity;
		this.iapManager = iapManager;		
	}

	@Override
	public void onProductDataResponse(ProductDataResponse response) {

		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		switch (status) {
		
		
		case SUCCESSFUL:
	
			final Set<String> unavailableSkus  = response.getUnavailableSkus();
			
			for (final String s : unavailableSkus) {
				
			}

			final Map<String, Product> products = response.getProductData();
			for (final String key : products.keySet()) {
				final Product product = products.get(key);
				
			}
			
			break;
			
			
		case FAILED:
			break;
		}

	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {

		// The request id and user id are read only for the log line below.
		final String requestId = response.getRequestId().toString();
		final String userId = response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();
		
		MyLog.d(TAG, "onPurchaseResponse: requestId (" + requestId
				+ ") userId (" + userId
				+ ") purchaseRequestStatus ("
				+ status + ")");

		switch (status) {
		
		case SUCCESSFUL:

			final Receipt receipt = response.getReceipt();
			MyLog.d(TAG, "===============jni!!!!!!!!!!!!==========Consumption successful1");

			((Cocos2dxActivity)actMyActivity).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					JniBridgeCtrl.BuyStatus(true);
				}
			});
			MyLog.d(TAG, "===============jni!!!!!!!!!!!!==========Consumption successful1");
			
			// User id and marketplace are taken from this response before the receipt is handled,
			// so the manager has them even if no user-data response came first.
			iapManager.setAmazonUserId(response.getUserData().getUserId(), response.getUserData().getMarketplace());
			MyLog.d(TAG, "onPurchaseResponse: receipt json:" + receipt.toJSON());
			iapManager.handleReceipt(receipt, response.getUserData());
			
			break;
			
			
		// Every non-successful status is reported the same way: BuyStatus(false) is queued on the
		// GL thread, then an empty message goes to the buy-failed handler.
		case ALREADY_PURCHASED:
			
			MyLog.d(TAG, "onPurchaseResponse: already purchased, should never get here for a consumable.");
			((Cocos2dxActivity)actMyActivity).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					JniBridgeCtrl.BuyStatus(false);
				}
			});
			Message messageAp = AppActivity.mBuyFailedHandler.obtainMessage();
			AppActivity.mBuyFailedHandler.sendMessage(messageAp);
			break;
			
			
		case INVALID_SKU:
			
			MyLog.d(TAG,
					"onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");
			
			final Set<String> unavailableSkus = new HashSet<String>();
			unavailableSkus.add(response.getReceipt().getSku());
			((Cocos2dxActivity)actMyActivity).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					JniBridgeCtrl.BuyStatus(false);
				}
			});
			Message message = AppActivity.mBuyFailedHandler.obtainMessage();
			AppActivity.mBuyFailedHandler.sendMessage(message);
			break;
			
		case FAILED:
					
			((Cocos2dxActivity)actMyActivity).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					JniBridgeCtrl.BuyStatus(false);
				}
			});
			Message message2 = AppActivity.mBuyFailedHandler.obtainMessage();
			AppActivity.mBuyFailedHandler.sendMessage(message2);
			break;
			
			
		case NOT_SUPPORTED:

			MyLog.d(TAG, "onPurchaseResponse: failed so remove purchase request from local storage");
			
			((Cocos2dxActivity)actMyActivity).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					JniBridgeCtrl.BuyStatus(false);
				}
			});
			Message message3 = AppActivity.mBuyFailedHandler.obtainMessage();
			AppActivity.mBuyFailedHandler.sendMessage(message3);
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			
			// Receipts from earlier sessions go through the same handler as a new purchase, but
			// without any BuyStatus call to the script.
			for (final Receipt receipt : response.getReceipts()) {
				iapManager.handleReceipt(receipt, response.getUserData());
				
			}
			

			if (response.hasMore()) {
				// Requests the next page, which arrives as another call to this method; this
				// repeats until hasMore is false.
				PurchasingService.getPurchaseUpdates(false);
			}
			
			break;
			
			
		// Failed or unsupported update queries are dropped, leaving those receipts unprocessed
		// until another update request succeeds.
		case FAILED:
			
			break;
			
			
		case NOT_SUPPORTED:
			
			break;

		}
	}

	@Override
	public void onUserDataResponse(UserDataResponse response) {
		final UserDataResponse.RequestStatus status = response.getRequestStatus();

		switch (status) {
		case SUCCESSFUL:
			

			currentUserId = response.getUserData().getUserId();
			currentMarketplace = response.getUserData().getMarketplace();
		
			iapManager.setAmazonUserId(currentUserId, currentMarketplace);
			break;
			
			
		case FAILED:
		case NOT_SUPPORTED:
			
			// Passing nulls tells the manager no user is available; the cached fields above keep
			// their earlier values.
			iapManager.setAmazonUserId(null, null);
			
			break;
		}
	}

}
