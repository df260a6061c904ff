/*
 * Shows one forum topic with its comments, and lets a logged-in user like or dislike it, collect
 * it, share it, and add, reply to or delete comments. Each request through the synchronous HTTP
 * client runs on a new background Thread. The thread posts its result as a Message to
 * CustomerHandler, which calls the matching handler method on the main thread, where views and
 * fields are updated. On start the topic detail and the first comment page load in parallel, and
 * the state view switches to success only after both have succeeded. Further comment pages load as
 * the list reaches its end, and finish hands the current topic back to the caller.
 */
package com.belnemex.officialapp.schoolbbs.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.ImagePath;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.data.Topic;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.CommentingTopicParams;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.SmileUtils;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.common.widget.CustomGridView;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.framework.activity.LoginActivity;
import com.belnemex.officialapp.schoolbbs.adapter.CommentAdapter;
import com.belnemex.officialapp.schoolbbs.adapter.ImageAdatper;
import com.belnemex.officialapp.schoolbbs.dialog.ShareTopicPicker;
import com.belnemex.officialapp.schoolbbs.dialog.SmilePicker;
import com.belnemex.officialapp.timetable.activities.OthersHomepageActivity;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;

/**
 * 帖子详细页面
 */
public class TopicDetailActivity extends Activity {
    /**
     * Extra key read in onCreate; the topic id it carries is used for every detail, comment, add
     * and delete request.
     */
    public static final String KEY_TOPIC_ID = "topicId";
    /**
     * Result extra set in finish, carrying mTopic with any like, dislike, collect or comment-count
     * changes made on this screen.
     */
    public static final String KEY_TOPIC_DATA = "topicdata";

    /**
     * These EVENT values are only Message.what codes matched in CustomerHandler. They are separate
     * from the server result codes further down, so a shared number such as 4 does not clash.
     */
    private final int EVENT_TOPIC_DETAIL_OK = 1; // 获取帖子详细成功后handler的信息
    private final int EVENT_TOPIC_DETAIL_ERROR = 2; // 获取帖子详细失败后handler的信息

    private final int EVENT_TOPIC_COMMENT_OK = 3; // 获取帖子评论成功后handler的信息
    private final int EVENT_TOPIC_COMMENT_ERROR = 4; // 获取帖子评论失败后handler的信息

    private final int EVENT_MROE_COMMENT_OK = 5; // 获取更多帖子评论成功后handler的信息
    private final int EVENT_MROE_COMMENT_ERROR = 6; // 获取更多帖子评论失败后handler的信息

    private final int EVENT_COLLECT_OK = 8; // 收藏或取消收藏帖子成功后handler的信息
    private final int EVENT_COLLECT_ERROR = 9; // 收藏或取消收藏帖子失败后handler的信息

    private final int EVENT_PRAISE = 10; // 赞或踩一个帖子后handler的信息

    private final int EVENT_ADD_COMMENT_OK = 11; // 添加评论成功后handler的信息
    private final int EVENT_ADD_COMMENT_ERROR = 12; // 添加评论失败后handler的信息

    private final int EVENT_DELETE_COMMENT_OK = 13; // 删除评论成功后handler的信息
    private final int EVENT_DELETE_COMMENT_ERROR = 14; // 删除评论失败后handler的信息

    /**
     * Passed to the image adapter through setMaxImageCount before each refreshData.
     */
    private final int MAX_THUMBNAIL_COUNT = 9; // 显示缩略图上限
    /**
     * Compared with mResultCode both when the detail query fails and when adding a comment fails.
     */
    private final int RESULT_CODE_NOT_EXIST = 4; // 帖子或评论不存在时,服务器返回的错误码
    /**
     * Checked only in handlerAddCommentFailed, where it selects the topic_comment_failed toast.
     */
    private final int RESULT_CODE_COMMENT_MINE = 5; // 添加评论失败时,服务器返回的错误码

    /**
     * Milliseconds to wait after showing the keyboard before measuring and scrolling in the group
     * and child reply listeners; the next value is the smoothScrollBy duration in milliseconds.
     */
    private final int LONG_SCROLL_DEALLY = 500; // 长滚动延时
    private final int LONG_SCROLL_DURATION = 200; // 滚动持续时间

    private ImageView mBack; // 返回
    private NetWorksStateView mNetWorks; // 网络状态显示页面
    private ImageView mCollectImage; // 收藏按钮
    private CircleImageView mHeadView; // 头像
    private TextView mName; // 名字
    private ImageView mSexImage; // 性别
    private TextView mTime; // 发表时间
    private TextView mDepartment; // 标签（学院名字）
    private TextView mContent; // 帖子内容
    private CustomGridView mImageListView; // 图片显示（GridView）
    private TextView mPraiseCount; // 点赞数
    private TextView mStampCount; // 点踩数
    private TextView mCommentCount; // 评论数
    private ImageView mShareIamge; // 分享按钮
    private LinearLayout mContentLayout; // 内容区域

    private ExpandableListView mCommentView; // 评论文本显示（ListView）
    private TextView mNoComment; // 没有评论时的文本提示
    /**
     * Added to the list only while a more-comments request is pending; loadMoreComment adds it and
     * the handler removes it on success or failure.
     */
    private View mFooterView; // "加载中" 页面
    private View mDetailView; // 显示详情页面
    private ShareTopicPicker mPicker; // 帖子分享popupwindow
    private LinearLayout mExpressionLayout; // 表情所有页面

    private View mExpressionView; // 表情显示页面，点击表情按钮显示
    private ImageView mExpression; // 表情按钮，点击切换表情跟键盘
    private SmilePicker mSmilePicker; // 表情

    private EditText mCommentText; // 评论输入面板
    private TextView mAnonymousView; // 匿名
    private LinearLayout mCommentLayout; // 评论布局
    private Button mCommentBtn; // 评论按钮

    /**
     * The same list object handed to the adapter. handlerCommentData replaces it with page one,
     * and handlerMoreCommentData appends later pages to it.
     */
    private List<CommentReply.Comment> mCommentDataList; // 评论数据
    /**
     * The two flags are set by CustomerHandler before the success handlers run, so whichever reply
     * arrives second sees both true and switches the state view to success.
     */
    private boolean mDetailSuccess; // 帖子详情请求成功标识
    private boolean mCommentSuccess; // 帖子评论请求成功标识

