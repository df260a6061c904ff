package com.belnemex.officialapp.common.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belnemex.officialapp.R;

//功能描述：下拉刷新、上拉（或点击底部）加载更多的ListView
public class XListView extends ListView {
	private final Puller mPuller;

	public XListView(Context context) {
		super(context);
		mPuller = new Puller(this);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPuller = new Puller(this);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mPuller = new Puller(this);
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

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * The refresh header, the load-more footer and the pulling that drives them, for a ListView
	 * (XListView and XExpandListView). The header is added as the list's first header view.
	 */
	static class Puller {
		// pulled distance : finger distance
		private static final float OFFSET_RATIO = 1.8f;
		private static final int STATE_NORMAL = 0;
		private static final int STATE_READY = 1;
		private static final int STATE_LOADING = 2;

		IXListViewListener mListener;
		private final ListView mList;
		private final View mHeader, mHeaderArrow, mHeaderProgress, mTimeLayout;
		private final TextView mHeaderHint, mHeaderTime;
		private final View mFooterContent, mFooterProgress;
		private final TextView mFooterHint;
		private final int mHeaderHeight;
		// footer margin past which releasing loads more
		private final int mLoadMoreDelta;
		private float mLastY = -1;
		private boolean mRefreshing, mLoading, mPullLoad;
		private ValueAnimator mHeaderAnimator, mFooterAnimator;

		Puller(ListView list) {
			mList = list;
			LayoutInflater inflater = LayoutInflater.from(list.getContext());
			mHeader = inflater.inflate(R.layout.view_xlistview_header, list, false);
			mHeaderArrow = mHeader.findViewById(R.id.xlistview_header_arrow);
			mHeaderProgress = mHeader.findViewById(R.id.xlistview_header_progressbar);
			mHeaderHint = (TextView) mHeader.findViewById(R.id.xlistview_header_hint_textview);
			mTimeLayout = mHeader.findViewById(R.id.xlistview_time_layout);
			mHeaderTime = (TextView) mHeader.findViewById(R.id.xlistview_header_time);
			View headerContent = mHeader.findViewById(R.id.xlistview_header_content);
			headerContent.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mHeaderHeight = headerContent.getMeasuredHeight();
			setHeaderHeight(0);
			// A list gives a header row of layout height 0 its natural height: the row wraps the sized header.
			FrameLayout headerRow = new FrameLayout(list.getContext());
			headerRow.addView(mHeader);
			list.addHeaderView(headerRow, null, false);

			View footer = inflater.inflate(R.layout.view_xlistview_footer, list, false);
			mFooterContent = footer.findViewById(R.id.xlistview_footer_content);
			mFooterProgress = footer.findViewById(R.id.xlistview_footer_progressbar);
			mFooterHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
			mFooterContent.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLoadMore();
				}
			});
			mFooterContent.setVisibility(View.GONE);
			list.addFooterView(footer, null, false);
			mLoadMoreDelta = (int) (50 * list.getResources().getDisplayMetrics().density);
		}

		void setPullLoadEnable(boolean enable) {
			mPullLoad = enable;
			mFooterContent.setVisibility(enable ? View.VISIBLE : View.GONE);
			if (enable && !mLoading) {
				setFooterState(STATE_NORMAL);
			}
		}

		void stopRefresh() {
			if (mRefreshing) {
				mRefreshing = false;
				setHeaderState(STATE_NORMAL);
				resetHeaderHeight();
			}
		}

		void stopLoadMore() {
			if (mLoading) {
				mLoading = false;
				setFooterState(STATE_NORMAL);
			}
		}

		void setRefreshTime(String time) {
			mHeaderTime.setText(time);
			mTimeLayout.setVisibility(TextUtils.isEmpty(time) ? View.GONE : View.VISIBLE);
		}

		void onTouchEvent(MotionEvent ev) {
			// The list may get a drag without its DOWN (a row took the DOWN).
			if (mLastY == -1) {
				mLastY = ev.getRawY();
				cancel(mHeaderAnimator);
				cancel(mFooterAnimator);
			}
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				if (mList.getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || deltaY > 0)) {
					setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RATIO));
					if (!mRefreshing) {
						setHeaderState(getHeaderHeight() > mHeaderHeight ? STATE_READY : STATE_NORMAL);
					}
					mList.setSelection(0);
				} else if (mPullLoad && !mLoading && isLastVisible()
						&& (getFooterMargin() > 0 || deltaY < 0)) {
					setFooterMargin(getFooterMargin() - (int) (deltaY / OFFSET_RATIO));
					setFooterState(getFooterMargin() > mLoadMoreDelta ? STATE_READY : STATE_NORMAL);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mLastY = -1;
				if (!mRefreshing && getHeaderHeight() > mHeaderHeight) {
					startRefresh();
				}
				resetHeaderHeight();
				if (getFooterMargin() > 0) {
					if (getFooterMargin() > mLoadMoreDelta) {
						startLoadMore();
					}
					animateFooterMargin();
				}
				break;
			}
		}

		private void startRefresh() {
			mRefreshing = true;
			setHeaderState(STATE_LOADING);
			if (mListener != null) {
				mListener.onRefresh();
			}
		}

		private void startLoadMore() {
			if (!mPullLoad || mLoading) {
				return;
			}
			mLoading = true;
			setFooterState(STATE_LOADING);
			if (mListener != null) {
				mListener.onLoadMore();
			}
		}

		private boolean isLastVisible() {
			return mList.getLastVisiblePosition() == mList.getCount() - 1;
		}

		private void setHeaderState(int state) {
			mHeaderArrow.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
			mHeaderProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.INVISIBLE);
			mHeaderArrow.setRotation(state == STATE_READY ? 180 : 0);
			mHeaderHint.setText(state == STATE_LOADING ? R.string.xlistview_header_hint_loading
					: state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}

		private void setFooterState(int state) {
			mFooterProgress.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
			mFooterHint.setVisibility(state == STATE_LOADING ? View.INVISIBLE : View.VISIBLE);
			mFooterHint.setText(state == STATE_READY ? R.string.xlistview_footer_hint_ready
					: R.string.xlistview_footer_hint_normal);
		}

		private int getHeaderHeight() {
			return mHeader.getLayoutParams().height;
		}

		private void setHeaderHeight(int height) {
			ViewGroup.LayoutParams params = mHeader.getLayoutParams();
			params.height = Math.max(height, 0);
			mHeader.setLayoutParams(params);
		}

		/** Back to hidden, or to the header's full height while refreshing. */
		private void resetHeaderHeight() {
			int height = getHeaderHeight();
			if (height == 0 || (mRefreshing && height <= mHeaderHeight)) {
				return;
			}
			mHeaderAnimator = animate(mHeaderAnimator, height, mRefreshing ? mHeaderHeight : 0, true);
		}

		private int getFooterMargin() {
			return ((LinearLayout.LayoutParams) mFooterContent.getLayoutParams()).bottomMargin;
		}

		private void setFooterMargin(int margin) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
			params.bottomMargin = Math.max(margin, 0);
			mFooterContent.setLayoutParams(params);
		}

		private void animateFooterMargin() {
			mFooterAnimator = animate(mFooterAnimator, getFooterMargin(), 0, false);
		}

		private void cancel(ValueAnimator animator) {
			if (animator != null) {
				animator.cancel();
			}
		}

		private ValueAnimator animate(ValueAnimator running, int from, int to, final boolean header) {
			cancel(running);
			ValueAnimator animator = ValueAnimator.ofInt(from, to).setDuration(250);
			animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					int value = (Integer) animation.getAnimatedValue();
					if (header) {
						setHeaderHeight(value);
					} else {
						setFooterMargin(value);
					}
				}
			});
			animator.start();
			return animator;
		}
	}
}
