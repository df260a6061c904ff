/*
 * Shows news categories as swipeable tabs, one DiscoveryFragment per category. onCreate builds the
 * views, wires the back button and starts a background thread that asks the server for the
 * category list. That thread posts its outcome to CustomerHandler, which runs on the activity's
 * thread. A successful reply is cached as JSON in preferences and turned into pages by
 * handlerCategory. A failed reply falls back to initData, which rebuilds the pages from that cache
 * or shows the failed state when nothing is cached.
 */
package com.belnemex.officialapp.schooldiscovery.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Category;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.PagerSlidingTabStrip;
import com.belnemex.officialapp.schooldiscovery.adapter.NewsPagerAdatper;
import com.belnemex.officialapp.schooldiscovery.fragment.DiscoveryFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 新闻资讯
 */
public class SchoolDiscoveryActivity extends FragmentActivity {

    /**
     * Holds the activity only weakly, so a message still queued after the activity is gone is
     * dropped instead of touching its views.
     */
    private static class CustomerHandler extends Handler {

        private WeakReference<SchoolDiscoveryActivity> mActivity;

        public CustomerHandler(SchoolDiscoveryActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SchoolDiscoveryActivity activity = mActivity.get();
            if (activity != null) {
                // For the OK event, msg.obj is the category list that QueryCategoryRunnable put
                // there; the error event carries no payload.
                if (msg.what == activity.EVENT_CATEGORY_OK) {
                    activity.handlerCategory((Category.CategoryList) msg.obj);
                } else if (msg.what == activity.EVENT_CATEGORY_ERROR) {
                    activity.initData();
                }
            }
        }
    }

    private CustomerHandler mHandler;
    private final int EVENT_CATEGORY_OK = 1;
    private final int EVENT_CATEGORY_ERROR = 2;

    private NewsPagerAdatper mAdatper;
    private ViewPager mNewsPager;
    private PagerSlidingTabStrip mNewsTab;
    private List<Fragment> mFragments;
    private List<Category> mCategorieList;
    private NetWorksStateView mNetStateView;

    private ImageView mBack;

    public SchoolDiscoveryActivity() {
        // Built in the constructor, so the handler binds to the Looper of the thread that creates
        // the activity, and handleMessage, with every view update it makes, runs there.
        mHandler = new CustomerHandler(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initListener();
        // Runs after initView because both the request thread's result and showRequestStatus need
        // mNetStateView already set.
        stratQueryCategory();
    }

    private void initView() {
        setContentView(R.layout.xyfx_activity_discovery);
        mBack = (ImageView) findViewById(R.id.back_image);
        mNewsPager = (ViewPager) findViewById(R.id.news_pagers);
        mNewsTab = (PagerSlidingTabStrip) findViewById(R.id.news_tabs);

        mNetStateView = (NetWorksStateView) findViewById(R.id.net_state_view);
        // Tells the state view which layout it swaps with its loading, failed and success states.
        mNetStateView.findContentView(R.id.content_layout);

        mFragments = new ArrayList<>();
        mCategorieList = new ArrayList<>();
        mAdatper = new NewsPagerAdatper(getSupportFragmentManager(), getApplicationContext());
    }

    private void initListener() {
        ClickListener listener = new ClickListener();
        mBack.setOnClickListener(listener);
    }

    private void initData() {
        // Being offline only adds a toast; the cached list below is still tried.
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        }
        // Reads the same preference file and key that handlerCategory writes, so only a list that
        // once loaded successfully can be shown here; a null or empty string means none was ever
        // stored.
        String jsonData = PreferenceUtils.getString(this, "DataCache", "discoveryCategoryCache", null);

        if (StringUtils.isNullOrEmpty(jsonData)) {
            mNetStateView.showFailedStatus();
        } else {
            handlerCategory(GsonUtils.parseJson(jsonData, Category.CategoryList.class));
        }
    }

    private void stratQueryCategory() {
        QueryCategoryRunnable runnable = new QueryCategoryRunnable();
        Thread thread = new Thread(runnable);
        thread.start();
        // The handler's result cannot be handled before onCreate returns, since both use the same
        // thread, so the loading state set after start() still shows first.
        mNetStateView.showRequestStatus();
    }

    private void handlerCategory(Category.CategoryList category) {

        // A null list or null data changes nothing, neither the cache nor the views.
        if (category != null && category.data != null) {
            // Every accepted list is written back as JSON, whether it came from the server or from
            // the cache, so the next offline start has it.
            PreferenceUtils.putString(this, "DataCache", "discoveryCategoryCache",
                    GsonUtils.objectToJson(category));
            mCategorieList = category.data;
            // Titles and fragments are built in the same index order, so tab i labels the page for
            // category i; three categories give titles[0..2] and three pages.
            String[] titles = new String[mCategorieList.size()];
            for (int i = 0; i < mCategorieList.size(); i++) {
                Category categoryCode = mCategorieList.get(i);
                DiscoveryFragment fragment = new DiscoveryFragment();
                fragment.setCategoryCode(categoryCode);
                mFragments.add(fragment);
                titles[i] = StringUtils.getLegalString(categoryCode.name);
            }
            mAdatper.setFragmentList(mFragments, titles);
            mNewsPager.setAdapter(mAdatper);
            mNewsTab.setViewPager(mNewsPager);
            mNetStateView.showSuccessfulStatus();
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.back_image:
                    finish();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 在线程中处理数据, 防止阻塞主线程
     */
    private class QueryCategoryRunnable implements Runnable {

        @Override
        public void run() {
            // Runs off the main thread, so the synchronous client may block here; nothing in this
            // method touches views.
            ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(SchoolDiscoveryActivity.this);
            Category.CategoryListData categoryListData = httpClient.queryArticleDictionary();
            Message msg;
            // Success needs both a non-null reply and RESULT_OK; anything else, including a null
            // reply, becomes the error event.
            if (categoryListData != null && categoryListData.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_CATEGORY_OK, categoryListData.mData);
                // The server's request time is stored in a separate preference file from the
                // category cache.
                PreferenceUtils.putString(SchoolDiscoveryActivity.this,
                        "refreshTime", "discoveryRefeshTime", categoryListData.mRequestTime);
            } else {
                msg = mHandler.obtainMessage(EVENT_CATEGORY_ERROR);
            }

            msg.sendToTarget();
        }
    }
}
