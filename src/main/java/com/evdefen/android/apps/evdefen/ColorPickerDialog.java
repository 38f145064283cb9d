/*
 * Builds one horizontal row of swatches when the dialog is created: the initial colour first, then
 * every entry of COLORS, so the initial colour can appear twice. Clicking a swatch hands that
 * swatch's colour to the listener and then closes the dialog.
 */
package com.evdefen.android.apps.evdefen;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lets the user pick a colour from a row of swatches, the current one first, and reports the
 * pick.
 */
public class ColorPickerDialog extends Dialog {
	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	static final int[] COLORS = { 0xffdd0000, 0xffff8800, 0xffcccc00, 0xff00aa00, 0xff00aaaa, 0xff0000dd,
			0xff8800cc, 0xff888888 };

	private final OnColorChangedListener mListener;
	private final int mInitialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		mListener = listener;
		mInitialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pick a colour");
		LinearLayout row = new LinearLayout(getContext());
		addSwatch(row, mInitialColor);
		for (int color : COLORS) {
			addSwatch(row, color);
		}
		setContentView(row);
	}

	private void addSwatch(LinearLayout row, final int color) {
		View swatch = new View(getContext());
		// Rebuilt from red, green and blue with full alpha, so every swatch is opaque. The
		// listener still gets the raw value, e.g. 0x80112233 shows as 0xff112233 but is reported
		// as 0x80112233.
		swatch.setBackgroundColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
		swatch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mListener.colorChanged(color);
				dismiss();
			}
		});
		// Width 0 with weight 1 splits the row equally among the nine swatches; the height is 96
		// pixels.
		row.addView(swatch, new LinearLayout.LayoutParams(0, 96, 1));
	}
}
