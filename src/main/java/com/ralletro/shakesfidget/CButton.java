/*
 * Button that switches to sfApplication.mContentFont whenever sfApplication.fontIsGorilla() is
 * true. Each of its three constructors makes this check: the one for code use and the two used
 * when inflating from XML.
 */
package com.ralletro.shakesfidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CButton extends Button {
	public CButton(Context context) {
		super(context);
		if(sfApplication.fontIsGorilla()) setTypeface(sfApplication.mContentFont );
	}

	public CButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(sfApplication.fontIsGorilla()) setTypeface(sfApplication.mContentFont );
	}

	public CButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(sfApplication.fontIsGorilla()) setTypeface(sfApplication.mContentFont );
	}
}
