package com.belnemex.officialapp.schoolbbs.activity;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.InvolvedTopic;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.CommentingTopicParams;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.utils.UIUtils;
import com.belnemex.officialapp.framework.activity.LoginActivity;
import com.belnemex.officialapp.schoolbbs.dialog.SmilePicker;
import com.belnemex.officialapp.schoolbbs.fragment.MyInvolvedFragment;
import com.belnemex.officialapp.schoolbbs.fragment.TopicFragment;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * 校园社区首页：底部的主题帖、发帖、与我相关三个标签，与我相关的评论输入栏
 */
public class SchoolBBSActivity extends Activity {

    private final int EVENT_UNREAD_COUNT = 1;//未读的与我相关数目
    private final int EVENT_ADD_COMMENT_OK = 2;//评论成功
    private final int EVENT_ADD_COMMENT_ERROR = 3;//评论失败

    private final int REQUEST_PUBLISH_TOPIC = 1;//发帖
    private final int REQUEST_LOGIN_PUBLISH = 2;//发帖前登录
    private final int REQUEST_LOGIN_ABOUT_ME = 3;//与我相关前登录

    private TextView mTopicView;
    private TextView mAddTopicView;
    private View mAboutMeLayout;
    private TextView mAboutMeView;
    private TextView mTopicNumber;//与我相关的未读数

    private LinearLayout mCommentLayout;
    private EditText mCommentText;
    private Button mCommentBtn;
    private ImageView mExpression;
    private TextView mAnonymousView;
    private SmilePicker mSmilePicker;

    private TopicFragment mTopicFragment;
    private MyInvolvedFragment mInvolvedFragment;

    private CustomerHandler mHandler = new CustomerHandler(this);

