/*
 * Shows one paged list of either received or sent messages, with two tabs to switch between them.
 * Each query runs on a new worker thread and posts its result through a handler. The two handler
 * methods then fill the adapter, track page numbers and totals, and cache the first page as JSON
 * in preferences. When a first-page query fails, the cached JSON for the current mode is shown
 * instead, or a failure status if there is none. The mSendModel flag decides which mode a result
 * belongs to; results for the other mode are dropped.
 */
package com.belnemex.officialapp.schoolonline.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.MessageDetail;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.QueryingMessageListParams;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.common.widget.XListView;
import com.belnemex.officialapp.schoolonline.adapter.MyMessageAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的消息页
 * */
public class MyMessageFragment extends Fragment {

	/**
	 * Root view, inflated only once and returned again on later onCreateView calls, so views and
	 * listeners are set up a single time.
	 */
	private View mMianView;
	private RelativeLayout mReceiveLayout;
	private RelativeLayout mSendLayout;
	private NetWorksStateView mNetStateView;
	private ImageView mBack;
	private XListView mMessageListView;
	private MyMessageAdapter mAdapter;
	private DeleteDialog mDeleteDialog;

	private ClickListener mListener;

	/**
	 * True while the sent tab is active. Both handler methods compare it with the kind of result
	 * they receive and discard results of the inactive mode.
	 */
	private boolean mSendModel;

	/**
	 * Last page requested per mode. Start and refresh reset it to 1, a worker pre-increments it
	 * for load-more, and it is decremented again when load-more fails or returns a count of 0.
	 */
	private int mReceivePage;
	private int mSendPage;
	/**
	 * Totals from the last first-page response of each mode, compared with the list size to decide
	 * whether pull-to-load stays enabled.
	 */
	private int mReceiveTotalCount;
	private int mSendTotalCount;

	/**
	 * One list shared by both modes: a first-page result replaces it and a load-more result is
	 * appended to it.
	 */
	private List<MessageDetail> mMessageDetailList;

	/**
	 * Message codes posted by the query runnables; the OK codes carry a MessageDetail.MessageList
	 * in msg.obj, the error codes carry nothing.
	 */
	private final int EVENT_RECEIVE_MESSAGE_OK = 1;
	private final int EVENT_RECEIVE_MESSAGE_ERROR = 2;
	private final int EVENT_MORE_RECEIVE_MESSAGE_OK = 3;
	private final int EVENT_MORE_RECEIVE_MESSAGE_ERROR = 4;
	private final int EVENT_SEND_MESSAGE_OK = 5;
	private final int EVENT_SEND_MESSAGE_ERROR = 6;
	private final int EVENT_MORE_SEND_MESSAGE_OK = 7;
	private final int EVENT_MORE_SEND_MESSAGE_ERROR = 8;

