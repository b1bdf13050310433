package com.calvabex.utils;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

public class DrawableUtils {
	/**
	 * These offsets apply plain integer arithmetic to ARGB, so they borrow and carry across
	 * channels. For example, subtracting 0x222222 from 0xFF101010 underflows the blue channel into
	 * green.
	 */
	public static int[] createGradientColorsArray(int color, boolean inverse) {
		return (inverse) ? new int[] { color - 0x66333333, 0x77000000 + color, color - 0x55CCCCCD } : new int[] {color - 0x222222, color, 0x222222 + color };
	}


	public static class DrawableStateList extends StateListDrawable {


		public void addState(int state) {
			addState(state,0x66808080);
		}

		public void addState(int state, int color) {
			ColorDrawable drawable = new ColorDrawable(color);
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
			// carries the same cross-channel borrow and carry.
			int[] colors = (inverse) ? new int[] { pivotColor - 0x66070707, 0x77000000 + pivotColor, pivotColor - 0x55F8F8F9 } : new int[] {pivotColor - 0x333333, pivotColor, 0x333333 + pivotColor };
			addState(state,new DrawableGradient(colors),radius,strokeWidth,strokeColor);
		}

		public void addState(int state, int[] colors, float radius, int strokeWidth, int strokeColor){
			addState(state,new DrawableGradient(colors),radius,strokeWidth,strokeColor);
		}

		/**
		 * Stroke and radius mutate the passed gradient, so sharing one gradient across states
		 * shares these settings.
		 */
		public void addState(int state, DrawableGradient gradient, float radius, int strokeWidth, int strokeColor){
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
			// About 84.85 pixels. It only takes effect for radial gradients, and this one is
			// linear top-to-bottom.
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
			// Maps 0–100 percent to alpha 255–0. For example, 40 gives 255 - 102 = 153. Values
			// outside that range give alpha outside 0–255.
			int alpha = 255 - percents*255/100;
			setAlpha(alpha);
			return this;
		}
	}
}
