/*
 * CheckBox that takes sfApplication.mContentFont as its typeface when
 * sfApplication.fontIsGorilla() returns true. The check is made once, during construction, in each
 * of its three constructors, whether the box is built in code or inflated.
 */
package com.ralletro.shakesfidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class CCheckBox extends CheckBox {
	public CCheckBox(Context context) {
		super(context);
		if(sfApplication.fontIsGorilla()) setTypeface(sfApplication.mContentFont );
	}

	public CCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(sfApplication.fontIsGorilla()) setTypeface(sfApplication.mContentFont );
	}

	public CCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(sfApplication.fontIsGorilla()) setTypeface(sfApplication.mContentFont );
	}
}
