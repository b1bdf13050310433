/*
 * An image view whose height is always 1.7 times its measured width, whatever height the layout
 * asks for.
 */
package com.calvabex.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

@SuppressLint("AppCompatCustomView")
public class ImageViewAspect extends ImageView {

	public ImageViewAspect(Context context) {
		super(context);
	}
	
	public ImageViewAspect(Context context, AttributeSet attrs) { super(context, attrs); }

	public ImageViewAspect(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
	     
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    // For example, a width of 300 px gives a height of 510 px; the product is truncated to an
	    // int.
	    setMeasuredDimension(getMeasuredWidth(), (int)(getMeasuredWidth()*1.7f));
	}

}