    private String mTopicId;//评论的帖子
    private String mCommentId;//回复的评论
    private String mReplyUserId;//回复的人
    private boolean mAnonymous;
    private String mUuid;
    private boolean mIsRetry;
    private String mFailedContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        initListener();
        if (isLogined()) {
            new Thread(new TopicLogRunnable()).start();
            startQueryUndreCount();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_PUBLISH_TOPIC) {
            // The new topic shows at the top of the newest list, so the topic tab is queried again.
            selectTopic();
            getFragmentManager().executePendingTransactions();
            mTopicFragment.startQueryTopic();
        } else if (requestCode == REQUEST_LOGIN_PUBLISH) {
            startPublishActivity();
        } else if (requestCode == REQUEST_LOGIN_ABOUT_ME) {
            selectAboutMe();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open comment bar first.
        if (keyCode == KeyEvent.KEYCODE_BACK && mCommentLayout.getVisibility() == View.VISIBLE) {
            hideCommentLayout();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initView() {
        setContentView(R.layout.xysb_activtiy_school_bbs);
        mTopicView = (TextView) findViewById(R.id.topic_view);
        mAddTopicView = (TextView) findViewById(R.id.add_topic_view);
        mAboutMeLayout = findViewById(R.id.about_me_layout);
        mAboutMeView = (TextView) findViewById(R.id.about_me_view);
        mTopicNumber = (TextView) findViewById(R.id.topic_number_text);
        mCommentLayout = (LinearLayout) findViewById(R.id.comment_layout);
        mCommentText = (EditText) findViewById(R.id.comment_edittext);
        mCommentBtn = (Button) findViewById(R.id.comment_btn);
        mExpression = (ImageView) findViewById(R.id.emoji_image);
        mAnonymousView = (TextView) findViewById(R.id.anonymous_view);
        mSmilePicker = new SmilePicker(this, mCommentText);

        mTopicFragment = new TopicFragment();
        mInvolvedFragment = new MyInvolvedFragment();
        selectTopic();
    }

    private void initListener() {
        ClickListener listener = new ClickListener();
        mTopicView.setOnClickListener(listener);
        mAddTopicView.setOnClickListener(listener);
        mAboutMeLayout.setOnClickListener(listener);
        mCommentBtn.setOnClickListener(listener);
        mExpression.setOnClickListener(listener);
        mAnonymousView.setOnClickListener(listener);
    }

    private void replaceFragment(Fragment fragment) {
        if (!fragment.isAdded()) {
            UIUtils.switchFragment(getFragmentManager(), R.id.fragment_container, fragment,
                    fragment == mTopicFragment ? mInvolvedFragment : mTopicFragment);
        }
    }

    private void selectTopic() {
        hideCommentLayout();
        mTopicView.setSelected(true);
        mAboutMeView.setSelected(false);
        replaceFragment(mTopicFragment);
    }

    private void selectAboutMe() {
        if (!isLogined()) {
            startLoginActivity(REQUEST_LOGIN_ABOUT_ME);
        } else {
            mTopicView.setSelected(false);
            mAboutMeView.setSelected(true);
            replaceFragment(mInvolvedFragment);
        }
    }

    private void startPublishActivity() {
        if (!isLogined()) {
            startLoginActivity(REQUEST_LOGIN_PUBLISH);
        } else {
            startActivityForResult(new Intent(this, PublishTopicActivity.class), REQUEST_PUBLISH_TOPIC);
        }
    }

    private boolean isLogined() {
        return ((CustomApplication) getApplication()).isLogined();
    }

    private void startLoginActivity(int requestCode) {
        startActivityForResult(new Intent(this, LoginActivity.class), requestCode);
    }

    /**
     * 查询与我相关的未读数目
     */
    public void startQueryUndreCount() {
        new Thread(new UnreadCountRunnable()).start();
    }

    private void handlerUnreadCount(String count) {
        int number = 0;
        try {
            number = Integer.parseInt(StringUtils.getLegalString(count).trim());
        } catch (NumberFormatException e) {
            // A missing or malformed count hides the badge.
        }
        if (number > 0) {
            mTopicNumber.setText(String.valueOf(number));
            mTopicNumber.setVisibility(View.VISIBLE);
        } else {
            mTopicNumber.setVisibility(View.GONE);
        }
    }

    /**
     * 评论与我相关的帖子：回复该条评论
     */
    public void CommentTopic(InvolvedTopic topic) {
        showCommentLayout(topic.topicId, topic.id, topic.userId, topic.isAnonym == 1 ? getString(R.string.anonymous) : topic.nickName);
    }

    /**
     * 回复与我相关的帖子下的一条回复
     */
    public void CommentTopic(InvolvedTopic topic, CommentReply reply) {
        showCommentLayout(topic.topicId, reply.id, reply.userId, reply.isAnonym == 1 ? getString(R.string.anonymous) : reply.nickName);
    }

    private void showCommentLayout(String topicId, String commentId, String replyUserId, String nickName) {
        // A new target starts a new comment, so a failed one is not retried under its id.
        if (!StringUtils.getLegalString(commentId).equals(StringUtils.getLegalString(mCommentId))) {
            mIsRetry = false;
            mCommentText.setText("");
        }
        mTopicId = topicId;
        mCommentId = commentId;
        mReplyUserId = replyUserId;
        mCommentText.setHint(getString(R.string.reply_sb, StringUtils.getLegalString(nickName)));
        mCommentLayout.setVisibility(View.VISIBLE);
        SoftKeyboardUtils.ShowKeyboard(this, mCommentText);
    }

    private void hideCommentLayout() {
        mCommentLayout.setVisibility(View.GONE);
        SoftKeyboardUtils.hideSystemKeyBoard(this, mCommentText);
    }

    private void swichAnonymous() {
        mAnonymous = !mAnonymous;
        mAnonymousView.setSelected(mAnonymous);
    }

    private void addComment() {
        String content = mCommentText.getText().toString();
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        } else if (StringUtils.isNullOrEmpty(content)) {
            ToastUtils.showToast(this, R.string.comment_content_null);
        } else if (StringUtils.isIncludeExpression(content)) {
            ToastUtils.showToast(this, R.string.include_expression);
        } else {
            // The same id goes out again only when resending unchanged text after a failure.
            if (mUuid == null || !mIsRetry || !content.equals(mFailedContent)) {
                mIsRetry = false;
                mUuid = UUID.randomUUID().toString();
            }
            CommentingTopicParams params = new CommentingTopicParams();
            params.setTopicId(mTopicId);
            params.setContent(content);
            params.setcommentId(mCommentId);
            params.setReplyedUserId(mReplyUserId);
            params.setAnonym(mAnonymous);
            params.setUniqueId(mUuid);
            params.setRetry(mIsRetry);
            mFailedContent = content;
            mCommentBtn.setEnabled(false);
            new Thread(new AddCommentRunnable(params)).start();
        }
    }

    private void handlerAddCommentSuccess() {
        mCommentBtn.setEnabled(true);
        mIsRetry = false;
        mCommentText.setText("");
        mAnonymous = false;
        mAnonymousView.setSelected(false);
        hideCommentLayout();
        mInvolvedFragment.refreshMyInvolvedTopic();
    }

    private void handlerAddCommentFailed(JsonData.StringData data) {
        mCommentBtn.setEnabled(true);
        mIsRetry = true;
        if (data != null && data.mResultCode == RequestResult.RESULT_ILLEGAL_KEYWORD) {
            ToastUtils.showToast(this, R.string.illegal_keywords);
        } else {
            ToastUtils.showToast(this, R.string.add_comment_failed);
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.topic_view:
                    selectTopic();
                    break;
                case R.id.add_topic_view:
                    startPublishActivity();
                    break;
                case R.id.about_me_layout:
                    selectAboutMe();
                    break;
                case R.id.comment_btn:
                    addComment();
                    break;
                case R.id.emoji_image:
                    mSmilePicker.showAtLocation(mCommentText, Gravity.BOTTOM, 0, 0);
                    SoftKeyboardUtils.hideSystemKeyBoard(SchoolBBSActivity.this, mCommentText);
                    break;
                case R.id.anonymous_view:
                    swichAnonymous();
                    break;
            }
        }
    }

