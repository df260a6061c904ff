/*
 * Pager whose touch handling turns an IllegalArgumentException from the base class into false
 * instead of letting it propagate.
 */
package com.belnemex.officialapp.common.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

//功能描述：容纳可缩放图片的ViewPager，多点缩放时ViewPager可能抛出的pointerIndex越界异常在此被吞掉
public class FixedViewPager extends ViewPager {

	public FixedViewPager(Context context) {
		super(context);
	}

	public FixedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// False means the pager neither intercepts nor consumes this event, so it goes on to
			// the child or the parent as usual.
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
