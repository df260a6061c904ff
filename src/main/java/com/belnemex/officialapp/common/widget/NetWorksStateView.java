/*
 * Overlays four status panels, for no network, loading, failed and empty results, on a content
 * view chosen with findContentView. Each show method makes exactly one of the five visible and
 * hides the rest, and isSuccuessState reports whether the content is the one showing.
 * findContentView has to be called before any show method or isSuccuessState, since they all read
 * mMainView. A click on the failed panel goes to the OnRetryListener, while the button on the
 * no-network panel opens the system airplane mode settings.
 */
package com.belnemex.officialapp.common.widget;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;

//功能描述：网络状态View
public class NetWorksStateView extends FrameLayout {
	private View mNoNetView, mQueryDataView, mQueryFailedView,mDataBaseNullView;
	private TextView mQueryingText, mQueryFailedText, mNoDataText,mNoNetText;
	private Context mContext;
	private Button mNetSettingBtn;
	private ClickListener mClickListener;
	private View mMainView;
	private OnRetryListener mRetryListener;

	public NetWorksStateView(Context context) {
		this(context, null);
	}

	public NetWorksStateView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NetWorksStateView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		initView();
		initListener();
	}

	public void setOnRetryListener(OnRetryListener listener) {
		this.mRetryListener = listener;
	}

	public interface OnRetryListener {
		public void onClick();
	}

	/**
	 * True while the content view is visible; among the show methods only showSuccessfulStatus
	 * makes it so.
	 */
	public boolean isSuccuessState() {
		return mMainView.getVisibility() == View.VISIBLE;
	}

	/**
	 * This shows the no-net panel.
	 */
	public void showNetWorkStatus() {
		mDataBaseNullView.setVisibility(GONE);
		mQueryDataView.setVisibility(GONE);
		mQueryFailedView.setVisibility(GONE);
		mNoNetView.setVisibility(VISIBLE);
		mMainView.setVisibility(GONE);
	}

	public void showRequestStatus() {
		mQueryDataView.setVisibility(VISIBLE);
		mNoNetView.setVisibility(GONE);
		mQueryFailedView.setVisibility(GONE);
		mDataBaseNullView.setVisibility(GONE);
		mMainView.setVisibility(GONE);
	}

	public void showFailedStatus() {
		mQueryFailedView.setVisibility(VISIBLE);
		mNoNetView.setVisibility(GONE);
		mQueryDataView.setVisibility(GONE);
		mDataBaseNullView.setVisibility(GONE);
		mMainView.setVisibility(GONE);
	}

	public void showNothingStatus() {
		mDataBaseNullView.setVisibility(VISIBLE);
		mNoNetView.setVisibility(GONE);
		mQueryDataView.setVisibility(GONE);
		mQueryFailedView.setVisibility(GONE);
		mMainView.setVisibility(GONE);
	}

	public void showSuccessfulStatus() {
		mMainView.setVisibility(VISIBLE);
		mNoNetView.setVisibility(GONE);
		mQueryDataView.setVisibility(GONE);
		mQueryFailedView.setVisibility(GONE);
		mDataBaseNullView.setVisibility(GONE);
	}

	public void setRequestText(String requestText) {
		mQueryingText.setText(requestText);
	}

	public void setFailedText(String failedtText) {
		mQueryFailedText.setText(failedtText);
	}

	public void setNothingText(String nothingText) {
		mNoDataText.setText(nothingText);
	}
	
	public void setNoNetText(String noNetText) {
		mNoNetText.setText(noNetText);
	}
	
	public void findContentView(int resId) {
		// Looks the content up among this view's descendants, so it must run after the children
		// declared in the layout are added; an id that is not found leaves mMainView null.
		this.mMainView = findViewById(resId);
	}

	private void initView() {
		mNoNetView = LayoutInflater.from(mContext).inflate(
				R.layout.view_state_no_net, null);
		mNoNetText = (TextView) mNoNetView.findViewById(R.id.no_net_text);

		mQueryDataView = LayoutInflater.from(mContext).inflate(
				R.layout.view_state_query_data, null);
		mQueryingText = (TextView) mQueryDataView.findViewById(R.id.querying_text);

		mQueryFailedView = LayoutInflater.from(mContext).inflate(
				R.layout.view_state_query_failed, null);
		mQueryFailedText = (TextView) mQueryFailedView.findViewById(R.id.query_failed_text);

		mDataBaseNullView = LayoutInflater.from(mContext).inflate(
				R.layout.view_state_database_null, null);
		mNoDataText = (TextView) mDataBaseNullView.findViewById(R.id.no_data_text);
		
		mNetSettingBtn = (Button) mNoNetView.findViewById(R.id.net_setting_btn);

		addView(mNoNetView);
		addView(mQueryDataView);
		addView(mQueryFailedView);
		addView(mDataBaseNullView);

		// All panels start hidden, leaving the content as the only thing visible until a show
		// method runs.
		mNoNetView.setVisibility(View.GONE);
		mQueryDataView.setVisibility(View.GONE);
		mQueryFailedView.setVisibility(View.GONE);
		mDataBaseNullView.setVisibility(View.GONE);
	}

	private void initListener() {
		mClickListener = new ClickListener();
		mQueryFailedView.setOnClickListener(mClickListener);
		// The no-network layout may lack the button, so its listener is only set when the lookup
		// found it.
		if(mNetSettingBtn!=null)
		mNetSettingBtn.setOnClickListener(mClickListener);
	}

	private class ClickListener implements OnClickListener {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
			// Matches only if the failed layout's root carries the id state_query_failed, because
			// the listener is set on that root view.
			case R.id.state_query_failed:
				if (mRetryListener != null) {
					mRetryListener.onClick();
				}
				break;
			case R.id.net_setting_btn:
				Intent intent = new Intent(
						Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				mContext.startActivity(intent);
				break;
			}
		}
	}
}
