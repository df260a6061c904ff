/*
 * Shows a user's feedback conversation and lets them send new feedback. Loading the list and
 * sending a message each run on a new background thread with the synchronous client from
 * HttpClientFactory. Results come back as Messages to a Handler that holds the activity weakly and
 * runs them on the main thread. The fields mUuid, mIsRetry and mFailedContent carry state across
 * sends: resending unchanged text after a failure reuses the same id with the retry flag set,
 * while any other send gets a fresh id. A successful send clears the input and reloads the list.
 */
package com.belnemex.officialapp.framework.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.FeedbackMessage;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.SendingFeedbackParams;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.framework.adapter.FeedBackAdapter;
import com.belnemex.officialapp.pushService.utils.PushMessageMannager;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

public class FeedBackActivity extends Activity {

    private ListView mFeedbackView;

    private FeedBackAdapter mAdapter;

    private ImageView mbackImage;

    private EditText mFeedbackEidtText;

    private Button mSendFeedbackBtn;

    /**
     * The last list received from the server; each successful query replaces it whole.
     */
    private List<FeedbackMessage> mMessageList;

    private final int EVENT_FEEDBACK_OK = 1;

    private final int EVENT_FEEDBACK_ERROR = 2;

    private final int EVENT_SEND_FEEDBACK_OK = 3;

    private final int EVENT_SEND_FEEDBACK_ERROR = 4;

    private CustomHandler mHandler = new CustomHandler(this);

    private ClickListener mListener;
    
    /**
     * True after a failed send, until a send succeeds, the content changes, or an empty send is
     * attempted. The send thread reads it, together with mUuid, when it runs.
     */
    private boolean mIsRetry = false;
    
    /**
     * The text of the last send attempt made while connected; the next attempt compares against it
     * to decide whether it is a retry.
     */
    private String mFailedContent;
    
    /**
     * The id sent with each feedback message. It is kept across a retry of the same text and
     * regenerated otherwise.
     */
    private String mUuid;

    private static class CustomHandler extends Handler {

        private WeakReference<FeedBackActivity> mActivityRef;

        public CustomHandler(FeedBackActivity activity) {
            mActivityRef = new WeakReference<FeedBackActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            FeedBackActivity activity = mActivityRef.get();
            if (activity != null) {
                // A failed query is ignored here, so the list keeps what it showed before.
                if (msg.what != activity.EVENT_FEEDBACK_ERROR) {
                    if (msg.what == activity.EVENT_FEEDBACK_OK) {
                        FeedbackMessage.FeedbackMessageList feedbackMessageList = (FeedbackMessage.FeedbackMessageList) msg.obj;
                        if (feedbackMessageList != null) {
                            activity.handlerFeedback(feedbackMessageList);
                        }
                    } else if(msg.what == activity.EVENT_SEND_FEEDBACK_ERROR) {
                        activity.handlerSendFailed((JsonData.StringData) msg.obj);
                    } else if(msg.what == activity.EVENT_SEND_FEEDBACK_OK) {
                        activity.handleSendingEvent(true, (JsonData.StringData) msg.obj);
                    }
                }
            }
        }
    }
    
    private void handlerSendFailed(Object resultCode) {
        handleSendingEvent(false, (JsonData.StringData) resultCode);
    }
    
    public FeedBackActivity(){
        mIsRetry = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initLinstener();
        startQueryFeedback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cancels the notification keyed by the feedback string each time the screen comes to the
        // front.
        PushMessageMannager.cancelNotification(this, "com.belnemex.officialApp.feedback");
    }

    private void initView() {
        setContentView(R.layout.activity_feedback);
        mFeedbackView = (ListView) findViewById(R.id.feedback_view);
        mbackImage = (ImageView) findViewById(R.id.back_image);
        mFeedbackEidtText = (EditText) findViewById(R.id.feedback_edittext);
        mSendFeedbackBtn = (Button) findViewById(R.id.feedback_btn);
        mAdapter = new FeedBackAdapter(this);
        mFeedbackView.setAdapter(mAdapter);
    }

    private void initLinstener() {
        mListener = new ClickListener();
        mbackImage.setOnClickListener(mListener);
        mSendFeedbackBtn.setOnClickListener(mListener);
    }

    private void startQueryFeedback() {
        // The button is enabled while the list loads, so sending does not wait for the query to
        // finish.
        mSendFeedbackBtn.setEnabled(true);
        Thread thread = new Thread(new QueryFeedbackRunnable());
        thread.start();
    }

