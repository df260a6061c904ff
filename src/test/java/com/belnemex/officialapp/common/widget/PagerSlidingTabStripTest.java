/*
 * Checks PagerSlidingTabStrip bound to a ViewPager with three titled blank pages. Tapping a tab
 * should switch the page, mark the tab selected, and still reach the page-change listener the
 * screen set before calling setViewPager. A title-click listener that returns false should veto
 * the switch. setUp builds both views in a vertical layout inside a real activity, so the tabs are
 * laid out before the tests tap them.
 */
package com.belnemex.officialapp.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PagerSlidingTabStripTest {
    /**
     * Three titles give three tabs, and tab i shows TITLES[i].
     */
    private static final String[] TITLES = { "要闻", "通知", "讲座" };
    /**
     * Records every position the screen's own page-change listener is told about.
     */
    private final List<Integer> mSelected = new ArrayList<Integer>();
    private ViewPager mPager;
    private PagerSlidingTabStrip mStrip;
    private ViewGroup mTabs;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mPager = new ViewPager(activity);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page is an empty view added to the container. Because isViewFromObject
                // compares by identity, the view itself serves as the page's key.
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        // as SchoolNewsActivity: the screen's own listener is set before setViewPager
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mSelected.add(position);
            }
        });
        mStrip = new PagerSlidingTabStrip(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The strip gets a fixed 100 px height and the pager 400 px; -1 fills the parent's width.
        layout.addView(mStrip, new LinearLayout.LayoutParams(-1, 100));
        layout.addView(mPager, new LinearLayout.LayoutParams(-1, 400));
        activity.setContentView(layout);
        // Binding happens after the screen's listener is set, so the strip must keep passing page
        // events on to that listener instead of replacing it.
        mStrip.setViewPager(mPager);
        // The strip's first child holds the tabs, one child per title, in order.
        mTabs = (ViewGroup) mStrip.getChildAt(0);
    }

    @Test
    public void tabTapSwitchesPageAndTheScreensListenerStillHearsIt() {
        assertEquals("讲座", ((TextView) mTabs.getChildAt(2)).getText().toString());
        mTabs.getChildAt(2).performClick();
        assertEquals(2, mPager.getCurrentItem());
        // Only the last recorded position is checked, since binding may already have reported
        // earlier selections.
        assertEquals(Integer.valueOf(2), mSelected.get(mSelected.size() - 1));
        assertTrue(mTabs.getChildAt(2).isSelected());
    }

    @Test
    public void titleListenerReturningFalseKeepsThePage() {
        // Returning false from the title listener should stop the tap from changing the page.
        mStrip.setOnTitleClickListener(new PagerSlidingTabStrip.onTitleClickListner() {
            @Override
            public boolean onClick() {
                return false;
            }
        });
        mTabs.getChildAt(1).performClick();
        assertEquals(0, mPager.getCurrentItem());
        // A vetoed tap must not produce any page-selected callback.
        assertTrue(mSelected.isEmpty());
    }
}
