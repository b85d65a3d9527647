// Stand-in for the cocos2d-x engine's call into Lua: logs "name(value)".
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {
	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.d("Cocos2dxLuaJavaBridge", luaFunctionName + "(" + value + ")");
		return 0;
	}
}
