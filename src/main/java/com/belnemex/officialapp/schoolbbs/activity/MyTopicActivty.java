/*
 * Shows the current user's topics in a paged pull-to-refresh list, fetching pages on background
 * threads and handing results to the UI thread through a Handler keyed by four event codes. A
 * first query or a refresh replaces the list and caches it as JSON in preferences, while load-more
 * appends the next page and advances mPage. When a first-page query fails, the cached list is
 * shown instead. Tapping a topic opens its detail screen for a result, and the returned topic
 * replaces the entry at the remembered index; finish reports RESULT_OK when the adapter has
 * recorded an operation.
 */
package com.belnemex.officialapp.schoolbbs.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.data.Topic;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.XListView;
import com.belnemex.officialapp.schoolbbs.adapter.TopicAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**  
 * @ClassName: MyTopicActivty 
 * @Description: 我的话题Activity
 */
public class MyTopicActivty extends Activity
{

    //EVENT_TOPIC_OK 查询话题成功 
    private final int EVENT_TOPIC_OK = 1;

    //EVENT_TOPIC_ERROR 查询话题失败 
    private final int EVENT_TOPIC_ERROR = 2;

    //EVENT_MORE_TOPIC_OK 加载更多话题成功 
    private final int EVENT_MORE_TOPIC_OK = 3;

    //EVENT_MORE_TOPIC_ERROR 加载更多话题失败
    private final int EVENT_MORE_TOPIC_ERROR = 4;

    /**
     * Shares the value 1 with EVENT_TOPIC_OK, but it is used only with startActivityForResult, so
     * the two never meet.
     */
    private final int REQUEST_TOPIC_DETAIL = 1;

    private XListView mTopicListView;

    private NetWorksStateView mNetWorks;

    private TopicAdapter mAdapter;

    private ImageView mBack;

    private List<Topic> mMyTopicList;

    //查询时间
    private String mQueryTime;

    /**
     * Built when the activity is constructed, on the main thread, so messages sent from query
     * threads are handled on the UI thread.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);

    //当前页面
    private int mPage = 1;

    //当前选中的话题
    private int mSelectTopic;

    //话题总数
    private int mTotalCount = 0;

    public MyTopicActivty() {
        mMyTopicList = new ArrayList<>();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The returned topic overwrites the slot recorded in mSelectTopic when the detail screen
        // was opened, then the adapter redraws.
        if (resultCode==RESULT_OK && requestCode==REQUEST_TOPIC_DETAIL){
            Topic topic=(Topic)(data.getSerializableExtra("topicdata"));
            mMyTopicList.set(mSelectTopic, topic);
            mAdapter.refreshData(mMyTopicList,true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
        initListener();
        startQueryMyTopic();

    }

    @Override
    public void finish()
    {
        ToastUtils.cancelToast();
        // The caller gets RESULT_OK only if the adapter reports an operation; otherwise no result
        // is set here.
        if(mAdapter.getOperated()){
            setResult(RESULT_OK);
        }
        super.finish();
    }

    private void initView()
    {
        setContentView(R.layout.xysb_activity_my_topic);
        mTopicListView = (XListView) findViewById(R.id.topic_listview);
        mBack = (ImageView) findViewById(R.id.back_image);
        mNetWorks = (NetWorksStateView) findViewById(R.id.net_state_view);
        mNetWorks.findContentView(R.id.topic_listview);
        mAdapter = new TopicAdapter(this);
        mTopicListView.setAdapter(mAdapter);
    }

    private void initListener()
    {
        ClickListener listener=new ClickListener();
        mBack.setOnClickListener(listener);
        mTopicListView.setOnItemClickListener(new ItemClickListener());
        mTopicListView.setXListViewListener(new LoadDataListener());
        mNetWorks.setOnRetryListener(new ReTryLisener());
    }

    /**
     * @Title: initData
     * @Description: 从缓存初始化数据
     * @return void 返回类型
     */
    private void initData()
    {
        // Being offline only adds a toast; the cached list is still tried.
        if(!NetworkUtils.isConnectivityActive(this))
        {
            ToastUtils.showToast(this,R.string.network_is_disconnected);
        }
        // Reads the same key that hanlderTopicData writes after every successful first-page
        // result.
        String datajson=PreferenceUtils.getString(this,"DataCache","collectTopicCache",null);
        if(StringUtils.isNullOrEmpty(datajson))
        {
            mNetWorks.showFailedStatus();
        }
        else
        {
            Topic.TopicList newsList = GsonUtils.parseJson(datajson, Topic.TopicList.class);
            // Cached data goes through the same path as a fresh result, so mPage resets to 1 and
            // the JSON is written back to the cache.
            hanlderTopicData(newsList);
        }
    }

