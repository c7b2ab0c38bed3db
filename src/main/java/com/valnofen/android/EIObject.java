package com.valnofen.android;

/**
 * This class implements a base object.
 */
public class EIObject 
{
	/**
	 * The font size for this object.
	 */
	public Float mSize;
	
	/**
	 * The font color for this object.
	 */
	public Integer mColor;
}
