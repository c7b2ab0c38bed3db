package com.valnofen.android;

/**
 * This class implements our heading object.
 */
public class EIHeading extends EIObject
{
	/**
	 * The heading text to display.
	 */
	public String mHeading;	
}