    /**  
     * @Title: startQueryMyTopic 
     * @Description: 启动查询线程 
     * @return void    返回类型 
     */  
    private void startQueryMyTopic()
    {
        // The status call runs on the main thread before the handler can process the result, so
        // the loading view never overwrites a finished result.
        Thread thread = new Thread(new QueryMyTopicRunnable(false));
        thread.start();
        //显示正在加载的页面
        mNetWorks.showRequestStatus();
    }

    /**  
     * @Title: loadMoreTopic 
     * @Description: 加载更多数据 
     * @return void    返回类型 
     */
    private void loadMoreTopic()
    {
        // The runnable captures mPage + 1 when constructed, here on the main thread.
        Thread thread = new Thread(new QueryMyTopicRunnable(true));
        thread.start();
    }
    
    /**  
     * @Title: refreshTopicList 
     * @Description: 刷新我的话题列表 
     * @return void    返回类型 
     */
    private void refreshTopicList()
    {
        // Unlike startQueryMyTopic, a pull refresh leaves the status view as it is and relies on
        // the list's own refresh header.
        Thread thread = new Thread(new QueryMyTopicRunnable(false));
        thread.start();
        
    }

    /**  
     * @Title: hanlderTopicData 
     * @Description: 处理我的话题查询的结果 
     * @param topicListData
     * @return void    返回类型 
     */
    
    private void hanlderTopicData(Topic.TopicList topicListData)
    {
        // A first-page result always resets paging, whether it came from the server or from the
        // cache.
        mPage = 1;
        //设置更新时间
        mTopicListView.setRefreshTime(mQueryTime);
        // Stopped before the result is checked, so the refresh header closes on empty or missing
        // data too.
        mTopicListView.stopRefresh();
        if(topicListData!=null&&topicListData.data!=null)
        {
            // Cached before the count check, so an empty result is cached as well.
            PreferenceUtils.putString(this,"DataCache","collectTopicCache",GsonUtils.objectToJson(topicListData));
            if(topicListData.count==0)
            {
                mNetWorks.showNothingStatus();
            }
            else
            {
                // count is the server's total across all pages, not the size of this page.
                mTotalCount = topicListData.count;
                mMyTopicList = topicListData.data;
                mAdapter.refreshData(mMyTopicList,true);
                mNetWorks.showSuccessfulStatus();
                // Load-more stays on until the list holds the total, e.g. count 25 with 10 rows
                // loaded keeps it on; after pages of 10 and 5 more, 25 >= 25 turns it off.
                if(mMyTopicList.size()>=mTotalCount)
                {
                    mTopicListView.setPullLoadEnable(false);
                }
                else
                {
                    mTopicListView.setPullLoadEnable(true);
                }
            }
        }
        else
        {
            mNetWorks.showFailedStatus();
        }
    }

    /**
     * @Title: handlerTopicDataFailed
     * @Description: 查询话题列表失败
     * @return void 返回类型
     */
    private void handlerTopicDataFailed()
    {
        mTopicListView.stopRefresh();
        // A failed first-page query falls back to whatever initData finds in the cache.
        initData();
    }




    /**  
     * @Title: handlerMoreTopicData 
     * @Description: 处理加载更多数据的结果 
     * @param topicListData
     * @return void    返回类型 
     */
    private void handlerMoreTopicData(Topic.TopicList topicListData)
    {
        // Stopped first, so the footer closes on every outcome.
        mTopicListView.stopLoadMore();
        if(topicListData!=null&&topicListData.data!=null)
        {
            if(topicListData.count==0)
            {
                mNetWorks.showNothingStatus();
            }
            else
            {
                // mPage advances only after a page arrives, so a failed load-more asks for the
                // same page next time.
                mPage++;
                // Appends to the list that now backs the adapter, so mMyTopicList grows page by
                // page until a refresh replaces it.
                mMyTopicList.addAll(topicListData.data);
                mAdapter.refreshData(mMyTopicList,true);
                if(mMyTopicList.size()>=mTotalCount)
                {
                    mTopicListView.setPullLoadEnable(false);
                }
                else
                {
                    mTopicListView.setPullLoadEnable(true);
                }
            }
        }
        else
        {
            mNetWorks.showFailedStatus();
        }
    
    }
    
