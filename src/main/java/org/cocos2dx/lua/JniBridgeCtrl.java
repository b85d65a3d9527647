/*
 * Static calls from Java into global Lua functions: BuyStatus gets the text "true" or "false", and
 * sendIapString gets one JSON object holding receipt, signature and orderId.
 */
package org.cocos2dx.lua;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class JniBridgeCtrl {
	// 许可密钥：发布者从 Play 管理中心粘贴
	private static final String BASE64_ENCODED_PUBLIC_KEY = "";

	public static String getBase64EncodedPublicKey() {
		return BASE64_ENCODED_PUBLIC_KEY;
	}

	public static void BuyStatus(boolean success) {
		Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("BuyStatus", String.valueOf(success));
	}

	public static void sendIapString(String receipt, String signature, String orderId) {
		try {
			// A null argument drops its key from the JSON, and if building the JSON throws, Lua is
			// not called at all.
			Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("sendIapString",
					new JSONObject().put("receipt", receipt).put("signature", signature).put("orderId", orderId).toString());
		} catch (JSONException e) {
		}
	}
}
