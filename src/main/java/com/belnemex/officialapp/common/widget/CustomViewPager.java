/*
 * Shows a ViewPager of caller-supplied views inside a FrameLayout, overlays a row of indicator
 * images along the bottom, and advances pages on a timer. Callers pass a CustomerViewPagerAdapter
 * to setAdapter, which records the page count, rebuilds the indicator row and schedules the
 * Runnable run on mHandler. Each time run fires it moves to the next page, wrapping to 0, and
 * onPageSelected then cancels and reposts it, so the timer restarts after every page change,
 * automatic or by swipe. mCurrentPageIndex and mPageCount are shared by the timer, the indicators
 * and the attach and detach hooks. notifyDataSetChanged needs setAdapter to have run first because
 * it casts the current adapter.
 */
package com.belnemex.officialapp.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.utils.UIUtils;

import java.util.ArrayList;
import java.util.List;

//功能描述：自定义ViewPager
public class CustomViewPager extends FrameLayout {
	private int mCurrentPageIndex;// 当前页码
	private int mPageCount;// 页面个数
	private int mDrawableId;// 图片id
	private int mGravity;
	private int mPadding;
	private int mMarginLeft;// 左间距
	private int mMarginRight;// 右间距
	private int mMarginBottom;// 下间距
	/**
	 * With mAutoEnd true the timer stops once the last page is selected instead of wrapping back
	 * to the first.
	 */
	private boolean mAutoEnd;
	private boolean mAutoSlider;
	private Context mContext;
	private View mMainView;
	private ViewPager mViewPager;
	private Handler mHandler;
	private ViewPagerNavigation mNavigation;
	private CustomOnPageChangeListener mListener;
	/**
	 * Delay in milliseconds between automatic page turns.
	 */
	private final int TIME = 5000;
	
	public CustomViewPager(Context context) {
		super(context);
		initMemberVariable(context);
		initAtrribute(context, null);
		initView();
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMemberVariable(context);
		initAtrribute(context, attrs);
		initView();
	}