	/**
	 * Created with the no-argument Handler constructor, so it uses the looper of the thread that
	 * constructs the fragment, and handleMessage runs there.
	 */
	private CustomerHandler mHandler = new CustomerHandler(this);
	/**
	 * Rows per page, sent with every query.
	 */
	private int mRow = Constants.ROW_NUM;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mMessageDetailList = new ArrayList<MessageDetail>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if (null == mMianView) {
			mMianView = inflater.inflate(R.layout.fragment_schoolonline_message,
					null);
			initView();
			initListener();
		}
		return mMianView;
	}

	/**
	 * Reloads the first page of the current mode each time the fragment starts, not only on first
	 * creation.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (mSendModel) {
			startQuerySendMessage();
		} else {
			startQueryReceiveMessage();
		}
	}

	private void initView() {
		mReceiveLayout = (RelativeLayout) mMianView
				.findViewById(R.id.receive_layout);
		mSendLayout = (RelativeLayout) mMianView.findViewById(R.id.send_layout);
		mNetStateView = (NetWorksStateView) mMianView
				.findViewById(R.id.net_state_view);
		mNetStateView.findContentView(R.id.message_layout);
		mBack = (ImageView) mMianView.findViewById(R.id.back_image);
		mMessageListView = (XListView) mMianView.findViewById(R.id.message_list);

		mAdapter = new MyMessageAdapter(getActivity());
		mDeleteDialog = new DeleteDialog(getActivity());

		mMessageListView.setAdapter(mAdapter);
		// The receive tab is the initial mode.
		mReceiveLayout.setSelected(true);
		mSendLayout.setSelected(false);
		mSendModel = false;
	}

	private void initListener() {
		mListener = new ClickListener();
		mReceiveLayout.setOnClickListener(mListener);
		mSendLayout.setOnClickListener(mListener);
		mBack.setOnClickListener(mListener);
		mMessageListView.setOnItemLongClickListener(new ItemLongCilckListener());
		mDeleteDialog.setOnConfirmClikListener(new ConfirmDeleteCilckListener());
		mMessageListView.setXListViewListener(new LoadDataListener());
		mNetStateView.setOnRetryListener(new RetryListener());
	}

	/**
	 * Fallback after a failed first-page query. It shows a toast if there is no connectivity, then
	 * replays the cached JSON of the current mode through the normal handler path with isMoreData
	 * false. That path also rewrites the cache and the total.
	 */
	private void initData() {
		mMessageListView.stopRefresh();
		Activity activity = getActivity();
		if (null != activity) {
			if (!NetworkUtils.isConnectivityActive(activity)) {
				ToastUtils
						.showToast(activity, R.string.network_is_disconnected);
			}
			String datajson = null;
			if (mSendModel) {
				datajson = PreferenceUtils.getString(activity,
						"DataCache",
						"sendMessageCache", null);
			} else {
				datajson = PreferenceUtils.getString(activity,
						"DataCache",
						"receiveMessageCache", null);
			}
			// No cache for this mode means nothing can be shown, so the failure status with its
			// retry is displayed.
			if (StringUtils.isNullOrEmpty(datajson)) {
				mNetStateView.showFailedStatus();
			} else {
				if (mSendModel) {
					MessageDetail.MessageList messageList = GsonUtils
							.parseJson(datajson, MessageDetail.MessageList.class);
					handlerSendMessageData(messageList, false);
				} else {
					MessageDetail.MessageList messageList = GsonUtils
							.parseJson(datajson, MessageDetail.MessageList.class);
					handlerReceiveMessageData(messageList, false);
				}
			}
		}
	}

	private class ClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.receive_layout:
				showReceiveMessage();
				break;
			case R.id.send_layout:
				showSendMessage();
				break;
			case R.id.back_image:
				getActivity().finish();
				break;
			}
		}
	}

	private class ConfirmDeleteCilckListener implements
			DeleteDialog.OnConfirmClickListener {
		@Override
		public void Onclick() {

		}
	}

	private class ItemLongCilckListener implements
			AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Returning true consumes the long press, so no regular item click follows it.
			mDeleteDialog.show();
			return true;
		}

	}

	/**
	 * The flag is set after the thread starts. This still takes effect first, because the result
	 * is only handled later on the handler's thread, once this method has returned.
	 */
	private void showReceiveMessage() {
		mReceiveLayout.setSelected(true);
		mSendLayout.setSelected(false);
		startQueryReceiveMessage();
		mSendModel = false;
	}

	private void showSendMessage() {
		mReceiveLayout.setSelected(false);
		mSendLayout.setSelected(true);
		startQuerySendMessage();
		mSendModel = true;
	}

	/**
	 * Starts a fresh first-page load and shows the request status. Refresh below does the same
	 * query but leaves the status view alone.
	 */
	private void startQueryReceiveMessage() {
		mReceivePage = 1;
		Thread thread = new Thread(new QueryReceiveMessageRunnable(false));
		thread.start();
		mNetStateView.showRequestStatus();
	}

	private void refreshReceiveMessage() {
		mReceivePage = 1;
		Thread thread = new Thread(new QueryReceiveMessageRunnable(false));
		thread.start();
	}

	private void loadMoreReceiveMessage() {
		Thread thread = new Thread(new QueryReceiveMessageRunnable(true));
		thread.start();
	}

	/**
	 * Applies a received-messages result. Load-more is stopped before the mode check, so the list
	 * footer is reset even when the result is discarded. Example: a count of 25 with 10 items on
	 * page 1 enables pull-to-load. Two later pages bring the list to 25, and 25 >= 25 disables it.
	 */
	private void handlerReceiveMessageData(MessageDetail.MessageList messageList,
			boolean isMoreData) {
		if (isMoreData) {
			mMessageListView.stopLoadMore();
		}
		if (mSendModel) {
			return;
		}
		mMessageListView.stopRefresh();
		Activity activity = getActivity();
		if (null != activity) {
			if (isMoreData) {
				// An empty load-more page steps the counter back, so the next load-more asks for
				// the same page again.
				if (0 == messageList.count) {
					mReceivePage--;
				} else {
					List<MessageDetail> moreData = messageList.data;
					mMessageDetailList.addAll(moreData);
					mAdapter.refreshData(mMessageDetailList, false);
					if (mMessageDetailList.size() >= mReceiveTotalCount) {
						mMessageListView.setPullLoadEnable(false);
					}
				}
			} else {
				// Only first-page results are cached, which keeps the cache to a single page that
				// initData can replay.
				PreferenceUtils.putString(activity,
						"DataCache",
						"receiveMessageCache",
						GsonUtils.objectToJson(messageList));
				mReceiveTotalCount = messageList.count;
				if (0 == messageList.count) {
					mNetStateView.showNothingStatus();
				} else {
					// The list is replaced by the response's own list object, and later load-more
					// results are appended to that object.
					mMessageDetailList = messageList.data;
					mAdapter.refreshData(mMessageDetailList, false);
					mNetStateView.showSuccessfulStatus();
					if (mMessageDetailList.size() >= mReceiveTotalCount) {
						mMessageListView.setPullLoadEnable(false);
					} else {
						mMessageListView.setPullLoadEnable(true);
					}
				}
			}
		}
	}

	private void startQuerySendMessage() {
		mSendPage = 1;
		Thread thread = new Thread(new QuerySendMessageRunnable(false));
		thread.start();
		mNetStateView.showRequestStatus();
	}

	private void refreshSendMessage() {
		mSendPage = 1;
		Thread thread = new Thread(new QuerySendMessageRunnable(false));
		thread.start();
	}

	private void loadMoreSendMessage() {
		Thread thread = new Thread(new QuerySendMessageRunnable(true));
		thread.start();
	}

	/**
	 * Same handling as the receive path, for the sent mode; refreshData gets true here instead of
	 * false.
	 */
	private void handlerSendMessageData(MessageDetail.MessageList messageList,
			boolean isMoreData) {
		if (isMoreData) {
			mMessageListView.stopLoadMore();
		}
		if (!mSendModel) {
			return;
		}
		mMessageListView.stopRefresh();
		Activity activity = getActivity();
		if (null != activity) {
			if (isMoreData) {
				if (0 == messageList.count) {
					mSendPage--;
				} else {
					List<MessageDetail> moreData = messageList.data;
					mMessageDetailList.addAll(moreData);
					mAdapter.refreshData(mMessageDetailList, true);
					if (mMessageDetailList.size() >= mSendTotalCount) {
						mMessageListView.setPullLoadEnable(false);
					}
				}
			} else {
				PreferenceUtils.putString(activity,
						"DataCache",
						"sendMessageCache",
						GsonUtils.objectToJson(messageList));
				mSendTotalCount = messageList.count;
				if (0 == messageList.count) {
					mNetStateView.showNothingStatus();
				} else {
					mMessageDetailList = messageList.data;
					mAdapter.refreshData(mMessageDetailList, true);
					mNetStateView.showSuccessfulStatus();
					if (mMessageDetailList.size() >= mSendTotalCount) {
						mMessageListView.setPullLoadEnable(false);
					} else {
						mMessageListView.setPullLoadEnable(true);
					}
				}
			}
		}
	}

	/**
	 * Static and holding only a weak reference, so pending messages do not keep the fragment
	 * alive. Messages are ignored once the fragment is collected or has no activity.
	 */
	private static class CustomerHandler extends Handler {
		private WeakReference<MyMessageFragment> mFragment;

		public CustomerHandler(MyMessageFragment fragment) {
			mFragment = new WeakReference<MyMessageFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			MyMessageFragment fragment = mFragment.get();
			if (null == fragment) {
				return;
			}
			Activity activity = fragment.getActivity();
			if (null == activity) {
				return;
			}
			if (msg.what == fragment.EVENT_RECEIVE_MESSAGE_OK) {
				MessageDetail.MessageList messageList = (MessageDetail.MessageList) msg.obj;
				fragment.handlerReceiveMessageData(messageList, false);
			} else if (msg.what == fragment.EVENT_MORE_RECEIVE_MESSAGE_OK) {
				MessageDetail.MessageList messageList = (MessageDetail.MessageList) msg.obj;
				fragment.handlerReceiveMessageData(messageList, true);
			}else if (msg.what == fragment.EVENT_SEND_MESSAGE_OK) {
				MessageDetail.MessageList messageList = (MessageDetail.MessageList) msg.obj;
				fragment.handlerSendMessageData(messageList, false);
			}else if (msg.what == fragment.EVENT_MORE_SEND_MESSAGE_OK) {
				MessageDetail.MessageList messageList = (MessageDetail.MessageList) msg.obj;
				fragment.handlerSendMessageData(messageList, true);
			} else if (msg.what == fragment.EVENT_SEND_MESSAGE_ERROR) {
				fragment.initData();
			}else if (msg.what == fragment.EVENT_RECEIVE_MESSAGE_ERROR) {
				fragment.initData();
			} else if (msg.what == fragment.EVENT_MORE_RECEIVE_MESSAGE_ERROR) {
				// A failed load-more only resets the footer; the worker has already rolled back
				// the page counter.
				fragment.mMessageListView.stopLoadMore();
			} else if (msg.what == fragment.EVENT_MORE_SEND_MESSAGE_ERROR) {
				fragment.mMessageListView.stopLoadMore();
			}
		}
	}

	/**
	 * Pull-to-refresh and load-more act on whichever mode is active when the gesture fires.
	 */
	private class LoadDataListener implements XListView.IXListViewListener {

		@Override
		public void onRefresh() {
			if(mSendModel){
				refreshSendMessage();
			}else{
				refreshReceiveMessage();
			}
			
		}

		@Override
		public void onLoadMore() {
			if(mSendModel){
				loadMoreSendMessage();
			}else{
				loadMoreReceiveMessage();
			}
		}

	}

	/**
	 * Fetches received messages on a worker thread. A first-page load always requests page 1.
	 * Load-more pre-increments the shared counter: for example, mReceivePage 2 requests page 3,
	 * and a failure sets it back to 2. The query is skipped entirely if the fragment has no
	 * activity.
	 */
	private class QueryReceiveMessageRunnable implements Runnable {
		private boolean mIsMoreData;

		public QueryReceiveMessageRunnable(boolean isMoreData) {
			mIsMoreData = isMoreData;
		}

		@Override
		public void run() {
			Activity activity = getActivity();
			if (null != activity) {
				ZteSynHttpClient client = HttpClientFactory
						.buildSynHttpClient(activity);

				QueryingMessageListParams params = new QueryingMessageListParams();
				int page = 1;
				if (mIsMoreData) {
					page = ++mReceivePage;
				}
				params.setPage(page);
				params.setRow(mRow);

				MessageDetail.MessageListData result = client.queryReceivedMessage(params);
				Message msg = null;
				// Success requires a non-null result with result code 1; only then is result.mData
				// posted to the handler.
				if ((null != result)
						&& (1 == result.mResultCode)) {
					msg = mHandler
							.obtainMessage(
									mIsMoreData ? EVENT_MORE_RECEIVE_MESSAGE_OK
											: EVENT_RECEIVE_MESSAGE_OK,
									result.mData);
				} else {
					msg = mHandler
							.obtainMessage(mIsMoreData ? EVENT_MORE_RECEIVE_MESSAGE_ERROR
									: EVENT_RECEIVE_MESSAGE_ERROR);
					if (mIsMoreData) {
						mReceivePage--;
					}
				}
				msg.sendToTarget();
			}
		}

	}

	/**
	 * Same as the received-messages runnable but for sent messages, using mSendPage and the send
	 * event codes.
	 */
	private class QuerySendMessageRunnable implements Runnable {
		private boolean mIsMoreData;

		public QuerySendMessageRunnable(boolean isMoreData) {
			mIsMoreData = isMoreData;
		}

		@Override
		public void run() {
			Activity activity = getActivity();
			if (null != activity) {
				ZteSynHttpClient client = HttpClientFactory
						.buildSynHttpClient(activity);

				QueryingMessageListParams params = new QueryingMessageListParams();
				int page = 1;
				if (mIsMoreData) {
					page = ++mSendPage;
				}
				params.setPage(page);
				params.setRow(mRow);

				MessageDetail.MessageListData result = client.querySendedMessage(params);
				Message msg = null;
				if ((null != result)
						&& (1 == result.mResultCode)) {
					msg = mHandler
							.obtainMessage(
									mIsMoreData ? EVENT_MORE_SEND_MESSAGE_OK
											: EVENT_SEND_MESSAGE_OK,
									result.mData);
				} else {
					msg = mHandler
							.obtainMessage(mIsMoreData ? EVENT_MORE_SEND_MESSAGE_ERROR
									: EVENT_SEND_MESSAGE_ERROR);
					if (mIsMoreData) {
						mSendPage--;
					}
				}
				msg.sendToTarget();
			}
		}

	}

	/**
	 * Retry from the failure status restarts the first-page query of the current mode and shows
	 * the request status again.
	 */
	private class RetryListener implements NetWorksStateView.OnRetryListener {

		@Override
		public void onClick() {
			if (mSendModel) {
				startQuerySendMessage();
			} else {
				startQueryReceiveMessage();
			}
		}

	}
}
