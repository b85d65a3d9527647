/*
 * Robolectric tests that drive AppActivity through both stores and check what reached Lua by
 * reading the log lines tagged Cocos2dxLuaJavaBridge. The Google path is enabled by registering a
 * service for the billing bind intent, binding it to a PlayStoreBillingService, and mocking
 * GooglePlayServicesUtilLight to report success while the activity starts. Otherwise, buys fall
 * through to a mocked Amazon PurchasingService. Posted callbacks and toasts appear only after the
 * main looper runs, which scripts() does before reading.
 */
package org.cocos2dx.lua;

import static android.os.Looper.getMainLooper;
import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static org.junit.Assert.*;
import static org.mockito.Mockito.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.internal.model.*;
import com.amazon.device.iap.model.*;
import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.gms.common.*;

import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	static final String OWNED = "{\"orderId\":\"o1\",\"purchaseToken\":\"t1\"}", BOUGHT = "{\"orderId\":\"o2\",\"purchaseToken\":\"t2\"}";
	static final UserData USER = new UserDataBuilder().setUserId("user1").build();

	/**
	 * Returns every Lua call logged since the last clear, one per line, then clears the log so the
	 * next check sees only new calls.
	 */
	static String scripts() {
		shadowOf(getMainLooper()).idle();
		String calls = "";
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Cocos2dxLuaJavaBridge")) calls += item.msg + "\n";
		ShadowLog.clear();
		return calls;
	}

	/**
	 * Built the same way as JniBridgeCtrl.sendIapString, so the expected line matches the logged
	 * one exactly.
	 */
	static String iap(String receipt, String signature, String orderId) throws Exception {
		return "sendIapString(" + new JSONObject().put("receipt", receipt).put("signature", signature).put("orderId", orderId) + ")\n";
	}

	static AppActivity start() {
		return Robolectric.setupActivity(AppActivity.class);
	}

	static AppActivity startWithPlayServices(PlayStoreBillingService store) {
		if (store != null) {
			Application app = RuntimeEnvironment.getApplication();
			// Makes queryIntentServices non-empty, so startSetup binds instead of reporting code
			// 3.
			shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), new ResolveInfo());
			// Every bind gets this store as its binder, which asInterface then returns through
			// queryLocalInterface.
			shadowOf(app).setComponentNameAndServiceForBindService(null, store);
		}
		// Every static call on the mock answers ConnectionResult.SUCCESS, and only while the
		// activity starts.
		try (MockedStatic<GooglePlayServicesUtilLight> gms = mockStatic(GooglePlayServicesUtilLight.class, call -> ConnectionResult.SUCCESS)) {
			return start();
		}
	}

	@Test
	public void startsAndBuysFromAmazonWithoutPlayServices() {
		// With no Play service set up, buyItem is expected to call Amazon's purchase with the same
		// sku.
		assertTrue(start().isResumed());
		try (MockedStatic<PurchasingService> amazon = mockStatic(PurchasingService.class)) {
			AppActivity.buyItem("gem");
			amazon.verify(() -> PurchasingService.purchase("gem"));
		}
	}

	@Test
	public void keepsScreenOnAndLetsItGo() {
		Activity activity = start();
		// Message 1 is expected to set FLAG_KEEP_SCREEN_ON and message 2 to clear it, each taking
		// effect once the looper runs.
		XcyyUtil.sendMsg(1);
		shadowOf(getMainLooper()).idle();
		assertTrue(shadowOf(activity.getWindow()).getFlag(FLAG_KEEP_SCREEN_ON));
		XcyyUtil.sendMsg(2);
		shadowOf(getMainLooper()).idle();
		assertFalse(shadowOf(activity.getWindow()).getFlag(FLAG_KEEP_SCREEN_ON));
	}

	@Test
	public void googleBuyUnpaidFails() throws Exception {
		// The first start finds no service. The second binds the default store, whose getBuyIntent
		// answers 1, so the buy fails at once. Setup with nothing owned sends nothing to Lua, so
		// BuyStatus(false) is the only line, and it comes with a toast.
		assertFalse(startWithPlayServices(null).mGoogleIapHelper.isBillingSupported());
		startWithPlayServices(new PlayStoreBillingService());
		AppActivity.buyItem("gem");
		assertEquals("BuyStatus(false)\n", scripts());
		assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void googlePaidRestoresAndBuysOneAtATime() throws Exception {
		// the Play Store, paid
		AppActivity activity = startWithPlayServices(new PlayStoreBillingService() {
			{
				// This purchase is already owned at setup, so starting must hand it to Lua before
				// BuyStatus(true).
				mOwned.put("t1", new String[] {OWNED, "sig1"});
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				// assertNull fails on a second call, which proves the second buyItem never reached
				// the store.
				assertNull(mOwned.put("t2", new String[] {BOUGHT, "sig2"}));
				Bundle bundle = new Bundle();
				// No RESPONSE_CODE is put, so the helper reads 0 and launches this intent.
				bundle.putParcelable("BUY_INTENT", mock(PendingIntent.class));
				return bundle;
			}
		});
		assertEquals(iap(OWNED, "sig1", "o1") + "BuyStatus(true)\n", scripts());
		AppActivity.buyItem("gem");
		AppActivity.buyItem("gem");
		// The pending flow was launched with request code 10001, which the result below must
		// match; a different code is not claimed, and its null data is never read.
		assertEquals(10001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		assertFalse(activity.mGoogleIapHelper.onActivityResult(8, Activity.RESULT_OK, null));
		// The matching result is expected to reach Lua as the bought receipt followed by
		// BuyStatus(true).
		activity.onActivityResult(10001, Activity.RESULT_OK, new Intent().putExtra("INAPP_PURCHASE_DATA", BOUGHT).putExtra("INAPP_DATA_SIGNATURE", "sig2"));
		assertEquals(iap(BOUGHT, "sig2", "o2") + "BuyStatus(true)\n", scripts());
	}

	static Receipt receipt(String id, Date cancelDate) {
		// A non-null cancel date makes isCanceled true, which is how handleReceipt drops the
		// receipt.
		return new ReceiptBuilder().setReceiptId(id).setSku("gem").setProductType(ProductType.CONSUMABLE).setCancelDate(cancelDate).build();
	}

	@Test
	public void amazonAnswers() throws Exception {
		MyPurchasingListener listener = start().mPurchasingListener;
		Receipt receipt = receipt("r1", null);
		// This is the expected form of a handed receipt: the Amazon user id fills the signature
		// slot and the receipt id fills the order id.
		String handed = iap(receipt.toJSON().toString(), "user1", "r1");
		for (PurchaseResponse.RequestStatus status : PurchaseResponse.RequestStatus.values()) {
			listener.onPurchaseResponse(new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(USER).setReceipt(receipt).build());
			// Only SUCCESSFUL should give BuyStatus(true) followed by the receipt; every other
			// status gives BuyStatus(false).
			assertEquals(status == PurchaseResponse.RequestStatus.SUCCESSFUL ? "BuyStatus(true)\n" + handed : "BuyStatus(false)\n", scripts());
		}
		// Expects the toasts from the loop's failed statuses to total 4.
		assertEquals(4, ShadowToast.shownToastCount());
		// Of r1 and the cancelled r2, only r1 should reach Lua.
		listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponseBuilder().setRequestId(new RequestId()).setUserData(USER)
				.setRequestStatus(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL).setReceipts(Arrays.asList(receipt, receipt("r2", new Date()))).build());
		assertEquals(handed, scripts());
		for (UserDataResponse.RequestStatus status : UserDataResponse.RequestStatus.values()) {
			listener.onUserDataResponse(new UserDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(USER).build());
			// The stored id should follow each response: user1 after success, and null after any
			// other status.
			assertEquals(status == UserDataResponse.RequestStatus.SUCCESSFUL ? "user1" : null, AppActivity.sActivity.mPurchasingManager.mUserId);
		}
	}
}
