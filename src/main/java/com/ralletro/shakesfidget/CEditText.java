/*
 * EditText whose typeface becomes sfApplication.mContentFont when sfApplication.fontIsGorilla() is
 * true. The flag is read once in each of the three constructors, so it covers fields created in
 * code as well as from layouts.
 */
package com.ralletro.shakesfidget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class CEditText extends EditText {
	public CEditText(Context context) {
		super(context);
		if(sfApplication.fontIsGorilla()) setTypeface(sfApplication.mContentFont );
	}

	public CEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(sfApplication.fontIsGorilla()) setTypeface(sfApplication.mContentFont );
	}

	public CEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if(sfApplication.fontIsGorilla()) setTypeface(sfApplication.mContentFont );
	}
}
