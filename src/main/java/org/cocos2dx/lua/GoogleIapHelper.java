/*
 * Wraps IabHelper billing for the game. The constructor checks Play Services and, unless they are
 * missing, invalid or disabled, creates the helper and starts setup. When setup succeeds, billing
 * is marked supported and the inventory is queried. Every owned purchase found there, and every
 * purchase completed through requestPurchase, is consumed asynchronously, and only the consume
 * callback reports success by sending receipt, signature and order id to JniBridgeCtrl on the GL
 * thread. Each failure path reports BuyStatus(false) on the GL thread and posts an empty message
 * to AppActivity.mBuyFailedHandler.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Iterator;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lua.util.IabHelper;
import org.cocos2dx.lua.util.IabResult;
import org.cocos2dx.lua.util.Inventory;
import org.cocos2dx.lua.util.Purchase;

public class GoogleIapHelper {
	private static final String TAG = "GoogleIapHelper";
	private IabHelper mHelper;
	private Context mContext;
	private Activity actMyActivity;
	/**
	 * Written only by the setup callback, so it reads false until asynchronous setup finishes, and
	 * it stays false when no helper was created.
	 */
	private boolean bBillingSupported = false;
	public GoogleIapHelper(Context myContext,Activity myActivity) {
		mContext = myContext;
		actMyActivity = myActivity;
		
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
		// Other non-success codes still go ahead with setup; only these three statuses leave
		// mHelper null.
		if ( resultCode != ConnectionResult.SERVICE_MISSING && resultCode != ConnectionResult.SERVICE_INVALID && resultCode != ConnectionResult.SERVICE_DISABLED) {
			mHelper = new IabHelper( mContext, JniBridgeCtrl.getBase64EncodedPublicKey());
			onInit();
		}
	}
	
	public boolean isBillingSupported() {
		return bBillingSupported;
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper == null) return false;
		// With no helper it returns false so the caller can handle the result itself; otherwise
		// the helper decides whether the request code belongs to its purchase flow.
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void onDestroy() {
		if (mHelper != null) {
			mHelper.disposeWhenFinished();
			// Nulling the helper makes each listener below return early if a callback arrives
			// after destruction.
			mHelper = null;
		}
	}
	
	public void onResume() {
		
	}

	/**
	 * Request code handed to launchPurchaseFlow, which handleActivityResult later matches.
	 */
	static final int RC_REQUEST = 10001;
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished( IabResult result, Inventory inventory) {
			if (mHelper == null) return;
			
			if (result.isFailure()) {
				return;
			}
			
			// Leftover purchases are consumed here and reported through the consume listener, so
			// the script can receive receipts it did not just request; if a consume is already
			// running, that purchase is left unconsumed.
			Iterator<Purchase> it = inventory.getAllPurchases().iterator();
			while (it.hasNext()) {
				Purchase purchase = it.next();
				
				try {
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);	
				} catch (IabHelper.IabAsyncInProgressException e) {
				}
			}
			
			
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (mHelper == null ) return;
			
			if (result.isSuccess()) {
				final String sReceipt = purchase.getOriginalJson();
				final String sSignature = purchase.getSignature();
				final String sOrderId = purchase.getOrderId();
				
				((Cocos2dxActivity)actMyActivity).runOnGLThread(new Runnable() {
					@Override
					public void run() {
						JniBridgeCtrl.sendIapString(sReceipt, sSignature, sOrderId);
						JniBridgeCtrl.BuyStatus(true);
					}
				});
			} else {
				((Cocos2dxActivity)actMyActivity).runOnGLThread(new Runnable() {
					@Override
					public void run() {
						JniBridgeCtrl.BuyStatus(false);
					}
				});
				// After the script callback is queued, the activity's buy-failed handler also
				// receives an empty message.
				Message message = AppActivity.mBuyFailedHandler.obtainMessage();
				AppActivity.mBuyFailedHandler.sendMessage(message);
			}
			
			
		}
	};
	
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null) return;
			 
			// A failed purchase never reaches consume and is reported the same way as a failed
			// consume.
			if (result.isFailure() ) {
				((Cocos2dxActivity)actMyActivity).runOnGLThread(new Runnable() {
					public void run() {
						JniBridgeCtrl.BuyStatus(false);
					}
				});
				Message message = AppActivity.mBuyFailedHandler.obtainMessage();
				AppActivity.mBuyFailedHandler.sendMessage(message);
				return;
			}
			
			try {
				// Success is not reported yet; the script learns of it only once the consume
				// succeeds, and a busy helper leaves the purchase unconsumed with no status sent.
				mHelper.consumeAsync( purchase, mConsumeFinishedListener);
			} catch (IabHelper.IabAsyncInProgressException e) {
				return;
			}
		}
	};
	
	public void onInit() {
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (result.isSuccess()) {
					bBillingSupported = true;
					
					try {
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						return;
					}
				} else {
					bBillingSupported = false;
				}
				
			}

		});
	}
	
	public void requestPurchase(String strBuyItem) {
		try {
			// Requires a created and set-up helper; the result arrives through
			// mPurchaseFinishedListener once onActivityResult forwards the activity result.
			mHelper.launchPurchaseFlow( actMyActivity, strBuyItem, RC_REQUEST, mPurchaseFinishedListener);
		} catch ( IabHelper.IabAsyncInProgressException e) {
			return;
		}
	}
}
