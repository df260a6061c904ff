package com.belnemex.officialapp.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

//功能描述：显示全部行的GridView（放在列表项或滚动视图中），可监听未落在任何格子上的触摸
public class CustomGridView extends GridView {
	private OnTouchInvalidPositionListener mTouchInvalidPositionListener;

	public CustomGridView(Context context) {
		super(context);
	}

	public CustomGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchInvalidPositionListener(OnTouchInvalidPositionListener listener) {
		mTouchInvalidPositionListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// as tall as all its rows: the grid itself never scrolls
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A touch on no item goes to the listener; returning false passes it on to the parent
		// (e.g. the list row holding the grid).
		if (mTouchInvalidPositionListener != null
				&& pointToPosition((int) event.getX(), (int) event.getY()) == INVALID_POSITION) {
			return mTouchInvalidPositionListener.onTouchInvalidPosition(event.getActionMasked());
		}
		return super.onTouchEvent(event);
	}

	public interface OnTouchInvalidPositionListener {
		/**
		 * @param motionEvent the touch action (MotionEvent.ACTION_DOWN, ...)
		 * @return true when the touch is consumed
		 */
		boolean onTouchInvalidPosition(int motionEvent);
	}
}
