/*
 * Places children in rows: onMeasure and onLayout walk the visible children in the same order and
 * wrap with the same "does it fit" test, so the rows that onLayout draws match the rows that
 * onMeasure counted. onLayout reads each child's measured size and never measures, so it has to
 * run after a measure pass.
 */
package com.valnofen.android;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A ViewGroup that places its children left to right at their measured sizes and starts a new row
 * when the next child does not fit the width. Its height is that of its rows.
 */
public class FlowLayout extends ViewGroup
{
	public FlowLayout(Context context)
	{
		super(context);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// With an UNSPECIFIED width there is no limit to wrap against, so everything stays on one
		// row and the reported width becomes the widest row.
		boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
		// Children get an unbounded height, so each one reports its natural height.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int x = 0, rowHeight = 0, height = 0, widest = 0;

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			measureChild(child, widthMeasureSpec, childHeightSpec);
			// The x > 0 check puts a child wider than the layout on a row of its own, with no
			// empty row before it. At width 100, children of 60, 30 and 20 give 60, then 90, then
			// 110 > 100, which wraps.
			if (bounded && x > 0 && x + child.getMeasuredWidth() > width)
			{
				height += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			x += child.getMeasuredWidth();
			widest = Math.max(widest, x);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		// The height is the finished rows plus the open last row, then fitted to the height spec.
		setMeasuredDimension(bounded ? width : widest, resolveSize(height + rowHeight, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int x = 0, y = 0, rowHeight = 0;

		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (child.getVisibility() == GONE)
				continue;
			// Here the wrap test uses the width the layout was given, with no bounded check.
			if (x > 0 && x + child.getMeasuredWidth() > width)
			{
				y += rowHeight;
				x = 0;
				rowHeight = 0;
			}
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
	}
}
