/*
 * Scroller whose every scroll lasts mDuration milliseconds, 250 unless set, whatever duration the
 * caller passes.
 */
package com.belnemex.officialapp.common.widget;

import android.content.Context;
import android.widget.Scroller;

//功能描述：以固定时长滚动的Scroller，替换ViewPager自带的以控制翻页速度
public class FixedSpeedScroller extends Scroller {
	private int mDuration = 250;

	public FixedSpeedScroller(Context context) {
		super(context);
	}

	public void setFixedDuration(int duration) {
		mDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy) {
		super.startScroll(startX, startY, dx, dy, mDuration);
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The duration argument is ignored, so ViewPager's own timing is replaced too.
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
