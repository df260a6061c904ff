/*
 * Shows one discovery article and its paged comment thread: the intent supplies a serialized
 * detail, a WebView loads the article page, and when that page finishes loading, a first page of
 * comments is fetched. Network calls (fetching comments, posting, deleting, bumping the hit count)
 * each run on a new worker thread and report back through a Handler on the UI thread, where the
 * list, paging counters and input bar are updated. Reply target, anonymous flag and the retry id
 * are fields shared between the click listeners and addComment, and clearReplySb resets the first
 * two. Scrolling the outer ScrollView to its bottom loads further pages until every comment
 * counted by the server is shown.
 */
package com.belnemex.officialapp.schooldiscovery.activity;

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
import android.webkit.WebSettings;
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
import com.belnemex.officialapp.common.http.data.DiscoveryDetail;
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
import com.belnemex.officialapp.schooldiscovery.dialog.SharePicker;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class DiscoveryDetailActivity extends Activity {
	/**
	 * Message codes shared by the worker runnables and CustomerHandler; each worker sends exactly
	 * one of them per request.
	 */
	private final int EVENT_COMMENT_OK                     = 1;
	private final int EVENT_COMMENT_ERROR                  = 2;
	private final int EVENT_ADD_COMMENT_OK                 = 3;
	private final int EVENT_ADD_COMMENT_ERROR              = 4;
	private final int EVENT_MORE_COMMENT_OK                = 5;
	private final int EVENT_MORE_COMMENT_ERROR             = 6;
	private final int EVENT_DELETE_COMMENT_OK              = 7;
	private final int EVENT_DELETE_COMMENT_ERROR           = 8;
	public static final String KEY_DISCOVERY               = "discovery";
	/**
	 * Delay in milliseconds before scrolling a tapped comment into view, giving the soft keyboard
	 * time to open and resize the window first.
	 */
	private final int LONG_SCROLL_DEALLY                   = 500;
	
	/**
	 * Set after a failed post so that resending the same text reuses mUuid and marks the request
	 * as a retry.
	 */
	private boolean mIsRetry                               = false;
	private boolean mAnonymous;
	/**
	 * Text of the most recent submission, compared in addComment to decide whether a resend counts
	 * as a retry.
	 */
	private String mFailedConment;
	private ImageView mBack;
	private ImageView mShareImage;
	private DiscoveryDetail mDetail;
	private WebView mWebView;
	private CommentAdapter mAdapter;
	private CustomExpandableListView mCommentListView;
	private EditText mCommentText;
	private Button mCommentBtn;
	private TextView mReplySbView;
	private ScrollView mNewsContainer;
	private View mFooterView;
	private LinearLayout mHotCommentLayout;
	private LinearLayout mCommentLayout;
	private NetWorksStateView mNetState;
	private ClickListener mClickListener;
	private SharePicker mPicker;
	private List<CommentReply.Comment> mCommentDataList;
	private String mCommentId;
	private String mReplyStuId;
	private TextView mAnonymousView;
	private ImageView mExpression;
	private LinearLayout mExpressionLayout;
	private SmilePicker mSmilePicker;
	private View mExpressionView;
	/**
	 * Unique id sent with each post; kept across a failed attempt so the resend carries the same
	 * id.
	 */
	private String mUuid;
	/**
	 * Created in a field initializer, so the Handler binds to the thread that builds the activity,
	 * which is the UI thread; workers post here instead of touching views.
	 */
	private CustomerHandler mHandler = new CustomerHandler(this);
	/**
	 * Holds the activity weakly so queued messages do not keep a finished activity alive, and does
	 * nothing once it has been collected.
	 */
	private static class CustomerHandler extends Handler {
		private WeakReference<DiscoveryDetailActivity> mActivity;
		
		public CustomerHandler(DiscoveryDetailActivity activity) {
			mActivity = new WeakReference<DiscoveryDetailActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			DiscoveryDetailActivity activity = mActivity.get();
			if(activity != null) {
				// Cleared for every message type, so any reply (including add or delete results)
				// re-enables the load-more check in TouchListener.
				activity.mIsQuery = false;
				if(msg.what == activity.EVENT_COMMENT_ERROR) {
					activity.mNetState.showFailedStatus();
				} else if(msg.what == activity.EVENT_COMMENT_OK) {
					CommentReply.CommentList newsCommentList = (CommentReply.CommentList) msg.obj;
					activity.handlerArticleCommentData(false, newsCommentList);
				} else if(msg.what == activity.EVENT_MORE_COMMENT_ERROR) {
					activity.mCommentListView.removeFooterView(activity.mFooterView);
				} else if(msg.what == activity.EVENT_MORE_COMMENT_OK) {
					CommentReply.CommentList newsCommentList = (CommentReply.CommentList) msg.obj;
					activity.handlerArticleCommentData(true, newsCommentList);
				} else if(msg.what == activity.EVENT_ADD_COMMENT_ERROR) {
					activity.handlerAddCommentFailed(msg.obj);
				} else if(msg.what == activity.EVENT_ADD_COMMENT_OK) {
					activity.handlerAddNewsComment();
				} else if(msg.what == activity.EVENT_DELETE_COMMENT_OK) {
					activity.handlerSuccessRemoveComment(true);
				} else if(msg.what == activity.EVENT_DELETE_COMMENT_ERROR) {
					activity.handlerSuccessRemoveComment(false);
				}
			}
			
		}
	}
	
	// 评论分页查询
	private int mPage = 1;
	/**
	 * Total comment count reported by the server; TouchListener loads more only while this exceeds
	 * the number of groups already shown.
	 */
	private int mDataTotalCount = 0;
	private boolean mIsQuery = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDetail = (DiscoveryDetail) getIntent().getSerializableExtra(KEY_DISCOVERY);
		
		initView();
		initListener();
		queryData();
		UpdateNewsHitCount();
	}
	
	/**
	 * Set after a successful post so the next comment refresh scrolls the view to the comment
	 * header.
	 */
	private boolean mIsAddContent = false;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			// On a touch-down outside the input area while the emoji bar is open, the input bar is
			// collapsed and the event is not passed on, so that tap only dismisses the input.
			if (isShouldHideInput(mCommentLayout, ev)) {
				mCommentText.clearFocus();
				mExpressionLayout.setVisibility(View.GONE);
				SoftKeyboardUtils.hideSystemKeyBoard(this, mExpressionLayout);
				clearReplySb();
				return false;
			}
			return super.dispatchTouchEvent(ev);
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
	}
	
	/**
	 * 根据表情栏是否可见以及触摸位置是否在输入区域外判断是否隐藏键盘
	 * @return 是否要隐藏键盘
	 */
	public boolean isShouldHideInput(View view, MotionEvent event) {
		// Only acts while the emoji bar is showing; otherwise it always returns false so normal
		// touches pass through.
		if (view != null && mExpressionLayout.getVisibility() == View.VISIBLE) {
			int[] leftTop = { 0, 0 };
			//获取输入框当前的location位置
			view.getLocationInWindow(leftTop);
			int top = leftTop[1];
			int bottom = top + view.getHeight();
			// A touch counts as inside when its raw Y lies strictly between the view's top and
			// bottom; X is not checked, so any touch above or below the bar hides it.
			if (event.getRawY() > top && event.getRawY() < bottom) {
			} else {
				return true;
			}
		}
		return false;
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		setContentView(R.layout.activity_discovery_detail);
		
		mFooterView = LayoutInflater.from(this).inflate(R.layout.view_load_more_data, null);
		mBack = (ImageView) findViewById(R.id.back_image);
		mShareImage = (ImageView) findViewById(R.id.share_image);
		mNewsContainer = (ScrollView) findViewById(R.id.news_container);
		mWebView =(WebView) findViewById(R.id.web_view);
		mCommentListView = (CustomExpandableListView) findViewById(R.id.comment_listveiw);
		mCommentText = (EditText) findViewById(R.id.comment_edittext);
		mCommentBtn = (Button) findViewById(R.id.comment_btn);
		mHotCommentLayout = (LinearLayout) findViewById(R.id.hot_comment_layout);
		mCommentLayout = (LinearLayout) findViewById(R.id.comment_layout);
		mReplySbView = (TextView) findViewById(R.id.comment_reply_sb);
		mNetState = (NetWorksStateView) findViewById(R.id.net_state_view);
		mNetState.findContentView(R.id.comment_listveiw);
		mAnonymousView = (TextView) findViewById(R.id.anonymous_view);
		mExpression = (ImageView) findViewById(R.id.emoji_image);
		mExpressionView = (View) findViewById(R.id.experience_view);
		mExpressionLayout = (LinearLayout) findViewById(R.id.expression_layout);

		// 对webview进行设置
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Page scripts can call showComment through the object named newsCommentInterface.
		mWebView.addJavascriptInterface(new JsObject(), "newsCommentInterface");
		//禁止webview获取焦点并隐藏滚动条
		mWebView.setFocusable(false);
		mWebView.setFocusableInTouchMode(false);
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		
		mHotCommentLayout.setVisibility(View.GONE);
		
		mAdapter = new CommentAdapter(this);
		// The footer is added before setAdapter and removed right after, because older ListView
		// versions accept footers only before an adapter is set; later loads can then add and
		// remove it freely.
		mCommentListView.addFooterView(mFooterView);
	    mCommentListView.setAdapter(mAdapter);
		mCommentListView.removeFooterView(mFooterView);
		mCommentListView.setVisibility(View.GONE);
		mSmilePicker = new SmilePicker(this, mCommentText);
		mPicker = new SharePicker(this);
	}
	
	/**
	 * Methods here are called from page JavaScript on a WebView thread, so view work is posted to
	 * the UI thread through mHandler.
	 */
	public class JsObject {
		@JavascriptInterface 
		public void showComment() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// Targets the comment list top plus one screen height; ScrollView clamps the
					// target to its maximum scroll, so in practice this scrolls as far as the
					// content allows toward the bottom.
					mNewsContainer.smoothScrollTo(0, 
							mCommentListView.getTop() + DensityUtils.getScreenHeight(DiscoveryDetailActivity.this));
				}
			});
		}
	}
	
	private void initListener() {
		mClickListener = new ClickListener();
		mBack.setOnClickListener(mClickListener);
		mCommentBtn.setOnClickListener(mClickListener);
		mReplySbView.setOnClickListener(mClickListener);
		mShareImage.setOnClickListener(mClickListener);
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
	
	private class TouchListener implements View.OnTouchListener {
		private int mLastY = 0;
		
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			mLastY = mNewsContainer.getScrollY();
			// Fires only on finger lift when fully scrolled to the bottom: for a 3000 px child in
			// a 1200 px container, scrollY must equal 1800. It also requires no query in flight
			// and fewer groups loaded than the server total.
			if(event.getAction() == MotionEvent.ACTION_UP 
					&& mLastY == (mNewsContainer.getChildAt(0).getHeight() 
					- mNewsContainer.getHeight()) && !mIsQuery 
					&& mDataTotalCount > mAdapter.getGroupCount()) {
				loadMoreNewsData();
			}
			// Returning false leaves the ScrollView's own scrolling untouched.
			return false;
		}
	}
	
	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			// Downloads are not handled in the WebView; the URL is handed to whatever app can view
			// it.
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}
	
	private class ChildClickListener implements CommentAdapter.OnChildClickListener {
		@Override
		public void onClick(CommentReply commentReply, View view) {
			SoftKeyboardUtils.ShowKeyboard(DiscoveryDetailActivity.this, mCommentText);
			// The reply target is kept in fields until clearReplySb or a successful post clears
			// it, and addComment sends it with the next comment.
			mReplyStuId = commentReply.userId;
			mCommentId = commentReply.id;
			mReplySbView.setText(getString(R.string.reply_sb, commentReply.nickName));
			mReplySbView.setVisibility(View.VISIBLE);
			
			final Rect itemRect = new Rect();
			view.getGlobalVisibleRect(itemRect);
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Rect rect = new Rect();
					mCommentLayout.getGlobalVisibleRect(rect);
					// Scroll distance brings the tapped item's bottom edge to the top of the input
					// bar: an item ending at y=900 with the bar at y=700 scrolls by 200 px.
					int scorllYDistence = itemRect.top + itemRect.height() - rect.top;
					mNewsContainer.smoothScrollBy(0, scorllYDistence);
				}
			}, LONG_SCROLL_DEALLY);
		}
		
	}
	
	private class DismissListener implements PopupWindow.OnDismissListener {
		@Override
		public void onDismiss() {
			// Hides the emoji panel placeholder view that the emoji button showed while the picker
			// popup was open.
			mExpressionView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Same flow as ChildClickListener but for a top-level comment, which supplies both the reply
	 * user id and the comment id.
	 */
	private class GroupClickListener implements CommentAdapter.OnGourpClickListener {
		@Override
		public void onClick(CommentReply.Comment commentData, View view) {
			mReplyStuId = commentData.userId;
			mCommentId = commentData.id;
			mReplySbView.setText(getString(R.string.reply_sb, commentData.nickName));
			mReplySbView.setVisibility(View.VISIBLE);
			SoftKeyboardUtils.ShowKeyboard(DiscoveryDetailActivity.this, mCommentText);
			
			final Rect itemRect = new Rect();
			view.getGlobalVisibleRect(itemRect);
			
			mHandler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					Rect rect = new Rect();
					mCommentLayout.getGlobalVisibleRect(rect);
					int scorllYDistence = itemRect.top + itemRect.height() - rect.top;
					mNewsContainer.smoothScrollBy(0, scorllYDistence);
				}
			}, LONG_SCROLL_DEALLY);
		}
	}
	
	private class FocusChangeLinstner implements View.OnFocusChangeListener {
		@Override
		public void onFocusChange(View view, boolean focus) {
			// The emoji bar shows only while the comment field has focus.
			if(focus) {
				mExpressionLayout.setVisibility(View.VISIBLE);
			} else {
				mExpressionLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.back_image:
					// Hides the keyboard before finishing so it does not stay open over the
					// previous screen.
					SoftKeyboardUtils.hideSystemKeyBoard(DiscoveryDetailActivity.this, mCommentText);
					finish();
					break;
				case R.id.share_image:
					mPicker.setNewsData(mDetail);
					mPicker.showAtLocation(view, Gravity.CENTER, 0, 0);
					break;
				case R.id.comment_reply_sb:
					clearReplySb();
					break;
				
				case R.id.comment_btn:
					addComment();
					break;
				
				case R.id.emoji_image:
					// The system keyboard is hidden while the emoji popup is anchored at the
					// bottom of the input field, so the two never show together.
					mSmilePicker.showAtLocation(mCommentText, Gravity.BOTTOM, 0, 0);
					SoftKeyboardUtils.hideSystemKeyBoard(DiscoveryDetailActivity.this, mCommentText);
					mExpressionView.setVisibility(View.VISIBLE);
					break;
					
				case R.id.anonymous_view:
					swichAnonymous();
					break;
					
				default:
					break;
			}
		}
	}
	
	private void queryData() {
		// The view is hidden and cleared before the new URL loads so stale content is not shown;
		// comments follow from WebClient once loading finishes.
		mWebView.setVisibility(View.GONE);
		mWebView.clearView();
		mWebView.loadUrl(UrlFactory.getArticleContentUrl(mDetail.id));
		mWebView.setVisibility(View.VISIBLE);
	}
	
	
	
	/**
	 * 处理查询到的新闻评论数据
	 */
	private void handlerArticleCommentData(Boolean isMoreData, CommentReply.CommentList newsCommentList) {
		// Removes the load-more footer for both first-page and load-more results, since either may
		// follow a footer added by loadMoreNewsData.
		mCommentListView.removeFooterView(mFooterView);
		if(newsCommentList != null){
			mDataTotalCount = newsCommentList.count;
			mHotCommentLayout.setVisibility(newsCommentList.count == 0 ? View.GONE : View.VISIBLE);
			// Advanced after every successful page so the next QueryArticleCommentRunnable asks
			// for the following page; queryNewsComment resets it to 1.
			mPage++;
			if(isMoreData) {
				// Load-more appends to the existing list, while a first-page result replaces it,
				// dropping earlier pages.
				mCommentDataList.addAll(newsCommentList.data);
			} else {	
				mCommentDataList = newsCommentList.data;
			}
			mAdapter.refreshData(mCommentDataList);
			// Every group is expanded so all replies under each comment are visible without
			// tapping.
			for(int i = 0; i < mAdapter.getGroupCount(); i++) {
				mCommentListView.expandGroup(i);
			}
			mCommentListView.setSelectedGroup(0);
			mNetState.showSuccessfulStatus();
		} else {
			mNetState.showFailedStatus();
		}
		
		if(mIsAddContent) {
			// Posted so the scroll runs after the list has been relaid out with the new data,
			// letting mHotCommentLayout.getTop() reflect the refreshed layout.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mNewsContainer.scrollTo(0, mHotCommentLayout.getTop());
					mIsAddContent = false;
				}
			});
		}
	}
	
	/**
	 * 处理添加评论成功后预处理，清除焦点和键盘，清除评论框数据，隐藏评论回复条,并刷新评论列表
	 */
	private void handlerAddNewsComment() {
		// Re-enables the button that addComment disabled while the post was in flight.
		mCommentBtn.setEnabled(true);
		mCommentText.setText("");
		mCommentText.clearFocus();
		clearReplySb();
		SoftKeyboardUtils.hideSystemKeyBoard(this, mCommentText);
		mIsAddContent = true;
		// Reloads from page 1 without the loading indicator; mIsAddContent makes that reload
		// scroll to the comment header.
		queryNewsComment(true);
		// A successful post ends retry mode, so the next submission gets a fresh id.
		mIsRetry = false;
	}
	
	/**
	 * 处理添加评论失败
	 */
	private void handlerAddCommentFailed(Object resultCode) {
		mCommentBtn.setEnabled(true);
		// A null object means no response at all; otherwise it is the server's result code, which
		// is checked for the illegal-keyword case.
		if(resultCode == null) {
			ToastUtils.showToast(this, R.string.add_comment_failed);
		} else {
			if(((Integer)resultCode).intValue() == RequestResult.RESULT_ILLEGAL_KEYWORD) {
				ToastUtils.showToast(this, R.string.illegal_keywords);
			} else {
				ToastUtils.showToast(this, R.string.add_comment_failed);
			}
		}
		// Marks the next send as a possible retry; addComment keeps the id only if the text is
		// unchanged.
		mIsRetry = true;
	}
	
	private void queryNewsComment(boolean isRefrsh) {
		// Resets paging so the query runs from page 1 and the count is refreshed from the server.
		mPage = 1;
		mDataTotalCount = 0;
		mIsQuery = false;
		Thread thread = new Thread(new QueryArticleCommentRunnable(false));
		thread.start();
		// Silent refreshes after posting or deleting keep the current list visible instead of
		// showing the loading state.
		if(!isRefrsh) {
			mNetState.showRequestStatus();
		}
	}
	
	private class QueryArticleCommentRunnable implements Runnable {
		private boolean mIsMoreData;
		
		public QueryArticleCommentRunnable(Boolean isMoreData) {
			mIsMoreData = isMoreData;
		}
		
		@Override
		public void run() {
			// Set on the worker thread and cleared by the Handler when any reply arrives, blocking
			// overlapping load-more requests.
			mIsQuery = true;
			Message msg;
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(DiscoveryDetailActivity.this);
			// Blocking call; it runs here because the runnable is on its own thread, using the
			// current mPage and the fixed page size.
			CommentReply.CommentData newsCommentData = client.queryArticleComment(mDetail.id, mPage, Constants.ROW_NUM);
			if(newsCommentData != null && newsCommentData.mResultCode == RequestResult.RESULT_OK) {
				// The comment list travels to the UI thread as the message object; a null reply or
				// any non-OK result code produces the matching error event instead.
				msg = mHandler.obtainMessage(mIsMoreData ? EVENT_MORE_COMMENT_OK : EVENT_COMMENT_OK,newsCommentData.mData);
			} else {
				msg = mHandler.obtainMessage(mIsMoreData ? EVENT_MORE_COMMENT_ERROR : EVENT_COMMENT_ERROR);
			}
			msg.sendToTarget();
		}
	}
	
	private void loadMoreNewsData() {
		Thread thread = new Thread(new QueryArticleCommentRunnable(true));
		thread.start();
		// The footer shows loading progress and is removed by the Handler whether the page arrives
		// or fails.
		mCommentListView.addFooterView(mFooterView);
	}
	
	private class WebClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			// Comments are requested only after the article page has loaded, so the list appears
			// below rendered content.
			queryNewsComment(false);
		}
	}
	
	private class retryQuery implements NetWorksStateView.OnRetryListener {
		@Override
		public void onClick() {
			queryNewsComment(false);
		}
		
	}
	
	private void addComment() {
		if (!NetworkUtils.isConnectivityActive(this)) {
			ToastUtils.showToast(this, R.string.network_is_disconnected);
		} else {
			String commentContent = mCommentText.getText().toString();
			if (StringUtils.isNullOrEmpty(commentContent)) {
				ToastUtils.showToast(this, R.string.comment_content_null);
			} else if(StringUtils.isIncludeExpression(commentContent)) {
				ToastUtils.showToast(this, R.string.include_expression);
			} else {
				// Stored credentials must both be non-empty; otherwise the login screen opens and
				// nothing is sent.
				String userAccount = PreferenceUtils.getString(this, "login", "account", null);
				String userPassword = PreferenceUtils.getString(this, "login", "password", null);
				if (!StringUtils.isNullOrEmpty(userAccount) && !StringUtils.isNullOrEmpty(userPassword)) {
					
					AddingCommentParams params = new AddingCommentParams();
					params.setArticleId(mDetail.id);
					params.setContent(mCommentText.getText().toString());
					
					if (mReplyStuId != null) {
						params.setReplyUserId(mReplyStuId);
					}
					if(mCommentId != null) {
						params.setCommentId(mCommentId);
					}
					// A new id is made when none exists yet or the last post did not fail.
					if(StringUtils.isNullOrEmpty(mUuid) || !mIsRetry) {
						mIsRetry = false;
						mUuid = UUID.randomUUID().toString();
					}
					// After a failure, edited text counts as a new comment: a fresh id, with the
					// retry flag cleared.
					if(mIsRetry && !commentContent.equals(mFailedConment)) {
						mIsRetry = false;
						mUuid = UUID.randomUUID().toString();
					}
					// Example: a post of "hi" fails, then "hi" is sent again; the same id goes out
					// with retry true. If "hi!" is sent instead, a new id goes out with retry
					// false.
					params.setRetry(mIsRetry);
					params.setUniqueId(mUuid);
					params.setAnonym(mAnonymous);
					
					mFailedConment = commentContent;
					// Disabled until the Handler reports success or failure, preventing duplicate
					// submissions.
					mCommentBtn.setEnabled(false);
					Thread thread = new Thread(new AddCommentRunnable(params));
					thread.start();
					
				} else {
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
				}
			}
		}
	}
	
	/**
	 * Clears the reply target and also turns anonymous posting off, so each new comment starts
	 * non-anonymous.
	 */
	private void clearReplySb() {
		mAnonymousView.setSelected(false);
		mAnonymous = false;
		mReplySbView.setVisibility(View.GONE);
		mReplyStuId = null;
		mCommentId = null;
	}
	
	private class AddCommentRunnable implements Runnable {
		private AddingCommentParams mParam;
		
		public AddCommentRunnable(AddingCommentParams param) {
			mParam = param;
		}

		@Override
		public void run() {
			Message msg;
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(DiscoveryDetailActivity.this);
			// A null result means no response; a non-OK code is passed as an Integer so
			// handlerAddCommentFailed can pick the message.
			JsonData.StringData result = client.addingArticleComment(mParam);
			if (result == null) {
				msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_ERROR);
			} else if(result.mResultCode != RequestResult.RESULT_OK) {
				msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_ERROR, Integer.valueOf(result.mResultCode));
			} else {
				msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_OK);
			}
			msg.sendToTarget();
		}
	}
	
	private void removeComment(String commentId) {
		Thread thread = new Thread(new RemoveTopicCommentRunnable(commentId));
		thread.start();
	}
	
	private class RemoveTopicCommentRunnable implements Runnable {
		private String mCommentId;
		
		public RemoveTopicCommentRunnable(String commentId) {
			mCommentId = commentId;
		}
		
		@Override
		public void run() {
			Message msg;
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(DiscoveryDetailActivity.this);
			JsonData.StringData result = client.removeArticleComment(mCommentId);
			// No response and a non-OK result code are both reported as the same delete failure.
			if (result == null || result.mResultCode != RequestResult.RESULT_OK) {
				msg = mHandler.obtainMessage(EVENT_DELETE_COMMENT_ERROR);
			} else {
				msg = mHandler.obtainMessage(EVENT_DELETE_COMMENT_OK);
			}
			msg.sendToTarget();
		}
	}
	
	private class DeleteCommentListener implements CommentAdapter.OnDeleteCommentListener {
		@Override
		public void onDelete(String commentId) {
			removeComment(commentId);
		}
	}
	
	private void handlerSuccessRemoveComment(boolean success) {
		if(success) {
			ToastUtils.showToast(this, R.string.remove_comment_success);
			// A successful delete reloads comments from page 1 without the loading indicator.
			queryNewsComment(true);
		} else {
			ToastUtils.showToast(this, R.string.remove_comment_failed);
		}
	}
	
	/**
	 * Toggles both the flag sent with posts and the selected look of the anonymous button.
	 */
	private void swichAnonymous() {
		if(!mAnonymous) {
			mAnonymousView.setSelected(true);
			mAnonymous = true;
		} else {
			mAnonymousView.setSelected(false);
			mAnonymous = false;
		}
	}
	
	/**
	 * Fire-and-forget: the hit-count result is ignored and nothing is sent back to the Handler.
	 */
	private void UpdateNewsHitCount() {
		Thread thread = new Thread(new UpdateNewsHitCountRunnable());
		thread.start();
	}
	
	private class UpdateNewsHitCountRunnable implements Runnable {
		@Override
		public void run() {
			ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(DiscoveryDetailActivity.this);
			client.updateArticleHits(mDetail.id);
		}
		
	}
}
