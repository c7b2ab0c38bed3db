package com.valnofen.android;

/**
 * This class implements our paragraph object.
 */
public class EIParagraph extends EIObject
{
	/**
	 * The paragraph text to display.
	 */
	public String mText;	
}
