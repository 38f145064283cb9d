/*
 * Pairs a display string with a typeface for the TEXT_AND_TYPEFACE attribute. The bold variant
 * uses the default bold typeface. The italic variant keeps the default typeface, and the adapter
 * adds italic style by checking its class.
 */
package com.evdefen.android.apps.evdefen.ga;

import android.graphics.Typeface;

public class TextAndTypeface {
	String text;

	public TextAndTypeface(String text, Typeface typeface) {
		set(text, typeface);
	}

	public TextAndTypeface(String text) {
		set(text, Typeface.DEFAULT);
	}

	private void set(String text, Typeface typeface) {
		this.text = text;
		this.typeface = typeface;
	}

	Typeface typeface;

	@Override
	public String toString() {
		return text + " " + typeface;
	}

	public static class BoldTextAndTypeface extends TextAndTypeface {
		public BoldTextAndTypeface(String text) {
			super(text, Typeface.DEFAULT_BOLD);
		}
	}

	public static class ItalicTextAndTypeface extends TextAndTypeface {
		public ItalicTextAndTypeface(String text) {
			super(text);
		}
	}
}
