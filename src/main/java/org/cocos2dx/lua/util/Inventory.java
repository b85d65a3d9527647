/*
 * IabHelper fills the package-visible list directly, and getAllPurchases hands back that same live
 * list.
 */
package org.cocos2dx.lua.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory {
	final List<Purchase> mPurchases = new ArrayList<>();

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
