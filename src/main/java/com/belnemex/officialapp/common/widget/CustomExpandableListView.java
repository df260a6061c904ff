/*
 * Expandable list that measures itself tall enough for all of its rows, leaving scrolling to an
 * enclosing ScrollView.
 */
package com.belnemex.officialapp.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

//功能描述：显示全部行的ExpandableListView，用于ScrollView中
public class CustomExpandableListView extends ExpandableListView {

	public CustomExpandableListView(Context context) {
		super(context);
	}

	public CustomExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A measure spec keeps its mode in the top two bits, so the size must fit in the lower 30;
	 * Integer.MAX_VALUE >> 2 does.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// the enclosing ScrollView scrolls; the list lays out all its rows
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
