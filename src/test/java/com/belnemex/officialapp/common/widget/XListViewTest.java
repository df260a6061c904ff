/*
 * Checks XListView's pull-to-refresh header and load-more footer on a three-item list inside an
 * activity. The listener counts onRefresh and onLoadMore calls. pull sends down, two moves and up
 * events at one x position, then lets a second of animation run. Header height is read from the
 * header row before and after each pull.
 */
package com.belnemex.officialapp.common.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;

import com.belnemex.officialapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class XListViewTest {
    private XListView mList;
    private int mRefreshes, mLoads;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mList = new XListView(activity);
        mList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1,
                Arrays.asList("a", "b", "c")));
        activity.setContentView(mList);
        // Idling the main looper finishes layout, so the header content has its measured height
        // before any test reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is set after layout, so nothing triggered during setup is counted.
        mList.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
                mRefreshes++;
            }

            @Override
            public void onLoadMore() {
                mLoads++;
            }
        });
    }

    private void pull(float fromY, float toY) {
        long time = SystemClock.uptimeMillis();
        // For pull(20, 320) the y values are 20, 170, 320 and 320: down, a move halfway, a move to
        // the end, and up where the finger stopped.
        float[] ys = { fromY, (fromY + toY) / 2, toY, toY };
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
        for (int i = 0; i < ys.length; i++) {
            // Events are stamped 20 ms apart and all use x = 50.
            mList.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 20, actions[i], 50, ys[i], 0));
        }
        // A second of looper time lets the header's scroll back or open finish before heights are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void pullingTheHeaderPastItsHeightRefreshes() {
        // The header row is the list's first child; its height shows how much of the header is in
        // view.
        View headerRow = mList.getChildAt(0);
        int fullHeight = mList.findViewById(R.id.xlistview_header_content).getHeight();
        // at rest the header takes no room; refreshing shows it whole; stopRefresh hides it
        assertEquals(0, headerRow.getHeight());
        // A 300 px pull must expose more than the full header height.
        pull(20, 320);
        assertEquals(1, mRefreshes);
        assertEquals(fullHeight, headerRow.getHeight());
        mList.stopRefresh();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, headerRow.getHeight());
        // a pull that shows less than the header does not refresh
        pull(20, 60);
        assertEquals(1, mRefreshes);
    }

    @Test
    public void footerLoadsMoreOnlyWhileEnabledAndOnceUntilStopped() {
        View footer = mList.findViewById(R.id.xlistview_footer_content);
        // Load-more is disabled by default, so this click must not reach the listener.
        footer.performClick();
        assertEquals(0, mLoads);
        mList.setPullLoadEnable(true);
        footer.performClick();
        // A second click while a load is still running must be ignored.
        footer.performClick();
        assertEquals(1, mLoads);
        mList.stopLoadMore();
        footer.performClick();
        // After stopLoadMore the footer accepts a click again, so the count rises to 2.
        assertEquals(2, mLoads);
    }
}