	public CustomViewPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initMemberVariable(context);
		initAtrribute(context, attrs);
		initView();
	}

	public void setAdapter(CustomerViewPagerAdapter adapter) {
		removeCallbacks(run);
		// The count is stored before initNavigation, which builds one indicator per page from
		// mPageCount. The current item is set first so the matching indicator starts selected.
		mPageCount = adapter.getCount();
		mViewPager.setAdapter(adapter);
		mViewPager.setCurrentItem(mCurrentPageIndex);
		initNavigation();
		addScheduleSliding();
	}

	public void notifyDataSetChanged(List<View> data) {
		removeCallbacks(run);
		CustomerViewPagerAdapter adapter = (CustomerViewPagerAdapter) mViewPager
				.getAdapter();
		// The adapter returns POSITION_NONE for every item, so the ViewPager discards and rebuilds
		// all pages from the new list.
		adapter.setData(data);
		mPageCount = data.size();
		initNavigation();
		addScheduleSliding();
	}

	public int getViewCount() {
		return mPageCount;
	}

	public int getCurrentPageIndex() {
		return mCurrentPageIndex;
	}

	public void setOnPageChangeListener(CustomOnPageChangeListener listener) {
		this.mListener = listener;
	}

	private void initMemberVariable(Context context) {
		this.mContext = context;
		this.mCurrentPageIndex = 0;
		this.mHandler = new Handler();
	}

	private void initAtrribute(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = context.obtainStyledAttributes(attrs,
					R.styleable.customer_viewpager);
			// Attribute indices of customer_viewpager: 0 indicator drawable, 1 spacing between
			// indicators, 2 gravity, 3 to 5 left, right and bottom margins, 6 stop at the end, 7
			// auto slide.
			mDrawableId = typedArray.getResourceId(0, -1);// 获取drawable的资源id
			mGravity = typedArray.getInteger(2, Gravity.CENTER);
			// BOTTOM is always OR-ed in, so the indicator row sits on the bottom edge whatever
			// horizontal gravity is set.
			mGravity |= Gravity.BOTTOM;
			mPadding = typedArray.getDimensionPixelSize(1, 3);
			mMarginLeft = typedArray.getDimensionPixelSize(3, 0);
			mMarginRight = typedArray.getDimensionPixelSize(4, 0);
			mMarginBottom = typedArray.getDimensionPixelSize(5, 0);
			mAutoEnd = typedArray.getBoolean(6, false);
			mAutoSlider = typedArray.getBoolean(7, true);
			typedArray.recycle();
		} else {
			// Built without attributes, the other fields keep their Java defaults: drawable id 0,
			// no spacing or margins, and mAutoSlider false, so pages never turn on their own.
			mGravity = Gravity.CENTER | Gravity.BOTTOM;
		}
	}

	private void initView() {
		// With a root given, inflate attaches the layout to this view and returns this view
		// itself.
		mMainView = LayoutInflater.from(mContext).inflate(
				R.layout.view_customer_view_pager, this);
		mViewPager = (ViewPager) mMainView.findViewById(R.id.advertisement_shower);
		if (mDrawableId != -1) {
			initNavigation();
		}
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
				if (mListener != null) {
					mListener.onPageScrollStateChanged(state);
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				if (mListener != null) {
					mListener.onPageScrolled(position, positionOffset,
							positionOffsetPixels);
				}
			}

			@Override
			public void onPageSelected(int position) {
				cancelScheduleSliding();
				if (mNavigation != null)
					mNavigation.setImageSelectorIndex(position);
				mCurrentPageIndex = position;
				// Example with 4 pages and mAutoEnd set: selecting page 3 leaves the timer
				// cancelled, so sliding stops there.
				if (!((mAutoEnd) && (position == mPageCount - 1))) {
					addScheduleSliding();
				}
				if (mListener != null) {
					mListener.onPageSelected(position);
				}
			}
		});

		UIUtils.setScrollDuration(mViewPager, 1000L);
	}

	private void initNavigation() {
		// Removing the previous row first keeps a single indicator row on screen when the data
		// changes.
		if (mNavigation != null)
			removeView(mNavigation);
		mNavigation = new ViewPagerNavigation(mContext);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = mGravity;
		params.setMargins(mMarginLeft, 0, mMarginRight, mMarginBottom);
		mNavigation.setLayoutParams(params);
		addView(mNavigation);
	}

	private void cancelScheduleSliding() {
		mHandler.removeCallbacks(run);
	}

	private void addScheduleSliding() {
		if (mAutoSlider) {
			// postDelayed runs run once; the repeat comes from onPageSelected reposting it after
			// each page change.
			mHandler.postDelayed(run, TIME);
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		cancelScheduleSliding();
		// Re-attaching restarts the timer unless sliding has already reached its stop on the last
		// page.
		if (!((mAutoEnd) && (mCurrentPageIndex == mPageCount - 1))) {
			addScheduleSliding();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Cancelled before detaching so the pending page turn cannot fire against a view that has
		// left the window.
		cancelScheduleSliding();
		super.onDetachedFromWindow();
	}

	private class ViewPagerNavigation extends LinearLayout {
		private List<ImageView> mImageViewList = new ArrayList<ImageView>();

		public ViewPagerNavigation(Context context) {
			super(context);
			initViews(context);
		}

		private void initViews(Context context) {
			LinearLayout.LayoutParams layoutParams = new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			setLayoutParams(layoutParams);
			setOrientation(LinearLayout.HORIZONTAL);
			// A single page, or none, gets no indicators.
			if (mPageCount >= 2) {
				for (int i = 0; i < mPageCount; i++) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT,
							LayoutParams.WRAP_CONTENT);
					// mPadding is applied as a left margin, so it sets the gap before each
					// indicator.
					params.setMargins(mPadding, 0, 0, 0);
					ImageView imageView = new ImageView(context);
					imageView.setLayoutParams(params);
					imageView.setContentDescription(null);
					imageView.setImageResource(mDrawableId);
					imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					// Selected state marks the indicator matching the ViewPager's current page.
					imageView.setSelected(i == mViewPager.getCurrentItem());
					mImageViewList.add(imageView);
					addView(imageView);
				}
			}
		}

		public void setImageSelectorIndex(int index) {
			// All indicators are cleared before one is selected, so exactly one shows as current.
			defaultSetView();
			mImageViewList.get(index).setSelected(true);
		}

		private void defaultSetView() {
			for (ImageView view : mImageViewList) {
				view.setSelected(false);
			}
		}
	}// class

	public interface CustomOnPageChangeListener {
		public void onPageSelected(int position);

		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels);

		public void onPageScrollStateChanged(int state);
	}

	public static class CustomerViewPagerAdapter extends PagerAdapter {
		private List<View> mViewList;

		public CustomerViewPagerAdapter(List<View> viewList) {
			mViewList = viewList;
		}

		@Override
		public int getCount() {
			return mViewList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each page is the caller's own View instance, added as is, so a view must not already
			// have a parent elsewhere.
			container.addView(mViewList.get(position));
			return mViewList.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			if (object instanceof View)
				container.removeView((View) object);
		}

		public int getItemPosition(Object object) {
			return PagerAdapter.POSITION_NONE;
		}

		public void setData(List<View> viewList) {
			mViewList = viewList;
			notifyDataSetChanged();
		}
	}

	// 定时任务
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			// No rotation with zero or one page; returning here also skips any repost, so the
			// timer stays stopped until the next schedule.
			if (mPageCount == 1 || mPageCount == 0) {
				return;
			}
			if (mCurrentPageIndex < mPageCount - 1) {
				mCurrentPageIndex++;
			} else if (mCurrentPageIndex == mPageCount - 1) {
				mCurrentPageIndex = 0;
			}
			// Changing the item fires onPageSelected, which updates the indicator and index and
			// posts the next turn.
			mViewPager.setCurrentItem(mCurrentPageIndex);
		}
	};
}