    /**
     * Null until the detail query succeeds. Praise, collect, share, image and head clicks all read
     * it, as does the add-comment success path.
     */
    private Topic mTopic;
    private String mTopicId; // 帖子id

    /**
     * Sent as the comment's unique id; kept unchanged only when the same failed text is sent
     * again, so the server can recognise a resend.
     */
    private String mUuid; // 添加评论时使用的UUID
    private boolean mAnonymous; // 添加评论--匿名标识

    private TextView mReplySbView; // 显示 "replay 某人"
    /**
     * Together with mCommentId, set by a group or child click to make the next comment a reply;
     * both null means a top-level comment.
     */
    private String mReplyStuId; // 评论人的id
    private String mCommentId; // 评论Id

    private CommentAdapter mAdapter; // 评论适配器
    private ImageAdatper mImageadapter; // 图片适配器

    /**
     * Created with the activity on the main thread, so handleMessage and posted runnables run
     * there even though the worker threads send the messages.
     */
    private CustomerHandler mHandler = new CustomerHandler(this); // Handler
    /**
     * Last comment page loaded. Reset to 1 by a first-page load and increased only when a further
     * page arrives successfully.
     */
    private int mPage = 1; // 第几页
    private int mRow = Constants.ROW_NUM; // 每页条数
    /**
     * Server-reported comment total. The scroll listener compares it with the adapter's group
     * count to decide whether more pages exist.
     */
    private int mTotalCount = 0; // 总条数
    /**
     * Set when a more-comments request starts and cleared by the comment worker thread after its
     * message is sent, so only one page request runs at a time.
     */
    private boolean mIsLoading = false; // 标识"加载中" 显示

    /**
     * Set after a failed send and cleared after a success or when the text changes; addComment
     * uses it to decide whether to reuse mUuid.
     */
    private boolean mIsRetry = false; // 添加评论是否失败重试
    /**
     * Text of the most recent send, whether it failed or not; a retry keeps the old UUID only if
     * the new text equals it.
     */
    private String mFailedConment; // 评论失败内容

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the topic id before the views exist; the detail and comment requests started below
        // both rely on it.
        mTopicId = getIntent().getExtras().getString(KEY_TOPIC_ID);
        initView();
        initListener();
        // Runs after initListener so the retry listener and adapter callbacks are in place before
        // any reply can arrive.
        startQueryTopic();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // A tap outside the comment bar, made while the expression bar is showing, closes the
        // input: focus, expression bar, keyboard and reply target are all cleared. That first
        // touch is not dispatched to any view.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {

