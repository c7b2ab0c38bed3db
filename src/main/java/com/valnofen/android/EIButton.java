/*
 * Plain data holder for one parsed button, an EIObject whose public fields are read and written
 * directly.
 */
package com.valnofen.android;

public class EIButton extends EIObject {
	public String  mType;
	public String  mLabel;
	public String  mSourceNum;
	public String  mDestNum;
	public String  mLink;
	public String  mIcon;
	public boolean mIsNavigationButton;
	public boolean mDisplayAsButton;
	public boolean mIsPage;
}
