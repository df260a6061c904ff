/*
 * Scrolling row of tab titles bound to a ViewPager: one TextView per adapter page in a horizontal
 * LinearLayout, with indicator, underline and dividers painted in onDraw. setViewPager puts the
 * inner PageListener in place of the pager's listener and builds the tabs; after that the pager
 * drives everything. Page scrolls store position and fraction, scroll the strip and redraw;
 * selection marks the tab; every event is passed on to the earlier listener. A tap on a tab sets
 * the pager's page, which comes back through the same listener.
 */
package com.belnemex.officialapp.common.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;

import java.lang.reflect.Field;

//功能描述：与ViewPager联动的可滑动标题栏，标题取自适配器的getPageTitle
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private final LinearLayout mTabsContainer;
	private final PageListener mPageListener = new PageListener();
	private final Paint mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mDividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewPager mPager;
	/**
	 * The pager's listener from before setViewPager: the support library's ViewPager holds a single
	 * listener, so the strip takes its place and passes every page change on to it.
	 */
	private OnPageChangeListener mDelegatePageListener;
	private onTitleClickListner mTitleClickListener;
	private int mTabCount;
	/**
	 * Page left of the current scroll and how far, 0 to 1, the pager has moved towards the next;
	 * written by onPageScrolled, read by onDraw.
	 */
	private int mCurrentPosition;
	private float mCurrentPositionOffset;
	/**
	 * Last x passed to scrollTo, so repeated events at the same position skip the call.
	 */
	private int mLastScrollX;

	private int mIndicatorColor;
	private int mUnderlineColor;
	private int mIndicatorHeight;
	private int mUnderlineHeight;
	private int mDividerPadding;
	private int mTabPadding;
	private int mScrollOffset;
	private int mTabBackground;
	private boolean mShouldExpand;
	private boolean mTextAllCaps;

	public PagerSlidingTabStrip(Context context) {
		this(context, null);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Fill viewport stretches the container to the strip's width, which weighted tabs need;
		// setWillNotDraw(false) is required for onDraw to run on this ViewGroup.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		mTabsContainer = new LinearLayout(context);
		mTabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(mTabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		DisplayMetrics dm = getResources().getDisplayMetrics();
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PagerSlidingTabStrip);
		mIndicatorColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsIndicatorColor, 0xFF3BA55C);
		mUnderlineColor = a.getColor(R.styleable.PagerSlidingTabStrip_pstsUnderlineColor, 0x1A000000);
		mDividerPaint.setColor(a.getColor(R.styleable.PagerSlidingTabStrip_pstsDividerColor, 0x1A000000));
		mIndicatorHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsIndicatorHeight, dp(3, dm));
		mUnderlineHeight = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsUnderlineHeight, dp(1, dm));
		mDividerPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsDividerPadding, dp(12, dm));
		mTabPadding = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsTabPaddingLeftRight, dp(20, dm));
		mScrollOffset = a.getDimensionPixelSize(R.styleable.PagerSlidingTabStrip_pstsScrollOffset, dp(52, dm));
		mTabBackground = a.getResourceId(R.styleable.PagerSlidingTabStrip_pstsTabBackground, R.drawable.background_tab);
		mShouldExpand = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsShouldExpand, false);
		mTextAllCaps = a.getBoolean(R.styleable.PagerSlidingTabStrip_pstsTextAllCaps, false);
		a.recycle();
		mDividerPaint.setStrokeWidth(dp(1, dm));
	}

	private static int dp(int value, DisplayMetrics dm) {
		// Converts dp to whole pixels, truncating: 3 dp at density 2.0 is 6 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, dm);
	}

	public void setOnTitleClickListener(onTitleClickListner listener) {
		mTitleClickListener = listener;
	}

	/**
	 * Shows a tab for each page of the pager's adapter (set the adapter first). A page-change
	 * listener the pager already has keeps getting every page change.
	 */
	public void setViewPager(ViewPager pager) {
		// The check keeps a second call from making the strip its own delegate, which would pass
		// each event back to itself without end.
		OnPageChangeListener current = getPageChangeListener(pager);
		if (current != mPageListener) {
			mDelegatePageListener = current;
		}
		mPager = pager;
		pager.setOnPageChangeListener(mPageListener);
		notifyDataSetChanged();
	}

	private static OnPageChangeListener getPageChangeListener(ViewPager pager) {
		try {
			// Read by reflection; if the field is absent the error is logged, null comes back and
			// no earlier listener is forwarded to.
			Field field = ViewPager.class.getDeclaredField("mOnPageChangeListener");
			field.setAccessible(true);
			return (OnPageChangeListener) field.get(pager);
		} catch (Exception e) {
			Log.e("PagerSlidingTabStrip", "no page change listener field", e);
			return null;
		}
	}

	private void notifyDataSetChanged() {
		// Rebuilds every tab; with no adapter the count is 0 and the strip stays empty.
		mTabsContainer.removeAllViews();
		PagerAdapter adapter = mPager.getAdapter();
		mTabCount = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < mTabCount; i++) {
			addTab(i, adapter.getPageTitle(i));
		}
		mCurrentPosition = mPager.getCurrentItem();
		mCurrentPositionOffset = 0;
		selectTab(mCurrentPosition);
		// Posted rather than run now, since the new tabs have not been laid out and their left
		// edges are still 0.
		post(new Runnable() {
			@Override
			public void run() {
				scrollToChild(mCurrentPosition, 0);
			}
		});
	}

	private void addTab(final int position, CharSequence title) {
		TextView tab = new TextView(getContext());
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		tab.setAllCaps(mTextAllCaps);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tab.setTextColor(getResources().getColorStateList(R.color.selector_wjy_tabs_textcolor));
		tab.setBackgroundResource(mTabBackground);
		tab.setPadding(mTabPadding, 0, mTabPadding, 0);
		tab.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// the listener may use the tap for something else (false: the page stays)
				if (mTitleClickListener == null || mTitleClickListener.onClick()) {
					mPager.setCurrentItem(position);
				}
			}
		});
		// Expanded tabs get width 0 and weight 1, sharing the strip's width equally; otherwise
		// each is as wide as its text plus padding.
		LinearLayout.LayoutParams params = mShouldExpand
				? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
				: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		mTabsContainer.addView(tab, params);
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabCount; i++) {
			// Only the tab at position is selected; a position outside the tabs leaves none
			// selected.
			mTabsContainer.getChildAt(i).setSelected(i == position);
		}
	}

	private void scrollToChild(int position, int offset) {
		if (mTabCount == 0) {
			return;
		}
		// Puts the tab mScrollOffset px from the left edge: left 300, offset 0, mScrollOffset 156
		// scrolls to 144. The first tab at rest stays flush at 0; HorizontalScrollView clamps
		// values past its range.
		int newScrollX = mTabsContainer.getChildAt(position).getLeft() + offset;
		if (position > 0 || offset > 0) {
			newScrollX -= mScrollOffset;
		}
		if (newScrollX != mLastScrollX) {
			mLastScrollX = newScrollX;
			scrollTo(newScrollX, 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mTabCount == 0) {
			return;
		}
		int height = getHeight();
		// indicator under the current tab, sliding towards the next one while the pager scrolls
		View currentTab = mTabsContainer.getChildAt(mCurrentPosition);
		float left = currentTab.getLeft();
		float right = currentTab.getRight();
		// Interpolates towards the next tab: current at 0 to 100, next at 100 to 260, offset 0.5
		// gives an indicator from 50 to 180.
		if (mCurrentPositionOffset > 0f && mCurrentPosition < mTabCount - 1) {
			View nextTab = mTabsContainer.getChildAt(mCurrentPosition + 1);
			left += mCurrentPositionOffset * (nextTab.getLeft() - left);
			right += mCurrentPositionOffset * (nextTab.getRight() - right);
		}
		mRectPaint.setColor(mIndicatorColor);
		canvas.drawRect(left, height - mIndicatorHeight, right, height, mRectPaint);
		mRectPaint.setColor(mUnderlineColor);
		canvas.drawRect(0, height - mUnderlineHeight, mTabsContainer.getWidth(), height, mRectPaint);
		// One divider at the right edge of each tab but the last, inset by mDividerPadding top and
		// bottom.
		for (int i = 0; i < mTabCount - 1; i++) {
			float x = mTabsContainer.getChildAt(i).getRight();
			canvas.drawLine(x, mDividerPadding, x, height - mDividerPadding, mDividerPaint);
		}
	}

	private class PageListener implements OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// Keeps getChildAt from reading past the tabs when the pager reports a page the strip
			// has no tab for.
			if (position < mTabCount) {
				mCurrentPosition = position;
				mCurrentPositionOffset = positionOffset;
				// The scroll follows the pager: half way past a 120 px tab the strip is offset by
				// 60 px.
				scrollToChild(position, (int) (positionOffset
						* mTabsContainer.getChildAt(position).getWidth()));
				invalidate();
			}
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				// Once the pager stops, the strip snaps to the current page with no fraction left
				// over.
				scrollToChild(mPager.getCurrentItem(), 0);
			}
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			selectTab(position);
			if (mDelegatePageListener != null) {
				mDelegatePageListener.onPageSelected(position);
			}
		}
	}

	public interface onTitleClickListner {
		/**
		 * Called on a tap on a tab title.
		 *
		 * @return true to switch to the tapped page, false to keep the current page
		 */
		boolean onClick();
	}
}
