/*
 * Small dropdown offering three gender filters (women, men, all) that forwards the choice to a
 * listener supplied by the caller. Its width comes from a dimension resource and its height wraps
 * the content. Each tap calls the matching callback and then closes the popup, but only when a
 * listener has been set.
 */
package com.belnemex.officialapp.schoolbbs.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnemex.officialapp.R;

public class SexFilterPicker extends PopupWindow {
	private Context mContext;
	private TextView mFilterWoman, mFilterMan, mFilterAll;
	/**
	 * Set through setOnFilterListner; while it is null, taps are ignored and the popup stays open.
	 */
	private onFilterListener mFilterListener;

	public SexFilterPicker(Context context) {
		mContext = context;
		initView();
		initListener();
	}
	
	/**
	 * Implemented by the caller; one method per filter choice, called before the popup closes.
	 */
	public interface onFilterListener {
		public void FilterMan();
		public void FilterWoman();
		public void FilterAll();
	}
	
	public void setOnFilterListner(onFilterListener listener) {
		mFilterListener = listener;
	}

	private void initView() {
		View view = LayoutInflater.from(mContext).inflate(R.layout.xysb_popup_sex_filter, null);
		setContentView(view);
		setWidth(mContext.getResources().getDimensionPixelOffset(R.dimen.sex_filter_width));
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.ic_corner_bg));
		setOutsideTouchable(true);

		mFilterWoman = (TextView)view.findViewById(R.id.filter_woman);
		mFilterMan = (TextView)view.findViewById(R.id.filter_man);
		mFilterAll = (TextView)view.findViewById(R.id.filter_all);
	}
	
	private void initListener() {
		ClickListener clickListener = new ClickListener();
		mFilterWoman.setOnClickListener(clickListener);
		mFilterMan.setOnClickListener(clickListener);
		mFilterAll.setOnClickListener(clickListener);
	}
	
	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			
			if (mFilterListener != null) {
				switch (v.getId()) {
				case R.id.filter_woman:
					mFilterListener.FilterWoman();
					break;
				case R.id.filter_man:
					mFilterListener.FilterMan();
					break;
				case R.id.filter_all:
					mFilterListener.FilterAll();
					break;
				}
				// dismiss runs after the switch, so with a listener set any click on a registered
				// view closes the popup.
				dismiss();
			}
		}
		
	}
}
