/*
 * A TextView subclass with only the layout-inflation constructor, adding no behaviour of its own.
 */
package com.evleria.traffic.mapper.panel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewMarquee extends TextView {
	public TextViewMarquee(Context context, AttributeSet attrs){
		super(context, attrs);
	}
}
