/*
 * Drives the Play Store's billing service (version 3, type "inapp") through its binder; startSetup
 * binds it, and the other calls need that binding. Results reach the caller through the listener
 * interfaces. Only one purchase may be pending at a time: launchPurchaseFlow records its listener
 * and request code, checkNotBusy then refuses further calls, and handleActivityResult clears both
 * when the matching result comes back.
 */
package org.cocos2dx.lua.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.*;
import android.os.*;

import com.android.vending.billing.IInAppBillingService;

import java.util.List;

// Google Play 计费 (API 3)；签名由服务器校验
public class IabHelper {
	private final Context mContext;
	/**
	 * Every listener except setup's is posted here, so those callbacks run later on the main
	 * thread, never inside the call that produced them.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set once the bind connects; query, consume and buy use it directly.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	// 等待结果的购买流程
	private OnIabPurchaseFinishedListener mPurchaseListener;
	private int mRequestCode;

	public IabHelper(Context context, String base64PublicKey) {
		mContext = context;
	}

	/**
	 * If no service answers the bind intent, the listener gets code 3 at once and nothing is
	 * bound. Otherwise the result arrives when the connection is made and carries the service's
	 * own answer.
	 */
	public void startSetup(OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
			listener.onIabSetupFinished(new IabResult(3));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				listener.onIabSetupFinished(new IabResult(mService.isBillingSupported(3, mContext.getPackageName(), "inapp")));
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}

	public void disposeWhenFinished() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
	}

	/**
	 * Only a pending purchase flow counts as busy; queries and consumes never set it.
	 */
	private void checkNotBusy() throws IabAsyncInProgressException {
		if (mPurchaseListener != null) throw new IabAsyncInProgressException();
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
		checkNotBusy();
		Inventory inventory = new Inventory();
		// Because the code starts at -1002, any exception below reports failure, while purchases
		// added before that exception stay in the inventory.
		int response = -1002;
		try {
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
			List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST"), signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The lists are paired by index: two data entries with one signature make get(1)
			// throw, which gives -1002.
			for (int i = 0; i < data.size(); i++) inventory.mPurchases.add(new Purchase(data.get(i), signatures.get(i)));
			// A bundle without RESPONSE_CODE reads as 0, which counts as success.
			response = owned.getInt("RESPONSE_CODE");
		} catch (Exception e) {
		}
		IabResult result = new IabResult(response);
		mHandler.post(() -> listener.onQueryInventoryFinished(result, inventory));
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
		checkNotBusy();
		IabResult result = new IabResult(mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken));
		mHandler.post(() -> listener.onConsumeFinished(purchase, result));
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
		checkNotBusy();
		Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", "");
		// Only the launch is guarded; an exception there becomes -1004.
		int response = buy.getInt("RESPONSE_CODE");
		try {
			if (response == 0) {
				act.startIntentSenderForResult(((PendingIntent) buy.getParcelable("BUY_INTENT")).getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// These are stored only after a successful launch, so a store refusal or a failed
				// launch leaves the helper free for the next call.
				mPurchaseListener = listener;
				mRequestCode = requestCode;
				return;
			}
		} catch (Exception e) {
			response = -1004;
		}
		reportPurchase(listener, response, null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Another request code, or no pending flow, returns false and changes nothing; clearing
		// the listener first means a failed parse still frees the helper.
		if (requestCode != mRequestCode || listener == null) return false;
		mPurchaseListener = null;
		// With RESULT_OK, a missing RESPONSE_CODE extra counts as 0; any other result code becomes
		// -1005.
		int response = resultCode == Activity.RESULT_OK ? data.getIntExtra("RESPONSE_CODE", 0) : -1005;
		Purchase purchase = null;
		try {
			// Missing or malformed JSON, or JSON without purchaseToken, throws in Purchase and is
			// reported as -1002 with no purchase.
			if (response == 0) purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
		} catch (Exception e) {
			response = -1002;
		}
		reportPurchase(listener, response, purchase);
		return true;
	}

	private void reportPurchase(OnIabPurchaseFinishedListener listener, int response, Purchase purchase) {
		mHandler.post(() -> listener.onIabPurchaseFinished(new IabResult(response), purchase));
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public static class IabAsyncInProgressException extends Exception {
	}
}
