package com.valnofen.android;

/**
 * This class implements our list item.
 */
public class EIListItem 
{
	/**
	 * The item text.
	 */
	public String mItem;
	
	/**
	 * The item link.
	 */
	public String mLink;
}
