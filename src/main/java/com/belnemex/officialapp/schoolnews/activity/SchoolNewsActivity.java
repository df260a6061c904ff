/*
 * Shows school news as a row of category pages, each page a SchoolNewsFragment, beside a sliding
 * menu that lists departments. onCreate reads the saved department id, wires up the views and
 * listeners, then starts two worker threads: one loads the department list and the other loads the
 * news categories. Each thread posts an OK or error message to CustomerHandler, which calls the
 * matching handler method on the main thread. Successful results are cached as JSON under
 * "DataCache", and a failed request falls back to that cache. Picking a department from the menu
 * or the school image changes mDepId and passes it to the fragment on the current page.
 */
package com.belnemex.officialapp.schoolnews.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Category;
import com.belnemex.officialapp.common.http.data.Category.CategoryList;
import com.belnemex.officialapp.common.http.data.Category.CategoryListData;
import com.belnemex.officialapp.common.http.data.DepartmentInfomation;
import com.belnemex.officialapp.common.http.data.DepartmentInfomation.DepartmentList;
import com.belnemex.officialapp.common.http.data.DepartmentInfomation.DepartmentListData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingDepartmentParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.PagerSlidingTabStrip;
import com.belnemex.officialapp.common.widget.PagerSlidingTabStrip.onTitleClickListner;
import com.belnemex.officialapp.common.widget.SliderHodler;
import com.belnemex.officialapp.schooldiscovery.adapter.NewsPagerAdatper;
import com.belnemex.officialapp.schoolnews.adapter.DepartmentListAdapter;
import com.belnemex.officialapp.schoolnews.fragment.SchoolNewsFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SchoolNewsActivity extends FragmentActivity {
    /**
     * Message codes sent by the worker threads to CustomerHandler; OK messages carry the parsed
     * list in obj, while error messages carry nothing.
     */
    private final int EVENT_CATEGORY_OK = 1;
    private final int EVENT_CATEGORY_ERROR = 2;
    private final int EVENT_DEPARTMENT_OK = 3;
    private final int EVENT_DEPARTMENT_ERROR = 4;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * activity, which is the main thread, so every handleMessage call can touch views.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);

    private NewsPagerAdatper mAdatper;
    private ViewPager mNewsPager;
    private PagerSlidingTabStrip mNewsTab;
    private ImageView mBack;
    private ImageView mDepartmentListImage;
    private NetWorksStateView mNetStateView;
    private ListView mDepartmentView;
    private TextView mTitleView;
    private SliderHodler mSliderHodler;
    private ImageView mSchoolImage;
    private DepartmentListAdapter mDepartmentAdapter;
    /**
     * Holds one fragment per category, in the same order as mCategorieList and the tab titles;
     * handlerCategory appends to it.
     */
    private List<Fragment> mFragments;
    /**
     * Kept up to date by the page-change listener and used to pick which fragment receives a newly
     * chosen department id.
     */
    private int mCurrentPageIndex = 0;
    private List<Category> mCategorieList;
    private List<DepartmentInfomation> mDepartmentList;
    /**
     * Comes from the "login"/"deptId" preference and is null when nothing has been stored;
     * department picks replace it.
     */
    private String mDepId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the queries start, because the department request and the category fragments
        // are both built from it.
        mDepId = PreferenceUtils.getString(this, "login", "deptId", null);
        initView();
        initListener();
        // The two requests run at the same time, and each handler updates the same state view, so
        // the status shown at the end depends on which reply is handled last.
        queryDepartmentData();
        stratQueryCategory();
    }

    /**
     * Returns false when this call closed an open menu, and true when the menu was already closed
     * and nothing changed.
     */
    public boolean setCloseMenu() {
        boolean result = true;
        if (mSliderHodler.mIsOpen) {
            mSliderHodler.closeMenu();
            result = false;
        }
        return result;
    }

    private void initView() {
        setContentView(R.layout.xydt_activity_school_news);
        mBack = (ImageView) findViewById(R.id.back_image);
        mNewsPager = (ViewPager) findViewById(R.id.news_pagers);
        mNewsTab = (PagerSlidingTabStrip) findViewById(R.id.news_tabs);
        mDepartmentListImage = (ImageView) findViewById(R.id.departments_list_image);
        mNetStateView = (NetWorksStateView) findViewById(R.id.net_state_view);
        mNetStateView.findContentView(R.id.content_layout);
        mTitleView = (TextView) findViewById(R.id.title_name);
        mSliderHodler = (SliderHodler) findViewById(R.id.sliderholder_view);
        mDepartmentListImage = (ImageView) findViewById(R.id.departments_list_image);
        mDepartmentView = (ListView) findViewById(R.id.departments_list_view);
        mSchoolImage = (ImageView) findViewById(R.id.school_image);
        mDepartmentAdapter = new DepartmentListAdapter(this);
        mDepartmentView.setAdapter(mDepartmentAdapter);
        mFragments = new ArrayList<Fragment>();
        mCategorieList = new ArrayList<Category>();
        // The adapter starts empty and is attached to the pager only once handlerCategory has
        // titles and fragments for it.
        mAdatper = new NewsPagerAdatper(getSupportFragmentManager(),
                getApplicationContext());
    }

    private void initListener() {
        ClickListener listener = new ClickListener();
        mBack.setOnClickListener(listener);
        mSchoolImage.setOnClickListener(listener);
        mDepartmentListImage.setOnClickListener(listener);
        mDepartmentView.setOnItemClickListener(new ItemClick());
        // Uses the same rule as setCloseMenu: a tab-title click that closes an open menu returns
        // false.
        mNewsTab.setOnTitleClickListener(new onTitleClickListner() {

            @Override
            public boolean onClick() {
                boolean result = true;
                if (mSliderHodler.mIsOpen) {
                    mSliderHodler.closeMenu();
                    result = false;
                }
                return result;
            }
        });
        mNewsPager.setOnPageChangeListener(new OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                mCurrentPageIndex = position;

            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                    int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Fallback after the category request fails. The toast only informs the user, and the cached
     * categories are rendered even when the device is offline; with no cache the failed status is
     * shown instead.
     */
    private void initData() {
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        }
        String jsonData = PreferenceUtils.getString(this, "DataCache",
                "newsCategoryCache", null);
        if (StringUtils.isNullOrEmpty(jsonData)) {
            mNetStateView.showFailedStatus();
        } else {
            handlerCategory(GsonUtils.parseJson(jsonData,
                    CategoryList.class));
        }
    }

    /**
     * Results are delivered through the main-thread handler, which cannot run before this method
     * returns, so showRequestStatus always comes before any result or failure state.
     */
    private void stratQueryCategory() {
        Thread runn = new Thread(new QueryCategoryRunnable());
        runn.start();
        mNetStateView.showRequestStatus();
    }

    /**
     * A null result or null data returns early and leaves the cache and the view unchanged.
     * Otherwise the result is cached and one fragment is built per category with the current
     * department id. For example, three categories yield three fragments and titles[0..2], and the
     * tab strip then binds to the pager.
     */
    private void handlerCategory(CategoryList result) {
        if (result == null || result.data == null) {
            return;
        }
        PreferenceUtils.putString(SchoolNewsActivity.this, "DataCache",
                "newsCategoryCache", GsonUtils.objectToJson(result));
        mCategorieList = result.data;
        String[] titles = new String[mCategorieList.size()];
        for (int i = 0; i < mCategorieList.size(); i++) {
            Category category = mCategorieList.get(i);
            SchoolNewsFragment f = new SchoolNewsFragment();
            f.setCategoryCode(category, mDepId);
            mFragments.add(f);
            titles[i] = StringUtils.getLegalString(category.name);
        }
        mAdatper.setFragmentList(mFragments, titles);
        mNewsPager.setAdapter(mAdatper);
        mNewsTab.setViewPager(mNewsPager);
        mNetStateView.showSuccessfulStatus();
    }

    /**
     * The connectivity check only shows a toast; the request is started either way, and its
     * failure path falls back to the cache.
     */
    private void queryDepartmentData() {
        if (!NetworkUtils.isConnectivityActive(this)) {
            Toast.makeText(this, R.string.network_is_disconnected,
                    Toast.LENGTH_SHORT).show();
        }
        // The runnable copies mDepId when it is constructed, so later changes to mDepId do not
        // affect this request.
        Thread runn = new Thread(new DepartmentDataRunnabel(mDepId));
        runn.start();
        mNetStateView.showRequestStatus();
    }

    /**
     * Refreshes the menu, then matches the first three characters of mDepId against department
     * ids. For example, "1020305" becomes "102", and the row whose id is "102" is highlighted,
     * scrolled to and used as the title.
     */
    private void handlerDepartmentData(DepartmentList result) {
        mDepartmentList = result.data;
        mDepartmentAdapter.refreshData(mDepartmentList);
        mNetStateView.showSuccessfulStatus();
        if (!StringUtils.isNullOrEmpty(mDepId)) {
            String mydeptId = mDepId.substring(0, 3);
            for (int i = 0; i < mDepartmentList.size(); i++) {
                if (mDepartmentList.get(i).id.equals(mydeptId)) {
                    mTitleView.setText(mDepartmentList.get(i).name);
                    mDepartmentAdapter.setSelectIndex(i);
                    mDepartmentView.setSelection(i);
                    break;
                }
            }
            // The department cache is written only when a department id is set; with no id, a
            // later failure finds whatever was cached before.
            PreferenceUtils.putString(this, "DataCache", "departmentCache",
                    GsonUtils.objectToJson(result));
        }
    }

    /**
     * Mirror of initData for the department list: it shows the failed status when nothing is
     * cached, and otherwise replays the cached JSON through handlerDepartmentData.
     */
    private void initDepartmentData() {
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        }
        String datajson = PreferenceUtils.getString(this, "DataCache",
                "departmentCache", null);
        if (StringUtils.isNullOrEmpty(datajson)) {
            mNetStateView.showFailedStatus();
        } else {
            handlerDepartmentData(GsonUtils.parseJson(
                    datajson, DepartmentList.class));
        }
    }

    /**
     * Runs on its own thread so that the blocking HTTP call stays off the main thread. The request
     * time is saved only on success.
     */
    private class QueryCategoryRunnable implements Runnable {
        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory
                    .buildSynHttpClient(SchoolNewsActivity.this);
            CategoryListData data = client.queryNewsDictionary();
            Message msg;
            // A null reply and a non-OK result code are both treated as failure, which sends the
            // handler to the cached categories.
            if (data == null || data.mResultCode != RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_CATEGORY_ERROR);
            } else {
                msg = mHandler.obtainMessage(EVENT_CATEGORY_OK, data.mData);
                PreferenceUtils.putString(SchoolNewsActivity.this, "refreshTime",
                        "newsRefeshTime", data.mRequestTime);
            }
            msg.sendToTarget();
        }
    }

    /**
     * Static and holding only a WeakReference, so a message still queued does not keep a finished
     * activity reachable. If the activity has already been collected, the message is ignored.
     */
    private static class CustomerHandler extends Handler {
        private WeakReference<SchoolNewsActivity> mActivity;

        public CustomerHandler(SchoolNewsActivity adddetailfeeds) {
            mActivity = new WeakReference<SchoolNewsActivity>(adddetailfeeds);
        }

        @Override
        public void handleMessage(Message msg) {
            SchoolNewsActivity parent = mActivity.get();
            if (parent != null) {
                if (msg.what == parent.EVENT_CATEGORY_OK) {
                    CategoryList result = (CategoryList) msg.obj;
                    parent.handlerCategory(result);
                } else if (msg.what == parent.EVENT_CATEGORY_ERROR) {
                    parent.initData();
                } else if (msg.what == parent.EVENT_DEPARTMENT_OK) {
                    DepartmentList result = (DepartmentList) msg.obj;
                    parent.handlerDepartmentData(result);
                } else if (msg.what == parent.EVENT_DEPARTMENT_ERROR) {
                    parent.initDepartmentData();
                }
            }
        }
    }

    /**
     * Handles the back button, the menu toggle and the school image. Any other view id falls
     * through and does nothing.
     */
    private class ClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_image:
                    finish();
                    break;
                case R.id.departments_list_image:
                    mSliderHodler.toggle();
                    break;
                // Acts only after the department list has loaded. It takes the first entry as the
                // whole-school id, clears the menu highlight with -1 and shows the school name.
                // Unlike a menu item click, this choice is not saved to preferences.
                case R.id.school_image:
                    if (mDepartmentList != null && mDepartmentList.size() > 0) {
                        DepartmentInfomation data = mDepartmentList.get(0);
                        mDepId = data.id;
                        mDepartmentAdapter.setSelectIndex(-1);
                        mTitleView.setText(getString(R.string.School_name));
                        // Guards the index against the fragment list, which is empty until the
                        // categories arrive, so index 0 has no fragment at that point.
                        if (mCurrentPageIndex < mFragments.size()) {
                            // Only the fragment on the visible page gets the new id; the other
                            // pages keep the id they were built with.
                            SchoolNewsFragment fragment = (SchoolNewsFragment) mAdatper.getItem(mCurrentPageIndex);
                            fragment.setDeptId(mDepId);
                        }
                        mSliderHodler.closeMenu();
                    }
                    break;
            }
        }
    }

    /**
     * Builds the request parameters once; the department id is set only when it is non-empty, and
     * otherwise the parameters keep their defaults.
     */
    private class DepartmentDataRunnabel implements Runnable {
        private QueryingDepartmentParams mParams = new QueryingDepartmentParams();

        public DepartmentDataRunnabel(String DepId) {
            if (!StringUtils.isNullOrEmpty(DepId)) {
                mParams.setDepId(DepId);
            }
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory
                    .buildSynHttpClient(SchoolNewsActivity.this);
            DepartmentListData result = client
                    .queryDepartmentList(mParams);
            Message msg;
            if (result == null || result.mResultCode != RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_DEPARTMENT_ERROR);
            } else {
                msg = mHandler.obtainMessage(EVENT_DEPARTMENT_OK, result.mData);
            }
            msg.sendToTarget();
        }
    }

    /**
     * Saves the chosen department to "login"/"deptId", so the next onCreate starts with it. It
     * then updates the visible fragment, the highlight and the title, and closes the menu.
     */
    private class ItemClick implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            DepartmentInfomation data = mDepartmentList.get(position);
            mDepId = data.id;
            PreferenceUtils.putString(SchoolNewsActivity.this, "login",
                    "deptId", mDepId);
            if (mCurrentPageIndex < mFragments.size()) {
                SchoolNewsFragment fragment = (SchoolNewsFragment) mAdatper.getItem(mCurrentPageIndex);
                fragment.setDeptId(mDepId);
            }
            mDepartmentAdapter.setSelectIndex(position);
            mTitleView.setText(data.name);
            mSliderHodler.closeMenu();
        }
    }
}
