/*
 * Holds a text box's name, label, default text, rows and editor.
 */
package com.valnofen.android;

import android.widget.EditText;

public class EITextBox extends EIObject
{
	 public String name;

	 public String label;

     public String defaultText;
     
     public int rows;

     public EditText editText;
}
