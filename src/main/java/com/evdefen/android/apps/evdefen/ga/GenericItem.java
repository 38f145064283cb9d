/*
 * Base row model for GenericAdapter: a subclass chooses a layout and fills mMap with view ids and
 * the attributes to apply to each. getView reads them in insertion order. Overridable hooks run
 * before and after that binding.
 */
package com.evdefen.android.apps.evdefen.ga;

import android.view.View;

import com.evdefen.android.apps.evdefen.ga.GenericAdapter.Attribute;

import java.util.LinkedHashMap;

public abstract class GenericItem implements GenericAdapter.StringFilterable {
	protected LinkedHashMap<Integer, LinkedHashMap<Attribute, Object>> mMap = new LinkedHashMap<Integer, LinkedHashMap<Attribute, Object>>();

	public abstract int getLayout();

	protected void lastCall() {
	}

	public boolean isEnabled() {
		return false;
	}

	public LinkedHashMap<Integer, LinkedHashMap<GenericAdapter.Attribute, Object>> getMapData() {
		return mMap;
	}

	/**
	 * Repeating an attribute for the same resource replaces its value but keeps its first position
	 * in the order.
	 */
	public void addAttribute(Integer resource, Attribute attribute, Object body) {
		LinkedHashMap<Attribute, Object> m = null;
		if (!mMap.containsKey(resource)) {
			m = new LinkedHashMap<Attribute, Object>();
			mMap.put(resource, m);
		} else {
			m = mMap.get(resource);
		}

		m.put(attribute, body);
	}

	public int getBackground() {
		return GenericAdapter.INVALID;
	}

	public void processView(View view) {
	}
}