    private class QueryFeedbackRunnable implements Runnable {

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory
                    .buildSynHttpClient(FeedBackActivity.this);
            FeedbackMessage.FeedbackMessageListData result = client.queryFeedback();
            Message msg = null;
            // A null result, or any code other than RESULT_OK, is reported as a bare error with no
            // payload.
            if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_FEEDBACK_OK, result.mData);
            } else {
                msg = mHandler.obtainMessage(EVENT_FEEDBACK_ERROR);
            }
            msg.sendToTarget();
        }
    }

    @Override
    public void finish() {
        // Hiding the keyboard here covers every way the screen closes through finish(), including
        // the back image and the default back-key handling.
        SoftKeyboardUtils.hideSystemKeyBoard(FeedBackActivity.this,mFeedbackEidtText);
        super.finish();
    }

    private void startSendFeedback() {
        // Without a connection only a toast is shown, and no retry state changes.
        if (!NetworkUtils.isConnectivityActive(FeedBackActivity.this)) {
            ToastUtils.showToast(FeedBackActivity.this,
                    R.string.network_is_disconnected);
        } else {
            String content = mFeedbackEidtText.getText().toString();
            if(!content.isEmpty()) {
                // The button stays disabled until handleSendingEvent runs for this send.
                mSendFeedbackBtn.setEnabled(false);
                // a retry of unchanged content keeps the previous id
                if(StringUtils.isNullOrEmpty(mUuid) || !mIsRetry) {
                    mIsRetry = false;
                    mUuid = UUID.randomUUID().toString();
                }
                // Example: a send of "abc" fails, so mIsRetry is true and mFailedContent is "abc".
                // Sending "abc" again skips both blocks and reuses mUuid with retry true. Sending
                // "abcd" reaches this block instead, which clears the retry flag and takes a new
                // id.
                if(mIsRetry && !content.equals(mFailedContent)) {
                    mIsRetry = false;
                    mUuid = UUID.randomUUID().toString();
                }
                Thread thread = new Thread(new SendFeedbackRunnable(content));
                thread.start();
            } else {
                Toast.makeText(this, R.string.feedback_content_empty, Toast.LENGTH_LONG).show();
                mIsRetry = false;
            }
            // Stored for every attempt made while connected, empty ones included, so the next
            // attempt compares against the most recent text.
            mFailedContent = content;
        }
    }
    
    private class SendFeedbackRunnable implements Runnable {
        
        private String mContent;
        
        public SendFeedbackRunnable(String content) {
            mContent = content;
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory
                    .buildSynHttpClient(FeedBackActivity.this);
            SendingFeedbackParams params = new SendingFeedbackParams();
            params.setContent(mContent);
            // mIsRetry and mUuid are read from the activity when the thread runs, not captured
            // when the runnable was built.
            params.setRetry(mIsRetry);
            params.setUniqueId(mUuid);
            
            JsonData.StringData stringData = client
                    .sendFeedback(params);
            Message msg = null;
            // A null response or a non-OK code takes the error path, with the response, possibly
            // null, as payload so the UI can single out an illegal keyword.
            if(stringData != null && stringData.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_SEND_FEEDBACK_OK, stringData);
            } else {
                msg = mHandler.obtainMessage(EVENT_SEND_FEEDBACK_ERROR, stringData);
            }
            msg.sendToTarget();
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.back_image:
                    finish();
                    break;
                case R.id.feedback_btn:
                    startSendFeedback();
                    break;    
            }
        }
    }

    private void handlerFeedback(FeedbackMessage.FeedbackMessageList feedbackMessageList) {
        // A list object without data leaves the current list on screen.
        if (feedbackMessageList.data != null) {
            mMessageList = feedbackMessageList.data;
            mAdapter.refreshData(mMessageList);
        }
    }
    
    /**
     * On success, clears the input, hides the keyboard, reloads the list and ends retry mode, so
     * the next send gets a new id. On failure, shows a toast chosen by the result code and enters
     * retry mode. The button is re-enabled either way.
     */
    private void handleSendingEvent(boolean success, JsonData.StringData result) {
        if(success) {
            mFeedbackEidtText.setText("");
            SoftKeyboardUtils.hideSystemKeyBoard(FeedBackActivity.this, mFeedbackEidtText);
            startQueryFeedback();
            mIsRetry = false;
        } else {
            if (result == null) {
                ToastUtils.showToast(FeedBackActivity.this, R.string.send_feedback_failed);
            } else {
                if(result.mResultCode == RequestResult.RESULT_ILLEGAL_KEYWORD) {
                    ToastUtils.showToast(FeedBackActivity.this, R.string.illegal_keywords);
                } else {
                    ToastUtils.showToast(FeedBackActivity.this, R.string.send_feedback_failed);
                }
            }
            mIsRetry = true;
        }
        mSendFeedbackBtn.setEnabled(true);
    }

}
