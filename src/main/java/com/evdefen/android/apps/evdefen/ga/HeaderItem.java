/*
 * Enabled row on the header layout showing text in R.id.text, with an optional background resource
 * and a separate string used for filtering.
 */
package com.evdefen.android.apps.evdefen.ga;

import com.evdefen.android.apps.evdefen.ga.GenericAdapter.Attribute;
import com.evdefen.android.apps.jira.lite.R;

public class HeaderItem extends GenericItem {
	public String mFilterString;

	/**
	 * The background attribute is added before the text, so it is applied first.
	 */
	public HeaderItem(int resource, int bgResource, String string) {
		init(bgResource, string);
		this.addAttribute(R.id.text, Attribute.TEXT_RESOURCE, resource);
	}

	/**
	 * Uses the shown text as the filter string and sets no background.
	 */
	public HeaderItem(String string) {
		mFilterString = string;
		this.addAttribute(R.id.text, Attribute.TEXT, string);
	}

	/**
	 * A null filterString makes the header pass every filter; the adapter's empty-list placeholder
	 * uses this form.
	 */
	public HeaderItem(String string, int bgResource, String filterString) {
		init(bgResource, filterString);

		this.addAttribute(R.id.text, Attribute.TEXT, string);
	}

	private void init(int bgResource, String filterString) {
		mFilterString = filterString;

		this.addAttribute(R.id.text, Attribute.BACKGROUND_RESOURCE,
				bgResource);
	}

	public int getLayout() {
		return R.layout.header_item;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public String filterString() {
		return mFilterString;
	}
}
