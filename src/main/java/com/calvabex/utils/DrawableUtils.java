/*
 * Builds gradient and solid-colour drawables from a single pivot colour for use in state lists.
 * shift offsets the alpha byte and the three colour bytes of an ARGB int separately and clamps
 * each to 0–255; the gradient helpers use it to derive top, middle and bottom stops.
 * DrawableStateList wraps StateListDrawable with overloads that end in one gradient overload,
 * which applies the stroke and corner radius before registering the drawable for a single state.
 * DrawableGradient is a top-to-bottom rectangular GradientDrawable with an opacity helper.
 */
package com.calvabex.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtils {
	/**
	 * These offsets are applied to each ARGB channel separately and clamped to 0–255. For example,
	 * subtracting 0x22 from each colour channel of 0xFF101010 gives 0xFF000000.
	 */
	public static int[] createGradientColorsArray(int color, boolean inverse) {
		// Non-inverse gives darker, pivot, lighter: 0xFF808080 yields 0xFF5E5E5E, 0xFF808080,
		// 0xFFA2A2A2. Inverse also changes alpha per stop; on an opaque colour the middle +0x77
		// clamps at 0xFF.
		return (inverse) ? new int[] { shift(color, -0x66, -0x33), shift(color, 0x77, 0), shift(color, -0x56, 0x33) } : new int[] {shift(color, 0, -0x22), color, shift(color, 0, 0x22) };
	}

	private static int shift(int color, int alpha, int rgb) {
		int result = 0;
		// s takes the values 0, 8, 16 and 24, covering blue, green, red and alpha; only the alpha
		// byte uses the alpha offset.
		for (int s = 0; s < 32; s += 8) {
			int c = ((color >>> s) & 0xFF) + (s == 24 ? alpha : rgb);
			result |= Math.max(0, Math.min(255, c)) << s;
		}
		return result;
	}


	public static class DrawableStateList extends StateListDrawable {


		public void addState(int state) {
			// Defaults to a mid-grey with alpha 0x66, so it is translucent.
			addState(state,0x66808080);
		}

		public void addState(int state, int color) {
			ColorDrawable drawable = new ColorDrawable(color);
			// A single-state array matches whenever that state is present; StateListDrawable uses
			// the first matching entry in the order added, so earlier calls take precedence.
			super.addState(new int[]{state}, drawable);
		}

		public void addState(int state, int pivotColor, boolean inverse) {
			addState(state, pivotColor, 0, 0, 0, inverse);
		}

		public void addState(int state, int pivotColor, float radius, boolean inverse) {
			addState(state, pivotColor, radius, 0, 0, inverse);
		}

		public void addState(int state, int pivotColor, int strokeWidth, int strokeColor, boolean inverse) {
			addState(state, pivotColor, 0, strokeWidth, strokeColor, inverse);
		}

		public void addState(int state, int pivotColor, float radius, int strokeWidth, int strokeColor, boolean inverse) {
			// Same scheme as createGradientColorsArray but with wider offsets (0x333333). It
			// applies the same per-channel clamped offsets.
			int[] colors = (inverse) ? new int[] { shift(pivotColor, -0x66, -0x07), shift(pivotColor, 0x77, 0), shift(pivotColor, -0x56, 0x07) } : new int[] {shift(pivotColor, 0, -0x33), pivotColor, shift(pivotColor, 0, 0x33) };
			// Non-inverse 0xFF808080 gives 0xFF4D4D4D, 0xFF808080, 0xFFB3B3B3.
			addState(state,new DrawableGradient(colors),radius,strokeWidth,strokeColor);
		}

		public void addState(int state, int[] colors, float radius, int strokeWidth, int strokeColor){
			addState(state,new DrawableGradient(colors),radius,strokeWidth,strokeColor);
		}

		public void addState(int state, DrawableGradient gradient, float radius, int strokeWidth, int strokeColor){
			// The convenience overloads pass a stroke width of 0, which draws no border.
			gradient.setStroke(strokeWidth,strokeColor);
			gradient.setCornerRadius(radius);
			super.addState(new int[]{state}, gradient);
		}
	}

	public static class DrawableGradient extends GradientDrawable {
		public DrawableGradient(int pivot_color, boolean inverse) {
			super(Orientation.TOP_BOTTOM,
					createGradientColorsArray(pivot_color,inverse));
			setShape(GradientDrawable.RECTANGLE);
			// Roughly 84.85 px; a gradient radius only takes effect for radial gradients.
			float radiusngth = (float)(60*Math.sqrt(2));
			setGradientRadius(radiusngth);
		}

		public DrawableGradient(int[] colors) {
			super(Orientation.TOP_BOTTOM,
					colors);
			setShape(GradientDrawable.RECTANGLE);
			float radiusngth = (float)(60*Math.sqrt(2));
			setGradientRadius(radiusngth);
		}
		public DrawableGradient setTransparency(int percents) {
			// Integer arithmetic: 40 gives 255 - 102 = 153, 0 is fully opaque and 100 is fully
			// transparent. Returns this so calls can be chained.
			int alpha = 255 - percents*255/100;
			setAlpha(alpha);
			return this;
		}
	}
}
