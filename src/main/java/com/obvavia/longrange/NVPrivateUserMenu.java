package com.obvavia.longrange;

import com.obvavia.runtime.PrivateMenuStore;

/** The runtime's private user menu: its items, each with a 13-entry parameter array. */
public class NVPrivateUserMenu {

	/** The handle of the private user menu. */
	public static long getPrivateUserMenu() {
		return PrivateMenuStore.menu();
	}

	/** The items of a menu. */
	public static long[] getMenuItems(long menu) {
		return PrivateMenuStore.items(menu);
	}

	/** A new 5250 session item with the runtime's defaults, not in a menu yet. */
	public static long createNewAEXS5250Session() {
		return PrivateMenuStore.newSession();
	}

	public static Object[] getMenuParams(long item) {
		return PrivateMenuStore.params(item);
	}

	public static void setMenuParams(long item, Object[] params) {
		PrivateMenuStore.setParams(item, params);
	}

	public static void putItemInMenu(long menu, long item) {
		PrivateMenuStore.putInMenu(menu, item);
	}
}
