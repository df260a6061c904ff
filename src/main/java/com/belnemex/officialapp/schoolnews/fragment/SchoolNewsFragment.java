/*
 * Shows a paged news list for one category and department, with a swipeable banner header of
 * featured items above it. Each query runs on a new background thread and posts its outcome
 * through a Handler. The Handler dispatches to main-thread methods that fill the adapter, cache
 * the response JSON in preferences under a per-category key, and switch load-more on or off. When
 * a first-page or banner query fails, the cached JSON for that category is replayed instead.
 * setCategoryCode must be called before the view is created, because every query and cache key
 * reads mCategory.code.
 */
package com.belnemex.officialapp.schoolnews.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Category;
import com.belnemex.officialapp.common.http.data.NewsDetail;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingNewsListParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CustomViewPager;
import com.belnemex.officialapp.common.widget.CustomViewPager.CustomOnPageChangeListener;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.NetWorksStateView.OnRetryListener;
import com.belnemex.officialapp.common.widget.XListView;
import com.belnemex.officialapp.common.widget.XListView.IXListViewListener;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.framework.ImageDownloader.ImageType;
import com.belnemex.officialapp.framework.ImageDownloader.onDownloadListener;
import com.belnemex.officialapp.schoolnews.activity.NewsDetailActivity;
import com.belnemex.officialapp.schoolnews.activity.SchoolNewsActivity;
import com.belnemex.officialapp.schoolnews.adapter.NewsListVeiwAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosted by SchoolNewsActivity. Tapping the layout, a list row or a banner page first asks that
 * activity to close its menu.
 */
public class SchoolNewsFragment extends Fragment {
	private View mMainView;
	private LinearLayout mFragmentLayout;
	private XListView mNewsListView;
	private NetWorksStateView mNetWorksView;
	private NewsListVeiwAdapter mAdapter;
	/**
	 * Set through setCategoryCode. The code is the news type in list requests and the suffix of
	 * both cache keys.
	 */
	private Category mCategory;
	/**
	 * Department id sent with every list and banner query. setDeptId replaces it and queries
	 * again.
	 */
	private String mDeptId;
	
	private CustomViewPager mCustomViewPager;
	private TextView mBannerTitle;
	private TextView mBannerOrder;
	private View mBannerView;
	/**
	 * Items behind the banner pages, in the order their pager views were built. Assigned only when
	 * a banner response has a nonzero count.
	 */
	private List<NewsDetail> mBannerList;
	
	private List<NewsDetail> mNewsList;
	/**
	 * Total reported by the last first-page response. fillNewsData compares the list size against
	 * it.
	 */
	private int mDataTotleCount;
	/**
	 * Last page merged into mNewsList. A first-page result resets it to 1, and each appended page
	 * adds one. The next load-more requests mPage + 1.
	 */
	private int mPage;

	/**
	 * Message codes sent from the query runnables to CustomerHandler. The OK codes carry a
	 * NewsDetail.NewsList in msg.obj; the error codes carry nothing.
	 */
	private final int EVENT_NEWS_OK = 1;
	private final int EVENT_NEWS_ERROR = 2;
	private final int EVENT_MORE_NEWS_OK = 3;
	private final int EVENT_MORE_NEWS_ERROR = 4;
	private final int EVENT_BANNER_OK = 5;
	private final int EVENT_BANNER_ERROR = 6;
	
	/**
	 * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
	 * that constructs the fragment, and handleMessage runs there.
	 */
	private CustomerHandler mHandler = new CustomerHandler(this);

    /**
     * Starts with an empty list, so the list exists before any response arrives.
     */
    public SchoolNewsFragment() {
    	mNewsList = new ArrayList<NewsDetail>();
    }

    /**
     * Holds the fragment weakly, so queued messages do not keep it alive.
     */
    private static class CustomerHandler extends Handler{
    	private WeakReference<SchoolNewsFragment> mFragment;
    	
    	public CustomerHandler(SchoolNewsFragment fragment) {
    		mFragment = new WeakReference<SchoolNewsFragment>(fragment);
		}
    	
