/*
 * Builds a FlowLayout of three children 10 high and 60, 30 and 20 wide, measures it at exactly 100
 * wide, lays it out, and checks where the third child wraps.
 */
package com.valnofen.android;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** FlowLayout, which lays out the workflow pages' button rows. */
@RunWith(RobolectricTestRunner.class)
public class FlowLayoutTest
{
	@Test
	public void aChildThatDoesNotFitStartsANewRow()
	{
		FlowLayout row = new FlowLayout(RuntimeEnvironment.getApplication());
		for (int width : new int[] { 60, 30, 20 })
		{
			View child = new View(RuntimeEnvironment.getApplication());
			row.addView(child, new ViewGroup.LayoutParams(width, 10));
		}
		// 60 + 30 = 90 fits in 100, but 90 + 20 = 110 does not, so child 2 starts row two at left
		// 0, top 10, and the height is 10 + 10 = 20.
		row.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// Layout uses the measured height, so positions come from the same rows that measure
		// counted.
		row.layout(0, 0, 100, row.getMeasuredHeight());

		assertEquals(20, row.getMeasuredHeight());
		assertEquals(60, row.getChildAt(1).getLeft());
		assertEquals(0, row.getChildAt(1).getTop());
		assertEquals(0, row.getChildAt(2).getLeft());
		assertEquals(10, row.getChildAt(2).getTop());
	}
}
