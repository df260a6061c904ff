package com.belnemex.officialapp.common.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ExpandableListView;

//功能描述：下拉刷新、上拉（或点击底部）加载更多的ExpandableListView，与XListView行为相同
public class XExpandListView extends ExpandableListView {
	private final XListView.Puller mPuller;

	public XExpandListView(Context context) {
		super(context);
		mPuller = new XListView.Puller(this);
	}

	public XExpandListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPuller = new XListView.Puller(this);
	}

	public XExpandListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPuller = new XListView.Puller(this);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mPuller.mListener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		mPuller.setPullLoadEnable(enable);
	}

	public void stopRefresh() {
		mPuller.stopRefresh();
	}

	public void stopLoadMore() {
		mPuller.stopLoadMore();
	}

	public void setRefreshTime(String time) {
		mPuller.setRefreshTime(time);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		mPuller.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}

	// onRefresh and onLoadMore, as in XListView's listener
	public interface IXListViewListener extends XListView.IXListViewListener {
	}
}