    private class UnreadCountRunnable implements Runnable {

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(SchoolBBSActivity.this);
            JsonData.StringData response = client.queryUnreadedTopicCount();
            if (response != null && response.mResultCode == RequestResult.RESULT_OK) {
                mHandler.obtainMessage(EVENT_UNREAD_COUNT, response.mData).sendToTarget();
            }
        }
    }

    private class TopicLogRunnable implements Runnable {

        @Override
        public void run() {
            HttpClientFactory.buildSynHttpClient(SchoolBBSActivity.this).updateTopicLog();
        }
    }

    private class AddCommentRunnable implements Runnable {
        private CommentingTopicParams mParams;

        public AddCommentRunnable(CommentingTopicParams params) {
            mParams = params;
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(SchoolBBSActivity.this);
            JsonData.StringData result = client.commentTopic(mParams);
            if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                mHandler.obtainMessage(EVENT_ADD_COMMENT_OK).sendToTarget();
            } else {
                mHandler.obtainMessage(EVENT_ADD_COMMENT_ERROR, result).sendToTarget();
            }
        }
    }

    /**
     * Holds the activity weakly, so results arriving after it is gone are dropped.
     */
    private static class CustomerHandler extends Handler {
        private WeakReference<SchoolBBSActivity> mActivity;

        public CustomerHandler(SchoolBBSActivity activity) {
            mActivity = new WeakReference<SchoolBBSActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SchoolBBSActivity activity = mActivity.get();
            if (activity != null) {
                if (msg.what == activity.EVENT_UNREAD_COUNT) {
                    activity.handlerUnreadCount((String) msg.obj);
                } else if (msg.what == activity.EVENT_ADD_COMMENT_OK) {
                    activity.handlerAddCommentSuccess();
                } else if (msg.what == activity.EVENT_ADD_COMMENT_ERROR) {
                    activity.handlerAddCommentFailed((JsonData.StringData) msg.obj);
                }
            }
        }
    }
}
