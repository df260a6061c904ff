/*
 * Drives the news list and news detail screens under Robolectric against TestServer. The first
 * test filters the second tab by department and checks that the banner row opens nothing. It then
 * opens the first news item, re-filters to check the banner is not added twice, and taps while the
 * department menu is still sliding. The second test stores a user, posts a comment on news 90001,
 * and waits for it at the top of the comments. position and titles read the list adapters by name
 * and by item type.
 */
package com.belnemex.officialapp.schoolnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.TestServer;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.DepartmentInfomation;
import com.belnemex.officialapp.common.http.data.NewsDetail;
import com.belnemex.officialapp.common.http.impl.UrlFactory;
import com.belnemex.officialapp.common.utils.UserInfomationManager;
import com.belnemex.officialapp.common.widget.SliderHodler;
import com.belnemex.officialapp.schooldiscovery.adapter.NewsPagerAdatper;
import com.belnemex.officialapp.schoolnews.activity.NewsDetailActivity;
import com.belnemex.officialapp.schoolnews.activity.SchoolNewsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SchoolNewsTest {

    @Before
    public void setUp() {
        TestServer.start();
    }

    @After
    public void settle() {
        TestServer.settle();
    }

    @Test
    public void departmentTabListsItsNewsAndItemOpensNewsPage() {
        SchoolNewsActivity activity = Robolectric.setupActivity(SchoolNewsActivity.class);
        ListView departments = activity.findViewById(R.id.departments_list_view);
        ViewPager pager = activity.findViewById(R.id.news_pagers);
        // Both the department list, with more than two rows, and the pager adapter must be ready
        // before either is used.
        TestServer.waitFor(() -> departments.getCount() > 2 && pager.getAdapter() != null);

        // the second tab (campus news) once its first list is shown, then the department of economics and management
        ListView news = ((NewsPagerAdatper) pager.getAdapter()).getItem(1).getView().findViewById(R.id.news_list);
        TestServer.waitFor(() -> !titles(news).isEmpty());
        // The first child of news_tabs is the strip of tabs, and its child 1 is the second tab.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.news_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        int economics = position(departments, "经济管理学院");
        departments.performItemClick(null, economics, economics);
        // The list must then hold exactly one title. titles skips banner and other rows that are
        // not NewsDetail, so headers don't count here.
        TestServer.waitFor(() -> titles(news).equals(List.of("经济管理学院举办创业讲座")));

        // the banner row (after the pull row) opens nothing
        TestServer.waitFor(() -> news.getHeaderViewsCount() == 2);
        news.performItemClick(null, 1, 1);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // getHeaderViewsCount is the position of the first data row, so this clicks the first news
        // item of the department.
        news.performItemClick(null, news.getHeaderViewsCount(), 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, opened).setup().get();
        WebView page = detail.findViewById(R.id.web_view);
        // The detail page must load the content URL built for 90005, the id of that first item.
        assertEquals(UrlFactory.getNewsContentUrl("90005"), shadowOf(page).getLastLoadedUrl());

        // back on the list, picking another department queries the banner again: it stays one header
        int computing = position(departments, "计算机学院");
        departments.performItemClick(null, computing, computing);
        // Settling lets the new department query finish before the headers are counted. A banner
        // added a second time would make the count 3.
        TestServer.settle();
        assertEquals(2, news.getHeaderViewsCount());

        // a tap on the news while the department menu slides open leaves it to open fully
        SliderHodler slider = activity.findViewById(R.id.sliderholder_view);
        // With the Choreographer paused, frame callbacks run only as the main looper's clock is
        // advanced, so the slide can be stepped frame by frame.
        ShadowChoreographer.setPaused(true);
        activity.findViewById(R.id.departments_list_image).performClick();
        // Three 40 ms steps move the clock 120 ms, so the touch arrives while the menu is still
        // moving.
        for (int frame = 0; frame < 3; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        }
        long now = SystemClock.uptimeMillis();
        // Down and up at the same instant, 5 px from the left and 5 px above the slider's bottom
        // edge, make a tap rather than a drag.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, slider.getHeight() - 5, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, slider.getHeight() - 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After one more second, the translationX of net_state_view must equal minus the
        // department layout's width exactly, since the delta is 0.
        assertEquals(-activity.findViewById(R.id.department_layout).getWidth(),
                activity.findViewById(R.id.net_state_view).getTranslationX(), 0);
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")
    public void addedCommentShowsInTheComments() throws Exception {
        // Stores student1's credentials before the detail screen is built, so the comment is
        // posted under that user.
        UserInfomationManager.saveUserInfomation(RuntimeEnvironment.getApplication(), "student1", "123456", null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class)
                .putExtra(NewsDetailActivity.KEY_NEWS_ID, "90001");
        NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
        WebView page = detail.findViewById(R.id.web_view);
        // The page callback is again called by hand. The comment groups fill afterwards, so the
        // test waits for the first one.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        ExpandableListView comments = detail.findViewById(R.id.comment_listveiw);
        TestServer.waitFor(() -> comments.getExpandableListAdapter().getGroupCount() > 0);

        // the page's script asks for the comments twice from the bridge's thread: the page scrolls to them on the main thread
        NewsDetailActivity.JsObject bridge = (NewsDetailActivity.JsObject) shadowOf(page).getJavascriptInterface("newsCommentInterface");
        assertEquals(Set.of(Thread.currentThread()),
                TestServer.threadsScrolling(detail.findViewById(R.id.news_container), bridge::showComment));

        // nanoTime makes the text unique per run, so a match in group 0 can only be this comment
        // and not one left from an earlier run.
        String text = "收到，按时放假" + System.nanoTime();
        ((EditText) detail.findViewById(R.id.comment_edittext)).setText(text);
        detail.findViewById(R.id.comment_btn).performClick();
        // The new comment must be group 0, the top of the expandable list.
        TestServer.waitFor(() -> text.equals(((CommentReply.Comment) comments.getExpandableListAdapter().getGroup(0)).content));
    }

    /**
     * Returns the first position whose DepartmentInfomation name equals name. The scan has no
     * upper bound, so the name must be in the list.
     */
    private static int position(ListView departments, String name) {
        int i = 0;
        while (!name.equals(((DepartmentInfomation) departments.getItemAtPosition(i)).name)) {
            i++;
        }
        return i;
    }

    /**
     * Collects titles in adapter order over every row, including headers and footers, keeping only
     * NewsDetail items. An empty result means no news has loaded yet.
     */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof NewsDetail) {
                titles.add(((NewsDetail) item).title);
            }
        }
        return titles;
    }
}
