/*
 * Wraps a billing response code: only 0 counts as success, and every other value counts as
 * failure.
 */
package org.cocos2dx.lua.util;

public class IabResult {
	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public boolean isSuccess() {
		return mResponse == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
