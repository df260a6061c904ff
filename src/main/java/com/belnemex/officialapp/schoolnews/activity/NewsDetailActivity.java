/*
 * Shows one news article in a JavaScript-enabled WebView, with a paged, expandable comment list
 * below it and an input bar for posting, replying to and deleting comments. The news id comes from
 * the launching Intent; once the page finishes loading, the first comment page is requested. Each
 * network call runs on its own plain thread and reports back through a Message to a Handler on the
 * UI thread, which updates the views. Reply target, anonymity, paging counters and the retry id
 * for a failed post are shared activity fields that these callbacks read and reset.
 */
package com.belnemex.officialapp.schoolnews.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.impl.UrlFactory;
import com.belnemex.officialapp.common.http.params.AddingCommentParams;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CustomExpandableListView;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.framework.activity.LoginActivity;
import com.belnemex.officialapp.schoolbbs.adapter.CommentAdapter;
import com.belnemex.officialapp.schoolbbs.dialog.SmilePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class NewsDetailActivity extends Activity {

	
	private ScrollView mNewsContainer;
	private LinearLayout mCommentLayout;
	private WebView mWebView;
	private CustomExpandableListView mCommentListView;
	private EditText mCommentText;
	private Button mCommentBtn;
	private LinearLayout mHotCommentLayout;
	private NetWorksStateView mNetState;
	private TextView mReplySbView;
	private TextView mAnonymousView; //匿名View
	private ImageView mBack;
	private ImageView mExpression;
	private View mExpressionView;
	private LinearLayout mExpressionLayout;
	private SmilePicker mSmilePicker;
	private CommentAdapter mAdapter;
	private View mFooterView;  //尾视图;
	private String mFailedConment; //上一次评论失败的内容
	private String mUuid;  //上一次评论失败后，如果成功后重新生成；
	private boolean mIsRetry; //是否重试
	/**
	 * Built in the constructor, so it is bound to the main looper and every result message is
	 * handled on the UI thread.
	 */
	private CustomerHandler mHandler ;
	private List<CommentReply.Comment> mCommentDataList ;   //评论数据集合;
	private final int EVENT_COMMENT_OK = 1;  //查询评论成功
	private final int EVENT_COMMENT_ERROR = 2 ; //查询评论失败
	private final int EVENT_ADD_COMMENT_OK = 3 ; //添加评论信息成功
	private final int EVENT_ADD_COMMENT_ERROR = 4; //添加评论信息失败
	private final int EVENT_MORE_COMMENT_OK = 5 ; //下拉加载更多的数据成功;
	private final int EVENT_MORE_COMMENT_ERROR = 6 ; //下拉加载更多的数据失败;
	private final int EVENT_DELETE_COMMENT_OK = 7 ; //移除数据成功
	private final int EVENT_DELETE_COMMENT_ERROR = 8 ; //移除数据失败
	
	private final int LONG_SCROLL_DEALLY = 500; //滚动等待;
	private String mNewsId; //新闻ID;
	public static String KEY_NEWS_ID = "KEY_NEWS_ID" ; //传递进来新闻的key;
	private boolean mIsFirstLoadNews = true;    //标识是否第一次加载
	private String mCommentId ; //评论ID
	private String mReplyStuId ; //回复人
	private boolean mAnonymous ; //发送匿名
	
	/**
	 * Next page to request; reset to 1 by each full refresh and advanced once per successful load.
	 */
	private int mPage = 1 ; //默认查询第一页;
	/**
	 * Total reported by the server; load-more runs only while it exceeds the number of comments
	 * already shown.
	 */
	private int mDataTotalCount = 0; //评论信息总数
	private int mRow = Constants.ROW_NUM ; //每次加载的行数
	
	/**
	 * Set true by a query thread when it starts and cleared by the handler on any result, so a
	 * second load-more cannot start while one is running.
	 */
	private boolean mIsQuery = false ; //是否在查询数据，如果查询了回调后才可以再次试图查询
	private ClickListener mClickListener ; 
	
	/**
	 * Holds the activity weakly so pending messages do not keep a finished activity alive;
	 * messages that arrive after it has been collected are dropped.
	 */
	private static class CustomerHandler extends Handler{
		private WeakReference<NewsDetailActivity> mActivity ;
		public CustomerHandler(NewsDetailActivity activity){
			mActivity = new WeakReference<NewsDetailActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			NewsDetailActivity activity = mActivity.get();
			if ( activity !=null){
				// Cleared for every message kind, including add and delete results, not only for
				// query results.
				activity.mIsQuery = false;//查询完成
				if(msg.what == activity.EVENT_COMMENT_ERROR){   //查询失败
					activity.mNetState.showFailedStatus();
				}else if(msg.what == activity.EVENT_COMMENT_OK ){ //查询成功
					CommentReply.CommentList commentList = (CommentReply.CommentList) msg.obj;
					// A full refresh replaces the list, while the load-more branch below appends
					// to it.
					activity.handlerNewsCommentData(false,commentList);
				}else if( msg.what == activity.EVENT_MORE_COMMENT_ERROR ){ //下拉加载更多数据失败
					// A failed load-more only removes the spinner footer; the current list and
					// page number stay as they are.
					activity.mCommentListView.removeFooterView(activity.mFooterView);
				}else if( msg.what == activity.EVENT_MORE_COMMENT_OK  ){   //下拉加载更多数据成功
					CommentReply.CommentList commentList = (CommentReply.CommentList) msg.obj;
					activity.handlerNewsCommentData(true, commentList);
				}else if( msg.what == activity.EVENT_ADD_COMMENT_ERROR ){ //添加评论信息失败
					activity.handlerAddCommentFailed(msg.obj);
				}else if( msg.what == activity.EVENT_ADD_COMMENT_OK  ){    //添加评论信息成功
					activity.handlerAddNewsComment() ;
				}else if( msg.what == activity.EVENT_DELETE_COMMENT_OK  ){ //移除评论信息成功
					activity.handlerSuccessRemoveComment(true);
				}else if( msg.what == activity.EVENT_DELETE_COMMENT_ERROR  ){ //移除评论信息失败
					activity.handlerSuccessRemoveComment(false);
				}
			}
		}
		
	}
	/**
	 * Constrcutor.
	 */
	public NewsDetailActivity() {
		// Done here rather than in onCreate so the handler exists before any thread started from
		// onCreate can post to it.
		mHandler = new CustomerHandler(this);
		mIsRetry = false ;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mNewsId = getIntent().getStringExtra(KEY_NEWS_ID);
		
		initView();
		initListener();
		// Only starts the page load; comments are requested later by the WebViewClient when the
		// page has finished.
		queryData();
		UpdateNewsHitCount();
		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean result ;
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			if ( isShouldHideInput(mCommentLayout,ev) ){
				mCommentText.clearFocus() ;
				mExpressionLayout.setVisibility(View.GONE);
				SoftKeyboardUtils.hideSystemKeyBoard(this, mExpressionLayout);
				clearReplySb();//清除回复
				// Returning false without calling super swallows the whole gesture, so the tap
				// does not also act on the view underneath.
				return false ;
			}
			result =  super.dispatchTouchEvent(ev) ; 
			 
		}else{
			 if ( getWindow().superDispatchTouchEvent(ev)) {
				 return true ;
			 }
			 result =   onTouchEvent(ev);
		}
		return result ;
	}
	
	/**
	 * 
	* <p>Description: 判断当前点击的区域是否是输入框区域;</p>
	* @param v
	* @param event
	* @return
	 */
	public  boolean isShouldHideInput(View v, MotionEvent event) {
		// Only reports true while the emoji row is visible. Example: input bar top 1500 and height
		// 200, a tap at rawY 1000 lies outside 1500..1700, so this returns true and the input is
		// hidden.
		if (v != null && mExpressionLayout.getVisibility() == View.VISIBLE) {
			int[] leftTop = { 0, 0 };
			//获取输入框当前的location位置 
			v.getLocationInWindow(leftTop);
			int top = leftTop[1] ;
			int bottom = top + v.getHeight() ;
			if(event.getRawY() > top && event.getRawY() < bottom ){
				//点击的是输入框区域，保留点击EditText的事件 
				return false ;
			}else{
				return true ;
			}
		}
		return false;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initView(){
		setContentView(R.layout.activity_news_detail) ;
		// Inflated without a parent, because the view is added to and removed from the list as a
		// footer whenever load-more runs.
		mFooterView = LayoutInflater.from(this).inflate(R.layout.view_load_more_data, null);
		mBack = (ImageView)findViewById(R.id.back_image);
		mNewsContainer = (ScrollView)findViewById(R.id.news_container);
		mWebView = (WebView)findViewById(R.id.web_view);
		mCommentListView = (CustomExpandableListView)findViewById(R.id.comment_listveiw);
		mCommentText = (EditText)findViewById(R.id.comment_edittext);
		mCommentBtn = (Button)findViewById(R.id.comment_btn);
		mHotCommentLayout = (LinearLayout)findViewById(R.id.hot_comment_layout);
		mCommentLayout = (LinearLayout)findViewById(R.id.comment_layout);
		mReplySbView = (TextView)findViewById(R.id.comment_reply_sb);
		mNetState = (NetWorksStateView)findViewById(R.id.net_state_view);
		mNetState.findContentView(R.id.news_container);
		mAnonymousView = (TextView)findViewById(R.id.anonymous_view); //匿名View
		mExpression = (ImageView)findViewById(R.id.emoji_image);
		mExpressionView = findViewById(R.id.experience_view);
		mExpressionLayout = (LinearLayout)findViewById(R.id.expression_layout);
		
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Exposes JsObject to page script under the name newsCommentInterface; its annotated
		// method is the only one callable from the page.
		mWebView.addJavascriptInterface(new JsObject(), "newsCommentInterface");
		// Keeps the WebView from taking focus, so touching the article does not pull focus away
		// from the comment box.
		mWebView.setFocusable(false);
		mWebView.setFocusableInTouchMode(false) ;
		mHotCommentLayout.setVisibility(View.GONE);
		
		mAdapter = new CommentAdapter(this);
		// Adding the footer before setAdapter and removing it straight away lets later
		// addFooterView calls work, because on older platform versions a list only accepts footers
		// later if one was present when the adapter was set.
		mCommentListView.addFooterView(mFooterView);
		mCommentListView.setAdapter(mAdapter);
		mCommentListView.removeFooterView(mFooterView);
		mSmilePicker = new SmilePicker(this, mCommentText);
		mCommentDataList = new ArrayList<CommentReply.Comment>();
	}
	
	private void initListener(){
		mClickListener = new ClickListener();
		mBack.setOnClickListener(mClickListener);
		mCommentBtn.setOnClickListener(mClickListener);
		mReplySbView.setOnClickListener(mClickListener);
		mAnonymousView.setOnClickListener(mClickListener);
		mExpression.setOnClickListener(mClickListener);
		mCommentText.setOnFocusChangeListener(new FocusChangeLinstner());
		mAdapter.setOnGourpClickListener(new GroupClickListener());
		mAdapter.setOnChildClickListener(new ChildClickListener());
		mAdapter.setOnDeleteCommentListener(new DeleteCommentListener());
		mSmilePicker.setOnDismissListener(new DismissListener());
		mNetState.setOnRetryListener(new retryQuery());
		mWebView.setWebViewClient(new WebClient());
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		mNewsContainer.setOnTouchListener(new TouchListener());
		
	}
	
	private void queryData(){
		// Without a connection the net-state view shows its failed state, and its retry button
		// runs this method again.
		if (!NetworkUtils.isConnectivityActive(this)) {
			ToastUtils.showToast(this, R.string.network_is_disconnected);
			mNetState.showFailedStatus(); //网络为打开 置为失败状态
		}else{
			mWebView.setVisibility(View.GONE);
			// The WebView is hidden and cleared first so a retry does not briefly show the
			// previous page before the new one loads.
			mWebView.clearView();
			mWebView.loadUrl(UrlFactory.getNewsContentUrl(mNewsId));
			mWebView.setVisibility(View.VISIBLE);
		}
	}
	
	private void handlerNewsCommentData(Boolean isMoreData ,CommentReply.CommentList newsCommentList){
		// Removed first so both first-page and load-more results drop the loading footer, even
		// when the result is null.
		mCommentListView.removeFooterView(mFooterView);
		if ( newsCommentList != null ) {
			mDataTotalCount = newsCommentList.count ; //设置评论的条目总数
			mHotCommentLayout.setVisibility(mDataTotalCount == 0 ? View.GONE : View.VISIBLE );
			// Counts pages already received: the first load moves 1 to 2, and the next load-more
			// then asks for page 2.
			mPage++;
			if (isMoreData) {
				mCommentDataList.addAll(newsCommentList.data);
			}else{
				// A full refresh takes the server's list itself, which later load-more results are
				// then added to.
				mCommentDataList = newsCommentList.data ;
			}
			mAdapter.refreshData(mCommentDataList);
			// Every group is expanded so the replies under each comment show without a tap.
			for ( int i = 0 ; i < mAdapter.getGroupCount() ; i ++){
				mCommentListView.expandGroup(i);
			}
			mCommentListView.setSelectedGroup(0);
			mNetState.showSuccessfulStatus();//加载数据成功
		}else{
			mNetState.showFailedStatus();  //查询数据失败
		}
		
		// The first result after opening the page leaves the scroll position alone; results after
		// a post, delete or load-more scroll down to the comment header.
		if ( mIsFirstLoadNews) {
			mIsFirstLoadNews = false ;
		}else{
			// Posted so the scroll runs after the list has been laid out with the new data, when
			// the header's top is up to date.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					//滚动到评论区域
					mNewsContainer.scrollTo(0, mHotCommentLayout.getTop());
				}
			});
		}
	}
	
	/**
	 * 
	* <p>Description: 添加评论信息成功后的处理</p>
	 */
	private void handlerAddNewsComment(){
		mCommentBtn.setEnabled(true); //添加评论成功恢复为可用
		mCommentText.setText("");
		mCommentText.clearFocus();
		clearReplySb();
		SoftKeyboardUtils.hideSystemKeyBoard(this,mCommentText);
		// Reloads the comments from page 1 rather than inserting the new comment locally; true
		// keeps the request spinner hidden.
		queryNewsComment(true);
		// Cleared so the next post gets a fresh unique id in addComment.
		mIsRetry = false ;
	}
	
	/**
	 * 
	* <p>Description: 添加评论信息失败的错误处理;</p>
	* @param resultCode 错误消息码
	 */
	private void handlerAddCommentFailed(Object resultCode){
		mCommentBtn.setEnabled(true); //失败后恢复为可用，以便重试
		if ( resultCode == null ) {
			ToastUtils.showToast(this, R.string.add_comment_failed);
		} else if ((Integer)resultCode == RequestResult.RESULT_ILLEGAL_KEYWORD){
			ToastUtils.showToast(this, R.string.illegal_keywords);
		} else {
			ToastUtils.showToast(this, R.string.add_comment_failed);
		}
		// Makes the next addComment reuse the same unique id while the text is unchanged, so the
		// server can tie the retry to the failed attempt.
		mIsRetry = true ;
		//mUuid将下次重试添加的时候生成
	}
	
	/**
	 * 
	* <p>Description: 刷新评论列表信息,isRefresh为true时标识查询数据相对于刷新;</p>
	* @param isRefresh 若为true是下拉刷新，则不显示请求框
	 */
	private void queryNewsComment( boolean  isRefresh){
		// Paging state is reset because a refresh always restarts at page 1 and replaces the list.
		mPage = 1;  //每次初始化下
		mDataTotalCount = 0 ;
		mRow = Constants.ROW_NUM ;
		mIsQuery = false ;  //每次也初始化处理;
		// Passes false so the result is handled as a full replacement and not appended.
		Thread thread = new Thread( new QueryNewsCommentRunnable(false) );
		thread.start();
		if (!isRefresh ) {
			mNetState.showRequestStatus();
		}
		
	}
	
	/**
	 * 
	* <p>Description: 下拉获取更多的评论数据</p>
	 */
	private void loadMoreNewsData(){
		Thread thread = new Thread( new QueryNewsCommentRunnable(true) );
		thread.start();
		// The footer shows a loading row while the thread runs; the handler removes it on success
		// or failure.
		mCommentListView.addFooterView(mFooterView);
	}
	
	private void addComment(){
		if (!NetworkUtils.isConnectivityActive(this)) {
			ToastUtils.showToast(this, R.string.network_is_disconnected);
		}else{
			String commentContent = mCommentText.getText().toString();
			// The raw text is checked for emptiness and emoji before any login check or request.
			if (StringUtils.isNullOrEmpty(commentContent) ) {
				ToastUtils.showToast(this, R.string.comment_content_null);   //评论内容不可为空
				return ; 
			}
			if (StringUtils.isIncludeExpression(commentContent) ) {
				ToastUtils.showToast(this, R.string.include_expression);   //评论内容包含表情
				return ;
			}
			
			String userAccount =  PreferenceUtils.getString(this, "login", "account", null);
			String userPassword = PreferenceUtils.getString(this, "login", "password", null);
			
			// Without stored credentials the user is sent to LoginActivity, and the typed comment
			// stays in the box.
			if(StringUtils.isNullOrEmpty(userAccount) || StringUtils.isNullOrEmpty(userPassword)){
				Intent intent = new Intent(this,LoginActivity.class);
				startActivity(intent);
				return ;
			}
			
			
			AddingCommentParams params = new AddingCommentParams();
			params.setNewsId(mNewsId);
			params.setContent(mCommentText.getText().toString());
			// Reply target fields are set only while a comment or reply was tapped; clearReplySb
			// sets them back to null.
			if (mReplyStuId!=null) {
				params.setReplyUserId(mReplyStuId);
			}
			if (mCommentId!=null) {
				params.setCommentId(mCommentId);
			}
			// A new id is made on the first post or when the last post did not fail; a failed post
			// keeps its id for the retry.
			if ( StringUtils.isNullOrEmpty(mUuid) || !mIsRetry) { //第一次或者不说失败重试
				mIsRetry = false;
				mUuid = UUID.randomUUID().toString();
			}
			// Even on a retry, edited text counts as a new comment. Example: "hi" fails, the user
			// sends "hi!": the texts differ, so a new id is made and retry is sent as false.
			if ( mIsRetry && !commentContent.equals(mFailedConment)) { //文本内容不同则也需要重新生成唯一ID
				mIsRetry = false;
				mUuid = UUID.randomUUID().toString();
			}
			params.setRetry(mIsRetry);
			params.setUniqueId(mUuid);
			params.setAnonym(mAnonymous);
			// Recorded before every send, so after a failure it holds exactly the text that
			// failed.
			mFailedConment = commentContent ;  //记录失败的评论内容
			// Disabled until the handler gets the add result, which stops double sends; both
			// result paths enable it again.
			mCommentBtn.setEnabled(false);   //发送后将按钮置为灰色，不可使用;
			Thread thread = new Thread(new AddCommentRunnable(params));
			thread.start();
		}
	}
	
	/**
	 * 
	* <p>Description: 清除回复痕迹;</p>
	 */
	private void clearReplySb(){
		// Resets anonymity and the reply target together, so a later post goes out as a plain
		// top-level comment under the user's name.
		mAnonymousView.setSelected(false);
		mAnonymous = false;
		mCommentBtn.setEnabled(true);
		mReplySbView.setVisibility(View.GONE);
		mReplyStuId = null ;
		mCommentId = null ; 
	}
	
	/**
	 * 
	* <p>Description: 移除评论信息;</p>
	* @param commentId 评论ID
	 */
	private void removeComment(String commentId ){
		Thread thread = new Thread(new RemoveNewsCommentRunnable(commentId));
		thread.start();
	}
	
	/**
	 * 
	* <p>Description: 成功移除评论后，重新组织数据，然后更新UI</p>
	 */
	private void handlerSuccessRemoveComment( boolean result){
		if ( result ) {
			ToastUtils.showToast(this, R.string.remove_comment_success);
			// A successful delete reloads from page 1 instead of removing the row locally.
			queryNewsComment(true);
		}else{
			ToastUtils.showToast(this, R.string.remove_comment_failed);
		}
	}
	
	/**
	 * 
	* <p>Description: 点击匿名后，切换匿名状态</p>
	 */
	private void swichAnonymous(){
		if ( !mAnonymous){
			mAnonymousView.setSelected(true);
			mAnonymous = true ;
		}else{
			mAnonymousView.setSelected(false);
			mAnonymous = false;
		}
	}
	
	/**
	 * 
	* <p>Description: 更新点击次数</p>
	 */
	private void UpdateNewsHitCount(){
		Thread thread = new Thread(new UpdateNewsHitCountRunnable());
		thread.start();
	}
	
	/**
	 * 
	* <p>Description: 添加评论信息的子线程;</p>
	* @hide
	 */
	private class AddCommentRunnable implements Runnable {
		private AddingCommentParams mParam ;
		public AddCommentRunnable(AddingCommentParams param){
			mParam = param ;
		}
		
		@Override
		public void run() {
			// Runs on a worker thread; the client call blocks, and only the handler touches views.
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(NewsDetailActivity.this);
			JsonData.StringData result = client.publishNewsComment(mParam);
			Message msg ;
			if ( result == null  ) {
				msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_ERROR);
			}else if( result.mResultCode != RequestResult.RESULT_OK){
				// The numeric result code is passed as the message object, so
				// handlerAddCommentFailed can pick the illegal-keyword message.
				msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_ERROR,result.mResultCode);  //ResultCode==99时是非法字符
			}else{
				msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_OK);
			}
			msg.sendToTarget();
		}
	}
	
	/**
	 * 
	* <p>Description: 查询评论消息子线程;</p>
	* @hide
	 */
	private class QueryNewsCommentRunnable  implements Runnable{
		private boolean mIsMoreData ; //是否属于更多数据的加载
		public QueryNewsCommentRunnable(Boolean isMoreData){
			mIsMoreData = isMoreData;
		}
		
		@Override
		public void run() {
			// Set on this worker thread; the handler clears it on the UI thread when the result
			// arrives.
			mIsQuery = true;
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(NewsDetailActivity.this);
			// Reads mPage and mRow when the thread runs, so the page asked for is whatever the UI
			// thread last set.
			CommentReply.CommentData commentData = client.queryNewsComment(mNewsId,mPage,mRow);
			Message msg ;
			if ( commentData == null || commentData.mResultCode != RequestResult.RESULT_OK) {
				msg = mHandler.obtainMessage( mIsMoreData ? EVENT_MORE_COMMENT_ERROR : EVENT_COMMENT_ERROR );
			} else{
				msg = mHandler.obtainMessage( mIsMoreData ? EVENT_MORE_COMMENT_OK : EVENT_COMMENT_OK, commentData.mData);
			}
			msg.sendToTarget();
		}
		
	}
	
	/**
	 * 
	* <p>Description: 更新点击次数子线程</p>
	* @hide
	 */
	private class UpdateNewsHitCountRunnable implements Runnable{
		@Override
		public void run() {
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(NewsDetailActivity.this);
			// The hit-count result is ignored; no message is sent and nothing on screen changes.
			client.updateNewsHits(mNewsId);
		}
		
	}
	
	/**
	 * 
	* <p>Description: 移除评论的字线程</p>
	* @hide
	 */
	private class RemoveNewsCommentRunnable implements Runnable{
		private String mCommentId ;
		public RemoveNewsCommentRunnable(String commentId){
			mCommentId = commentId ;
		}
		
		@Override
		public void run() {
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(NewsDetailActivity.this);
			JsonData.StringData result = client.removeNewsComment(mCommentId);
			Message msg ;
			// A null response and any non-OK code both end as a delete failure.
			if ( result != null  && result.mResultCode == RequestResult.RESULT_OK) {
				msg = mHandler.obtainMessage(EVENT_DELETE_COMMENT_OK);
			}else{
				 msg = mHandler.obtainMessage(EVENT_DELETE_COMMENT_ERROR);
			}
			msg.sendToTarget();
		}
	}
	
	private class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_image:  //点击返回按钮
				SoftKeyboardUtils.hideSystemKeyBoard(NewsDetailActivity.this, mCommentText);
				finish();
				break;
			case R.id.comment_reply_sb:
				clearReplySb() ; 
				break;
			case R.id.comment_btn:
				addComment() ; 
				break;
			case R.id.emoji_image:
				// The emoji picker opens and the soft keyboard closes, so the two do not cover the
				// screen together; experience_view stays visible until the picker is dismissed.
				mSmilePicker.showAtLocation(mCommentText, Gravity.BOTTOM, 0, 0);
				SoftKeyboardUtils.hideSystemKeyBoard(NewsDetailActivity.this, mCommentText);
				mExpressionView.setVisibility(View.VISIBLE);
				break;
			case R.id.anonymous_view:  // 匿名好友
				swichAnonymous();
				break;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * 
	* <p>Description: 下拉加载更多数据;</p>
	* @hide
	 */
	private class TouchListener implements View.OnTouchListener{
		private int mLastY = 0 ; 
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Load-more fires only on finger-up at the very bottom of the scroll. Example: content
			// 3000 tall in a container 1000 tall reaches the bottom at scrollY 2000.
			mLastY = mNewsContainer.getScrollY();
			if (event.getAction() == MotionEvent.ACTION_UP &&
					  mLastY == mNewsContainer.getChildAt(0).getHeight() - mNewsContainer.getHeight() ) {
					// Example with 10 rows per page: total 25 with 10 shown loads page 2, and
					// total 10 with 10 shown loads nothing.
					if (!mIsQuery && mDataTotalCount>mAdapter.getGroupCount()){ //当查询下拉数据的时候不可再次查询，
						loadMoreNewsData();
					}
				}
			// Returning false lets the ScrollView still handle the touch and scroll as usual.
			return false;
		}
	}
	
	/**
	 * 
	* <p>Description: webView的回调;</p>
	* @hide
	 */
	public  class JsObject { 
		@JavascriptInterface
		public void showComment() {
			// Posted to the main-thread handler because scrolling must happen on the UI thread.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// The target lies a full screen height past the comment list's top; ScrollView
					// clamps it to its largest scroll offset.
					mNewsContainer.smoothScrollTo(0,mCommentListView.getTop()+DensityUtils.getScreenHeight(NewsDetailActivity.this));
				}
			});
		}
	}
	
	private class WebClient extends WebViewClient{
		@Override
		public void onPageFinished(WebView view, String url) {
			// Comments are first requested here, after the article has loaded, with false so the
			// request spinner is shown.
			queryNewsComment(false);
		}
	}
	
	
	private class  GroupClickListener implements  CommentAdapter.OnGourpClickListener{
		@Override
		public void onClick(CommentReply.Comment commentData, View view) {
			// The reply target stays in these fields until a post succeeds, the reply label is
			// tapped, or a touch outside the input clears it.
			mReplyStuId = commentData.userId;
			mCommentId = commentData.id ;
			mReplySbView.setText(getString(R.string.reply_sb, commentData.nickName));
			mReplySbView.setVisibility(View.VISIBLE);
			SoftKeyboardUtils.ShowKeyboard(NewsDetailActivity.this,mCommentText);
			final Rect itemRect = new Rect();
			// The tapped item's position is captured now, before the keyboard opens and the layout
			// moves.
			view.getGlobalVisibleRect(itemRect);
			// The delay lets the keyboard open first, so the input bar position read in the
			// runnable is the one with the keyboard showing.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Rect rect = new Rect();
					mCommentLayout.getGlobalVisibleRect(rect);
					// The item's bottom minus the input bar's top. Example: item bottom at 900 and
					// bar top at 700 scrolls by 200, so the item ends just above the bar.
					int scorllYDistence = itemRect.top + itemRect.height() - rect.top;
					mNewsContainer.smoothScrollBy(0, scorllYDistence);
				}
			}, LONG_SCROLL_DEALLY);
		}
	}
	
	/**
	 * Works the same way as GroupClickListener, but for a reply row, so a reply to a reply points
	 * at that reply's user and id.
	 */
	private class ChildClickListener implements CommentAdapter.OnChildClickListener{
		@Override
		public void onClick(CommentReply commentReply, View view) {
			SoftKeyboardUtils.ShowKeyboard(NewsDetailActivity.this,mCommentText);
			mReplyStuId = commentReply.userId ;
			mCommentId = commentReply.id;
			mReplySbView.setText(getString(R.string.reply_sb,commentReply.nickName));
			mReplySbView.setVisibility(View.VISIBLE);
			final Rect itemRect = new Rect(); //view的位置矩形
			view.getGlobalVisibleRect(itemRect);
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Rect rect = new Rect();
					mCommentLayout.getGlobalVisibleRect(rect); //评论输入框的可视区域矩形
					int scorllYDistence = itemRect.top + itemRect.height() - rect.top;
					mNewsContainer.smoothScrollBy(0, scorllYDistence);
				}
			}, LONG_SCROLL_DEALLY);
		}
		
	}
	
	private class DeleteCommentListener implements  CommentAdapter.OnDeleteCommentListener{
		@Override
		public void onDelete(String commentId) {
			// No confirmation here; the delete request is sent at once.
			removeComment(commentId); //移除评论
		}
		
	}
	
	private class retryQuery implements NetWorksStateView.OnRetryListener{
		@Override
		public void onClick() {
			// Retry reloads the article, and the page-finished callback then requests the comments
			// again.
			queryData();
		}
		 
	}
	
	private class FocusChangeLinstner implements View.OnFocusChangeListener{

		@Override
		public void onFocusChange(View view, boolean focus) {
			// The emoji row shows only while the comment box has focus; a touch outside the input
			// bar clears focus and hides it.
			if ( focus ) {
				mExpressionLayout.setVisibility(View.VISIBLE);
			}else{
				mExpressionLayout.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * 
	* <p>Description: 表情框的事件监听;</p>
	* @hide
	 */
	private class DismissListener implements PopupWindow.OnDismissListener {

		@Override
		public void onDismiss() {
			// Hides the view shown when the picker opened, so it is visible only while the picker
			// is up.
			mExpressionView.setVisibility(View.GONE);
		}
		
	}
	
	private class MyWebViewDownLoadListener implements DownloadListener {  
		 
	     @Override  
	     public void onDownloadStart(String url, String userAgent,  
	             String contentDisposition, String mimetype, long contentLength) {  
	         // Downloads are not saved by the WebView; the URL is handed to whichever app handles
	         // ACTION_VIEW for it.
	         Uri uri = Uri.parse(url);
	         Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
	         startActivity(intent);  
	     }  
	 }  
}