            if (isShouldHideInput(mCommentLayout, ev)) {
                mCommentText.clearFocus();
                mExpressionLayout.setVisibility(View.GONE);
                SoftKeyboardUtils.hideSystemKeyBoard(this, mExpressionLayout);
                clearReplySb();
                // Returning false without calling super means no view receives this ACTION_DOWN,
                // so the tap that closed the input does not also press a list item or button.
                return false;
            } else {
                return super.dispatchTouchEvent(ev);
            }
        } else {
            // For non-down events this repeats Activity's default dispatch: the window's views get
            // the event first, and the activity's onTouchEvent only handles it if no view consumed
            // it.
            if (this.getWindow().superDispatchTouchEvent(ev)) {
                return true;
            }
            return onTouchEvent(ev);
        }
    }

    /**
     * 检测点击非输入框区域收起键盘
     */
    public boolean isShouldHideInput(View v, MotionEvent event) {

        // Only the vertical band of v is tested, and only while the expression bar is visible. For
        // example, with a window top of 1500 and a height of 120, a touch whose raw Y is strictly
        // between 1500 and 1620 keeps the input open, and any other Y closes it.
        if ((v != null) && (mExpressionLayout.getVisibility() == View.VISIBLE)) {
            int[] leftTop = {
                    0, 0
            };
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            if (event.getRawY() > top && event.getRawY() < bottom) {
                // 点击输入框区域内不会收起键盘
                return false;
            } else {
                return true;
            }
        }
        // 表情栏未显示时不隐藏键盘
        return false;
    }

    @Override
    public void finish() {
        // The result is set only if the detail query succeeded, so a caller gets no topic data
        // when loading failed.
        if (mTopic != null) {
            Intent intent = new Intent();
            intent.putExtra(KEY_TOPIC_DATA, mTopic);
            setResult(RESULT_OK, intent);
        }
        // Cancels any toast still showing so it does not stay on screen after the activity closes.
        ToastUtils.cancelToast(); // 退出是cancel掉显示的Toast
        super.finish();
    }

    // ----------------------------------------------------初始化数据-----------------
    /**
     * 责任:初始化view
     */
    private void initView() {
        setContentView(R.layout.xysb_activity_topic_detail);
        // The topic body is inflated apart from the activity layout because it is attached as the
        // expandable list's header, so it scrolls together with the comments.
        mDetailView = LayoutInflater.from(this).inflate(R.layout.xysb_view_topic_detail, null);
        mFooterView = LayoutInflater.from(this).inflate(R.layout.view_load_more_data, null);
        mCommentView = (ExpandableListView) findViewById(R.id.topic_comment_listveiw);
        mBack = (ImageView) findViewById(R.id.back_image);
        mCollectImage = (ImageView) findViewById(R.id.collect_image);
        mHeadView = (CircleImageView) mDetailView.findViewById(R.id.head_view);
        mName = (TextView) mDetailView.findViewById(R.id.name_view);
        mSexImage = (ImageView) mDetailView.findViewById(R.id.sex_image);
        mTime = (TextView) mDetailView.findViewById(R.id.time_view);
        mDepartment = (TextView) mDetailView.findViewById(R.id.department_view);
        mContent = (TextView) mDetailView.findViewById(R.id.content_view);
        mImageListView = (CustomGridView) mDetailView.findViewById(R.id.image_listview);
        mPraiseCount = (TextView) mDetailView.findViewById(R.id.praise_count_view);
        mStampCount = (TextView) mDetailView.findViewById(R.id.stamp_count_view);
        mCommentCount = (TextView) mDetailView.findViewById(R.id.comment_count_view);
        mShareIamge = (ImageView) mDetailView.findViewById(R.id.share_image);
        mContentLayout = (LinearLayout) mDetailView.findViewById(R.id.topic_content_layout);
        mNoComment = (TextView) findViewById(R.id.comment_count_null);
        mAnonymousView = (TextView) findViewById(R.id.anonymous_view);
        mExpression = (ImageView) findViewById(R.id.emoji_image);
        mExpressionView = findViewById(R.id.experience_view);
        mExpressionLayout = (LinearLayout) findViewById(R.id.expression_layout);
        mCommentLayout = (LinearLayout) findViewById(R.id.comment_layout);
        mNetWorks = (NetWorksStateView) findViewById(R.id.net_state_view);
        // Tells the state view which child is the content it switches between request, failure and
        // success states.
        mNetWorks.findContentView(R.id.topic_comment_listveiw);
        mCommentText = (EditText) findViewById(R.id.comment_edittext);
        mCommentBtn = (Button) findViewById(R.id.comment_btn);
        mReplySbView = (TextView) findViewById(R.id.comment_reply_sb);
        mAdapter = new CommentAdapter(this);
        mImageadapter = new ImageAdatper(this);
        // The footer is added before setAdapter and removed right after. ListView on older
        // platform levels sets up header and footer support only if a footer exists at setAdapter
        // time, and loadMoreComment needs to add it again later.
        mCommentView.addHeaderView(mDetailView);
        mCommentView.addFooterView(mFooterView);
        mCommentView.setAdapter(mAdapter);
        mCommentView.removeFooterView(mFooterView);

        // Kept hidden until handlerTopic has a topic, because a collect click reads
        // mTopic.collectId.
        mCollectImage.setVisibility(View.GONE);
        mPicker = new ShareTopicPicker(this);
        // The smile picker is given mCommentText, the field a chosen expression goes into.
        mSmilePicker = new SmilePicker(this, mCommentText);
    }

    /**
     * 责任:初始化view事件
     */
    private void initListener() {
        // A single ClickListener serves every clickable view; it tells them apart by view id and
        // checks login before all actions except back.
        ClickListener listener = new ClickListener();
        mBack.setOnClickListener(listener);
        mCollectImage.setOnClickListener(listener);
        mPraiseCount.setOnClickListener(listener);
        mStampCount.setOnClickListener(listener);
        mShareIamge.setOnClickListener(listener);
        mCommentBtn.setOnClickListener(listener);
        mHeadView.setOnClickListener(listener);
        mReplySbView.setOnClickListener(listener);
        mAnonymousView.setOnClickListener(listener);
        mExpression.setOnClickListener(listener);

        // The focus listener shows the expression bar while the input has focus. That visibility
        // is what dispatchTouchEvent uses to decide whether a tap should close the input.
        mCommentText.setOnFocusChangeListener(new FocusChangeLinstner());
        mSmilePicker.setOnDismissListener(new DismissListener());

        mNetWorks.setOnRetryListener(new RetryListener());
        mImageListView.setOnItemClickListener(new ItemClick());
        mAdapter.setOnGourpClickListener(new GroupClickListener());
        mAdapter.setOnChildClickListener(new ChildClickListener());
        mAdapter.setOnDeleteCommentListener(new DeleteCommentListener());
        mCommentView.setOnScrollListener(new ScrollListener());
    }

    /**
     * 责任:显示帖子图片
     */
    private void initTopicImage() {

        // When images is null, the grid keeps whatever visibility the layout gave it; an empty
        // list hides it.
        if (mTopic.images != null) {
            if (mTopic.images.size() > 0) {
                mImageListView.setVisibility(View.VISIBLE);
                mImageListView.setAdapter(mImageadapter);
                mImageadapter.setMaxImageCount(MAX_THUMBNAIL_COUNT);
                mImageadapter.refreshData(mTopic.images);
            } else {
                mImageListView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 检查是否登陆，若没有登陆返回false
     */
    private boolean isLogined() {
        // Login state comes from the application object, so it reflects a login done on another
        // screen without restarting this one.
        CustomApplication application = (CustomApplication) getApplication();
        return application.isLogined();
    }

    /**
     * 启动登陆页面
     */
    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }

    // ----------------------------------------------------收藏帖子-----------------
    /**
     * 责任:若当前已收藏,取消收藏. 若未收藏,收藏该帖.
     */
    private void collectTopic() {
        // Whether this collects or un-collects is decided inside the runnable from
        // mTopic.collectId at the time it runs.
        Thread thread = new Thread(new AddCollectRunnable());
        thread.start();
    }

    /**
     * 责任:处理收藏帖子成功后的事件
     */
    private void handlerCollectSuccess(String collectId) {
        // On success the message carries the server's data as the new collect id. A non-empty id
        // marks the star selected, and an empty one clears it after an un-collect.
        mTopic.collectId = collectId;
        mCollectImage.setSelected(!StringUtils.isNullOrEmpty(collectId));

    }

    /**
     * 责任:处理收藏帖子失败后的事件
     */
    private void handlerCollectfailedTopic(String collectId) {
        // The message carries the collect id from before the attempt: empty means a collect
        // attempt failed, non-empty means an un-collect attempt failed.
        if (StringUtils.isNullOrEmpty(collectId)) {
            ToastUtils.showToast(this, R.string.collect_failed);
        } else {
            ToastUtils.showToast(this, R.string.discollect_failed);
        }
    }

    private class AddCollectRunnable implements Runnable {

        @Override
        public void run() {

            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(TopicDetailActivity.this);

            JsonData.StringData response;

            // A null or empty collectId means the topic is not collected, so the topic id is sent
            // to collect it; otherwise the stored collect id is sent to remove it.
            if (StringUtils.isNullOrEmpty(mTopic.collectId)) {
                response = client.collectTopic(mTopic.id);
            } else {
                response = client.discollectTopic(mTopic.collectId);
            }

            Message msg;

            if (response != null && response.mResultCode == RequestResult.RESULT_OK) {
                // Any null response or non-OK result code becomes EVENT_COLLECT_ERROR, carrying
                // the unchanged collect id for the failure toast.
                msg = mHandler.obtainMessage(EVENT_COLLECT_OK, response.mData);
            } else {
                msg = mHandler.obtainMessage(EVENT_COLLECT_ERROR, mTopic.collectId);
            }
            msg.sendToTarget();
        }
    }

    // ----------------------------------------------------赞/踩帖子-----------------
    /**
     * 责任:赞或踩该帖子，若已经赞/踩，则取消赞/踩
     * @param isGood true赞
     */
    private void priaseTopic(boolean isGood) {
        // The direction is passed in by the click: the praise count view sends true and the stamp
        // count view sends false.
        Thread thread = new Thread(new AddPraiseRunnable(isGood));
        thread.start();
    }

    /**
     * 责任:处理赞或踩该帖子后的事件
     */
    private void handlerPraise(boolean mGood) {

        // praise is a small state: "1" liked, "0" disliked, null or empty neither. The same button
        // undoes its own vote, and the other button switches the vote. For example, with praise
        // "1", goodNum 5 and badNum 2, a dislike gives praise "0", goodNum 4 and badNum 3.
        if (StringUtils.isNullOrEmpty(mTopic.praise)) {
            if (mGood) {
                mTopic.praise = "1";
                mTopic.goodNum++;
            } else {
                mTopic.praise = "0";
                mTopic.badNum++;
            }
        } else if (mTopic.praise.equals("1")) {
            if (mGood) {
                mTopic.praise = "";
                mTopic.goodNum--;
            } else {
                mTopic.praise = "0";
                mTopic.goodNum--;
                mTopic.badNum++;
            }
        } else if (mTopic.praise.equals("0")) {
            if (mGood) {
                mTopic.praise = "1";
                mTopic.badNum--;
                mTopic.goodNum++;
            } else {
                mTopic.praise = "";
                mTopic.badNum--;
            }
        }

        // Button highlight is set again from the new state, so at most one of the two views is
        // selected.
        if (StringUtils.isNullOrEmpty(mTopic.praise)) {
            mPraiseCount.setSelected(false);
            mStampCount.setSelected(false);

        } else if (mTopic.praise.equals("1")) {
            mPraiseCount.setSelected(true);
            mStampCount.setSelected(false);
        } else if (mTopic.praise.equals("0")) {
            mStampCount.setSelected(true);
            mPraiseCount.setSelected(false);
        }

        mPraiseCount.setText(String.valueOf(mTopic.goodNum));
        mStampCount.setText(String.valueOf(mTopic.badNum));

    }

    private class AddPraiseRunnable implements Runnable {

        private boolean mGood; // true赞

        public AddPraiseRunnable(boolean isGood) {
            mGood = isGood;
        }

        @Override
        public void run() {

            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(TopicDetailActivity.this);
            // The response of praiseTopic is discarded; EVENT_PRAISE is posted after each attempt,
            // carrying only the direction.
            client.praiseTopic(mTopic.id, mGood);
            Message msg = mHandler.obtainMessage(EVENT_PRAISE, mGood);
            msg.sendToTarget();
        }
    }

    // ----------------------------------------------------查询帖子-----------------
    /**
     * 责任:查询帖子,同时触发获取帖子评论事件
     */
    private void startQueryTopic() {
        // The warning is only a toast; both requests below still start while offline and report
        // failure through the handler.
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        }

        // Detail and first comment page run on separate threads, so their replies can arrive in
        // either order; the success flags cover both orders.
        Thread thread = new Thread(new QueryTopicDetailRrunnable());
        thread.start();
        Thread thread2 = new Thread(new QueryTopicCommentRunnable(false));
        thread2.start();
        // Puts the state view into its loading state until a reply handler shows success or
        // failure.
        mNetWorks.showRequestStatus();
    }

    private class QueryTopicDetailRrunnable implements Runnable {

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(TopicDetailActivity.this);
            Topic.TopicDetailData topicDetailData = client.queryTopicDetail(mTopicId);
            Message msg;

            // On success only the Topic payload is sent; on failure the whole response, which may
            // be null, is sent so the handler can read its result code.
            if (topicDetailData != null && topicDetailData.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_TOPIC_DETAIL_OK, topicDetailData.mData);
            } else {
                msg = mHandler.obtainMessage(EVENT_TOPIC_DETAIL_ERROR, topicDetailData);
            }
            msg.sendToTarget();
        }
    }

    /**
     * 责任:处理查询帖子成功后的事件
     */
    private void handlerTopic(Topic topic) {

        // A successful result code with a null payload is treated the same as a failed request.
        if (topic == null) {
            mNetWorks.showFailedStatus();
        } else {
            mTopic = topic;
            // isAnonym 1 shows the anonymous label instead of the nickname; getLegalString is
            // applied to every server text shown here.
            mName.setText(topic.isAnonym == 1 ? getString(R.string.anonymous) : StringUtils.getLegalString(topic.nickName));
            if (!StringUtils.isNullOrEmpty(topic.sex)) {
                // Sex "1" selects the male icon and any other non-empty value the female icon; a
                // null or empty sex leaves the layout's image.
                if (topic.sex.equals("1")) {
                    mSexImage.setImageResource(R.drawable.ic_sex_man);
                } else {
                    mSexImage.setImageResource(R.drawable.ic_sex_woman);
                }
            }
            mTime.setText(StringUtils.getLegalString(topic.insertTime));

            // The faculty name is shown wrapped in brackets, for example a name X shows as "[ X
            // ]", and an empty name clears the text.
            if (StringUtils.isNullOrEmpty(topic.facultiesName)) {
                mDepartment.setText("");
            } else {
                mDepartment.setText("[ " + StringUtils.getLegalString(topic.facultiesName) + " ]");
            }

            if (StringUtils.isNullOrEmpty(topic.content)) {
                mContentLayout.setVisibility(View.GONE);
            } else {
                mContentLayout.setVisibility(View.VISIBLE);
                // The content is run through SmileUtils so expression codes in the text appear as
                // images in a spannable.
                Spannable span = SmileUtils.getSmiledText(this, topic.content);
                mContent.setText(span, TextView.BufferType.SPANNABLE);
            }
            mPraiseCount.setText(String.valueOf(topic.goodNum));
            mStampCount.setText(String.valueOf(topic.badNum));
            mCommentCount.setText(String.valueOf(topic.commentNum));
            if (StringUtils.isNullOrEmpty(topic.praise)) {
                mPraiseCount.setSelected(false);
                mStampCount.setSelected(false);
            } else if (topic.praise.equals("1")) {
                mPraiseCount.setSelected(true);
                mStampCount.setSelected(false);
            } else if (topic.praise.equals("0")) {
                mStampCount.setSelected(true);
                mPraiseCount.setSelected(false);
            }

            // The collect button is shown only here, once mTopic is set, and its selection mirrors
            // whether a collect id exists.
            mCollectImage.setVisibility(View.VISIBLE);
            mCollectImage.setSelected(!StringUtils.isNullOrEmpty(topic.collectId));

            // The head image is fetched only for non-anonymous topics, at the head view's measured
            // size. A bitmap returned at once is shown here, and DownloadLisetener.onSuccess sets
            // the same view when the image comes through the listener.
            if (mTopic.isAnonym == 0) {
                ImageDownloader downLoad = new ImageDownloader(this,
                        ImageDownloader.ImageType.HEAD,
                        DensityUtils.getMeasurWidth(mHeadView),
                        DensityUtils.getMeasurHeigt(mHeadView));
                downLoad.setOnDownloadListener(new DownloadLisetener());
                Bitmap bitmap = downLoad.downloadImage(mTopic.logoPath);
                if (bitmap != null) {
                    mHeadView.setImageBitmap(bitmap);
                }
            }

            initTopicImage();

            // The state view switches to success here only if the comment reply already arrived;
            // otherwise handlerCommentData does it.
            if (mDetailSuccess && mCommentSuccess) {
                mNetWorks.showSuccessfulStatus();
                noCommentPoint();
            }
        }
    }

    /**
     * 责任:处理查询帖子失败后的事件
     */
    private void handlerTopicFailed(Topic.TopicDetailData topicDetailData) {
        // Clears the flag so a later comment success does not switch to the success state while
        // the topic is missing.
        mDetailSuccess = false;
        if (topicDetailData != null) {
            // For a topic reported as not existing, the failure text changes to a deleted message
            // and the retry listener is removed, so tapping the failure view no longer requests
            // again.
            if (topicDetailData.mResultCode == RESULT_CODE_NOT_EXIST) {
                mNetWorks.setFailedText(getString(R.string.collect_deleted));
                mNetWorks.setOnRetryListener(null);
            }
        }
        mNetWorks.showFailedStatus();
    }

    private class QueryTopicCommentRunnable implements Runnable {

        private boolean mMoreData; // true加载更多数据，false第一次加载数据
        private int mQueryPage;
        private int mQueryRow;

        /**
         * The page is computed here, on the calling thread, from mPage at that moment. For
         * example, with mPage 2, a more-request asks for page 3, and a first load always asks for
         * page 1.
         */
        public QueryTopicCommentRunnable(boolean isMore) {
            mMoreData = isMore;
            if (isMore) {
                mQueryPage = mPage + 1; // 加载更多
                mQueryRow = mRow;
            } else {
                mQueryPage = 1;
                mQueryRow = mRow;
            }
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(TopicDetailActivity.this);
            // The result goes to the first-page or the more-page events depending on mMoreData, so
            // the right handler updates mPage.
            CommentReply.CommentData commentData = client.queryTopicComment(mTopicId, mQueryPage, mQueryRow);
            Message msg;

            if (commentData != null && commentData.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(mMoreData ? EVENT_MROE_COMMENT_OK : EVENT_TOPIC_COMMENT_OK,
                        commentData.mData);
            } else {
                msg = mHandler.obtainMessage(mMoreData ? EVENT_MROE_COMMENT_ERROR : EVENT_TOPIC_COMMENT_ERROR);
            }
            msg.sendToTarget();
            // Cleared after the message is queued, whether the request succeeded or not, which
            // lets the scroll listener request again.
            mIsLoading = false;
        }

    }

    /**
     * 责任:处理查询帖子评论
     */
    private void handlerCommentData(CommentReply.CommentList newsCommentList) {
        // A null list with an OK result is shown as a failure of the whole page.
        if (newsCommentList != null) {
            // A first-page load resets paging, so after an add or delete refresh the next
            // scroll-triggered request asks for page 2.
            mPage = 1;
            mTotalCount = newsCommentList.count;
            mCommentDataList = newsCommentList.data;
            mAdapter.refreshData(mCommentDataList);
            // Every group is expanded after each refresh so replies under each comment are visible
            // without tapping.
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                mCommentView.expandGroup(i);
            }

            // Mirrors the check in handlerTopic: whichever of the two replies arrives second shows
            // success and positions the empty-comments hint.
            if (mDetailSuccess && mCommentSuccess) {
                mNetWorks.showSuccessfulStatus();
                noCommentPoint();
            }
        } else {
            // Marks the whole state view as failed when the comment list arrives null.
            mNetWorks.showFailedStatus();
        }
    }

    /**
     * 责任:设置没有评论时的位置
     */
    private void noCommentPoint() {
        // With no comments, the hint is placed a third of the way down the area below the topic
        // body. For example, a state view 1800 high with a body 600 high gives 1200 for comments
        // and a top margin of 600 + 400 = 1000.
        if (mAdapter.getGroupCount() == 0) {
            mNoComment.setVisibility(View.VISIBLE);
            int detailViewHeight = DensityUtils.getMeasurHeigt(mDetailView);
            int commentviewHeight = mNetWorks.getHeight() - detailViewHeight;
            int top = detailViewHeight + (commentviewHeight / 3);

            // The cast requires mNoComment to sit directly in a FrameLayout.
            FrameLayout.LayoutParams params = (android.widget.FrameLayout.LayoutParams) mNoComment.getLayoutParams();
            params.setMargins(0, top, 0, 0);
            mNoComment.setLayoutParams(params);

        } else {
            mNoComment.setVisibility(View.GONE);
        }
    }

    /**
     * 责任:加载更多评论(评论区滚动到最后自动加载)
     */
    private void loadMoreComment() {
        // The flag is raised before the thread starts so a second idle scroll event cannot start a
        // parallel request.
        mIsLoading = true;
        Thread thread = new Thread(new QueryTopicCommentRunnable(true));
        thread.start();
        // The loading footer shows until CustomerHandler handles the more-comments reply, which
        // removes it on success and on failure.
        mCommentView.addFooterView(mFooterView);
    }

    /**
     * 责任:处理加载更多评论
     */
    private void handlerMoreCommentData(CommentReply.CommentList newsCommentList) {
        // The footer is removed first so it is gone even when the list is null.
        mCommentView.removeFooterView(mFooterView);
        if (newsCommentList != null) {
            // mPage moves forward only on a successful page, so after a failure the next scroll
            // asks for the same page again.
            mPage++;
            mTotalCount = newsCommentList.count;
            // New comments are appended to the same list the adapter holds, then the adapter is
            // refreshed and every group expanded again.
            mCommentDataList.addAll(newsCommentList.data);
            mAdapter.refreshData(mCommentDataList);
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                mCommentView.expandGroup(i);
            }
        }
    }

    // ----------------------------------------------------添加评论-----------------
    /**
     * 责任:添加评论
     */
    private void addComment() {

        // Checks run in order: network, then login, then content. Only if all pass is a request
        // built.
        if (!NetworkUtils.isConnectivityActive(this)) {
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        } else if (!isLogined()) {
            startLoginActivity();
        } else {

            // The text is checked for emptiness first, and then for expression content rejected by
            // isIncludeExpression, before anything is sent.
            String commentContent = mCommentText.getText().toString();

            if (StringUtils.isNullOrEmpty(commentContent)) {
                ToastUtils.showToast(this, R.string.comment_content_null);
            } else if (StringUtils.isIncludeExpression(commentContent)) {
                ToastUtils.showToast(this, R.string.include_expression);
            } else {

                CommentingTopicParams params = new CommentingTopicParams();
                params.setTopicId(mTopicId);
                params.setContent(mCommentText.getText().toString());
                // Reply fields are added only when a group or child click set them; otherwise the
                // comment is posted to the topic itself.
                if (mReplyStuId != null) {
                    params.setReplyedUserId(mReplyStuId);
                }
                if (mCommentId != null) {
                    params.setcommentId(mCommentId);
                }
                // A fresh UUID is made when none exists or the previous send did not fail. For
                // example, a first send of "hi" gets U1; if it fails and "hi" is sent again, U1
                // and retry true are reused.
                if (StringUtils.isNullOrEmpty(mUuid) || !mIsRetry) {
                    mIsRetry = false;
                    mUuid = UUID.randomUUID().toString();
                } // 相同id导致重复评论
                // If the failed text was "hi" and the user now sends "hello", this is a new
                // comment, so retry is cleared and a new UUID U2 replaces U1.
                if (mIsRetry && !commentContent.equals(mFailedConment)) {
                    mIsRetry = false;
                    mUuid = UUID.randomUUID().toString();
                }
                // Retry flag, unique id and anonymity are taken from the fields at send time;
                // later changes do not affect the request already built.
                params.setRetry(mIsRetry);
                params.setUniqueId(mUuid);
                params.setAnonym(mAnonymous);
                params.setAnonym(mAnonymous);
                // Stored before the result is known, so after a failure the next call can compare
                // the new text with it.
                mFailedConment = commentContent;

                // handlerAddCommentSuccess re-enables the button, as does handlerAddCommentFailed.
                mCommentBtn.setEnabled(false);
                Thread thread = new Thread(new AddCommentRunnable(params));
                thread.start();
            }
        }
    }

    /**
     * 责任:添加评论成功后的事件
     */
    private void handlerAddCommentSuccess() {
        // Clears the reply target, text, keyboard, focus and anonymity, so the next comment starts
        // as a fresh, named, top-level comment.
        mCommentBtn.setEnabled(true);
        clearReplySb(); // 清空
        SoftKeyboardUtils.hideSystemKeyBoard(this, mCommentText);
        mCommentText.setText("");
        mAnonymousView.setSelected(false);
        mAnonymous = false;
        // The shown comment count goes up by one locally; the first comment page is then reloaded
        // so the new comment appears in the list.
        mCommentCount.setText(String.valueOf(++mTopic.commentNum));
        mCommentText.clearFocus();

        Thread thread = new Thread(new QueryTopicCommentRunnable(false));
        thread.start();

        // Cleared after a success so the next send always gets a new UUID.
        mIsRetry = false;
    }

    /**
     * 责任:添加评论失败后的事件
     */
    private void handlerAddCommentFailed(JsonData.StringData data) {

        // A null response shows no toast; the button is still re-enabled and the retry state set.
        if (data != null) {
            if (data.mResultCode == RESULT_CODE_COMMENT_MINE) {
                ToastUtils.showToast(this, R.string.topic_comment_failed);
            } else if (data.mResultCode == RESULT_CODE_NOT_EXIST) {
                ToastUtils.showToast(this, R.string.comment_not_exist);
                // When the server reports the topic or comment as not existing, the whole page is
                // queried again so the list matches the server.
                startQueryTopic();
            } else if (data.mResultCode == RequestResult.RESULT_ILLEGAL_KEYWORD) {
                ToastUtils.showToast(this, R.string.illegal_keywords);
            } else {
                ToastUtils.showToast(this, R.string.add_comment_failed);
            }
        }

        // Every failure path re-enables the button and marks the next send of the same text as a
        // retry.
        mCommentBtn.setEnabled(true);
        mIsRetry = true;
    }

    private class AddCommentRunnable implements Runnable {

        private CommentingTopicParams mParam;

        public AddCommentRunnable(CommentingTopicParams param) {
            mParam = param;
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(TopicDetailActivity.this);
            JsonData.StringData result = client.commentTopic(mParam);

            Message msg;

            // On failure the raw response, possibly null, is passed on so handlerAddCommentFailed
            // can pick a toast by result code.
            if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_OK);
            } else {
                msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_ERROR, result);
            }
            msg.sendToTarget();
        }
    }

    // ----------------------------------------------------替换匿名-----------------
    /**
     * 责任:替换控件的匿名状态
     */
    private void swichAnonymous() {
        // Flips the flag and the view's selected state together, so the highlight always matches
        // what addComment will send.
        if (!mAnonymous) {
            mAnonymousView.setSelected(true);
            mAnonymous = true;
        } else {
            mAnonymousView.setSelected(false);
            mAnonymous = false;
        }
    }

    // ----------------------------------------------------Adapter回调事件-------------
    /**
     * 责任:评论子评论是存在删除按钮，点击删除后的回调
     */
    private class DeleteCommentListener implements CommentAdapter.OnDeleteCommentListener {

        @Override
        public void onDelete(String commentId) {
            // Deletion is started at once from the adapter's delete button, with no confirmation
            // in this class.
            removeComment(commentId);
        }
    }

    /**
     * 责任:评论被被回复，点击回复后的回调
     */
    private class ChildClickListener implements CommentAdapter.OnChildClickListener {

        @Override
        public void onClick(CommentReply commentReply, final View view) {
            // Sets the reply target to the tapped reply's author and id, then shows the keyboard
            // for typing.
            SoftKeyboardUtils.ShowKeyboard(TopicDetailActivity.this, mCommentText);
            mReplyStuId = commentReply.userId;
            mCommentId = commentReply.id;
            mReplySbView.setText(getString(R.string.reply_sb, commentReply.nickName));
            mReplySbView.setVisibility(View.VISIBLE);

            // The tapped item's screen rectangle is taken now, before the keyboard moves the
            // layout; the comment bar is measured only after the delay.
            final Rect itemRect = new Rect();
            view.getGlobalVisibleRect(itemRect);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Rect rect = new Rect();
                    mCommentLayout.getGlobalVisibleRect(rect);
                    // Scrolls by the gap between the item's bottom and the comment bar's top. For
                    // example, an item at top 900 with height 150 ends at 1050; with the bar at
                    // 700 the list scrolls 350 pixels so the item sits just above the bar.
                    int scorllYDistence = itemRect.top + itemRect.height() - rect.top;
                    mCommentView.smoothScrollBy(scorllYDistence, LONG_SCROLL_DURATION);
                }
            }, LONG_SCROLL_DEALLY);

        }
    }

    /**
     * 责任:评论被回复，点击主评论后的回调
     */
    private class GroupClickListener implements CommentAdapter.OnGourpClickListener {

        @Override
        public void onClick(CommentReply.Comment commentData, final View view) {
            // Same flow as a reply click, but the target is the top-level comment; the keyboard is
            // shown after the reply label is set.
            mReplyStuId = commentData.userId;
            mCommentId = commentData.id;
            mReplySbView.setText(getString(R.string.reply_sb, commentData.nickName));
            mReplySbView.setVisibility(View.VISIBLE);
            SoftKeyboardUtils.ShowKeyboard(TopicDetailActivity.this, mCommentText);

            final Rect itemRect = new Rect();
            view.getGlobalVisibleRect(itemRect);
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Rect rect = new Rect();
                    mCommentLayout.getGlobalVisibleRect(rect);
                    int scorllYDistence = itemRect.top + itemRect.height() - rect.top;
                    mCommentView.smoothScrollBy(scorllYDistence, LONG_SCROLL_DURATION);
                }
            }, LONG_SCROLL_DEALLY);

        }
    }

    /**
     * 责任:清空评论被回复内容
     */
    private void clearReplySb() {
        // Hiding the label and clearing both ids makes the next comment a top-level comment again.
        mReplySbView.setVisibility(View.GONE);
        mReplyStuId = null;
        mCommentId = null;
    }

    // ----------------------------------------------------其他事件-----------------
    /**
     * 责任:点击图片放大
     */
    private class ItemClick implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The topic's full image list and the tapped position are sent as JSON, so the viewer
            // can page through all images, not only the thumbnails shown.
            ImagePath.ImagePathList data = new ImagePath.ImagePathList();
            data.data = mTopic.images;
            data.count = mTopic.images.size();
            String dataJson = GsonUtils.objectToJson(data);
            Intent intent = new Intent(TopicDetailActivity.this, ImageShowActivity.class);
            intent.putExtra("imageList", dataJson);
            intent.putExtra("imagePosition", position);
            startActivity(intent);

        }
    }

    /**
     * 点击进入他人主页
     */
    private void StartOtherHomePage() {
        // A tap on the head of an anonymous topic does nothing, so the author's id is not opened.
        if (mTopic.isAnonym == 0) {
            Intent intent = new Intent(TopicDetailActivity.this, OthersHomepageActivity.class);
            intent.putExtra("userid", mTopic.userId);
            startActivity(intent);
        }

    }

    /**
     * 责任:Handler
     */
    private static class CustomerHandler extends Handler {

        /**
         * A weak reference lets a finished activity be collected while worker threads still hold
         * messages for it; once it is gone, late messages are dropped.
         */
        private WeakReference<TopicDetailActivity> mActivity;

        public CustomerHandler(TopicDetailActivity activity) {
            mActivity = new WeakReference<TopicDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // The EVENT constants are instance fields, so they are read through the activity this
            // reference returns.
            TopicDetailActivity activity = mActivity.get();

            if (activity != null) {
                // Success flags are set here, before the handlers run, because handlerTopic and
                // handlerCommentData check both flags.
                if (msg.what == activity.EVENT_TOPIC_DETAIL_OK) { // 帖子明细获取成功
                    activity.mDetailSuccess = true;
                    activity.handlerTopic((Topic) msg.obj);
                } else if (msg.what == activity.EVENT_TOPIC_COMMENT_OK) { // 帖子评论获取成功
                    activity.mCommentSuccess = true;
                    activity.handlerCommentData((CommentReply.CommentList) msg.obj);
                } else if (msg.what == activity.EVENT_MROE_COMMENT_OK) { // 加载更多评论
                    activity.handlerMoreCommentData((CommentReply.CommentList) msg.obj);
                } else if (msg.what == activity.EVENT_ADD_COMMENT_OK) { // 添加评论
                    activity.handlerAddCommentSuccess();
                } else if (msg.what == activity.EVENT_PRAISE) {
                    activity.handlerPraise((Boolean) msg.obj);
                } else if (msg.what == activity.EVENT_COLLECT_OK) {
                    activity.handlerCollectSuccess((String) msg.obj);
                } else if (msg.what == activity.EVENT_DELETE_COMMENT_OK) {
                    activity.handlerSuccessRemoveComment(true);
                } else if (msg.what == activity.EVENT_TOPIC_DETAIL_ERROR) { // 帖子明细获取失败
                    activity.handlerTopicFailed((Topic.TopicDetailData) msg.obj);
                } else if (msg.what == activity.EVENT_TOPIC_COMMENT_ERROR) { // 帖子评论获取失败
                    // A failed comment query marks the whole page failed even if the topic detail
                    // succeeded.
                    activity.mNetWorks.showFailedStatus();
                    activity.mCommentSuccess = false;
                } else if (msg.what == activity.EVENT_MROE_COMMENT_ERROR) { // 加载更多评论失败，不做处理
                    // A failed more-page leaves mPage unchanged; only the loading footer is
                    // removed.
                    activity.mCommentView.removeFooterView(activity.mFooterView);
                } else if (msg.what == activity.EVENT_ADD_COMMENT_ERROR) { // 添加评论
                    activity.handlerAddCommentFailed((JsonData.StringData) msg.obj);
                } else if (msg.what == activity.EVENT_COLLECT_ERROR) {
                    activity.handlerCollectfailedTopic((String) msg.obj);
                } else if (msg.what == activity.EVENT_DELETE_COMMENT_ERROR) {
                    activity.handlerSuccessRemoveComment(false);
                }
            }
        }
    }

    /**
     * 责任:表情选择器关闭
     */
    private class DismissListener implements PopupWindow.OnDismissListener {

        @Override
        public void onDismiss() {
            // Hides the expression view that the emoji click showed; the expression bar's own
            // visibility follows input focus instead.
            mExpressionView.setVisibility(View.GONE);
        }

    }

    /**
     * 责任:输入框焦点变化时显示或隐藏表情栏
     */
    private class FocusChangeLinstner implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean focus) {
            // This visibility is what isShouldHideInput checks, so taps outside the comment bar
            // close the input only while the input is focused.
            if (focus) {
                mExpressionLayout.setVisibility(View.VISIBLE);
            } else {
                mExpressionLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 责任:加载更多评论 增加滚动监听
     */
    private class ScrollListener implements AbsListView.OnScrollListener {

        /**
         * Row index of the last visible row in the list's own positions, which include the topic
         * header and any footer.
         */
        private int mLastPostion;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            mLastPostion = firstVisibleItem + visibleItemCount - 1; // 最后一个可见项的位置
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Requests the next page only when the list has stopped scrolling on its last row, no
            // request is in flight, and fewer than mTotalCount comments are known. With 20 groups,
            // some with expanded replies, and 35 total, page 2 is requested once the last row shows.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                    && mLastPostion == view.getCount() - 1
                    && mAdapter.getGroupCount() < mTotalCount
                    && !mIsLoading) {
                loadMoreComment();
            }
        }
    }

    /**
     * 责任:重新加载页面数据
     */
    private class RetryListener implements NetWorksStateView.OnRetryListener {

        @Override
        public void onClick() {
            // Requests both detail and first comments again, as on start; it is disconnected after
            // a not-exist failure.
            startQueryTopic();
        }
    }

    // ----------------------------------------------------对话框回调事件--------------
    /**
     * 责任:删除评论
     */
    private void removeComment(String commentId) {
        // Each delete runs on its own thread; its outcome comes back as EVENT_DELETE_COMMENT_OK or
        // EVENT_DELETE_COMMENT_ERROR.
        Thread thread = new Thread(new RemoveTopicCommentRunnable(commentId));
        thread.start();
    }

    /**
     * 责任:成功或失败后评论后的事件
     */
    private void handlerSuccessRemoveComment(boolean success) {
        // After a successful delete the first page is reloaded, which also resets mPage to 1.
        if (success) {
            ToastUtils.showToast(this, R.string.remove_comment_success);
            Thread thread2 = new Thread(new QueryTopicCommentRunnable(false));
            thread2.start();
        } else {
            ToastUtils.showToast(this, R.string.remove_comment_failed);
        }
    }

    private class RemoveTopicCommentRunnable implements Runnable {

        private String mCommentId; // 评论id

        public RemoveTopicCommentRunnable(String commentId) {
            mCommentId = commentId;
        }

        @Override
        public void run() {
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(TopicDetailActivity.this);
            // Both the topic id and the comment id are sent; any null or non-OK result leads to
            // the failure toast.
            JsonData.StringData result = client.removeTopicComment(mTopicId, mCommentId);

            Message msg;

            if (result != null && result.mResultCode == RequestResult.RESULT_OK) {
                msg = mHandler.obtainMessage(EVENT_DELETE_COMMENT_OK);
            } else {
                msg = mHandler.obtainMessage(EVENT_DELETE_COMMENT_ERROR);
            }
            msg.sendToTarget();
        }
    }

    /**
     * 责任:ImageLoader回调
     */
    private class DownloadLisetener implements ImageDownloader.onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {
            // Sets the head image when the downloader delivers it through the listener; a failure
            // leaves the current image.
            mHeadView.setImageBitmap(bitmap);
        }

        @Override
        public void onFailed() {
        }
    }

    /**
     * 责任:所有事件的点击事件
     */
    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Back is handled before the login check so an unregistered user can always leave;
            // every other action requires login and otherwise opens the login screen.
            if (view.getId() == R.id.back_image) {
                finish();
            } else if (!isLogined()) {
                startLoginActivity();
            } else {
                switch (view.getId()) {
                    case R.id.collect_image:
                        collectTopic();
                        break;
                    case R.id.praise_count_view:
                        priaseTopic(true);
                        break;
                    case R.id.stamp_count_view:
                        priaseTopic(false);
                        break;
                    case R.id.share_image:
                        // The picker gets the current topic each time before showing, so it shares
                        // the latest loaded data.
                        mPicker.setTopicData(mTopic);
                        mPicker.showAtLocation(view, Gravity.CENTER, 0, 0);
                        break;
                    case R.id.comment_reply_sb:
                        clearReplySb();
                        break;
                    case R.id.comment_btn:
                        addComment();
                        break;
                    case R.id.head_view:
                        StartOtherHomePage();
                        break;
                    case R.id.anonymous_view:
                        swichAnonymous();
                        break;
                    case R.id.emoji_image: // 选择表情
                        // The smile picker opens at the bottom, anchored on the input, and the
                        // system keyboard is hidden so the two do not overlap.
                        mSmilePicker.showAtLocation(mCommentText, Gravity.BOTTOM, 0, 0);
                        SoftKeyboardUtils.hideSystemKeyBoard(TopicDetailActivity.this, mCommentText);
                        mExpressionView.setVisibility(View.VISIBLE);
                        break;
                    default:
                        break;
                }
            }
        }
    }

}
