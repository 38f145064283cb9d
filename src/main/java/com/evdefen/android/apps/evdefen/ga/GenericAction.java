/*
 * Holds one view resource id, an attribute and the value to apply to it.
 */
package com.evdefen.android.apps.evdefen.ga;

public class GenericAction {
	int resource;
	GenericAdapter.Attribute attribute;

	public GenericAction(int res, GenericAdapter.Attribute attr, Object value) {
		resource = res;
		attribute = attr;
		this.value = value;
	}

	Object value;
}