    private class ClickListener implements View.OnClickListener
    {

        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {

            case R.id.back_image:
                finish();
                break;
            default:
                break;
            }
        }

    }

    private class ReTryLisener implements NetWorksStateView.OnRetryListener
    {

        @Override
        public void onClick()
        {
            // Restarts a first-page query and shows the loading status again.
            startQueryMyTopic();
        }

    }

    /**
    * @ClassName: CustomerHandler
    * @Description: 处理查询话题结果的handler
    */
    private static class CustomerHandler extends Handler
    {

        /**
         * A weak reference keeps queued messages from holding a finished activity; if it has been
         * collected the message is dropped.
         */
        private WeakReference<MyTopicActivty> mActivity;

        public CustomerHandler(MyTopicActivty activity){
            mActivity=new WeakReference<MyTopicActivty>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            MyTopicActivty activity=mActivity.get();
            if(activity!=null)
            {
                // The event codes are instance fields, so this static class reads them through the
                // activity.
                if (msg.what == activity.EVENT_TOPIC_OK)
                {
                    activity.hanlderTopicData((Topic.TopicList) msg.obj);
                }
                else if (msg.what == activity.EVENT_MORE_TOPIC_OK)
                {
                    activity.handlerMoreTopicData((Topic.TopicList) msg.obj);
                }
                else if (msg.what == activity.EVENT_MORE_TOPIC_ERROR)
                {
                    // A load-more error only closes the footer; the list and mPage are unchanged.
                    activity.mTopicListView.stopLoadMore();
                }
                else if(msg.what==activity.EVENT_TOPIC_ERROR)
                {
                    activity.handlerTopicDataFailed();
                }

            }
        }

    }

    /**
     * @ClassName: QueryMyTopicRunnable
     * @Description: 查询我的话题的Runnable
     */
    private class QueryMyTopicRunnable implements Runnable
    {

        /**
         * true for load-more, which appends and reports through the EVENT_MORE_* codes; false for
         * a first-page query or refresh.
         */
        private boolean mIsMore;

        private int mQueryPage;

        public QueryMyTopicRunnable(boolean isMore){
            mIsMore=isMore;
            if(isMore)
            {
                // E.g. with mPage 2 this runnable asks for page 3; first-page queries always ask
                // for page 1.
                mQueryPage=mPage+1;
            }
            else
            {
                mQueryPage=1;
            }
        }

        @Override
        public void run()
        {
            // Runs on the query thread with a synchronous client, so the request blocks only this
            // thread.
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(MyTopicActivty.this);
            Topic.TopicListData response = client.queryPersonalTopic(mQueryPage,Constants.ROW_NUM);
            Message msg;
            if (response != null)
            {
                if (response.mResultCode == RequestResult.RESULT_OK)
                {
                     if (!mIsMore)
                     {
                         // Only first-page results update the refresh time that hanlderTopicData
                         // shows.
                         mQueryTime = response.mRequestTime;
                     }
                     msg=mHandler.obtainMessage(mIsMore?EVENT_MORE_TOPIC_OK:EVENT_TOPIC_OK,response.mData);
                }
                else
                {
                    // A non-OK result code and a null response send the same error event.
                    msg=mHandler.obtainMessage(mIsMore?EVENT_MORE_TOPIC_ERROR:EVENT_TOPIC_ERROR);
                }
            }
            else{
                msg=mHandler.obtainMessage(mIsMore?EVENT_MORE_TOPIC_ERROR:EVENT_TOPIC_ERROR);
            }
            msg.sendToTarget();
        }

    }

    /**
     * @ClassName: LoadDataListener
     * @Description: 加载数据的监听器
     */
    private class LoadDataListener implements XListView.IXListViewListener
    {

        @Override
        public void onRefresh()
        {
            refreshTopicList();
        }

        @Override
        public void onLoadMore()
        {
            loadMoreTopic();
        }

    }

    private class ItemClickListener implements AdapterView.OnItemClickListener
    {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Positions include the list's header rows; subtracting them gives the adapter index,
            // e.g. one header and a tap at 3 gives item 2.
            int headerViewsCount=mTopicListView.getHeaderViewsCount();
            if(position>=headerViewsCount)
            {
                Topic topic = mAdapter.getItem(position-headerViewsCount);

                if(topic!=null)
                {

                    Intent intent=new Intent(MyTopicActivty.this,TopicDetailActivity.class);
                    intent.putExtra("topicId",topic.id);
                    startActivityForResult(intent,REQUEST_TOPIC_DETAIL);
                    // Saved so onActivityResult knows which entry the returned topic replaces.
                    mSelectTopic=position-headerViewsCount;
                }

            }
        }

    }

}
