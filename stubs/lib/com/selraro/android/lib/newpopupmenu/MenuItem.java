package com.selraro.android.lib.newpopupmenu;

import android.graphics.drawable.Drawable;

/**
 * Stand-in for the newpopupmenu library's MenuItem: one row of a PopupMenu, an id with a title and
 * an icon.
 */
public class MenuItem {
	private final int itemId;
	final String title;
	Drawable icon;

	MenuItem(int itemId, String title) {
		this.itemId = itemId;
		this.title = title;
	}

	public MenuItem setIcon(Drawable icon) {
		this.icon = icon;
		return this;
	}

	public int getItemId() {
		return itemId;
	}
}
