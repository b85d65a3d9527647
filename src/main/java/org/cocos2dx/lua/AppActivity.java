/*
 * Hosts the game and, at creation, sets up two purchase paths: a GoogleIapHelper, and Amazon's
 * PurchasingService with a listener built on a MyPurchasingManager. Resume, destroy and activity
 * results are passed to the helper, and every resume asks Amazon for user data and purchase
 * updates. buyItem is called from scripts and reaches everything through sActivity, so onCreate
 * must have run first. It buys through Google when billing is supported, and through Amazon
 * otherwise.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.os.*;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
	static AppActivity sActivity;
	GoogleIapHelper mGoogleIapHelper;
	MyPurchasingManager mPurchasingManager;
	MyPurchasingListener mPurchasingListener;

	public static Handler mBuyFailedHandler = new Handler() {
		public void handleMessage(Message msg) {
			Toast.makeText(sActivity, "Purchase failed", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivity = this;
		XcyyUtil.getInstance().initUtil(this);
		mGoogleIapHelper = new GoogleIapHelper(this, this);
		mPurchasingManager = new MyPurchasingManager(this);
		mPurchasingListener = new MyPurchasingListener(mPurchasingManager, this);
		PurchasingService.registerListener(this, mPurchasingListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGoogleIapHelper.onResume();
		PurchasingService.getUserData();
		PurchasingService.getPurchaseUpdates(false);
	}

	@Override
	protected void onDestroy() {
		mGoogleIapHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results the helper does not claim go on to the base class.
		if (!mGoogleIapHelper.onActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	// 脚本层调用：购买商品
	public static void buyItem(String sku) {
		if (sActivity.mGoogleIapHelper.isBillingSupported()) {
			sActivity.mGoogleIapHelper.requestPurchase(sku);
		} else {
			PurchasingService.purchase(sku);
		}
	}
}
