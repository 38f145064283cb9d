/*
 * Abstract base for selectable rows that expose an id and a name and carry an icon, a favorite
 * flag and a map of string row data.
 */
package com.evdefen.android.apps.evdefen.list;

import com.evdefen.android.apps.evdefen.ga.GenericItem;

import java.util.HashMap;

public abstract class ContainerItem extends GenericItem {
	
	public abstract String getId();
	public abstract String getName();

	public int mIcon;
	public boolean mIsFavorite;
	public HashMap<String, String> mData = new HashMap<String, String>();
	
	@Override
	public boolean isEnabled() {
		return true;
	}

}
