/*
 * Lets the script layer turn the keep-screen-on window flag on or off. sendMsg posts the code to a
 * static handler, which calls the lazily created singleton on the handler's thread. initUtil must
 * have stored the activity before a message is handled.
 */
package org.cocos2dx.lua;

import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import org.cocos2dx.lib.Cocos2dxActivity;

public class XcyyUtil {
	// 单例
	private static XcyyUtil instance = null;
	// 上下文Activity
	private Cocos2dxActivity activity;

	public static Handler mhandle = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				XcyyUtil.getInstance().keepScreenLongLight();
				break;
			case 2:
				XcyyUtil.getInstance().closeScreenLongLight();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 获取单例
	 */
	public static XcyyUtil getInstance() {

		if (instance == null) {
			instance = new XcyyUtil();
		}
		return instance;
	}

	/**
	 * 初始化Activity
	 */
	public void initUtil(Cocos2dxActivity activity) {
		this.activity = activity;
	}

	// 调用java的方法
	public static String getPlatformInfo(float type) {
		return "";
	}

	// 脚本层调用该方法：1 保持常亮，2 取消常亮
	public static void sendMsg(float type) {
		XcyyUtil.getInstance();
		// The float is truncated, so 1.0 keeps the screen on, 2.0 clears the flag, and any other
		// value falls through the handler's switch with no effect.
		mhandle.sendEmptyMessage((int) type);
	}

	// 保持常亮
	public void keepScreenLongLight() {
		activity.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	public void closeScreenLongLight() {
		activity.getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
