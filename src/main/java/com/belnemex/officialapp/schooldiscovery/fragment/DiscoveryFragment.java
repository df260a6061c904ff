/*
 * Shows one category's discovery articles as a paged, pull-to-refresh list, with an optional image
 * banner as its header. Queries run on plain threads that call a synchronous HTTP client. Each
 * thread posts an event code and its result to CustomerHandler, which passes it to the matching
 * handler method on the main thread. Each successful response is stored as JSON in the "DataCache"
 * preferences under a key ending in the category code, and a failed query falls back to that
 * cache. setCategoryCode must be called before the view is created, since the first query starts
 * in onCreateView and reads mCategory.code.
 */
package com.belnemex.officialapp.schooldiscovery.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.Category;
import com.belnemex.officialapp.common.http.data.DiscoveryDetail;
import com.belnemex.officialapp.common.http.data.DiscoveryDetail.DiscoveryList;
import com.belnemex.officialapp.common.http.data.DiscoveryDetail.DiscoveryListData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingDiscoveryParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CustomViewPager;
import com.belnemex.officialapp.common.widget.CustomViewPager.CustomOnPageChangeListener;
import com.belnemex.officialapp.common.widget.CustomViewPager.CustomerViewPagerAdapter;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.NetWorksStateView.OnRetryListener;
import com.belnemex.officialapp.common.widget.XListView;
import com.belnemex.officialapp.common.widget.XListView.IXListViewListener;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.framework.ImageDownloader.ImageType;
import com.belnemex.officialapp.framework.ImageDownloader.onDownloadListener;
import com.belnemex.officialapp.schooldiscovery.activity.DiscoveryDetailActivity;
import com.belnemex.officialapp.schooldiscovery.adapter.DiscoveryListVeiwAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DiscoveryFragment extends Fragment {
	
	private Category mCategory;
	/**
	 * The last page merged into the list; a refresh resets it to 1 and each successful load-more
	 * adds one.
	 */
	private int mPage;
	/**
	 * The server's total item count from the latest first page, compared with the list size to
	 * decide whether load-more stays available.
	 */
	private int mDataTotleCount;//总数据量
	private List<DiscoveryDetail> mNewsList;
	private List<DiscoveryDetail> mBannerList;
	private XListView mNewsListView;
	private DiscoveryListVeiwAdapter mAdapter;
	private CustomViewPager mCustomViewPager;
	private NetWorksStateView mNetWorksView;
	private TextView mBannerTitle;
	private TextView mBannerOrder;
	private View mMainView;
	private View mBannerView;
	/**
	 * Event codes posted by the query threads and dispatched in CustomerHandler.handleMessage; the
	 * OK codes carry a DiscoveryList in msg.obj.
	 */
	private final int EVENT_NEWS_OK = 1;
	private final int EVENT_NEWS_ERROR = 2;
	private final int EVENT_MORE_NEWS_OK = 3;
	private final int EVENT_MORE_NEWS_ERROR = 4;
	private final int EVENT_BANNER_OK = 5;
	private final int EVENT_BANNER_ERROR = 6;
	/**
	 * Created while the fragment is constructed, so the handler binds to that thread's Looper and
	 * the handler methods run on that thread.
	 */
	private CustomerHandler mHandler = new CustomerHandler(this);
	
    public DiscoveryFragment() {
    	mNewsList = new ArrayList<DiscoveryDetail>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
    	
    	// The inflated view is kept when the view is recreated, so setup and the first query run
    	// only once per fragment instance; onDestroyView detaches the view from its old parent so
    	// it can be returned again.
    	if(mMainView == null){
    		mMainView = inflater.inflate(R.layout.xyfx_fragment_discovery, null);
    		initView();
    		initListener();
    		stratQueryData();
    	}
		return mMainView;
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup)mMainView.getParent()).removeView(mMainView);
    }
	
    public void setCategoryCode(Category category){
    	mCategory = category;
    }
    
    private void initView(){
    	mNewsListView = (XListView) mMainView.findViewById(R.id.news_list);
    	
    	mNetWorksView = (NetWorksStateView)mMainView.findViewById(R.id.net_state_view);
		mNetWorksView.findContentView(R.id.news_list);
    	
		mBannerView = LayoutInflater.from(getActivity()).inflate(R.layout.xyfx_view_discovery_banner, null);
		mCustomViewPager = (CustomViewPager)mBannerView.findViewById(R.id.news_banner);
        mBannerTitle = (TextView)mBannerView.findViewById(R.id.news_banner_title);
        mBannerOrder = (TextView)mBannerView.findViewById(R.id.news_banner_order);
		mAdapter = new DiscoveryListVeiwAdapter(getActivity());	
		// the banner header is added around setAdapter and removed again until banner data arrives
		mNewsListView.addHeaderView(mBannerView);
		mNewsListView.setAdapter(mAdapter);
		mNewsListView.removeHeaderView(mBannerView);
        
        initPager();
    }
    
    private class RetryListener implements OnRetryListener{

		@Override
		public void onClick() {
	    	// A retry restarts both the list query and the banner query.
	    	stratQueryData();
		}
    	
    }
    
    private void initListener(){
    	mNewsListView.setXListViewListener(new LoadDataListener());
    	mCustomViewPager.setOnPageChangeListener(new PageChangeListener());
    	mNewsListView.setOnItemClickListener(new ItemClickListener());
    	mNetWorksView.setOnRetryListener(new RetryListener());
    }
    
    /**
     * Gives the pager a single local image so it has an adapter before banner data arrives and
     * handlerBannerData replaces its pages.
     */
    private void initPager(){
    	List<View> list = new ArrayList<View>();
    	ImageView view1 = new ImageView(getActivity());
    	view1.setImageResource(R.drawable.ic_advertisement01);
    	view1.setScaleType(ScaleType.CENTER_CROP);
    	list.add(view1);
    	mCustomViewPager.setAdapter(new CustomerViewPagerAdapter(list));
    }
    
    /**
     * Runs when the first-page query fails. It warns if the device is offline, then either shows
     * the cached first page through handlerNewsData or, with no cache, shows the failed status,
     * whose retry restarts both queries.
     */
    private void initData(){
    	Activity activity = getActivity();
    	if(activity != null){
    		
    		if (NetworkUtils.isConnectivityActive(activity) == false) {
				ToastUtils.showToast(activity, R.string.network_is_disconnected);
    		}

    		String discoveryCache = PreferenceUtils.getString(activity,
					"DataCache", "discoveryCache" + mCategory.code, null);
    		if(StringUtils.isNullOrEmpty(discoveryCache)){
    			mNetWorksView.showFailedStatus();
            }else {
            	handlerNewsData(GsonUtils.parseJson(discoveryCache, DiscoveryList.class));
            }
    	}
    }
    
    /**
     * Banner counterpart of initData; with no cache nothing happens, so the banner header stays
     * detached from the list.
     */
    private void initBannerData(){
    	Activity activity = getActivity();
    	if(activity != null){
    		
    		if (NetworkUtils.isConnectivityActive(activity) == false) {
				ToastUtils.showToast(activity, R.string.network_is_disconnected);
    		}

    		String discoveryBannerCache = PreferenceUtils.getString(activity,
					"DataCache", "discoveryBannerCache" + mCategory.code, null);
    		if(! StringUtils.isNullOrEmpty(discoveryBannerCache)){
            	handlerBannerData(GsonUtils.parseJson(discoveryBannerCache, DiscoveryList.class));
            }
    	}
    }
    
    /**
     * Starts the list query and the banner query on separate threads, so their results may arrive
     * in either order.
     */
    private void stratQueryData(){
    	stratQueryNewsData();
    	stratQueryBanner();
    }
    
    /**
	 * 刷新
	 */
	private void refreshNewsData() {
		Thread queryThread = new Thread(new queryNewsDataRunnable(false));
		queryThread.start();
	}
    
    private class queryNewsDataRunnable implements Runnable{
		
		private boolean mIsLoadMoreData; // 是否加载跟多数据
		private QueryingDiscoveryParams mParam;
		private int mQueryPage;

		public queryNewsDataRunnable(boolean isLoadMoreData){
			mIsLoadMoreData = isLoadMoreData;
			// The page is chosen here, on the caller's thread, not in run. With mPage at 2,
			// load-more asks for page 3, while a refresh always asks for page 1.
			mQueryPage = isLoadMoreData ? (mPage + 1) : 1;
			mParam = new QueryingDiscoveryParams();
			mParam.setCategoryCode(mCategory.code);
			mParam.setPage(mQueryPage);
			mParam.setRow(Constants.ROW_NUM);
		}
		
		@Override
		public void run() {
			Activity activity = getActivity();
			if (activity != null) {

				ZteSynHttpClient httpClient = HttpClientFactory
						.buildSynHttpClient(activity);
				DiscoveryListData newsListData = httpClient
						.queryArticleList(mParam);

				Message amsMsg = null;
				// A null response and a non-OK result code both take the error path.
				if (newsListData != null && newsListData.mResultCode == RequestResult.RESULT_OK) {
					amsMsg = mHandler.obtainMessage(
							mIsLoadMoreData ? EVENT_MORE_NEWS_OK
									: EVENT_NEWS_OK, newsListData.mData);

				} else {
					amsMsg = mHandler.obtainMessage(
							mIsLoadMoreData ? EVENT_MORE_NEWS_ERROR
									: EVENT_NEWS_ERROR);
				}

				amsMsg.sendToTarget();
			}
		}
	}
    
    private void stratQueryNewsData(){
    	refreshNewsData();
		mNetWorksView.showRequestStatus();
    }
    
    private void handlerNewsData(DiscoveryList dataList){

		// The refresh indicator is stopped first, so it also ends when the response has no data
		// list.
		mNewsListView.stopRefresh();
    	Activity activity = getActivity();
    	if(activity != null && dataList.data != null){
    		// The first page is cached before it is shown; a response read back from the cache is
    		// simply written again.
    		PreferenceUtils.putString(
					activity,
					"DataCache",
					"discoveryCache" + mCategory.code,
					GsonUtils.objectToJson(dataList));
    		
    		mDataTotleCount = dataList.count;
			// The first page replaces the list instead of adding to it, and mPage goes back to 1
			// so load-more continues from page 2.
			mNewsList = dataList.data;
    		fillNewsData(mNewsList);
    		mNetWorksView.showSuccessfulStatus();
    		mPage = 1;
		}
    }
    
    private void fillNewsData(List<DiscoveryDetail> newsList){
    	mAdapter.setNewsData(newsList);
		// Pull-to-load stays on while fewer items are shown than the server's total: 20 of 45
		// keeps it on, while 45 of 45, or an empty list with a total of 0, turns it off.
		if (newsList.size() >= mDataTotleCount) {
			mNewsListView.setPullLoadEnable(false);
		} else {
			mNewsListView.setPullLoadEnable(true);
		}
    }
    
    private class LoadDataListener implements IXListViewListener{

		@Override
		public void onRefresh() {
			refreshNewsData();
		}

		@Override
		public void onLoadMore() {
			loadMoreData();
		}
    	
    }
    
    private void loadMoreData(){
    	Thread queryThread = new Thread(new queryNewsDataRunnable(true));
		queryThread.start();
    }
    
    private void handlerMoreNewsData(DiscoveryList dataList){

		mNewsListView.stopLoadMore();
    	Activity activity = getActivity();
    	// A response with a count of 0 or no data changes nothing and leaves mPage as it was, so
    	// the next load-more asks for the same page again.
    	if(activity != null && dataList.count != 0 && dataList.data != null){
    		mNewsList.addAll(dataList.data);
    		mAdapter.setNewsData(mNewsList);
    		// The check uses this response's count, not mDataTotleCount, so the newest total
    		// reported by the server decides whether more can load.
    		if(mNewsList.size() >= dataList.count){
    			mNewsListView.setPullLoadEnable(false);
    		}else{
    			mNewsListView.setPullLoadEnable(true);
    		}
			mPage++;
		}
    }
    
    /**
     * Fetches the banner items in one request and reports through EVENT_BANNER_OK or
     * EVENT_BANNER_ERROR.
     */
    private class queryNewsBannerRunnable implements Runnable{

		@Override
		public void run() {
			Activity activity = getActivity();
			if(activity != null){
				ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(activity);
				DiscoveryListData newsListData = httpClient.queryArticleBannerList(mCategory.code, 0);

				Message amsMsg;
			    if(newsListData != null && newsListData.mResultCode == RequestResult.RESULT_OK){
			    	amsMsg = mHandler.obtainMessage(EVENT_BANNER_OK, newsListData.mData);
			    }else{
			    	amsMsg = mHandler.obtainMessage(EVENT_BANNER_ERROR);
			    }

			    amsMsg.sendToTarget();
			}
		}
    	
    }
    
    private void stratQueryBanner(){
    	Thread queryThread = new Thread(new queryNewsBannerRunnable());
		queryThread.start();
    }
    
    private void handlerBannerData(DiscoveryList dataList){
    	Activity activity = getActivity();
    	if (activity != null && dataList.data != null && dataList.data.size() != 0){
    		
    		PreferenceUtils.putString(
					activity,
					"DataCache",
					"discoveryBannerCache" + mCategory.code,
					GsonUtils.objectToJson(dataList));

    		// Removing the header first keeps a single copy of it when banner data is handled more
    		// than once, for example after a retry.
    		mNewsListView.removeHeaderView(mBannerView);
    		mNewsListView.addHeaderView(mBannerView);
    		mBannerList = dataList.data;
    		List<View> list = new ArrayList<View>();
    		// Builds one ImageView per banner item, in the same order as mBannerList, so a pager
    		// position indexes that list in onPageSelected.
    		for (int i = 0; i < dataList.data.size(); i++) {
				ImageView imageView = new ImageView(activity);
				View view = initAdView(imageView, mBannerList.get(i));
				if (view != null) {
					list.add(view);
				}
			}
    		mCustomViewPager.notifyDataSetChanged(list);
    		// The title and counter start at the first item; with 5 items the counter reads "1/5".
    		mBannerTitle.setText(mBannerList.get(0).title);
    		mBannerOrder.setText("1/" + 
                    mBannerList.size());
	    } 
	}
    
    /**
     * Returns null only when the fragment is detached, and the caller then leaves that item out of
     * the pager.
     */
    private View initAdView(View view, DiscoveryDetail newsDetail){
    	
    	Activity activity = getActivity();
		if (activity == null) {
			return null;
		}
    	
    	ImageView imageView = (ImageView)view;
    	ImageDownloader imageDownloader  = new ImageDownloader(activity, ImageType.NEWS);
    	imageDownloader.setOnDownloadListener(new DownloadListener(imageView));
		
		String adImageUrl = newsDetail.thumbnail;
		// A null result shows the default ad image. The DownloadListener set above then puts in
		// the bitmap on onSuccess, or resets the view to the default on onFailed.
		Bitmap bitmap = imageDownloader.downloadImage(adImageUrl);
		
		if(bitmap == null){
			imageView.setScaleType(ScaleType.CENTER_INSIDE);
			imageView.setImageResource(R.drawable.ic_default_ad);
		}else {
			imageView.setScaleType(ScaleType.CENTER_CROP);
			imageView.setImageBitmap(bitmap);
		}
		
		// Each page holds its own item, so a tap opens that banner's detail.
		imageView.setOnClickListener(new ViewPageClickListener(newsDetail));
		return imageView;
    }
    
    private class DownloadListener implements onDownloadListener{

    	private ImageView mImageView;
		public DownloadListener(ImageView imageView) {
			mImageView = imageView;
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
    
    private class ViewPageClickListener implements OnClickListener{

    	private DiscoveryDetail mDiscoveryDetail;
    	public ViewPageClickListener(DiscoveryDetail newsDetail) {
			mDiscoveryDetail = newsDetail;
		}
    	
		@Override
		public void onClick(View view) {
			StartDiscoveryDetail(mDiscoveryDetail);
		}
    	
    }
    
    private class ItemClickListener implements OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// List positions include header views, so subtracting them gives the adapter index.
			// Header positions and positions at or past the adapter's count are ignored.
			int adjustPosition = position - mNewsListView.getHeaderViewsCount();
			if (adjustPosition >= 0 && adjustPosition < mAdapter.getCount()){
				StartDiscoveryDetail(mAdapter.getItem(adjustPosition));
			}
		}
    	
    }
    
    private void StartDiscoveryDetail(DiscoveryDetail newsDetail){
		 Activity activity = getActivity();
		 if(activity != null){
			 Intent intent = new Intent(activity, DiscoveryDetailActivity.class);
			 // The whole item goes into the intent under the key "discovery".
			 intent.putExtra("discovery", newsDetail);
			 startActivity(intent);
		 }
    }
    
    private class PageChangeListener implements CustomOnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		@Override
		public void onPageSelected(int selectedPosition) {
			// The position maps straight to mBannerList, so selecting the third of five pages
			// shows its title and "3/5".
			mBannerTitle.setText(mBannerList.get(selectedPosition).title);
			mBannerOrder.setText((selectedPosition + 1) + "/" + 
			                    mBannerList.size());
		}
    	
    }
    
    /**
	 * 通过static和弱引用，避免内存泄漏
	 */
	private static class CustomerHandler extends Handler {

		private WeakReference<DiscoveryFragment> mFragment;

		public CustomerHandler(DiscoveryFragment fragment) {
			mFragment = new WeakReference<DiscoveryFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive after the fragment has been collected or detached are dropped
			// with no effect.
			DiscoveryFragment fragment = mFragment.get();
			if (fragment != null && fragment.getActivity() != null) {
				if (msg.what == fragment.EVENT_NEWS_OK) {
					DiscoveryList newsList = (DiscoveryList) msg.obj;
					fragment.handlerNewsData(newsList);
				} else if (msg.what == fragment.EVENT_BANNER_OK) {
					DiscoveryList newsBannerList = (DiscoveryList) msg.obj;
					fragment.handlerBannerData(newsBannerList);
				} else if (msg.what == fragment.EVENT_MORE_NEWS_OK) {
					DiscoveryList moreNewsList = (DiscoveryList) msg.obj;
					fragment.handlerMoreNewsData(moreNewsList);
				} else if (msg.what == fragment.EVENT_MORE_NEWS_ERROR) {
					// A failed load-more only stops the footer indicator, leaving the list and
					// mPage unchanged.
					fragment.mNewsListView.stopLoadMore();
				} else if (msg.what == fragment.EVENT_NEWS_ERROR) {
					// A failed first-page query falls back to cached data through initData, and a
					// failed banner query falls back in the same way through initBannerData.
					fragment.initData();
				} else if (msg.what == fragment.EVENT_BANNER_ERROR) {
					fragment.initBannerData();
				}
			}
		}

	}
    
}
