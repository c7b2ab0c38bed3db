package com.valnofen.android;

import android.widget.EditText;

/**
 * This class implements our edit box object.
 */
public class EIEdit extends EIObject
{
	/**
	 * Edit text control.
	 */
	public EditText mEditText;
	
	/**
	 * The name.
	 */
	public String mName;
	
	/**
	 * The text to label this field.
	 */
	public String mLabel;
	
	/**
	 * The text to use as the default value for this field.
	 */
	public String mDefault;
	
	/**
	 * Indicates whether this field should be hidden.
	 */
	public boolean mIsHidden;
}
