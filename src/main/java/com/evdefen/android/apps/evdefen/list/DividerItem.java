/*
 * Section header row that shows one title; it returns no filter string, and setText replaces the
 * title by registering the same text attribute again.
 */
package com.evdefen.android.apps.evdefen.list;

import com.evdefen.android.apps.evdefen.ga.GenericAdapter.Attribute;
import com.evdefen.android.apps.evdefen.ga.GenericItem;
import com.evdefen.android.apps.jira.lite.R;

public class DividerItem extends GenericItem {
	public DividerItem(String title) {
		addAttribute(R.id.text, Attribute.TEXT, title);
	}
	
	public void setText(String text) {
		addAttribute(R.id.text, Attribute.TEXT, text);
	}

	@Override
	public int getLayout() {
		return R.layout.divider_item;
	}

	@Override
	public String filterString() {
		return null;
	}

}
