package com.valnofen.android;

import java.util.ArrayList;

/**
 * This class implements our list object.
 */
public class EIList extends EIObject 
{
	/**
	 * Our list items.
	 */
	public ArrayList<EIListItem> mListItems;
}