        @Override
        public void handleMessage(Message msg) {
        	SchoolNewsFragment fragment = mFragment.get();
        	// Messages that arrive after the fragment is collected or detached are dropped.
        	if(fragment == null || fragment.getActivity() == null) {
        		return;
        	}
        	
            if (msg.what == fragment.EVENT_NEWS_OK) {
            	fragment.handlerNewsData((NewsDetail.NewsList)msg.obj);
            } else if(msg.what == fragment.EVENT_BANNER_OK) {
            	fragment.handlerBannerData((NewsDetail.NewsList)msg.obj);
            } else if(msg.what == fragment.EVENT_MORE_NEWS_OK) {
            	fragment.handlerMoreNewsData((NewsDetail.NewsList)msg.obj);
            } else if(msg.what == fragment.EVENT_MORE_NEWS_ERROR) {
            	// load-more failures only end the loading footer
            	fragment.mNewsListView.stopLoadMore();
            } else if(msg.what == fragment.EVENT_NEWS_ERROR) {
            	// A failed first-page query shows the cached first page, or the failed state when
            	// there is no cache.
            	fragment.initData();
            } else if(msg.what == fragment.EVENT_BANNER_ERROR) {
            	// A failed banner query shows the cached banner if one exists; otherwise the
            	// header stays hidden.
            	fragment.initBannerData();
            }
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {// 创建并返回视图层的对象
        // The root view is kept across view recreation. It is inflated and its first queries
        // started only on the first call, so returning to the fragment does not fetch again.
        if(mMainView == null) {
        	mMainView = inflater.inflate(R.layout.xyfx_fragment_discovery, null);
        	
        	initView();
    		initListener();
    		
    		stratQueryData();
        }
		
		return mMainView;

    }
    
    @Override
    public void onDestroyView() {
    	// The kept root is detached from its old parent so the next onCreateView can return it. A
    	// view that still has a parent cannot be added to another.
    	super.onDestroyView();
    	
    	((ViewGroup)mMainView.getParent()).removeView(mMainView);
    }

	/**
	 * Only stores the values and starts no query, so it must run before onCreateView.
	 */
	public void setCategoryCode(Category cateGory, String departmentCode) {
		mCategory = cateGory;
		mDeptId = departmentCode;
	}

	/**
	 * Immediately queries the list and banner again for the new department. It uses mNetWorksView,
	 * so the view must already exist.
	 */
	public void setDeptId(String deptId) {
		mDeptId = deptId;
		stratQueryData();
	}
	
	private void initView() {
		mFragmentLayout = (LinearLayout)mMainView.findViewById(R.id.fragment_layout);
		mNewsListView = (XListView)mMainView.findViewById(R.id.news_list);
		mNetWorksView = (NetWorksStateView)mMainView.findViewById(R.id.net_state_view);
		mNetWorksView.findContentView(R.id.news_list);
		
		mBannerView = LayoutInflater.from(getActivity()).inflate(R.layout.xyfx_view_discovery_banner, null);
		mCustomViewPager = (CustomViewPager)mBannerView.findViewById(R.id.news_banner);
		mBannerTitle = (TextView)mBannerView.findViewById(R.id.news_banner_title);
		mBannerOrder = (TextView)mBannerView.findViewById(R.id.news_banner_order);
		
		mAdapter = new NewsListVeiwAdapter(getActivity());
		
		// The header is added before setAdapter, which makes the ListView wrap the adapter for
		// headers so the banner can be added back later. It is then removed, which keeps the
		// banner hidden until banner data arrives.
		mNewsListView.addHeaderView(mBannerView);
		mNewsListView.setAdapter(mAdapter);
		mNewsListView.removeHeaderView(mBannerView);
		
		initPager();
	}
	
	private void initListener() {
		mNewsListView.setXListViewListener(new LoadDataListener());
		mCustomViewPager.setOnPageChangeListener(new PageChangeListener());
		mNewsListView.setOnItemClickListener(new ItemClickListener());
		mNetWorksView.setOnRetryListener(new RetryListener());
		
		mFragmentLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SchoolNewsActivity newsActivity = (SchoolNewsActivity)getActivity();
				if(newsActivity != null) {
					newsActivity.setCloseMenu();
				}				
			}
		});
	}
	
	/**
	 * A single local placeholder page, shown until handlerBannerData replaces the pager's views.
	 */
	private void initPager() {
		List<View> imgViews = new ArrayList<View>();

		ImageView imgTempView = new ImageView(getActivity());
		imgTempView.setImageResource(R.drawable.ic_advertisement01);
		imgTempView.setScaleType(ScaleType.CENTER_CROP);
		imgViews.add(imgTempView);
		
		mCustomViewPager.setAdapter(new CustomViewPager.CustomerViewPagerAdapter(imgViews));
	}

	/**
	 * 初始化数据，加载本地缓存
	 */
	private void initData() {
		// Fallback after a failed first-page query. It warns when offline, then passes the cached
		// response to handlerNewsData, which writes the same entry back to the cache.
		Activity activity = getActivity();
		
		if (activity != null) {
			if (!NetworkUtils.isConnectivityActive(activity)) {
				ToastUtils.showToast(activity, R.string.network_is_disconnected);
			}

			String datajson = PreferenceUtils.getString(activity, "DataCache", "newsCache" + mCategory.code, null);
			if(StringUtils.isNullOrEmpty(datajson)) {
				mNetWorksView.showFailedStatus();
			} else {
				handlerNewsData(GsonUtils.parseJson(datajson, NewsDetail.NewsList.class));
			}
		}
	}

	/**
	 * Same fallback for the banner. A missing cache leaves the header hidden and shows no failed
	 * state.
	 */
	private void initBannerData() {
		Activity activity = getActivity();
		
		if (activity != null) {
			if (!NetworkUtils.isConnectivityActive(activity)) {
				ToastUtils.showToast(activity, R.string.network_is_disconnected);
			}

			String datajson = PreferenceUtils.getString(activity, "DataCache", "newsBannerCache" + mCategory.code, null);
			if(!StringUtils.isNullOrEmpty(datajson)) {
				handlerBannerData(GsonUtils.parseJson(datajson, NewsDetail.NewsList.class));
			}
		}
	}
	
	/**
	 * Starts two independent threads, so the list and banner results may arrive in either order.
	 */
	private void stratQueryData() {
		stratQueryNewsData();
		stratQueryBanner();
	}
	
	/**
	 * Always requests page 1. It leaves the status view untouched, so pull-to-refresh keeps the
	 * current list visible.
	 */
	private void refreshNewsData() {
		Thread thread = new Thread(new queryNewsDataRunnable(false));
		thread.start();
	}
	
	/**
	 * The request status is shown right after the thread starts. The result reaches the main
	 * thread only later through the Handler.
	 */
	private void stratQueryNewsData() {
		refreshNewsData();
		mNetWorksView.showRequestStatus();
	}

	/**
	 * stopRefresh runs before any check, so the refresh indicator ends even when dataList.data is
	 * null. In that case the list, cache and status stay unchanged.
	 */
	private void handlerNewsData(NewsDetail.NewsList dataList) {
		mNewsListView.stopRefresh();
		Activity activity = getActivity();
		
		if (activity != null) {
			if (null != dataList.data) {
				// Cached before display, so the next failed query can show this response.
				PreferenceUtils.putString(activity, "DataCache", "newsCache" + mCategory.code, GsonUtils.objectToJson(dataList));

				mDataTotleCount = dataList.count;
				mNewsList = dataList.data;
				fillNewsData(mNewsList);
				
				mNetWorksView.showSuccessfulStatus();
				
				mPage = 1;
			}
		}
	}
	
	/**
	 * Load-more stays enabled while items remain. With a total of 45, 20 loaded items keep it on
	 * and 45 turn it off.
	 */
	private void fillNewsData(List<NewsDetail> newsList) {
		mAdapter.setNewsData(newsList);
		
		if(newsList.size() >= mDataTotleCount) {
			mNewsListView.setPullLoadEnable(false);
		} else {
			mNewsListView.setPullLoadEnable(true);
		}
	}
	
	/**
	 * The requested page is computed when the runnable is constructed on this thread, not when it
	 * runs.
	 */
	private void loadMoreData() {
		Thread thread = new Thread(new queryNewsDataRunnable(true));
		thread.start();
	}
	
	/**
	 * Appends a further page. It checks the list against this response's count, not
	 * mDataTotleCount. If the count is 0 or data is null, mPage stays the same, so the next
	 * load-more asks for that page again. Example: mPage 2, page 3 brings 20 items, the list grows
	 * from 40 to 60, the count is 55, so load-more turns off and mPage becomes 3.
	 */
	private void handlerMoreNewsData(NewsDetail.NewsList dataList) {
		mNewsListView.stopLoadMore();
		Activity activity = getActivity();
		if (activity != null) {
			if (0 != dataList.count && null != dataList.data) {
				mNewsList.addAll(dataList.data);
				mAdapter.setNewsData(mNewsList);
				
				
				if(mNewsList.size() >= dataList.count) {
					mNewsListView.setPullLoadEnable(false);
				} else {
					mNewsListView.setPullLoadEnable(true);
				}
				
				mPage++;
			}
		}
	}
	
	private void stratQueryBanner() {
		Thread thread = new Thread(new queryNewsBannerRunnable());
		thread.start();
	}
	
	/**
	 * The response is cached even when its count is 0. In that case the header stays hidden and
	 * later fallbacks replay the empty result.
	 */
	private void handlerBannerData(NewsDetail.NewsList dataList) {
		
		Activity activity = getActivity();

		if (activity != null) {
			if (null != dataList.data) {
				PreferenceUtils.putString(activity, "DataCache", "newsBannerCache" + mCategory.code, GsonUtils.objectToJson(dataList));

				if(0 == dataList.count) {
					return;
				}

				// Removing before adding keeps the banner in the list exactly once, however many
				// banner results arrive.
				mNewsListView.removeHeaderView(mBannerView);
				mNewsListView.addHeaderView(mBannerView);
				mBannerList = dataList.data;
				
				List<View> viewList = new ArrayList<View>();
				// Builds one ImageView per item. initAdView returns null only when the fragment
				// has no activity, and that view is skipped.
				for(int i = 0; i < dataList.data.size(); i++) {
					ImageView imgTempView = new ImageView(activity);
					View adView = initAdView(imgTempView, mBannerList.get(i));
					if(null != adView) {
						viewList.add(adView);
					}
				}
				
				mCustomViewPager.notifyDataSetChanged(viewList);
				// Labels start on the first page; four items show 1/4.
				mBannerTitle.setText(mBannerList.get(0).title);
				mBannerOrder.setText("1/" + mBannerList.size());
			}
		}
	}
	
	/**
	 * The listener is registered before downloadImage is called. When downloadImage returns a
	 * bitmap it is shown cropped at once. When it returns null, the default ad image is shown, and
	 * DownloadListener may replace it later.
	 */
	private View initAdView(View adView, NewsDetail item) {
		Activity activity = getActivity();
		if(activity == null) return null;
		
		final ImageView imgTempView = (ImageView)adView;
		final ImageDownloader imageDownloader = new ImageDownloader(activity, ImageType.NEWS);
		imageDownloader.setOnDownloadListener(new DownloadListener(imgTempView));
		
		String adImageUrl = item.thumbnail;
		
		Bitmap bitmap = imageDownloader.downloadImage(adImageUrl);
		if (null == bitmap) {
			imgTempView.setScaleType(ScaleType.CENTER_INSIDE);
			imgTempView.setImageResource(R.drawable.ic_default_ad);
		} else {
			imgTempView.setScaleType(ScaleType.CENTER_CROP);
			imgTempView.setImageBitmap(bitmap);
		}
		
		imgTempView.setOnClickListener(new ViewPageClickListener(item));
		
		return imgTempView;
	}
	
	/**
	 * Opens the detail screen, passing the item id under KEY_NEWS_ID, only when setCloseMenu
	 * returns true. Otherwise the tap does nothing more.
	 */
	private void StartNewsDetail(NewsDetail item) {
		SchoolNewsActivity newsActivity = (SchoolNewsActivity)getActivity();
		if(newsActivity != null) {
			boolean isClose = newsActivity.setCloseMenu();
			if(isClose) {
				Intent intent = new Intent(newsActivity, NewsDetailActivity.class);
				intent.putExtra(NewsDetailActivity.KEY_NEWS_ID, item.id);
				startActivity(intent);
			}
		}
	}
	
	
	/**
	 * Pull-to-refresh reloads page 1; pulling at the bottom requests the next page.
	 */
	private class LoadDataListener implements IXListViewListener {

		@Override
		public void onRefresh() {
			refreshNewsData();
		}

		@Override
		public void onLoadMore() {
			loadMoreData();
		}
		
	}
	
	private class PageChangeListener implements CustomOnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		/**
		 * Position is the pager index. Position 2 of 5 shows the third item's title and 3/5.
		 */
		@Override
		public void onPageSelected(int position) {
			mBannerTitle.setText(mBannerList.get(position).title);
			mBannerOrder.setText((position + 1) + "/" + mBannerList.size());
		}
		
	}
	
	
	private class ItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Header rows come before adapter items. With the banner shown, the header count is 1,
			// so position 3 maps to item 2.
			int dataPosition = position - mNewsListView.getHeaderViewsCount();

			// Positions outside the adapter's items, such as header or footer rows, are ignored.
			if(dataPosition >= 0 && dataPosition < mAdapter.getCount()) {
				NewsDetail item = mAdapter.getItem(dataPosition);
				StartNewsDetail(item);
			}
		}
		
	}
	
	/**
	 * Parameters, including the page number, are read on the thread that constructs the runnable.
	 * run then performs the blocking request on a background thread.
	 */
	private class queryNewsDataRunnable implements Runnable {
		private boolean mIsLoadMoreData;
		private QueryingNewsListParams mParam;
		private int mQueryPage;
		
		public queryNewsDataRunnable(boolean isLoadMoreData) {
			mIsLoadMoreData = isLoadMoreData;
			
			mQueryPage = mIsLoadMoreData 
					? mPage + 1 
					: 1;
			
			mParam = new QueryingNewsListParams();
			mParam.setNewsType(mCategory.code);
			mParam.setPage(mQueryPage);
			mParam.setRow(Constants.ROW_NUM);
			mParam.setDepartment(mDeptId);
		}

		@Override
		public void run() {
			Activity activity = getActivity();
			// If the fragment is detached before the thread runs, no request is made and no
			// message is sent.
			if(activity == null) return;
			
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(activity);
			NewsDetail.NewsListData resultData = client.queryNewsList(mParam);
			
			Message msg;

			// A null result or a result code other than RESULT_OK becomes the matching error
			// event, which leads to the cache fallback or ends the load-more footer.
			if(resultData != null && resultData.mResultCode == RequestResult.RESULT_OK) {
				msg = mHandler.obtainMessage(
						mIsLoadMoreData ? EVENT_MORE_NEWS_OK : EVENT_NEWS_OK, 
								resultData.mData);
			} else {
				msg = mHandler.obtainMessage(mIsLoadMoreData ? EVENT_MORE_NEWS_ERROR : EVENT_NEWS_ERROR);
			}
			
			msg.sendToTarget();
		}

	}
	
	/**
	 * Fetches banner items for the current department and category on a background thread and
	 * reports through EVENT_BANNER_OK or EVENT_BANNER_ERROR.
	 */
	private class queryNewsBannerRunnable implements Runnable {

		@Override
		public void run() {
			Activity activity = getActivity();
			if(activity == null) return;
			
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(activity);
			NewsDetail.NewsListData resultData = client.queryNewsBannerList(mDeptId, mCategory.code, 0);
			
			Message msg;
			
			if(resultData != null && resultData.mResultCode == RequestResult.RESULT_OK) {
				msg = mHandler.obtainMessage(EVENT_BANNER_OK, resultData.mData);
			} else {
				msg = mHandler.obtainMessage(EVENT_BANNER_ERROR);
			}
			
			msg.sendToTarget();
		}
		
	}
	
	/**
	 * Applies the same scale type and images as initAdView: cropped for a downloaded bitmap,
	 * centered default image on failure.
	 */
	private class DownloadListener implements onDownloadListener {
		private ImageView mImageView;

		public DownloadListener(ImageView view) {
			mImageView = view;
		}
		
		@Override
		public void onSuccess(Bitmap bitmap) {
			mImageView.setScaleType(ScaleType.CENTER_CROP);
			mImageView.setImageBitmap(bitmap);
		}

		@Override
		public void onFailed() {
			mImageView.setScaleType(ScaleType.CENTER_INSIDE);
			mImageView.setImageResource(R.drawable.ic_default_ad);
		}

	}
	
	/**
	 * Retrying from the failed state queries both the list and the banner again.
	 */
	private class RetryListener implements OnRetryListener {
		@Override
		public void onClick() {
			stratQueryData();
		}
	}
	
	/**
	 * Each banner page keeps its own item, so tapping it opens that item's detail.
	 */
	private class ViewPageClickListener implements View.OnClickListener {
		private NewsDetail mNewsDetail;

		public ViewPageClickListener(NewsDetail item) {
			mNewsDetail = item;
		}
		
		@Override
		public void onClick(View v) {
			StartNewsDetail(mNewsDetail);
		}
		
	}


}
