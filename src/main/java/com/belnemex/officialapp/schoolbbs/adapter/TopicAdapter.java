/*
 * Shows a list of board topics as rows, each with author, time, department tag, emoji-rendered
 * text, image thumbnails and vote, comment and bookmark controls. getView reuses a row's
 * ViewHolder, then rebinds click listeners, text and images from the Topic at that position. Taps
 * on the vote, bookmark and delete controls start a background thread that calls a blocking HTTP
 * client. Each thread reports back through CustomerHandler, which updates or removes the Topic,
 * refreshes the list and sets the operated flag. The list and all Topic objects are shared between
 * these threads and the UI.
 */
package com.belnemex.officialapp.schoolbbs.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnemex.officialapp.CustomApplication;
import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.dialog.DeleteDialog;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.ImagePath;
import com.belnemex.officialapp.common.http.data.JsonData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.data.Topic;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.SmileUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.common.widget.CustomGridView;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.framework.activity.LoginActivity;
import com.belnemex.officialapp.schoolbbs.activity.ImageShowActivity;
import com.belnemex.officialapp.schoolbbs.dialog.ShareTopicPicker;
import com.belnemex.officialapp.timetable.activities.OthersHomepageActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TopicAdapter extends BaseAdapter {

    /** 否匿名 */
    private final int CODE_NOT_ANONYMOUS = 0;
    /** 是匿名 */
    private final int CODE_ANONYMOUS = 1;

    /**
     * Message codes sent from the worker runnables to CustomerHandler. Each code selects one
     * branch in handleMessage.
     */
    private final int EVENT_COLLECT_OK = 1;
    private final int EVENT_COLLECT_ERROR = 2;
    private final int EVENT_PRAISE = 3;
    private final int EVENT_DELETE_OK = 4;
    private final int EVENT_DELETE_ERROR = 5;

    /**
     * Upper limit handed to each row's thumbnail grid adapter.
     */
    private final int MAX_THUMBNAIL_COUNT = 9;

    private Context mContext;

    /**
     * Held by reference from refreshData, not copied. It must be non-null, because getCount calls
     * size() on it directly.
     */
    private List<Topic> mTopicList;

    private CustomerHandler mHandler;
    /**
     * One share picker is created per adapter and reused for every row. It is loaded with the
     * tapped topic just before it is shown.
     */
    private ShareTopicPicker mPicker;
    /**
     * When true, rows show the delete control and hide the bookmark control. When false, it is the
     * other way round.
     */
    private boolean mMyTopic;
    /**
     * Set to true by CustomerHandler after a successful bookmark, vote or delete. Nothing in this
     * class sets it back to false.
     */
    private boolean mOperated;

    /**
     * The handler is created here, so it is bound to the Looper of the thread that builds the
     * adapter. All worker results are delivered on that thread.
     */
    public TopicAdapter(Context context) {
        mContext = context;
        mTopicList = new ArrayList<Topic>();
        mHandler = new CustomerHandler(this);
        mPicker = new ShareTopicPicker(context);
    }

    /**
     * Replaces the data list and the "my topics" mode together, then redraws the list.
     */
    public void refreshData(List<Topic> list, boolean myTopic) {
        mTopicList = list;
        mMyTopic = myTopic;
        notifyDataSetChanged();
    }

    public boolean getOperated() {
        return mOperated;
    }

    @Override
    public int getCount() {
        return mTopicList.size();
    }

    /**
     * Returns null for a position at or beyond the list size. For example, with 3 topics,
     * getItem(3) is null. The bind methods dereference the result without checking it.
     */
    @Override
    public Topic getItem(int position) {
        return mTopicList != null && mTopicList.size() > 0
                && mTopicList.size() > position ? mTopicList.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = initView();
        }
        ViewHolder holder = (ViewHolder) convertView.getTag();
        initListener(holder, position);
        fillData(holder, position);
        initHeadImage(holder, position);
        return convertView;
    }

    private View initView() {
        ViewHolder holder = new ViewHolder();
        // Inflated without a parent, so the root's layout params from the XML are not applied.
        View view = LayoutInflater.from(mContext).inflate(
                R.layout.xysb_adapter_topic, null);
        holder.mHeadView = (CircleImageView) view.findViewById(R.id.head_view);
        holder.mName = (TextView) view.findViewById(R.id.name_view);
        holder.mSexImage = (ImageView) view.findViewById(R.id.sex_image);
        holder.mTime = (TextView) view.findViewById(R.id.time_view);
        holder.mDepartment = (TextView) view
                .findViewById(R.id.department_view);
        holder.mContent = (TextView) view.findViewById(R.id.content_view);
        holder.mImageListView = (CustomGridView) view
                .findViewById(R.id.image_listview);
        holder.mPraiseCount = (TextView) view
                .findViewById(R.id.praise_count_view);
        holder.mStampCount = (TextView) view.findViewById(R.id.stamp_count_view);
        holder.mCommentCount = (TextView) view
                .findViewById(R.id.comment_count_view);
        holder.mShareIamge = (ImageView) view.findViewById(R.id.share_image);
        holder.mCollectImage = (ImageView) view.findViewById(R.id.collect_image);
        holder.mDeleteImage = (ImageView) view.findViewById(R.id.delete_image);
        holder.mContentLayout = (LinearLayout) view
                .findViewById(R.id.topic_content_layout);
        holder.mTopImage = (ImageView) view.findViewById(R.id.top_image);
        // The holder is stored as the view's tag, and getView reads it back when the row is
        // recycled.
        view.setTag(holder);
        return view;
    }

    private void initListener(ViewHolder holder, int position) {
        // A single listener instance handles every tappable control in the row and branches on the
        // view id. It captures the position at bind time.
        ClickLinstner linstner = new ClickLinstner(position);
        holder.mShareIamge.setOnClickListener(linstner);
        holder.mPraiseCount.setOnClickListener(linstner);
        holder.mStampCount.setOnClickListener(linstner);
        holder.mCollectImage.setOnClickListener(linstner);
        holder.mHeadView.setOnClickListener(linstner);
        holder.mDeleteImage.setOnClickListener(linstner);
        holder.mDepartment.setOnClickListener(linstner);
        holder.mImageListView.setOnItemClickListener(new ItemClick(position));
        holder.mImageListView.setOnTouchInvalidPositionListener(new TouchInvalidPositionListener());
    }

    public void setOnDepartmentClickListener(OnDepartmentClickListener listener) {
        mListener = listener;
    }

    /**
     * Binds the text, icons and selection states of one row from the Topic at the given position.
     */
    private void fillData(ViewHolder holder, int position) {
        Topic topic = getItem(position);
        holder.mCollectImage.setVisibility(mMyTopic ? View.GONE : View.VISIBLE);
        holder.mDeleteImage.setVisibility(mMyTopic ? View.VISIBLE : View.GONE);
        // An anonymous topic (isAnonym == 1) shows the localized anonymous label instead of the
        // nickname.
        holder.mName.setText(topic.isAnonym == CODE_ANONYMOUS ? mContext
                .getString(R.string.anonymous) : StringUtils.getLegalString(topic.nickName));

        // An empty sex value clears the icon. "1" shows the male icon, and any other non-empty
        // value shows the female icon.
        if (StringUtils.isNullOrEmpty(topic.sex)) {
            holder.mSexImage.setImageBitmap(null);
        } else if (topic.sex.equals("1")) {
            holder.mSexImage.setImageResource(R.drawable.ic_sex_man);
        } else {
            holder.mSexImage.setImageResource(R.drawable.ic_sex_woman);
        }

        // Only isTop == 1 shows the pinned marker. Any other value hides it.
        if (topic.isTop == 1) {
            holder.mTopImage.setVisibility(View.VISIBLE);
        } else {
            holder.mTopImage.setVisibility(View.GONE);
        }

        holder.mTime.setText(StringUtils.getLegalString(topic.insertTime));
        // A non-empty faculty name is shown wrapped in brackets, for example "[ Physics ]".
        // Otherwise the tag is cleared.
        if (StringUtils.isNullOrEmpty(topic.facultiesName)) {
            holder.mDepartment.setText("");
        } else {
            holder.mDepartment.setText("[ " + StringUtils.getLegalString(topic.facultiesName) + " ]");
        }
        // The whole content block is hidden when there is no text, so an empty TextView takes no
        // space.
        if (StringUtils.isNullOrEmpty(topic.content)) {
            holder.mContentLayout.setVisibility(View.GONE);
        } else {
            holder.mContentLayout.setVisibility(View.VISIBLE);
            Spannable span = SmileUtils.getSmiledText(mContext, topic.content);
            holder.mContent.setText(span, TextView.BufferType.SPANNABLE);
        }

        holder.mPraiseCount.setText(String.valueOf(topic.goodNum));
        holder.mStampCount.setText(String.valueOf(topic.badNum));
        holder.mCommentCount.setText(String.valueOf(topic.commentNum));

        // praise holds the current user's vote. Empty means no vote, "1" means upvoted and "0"
        // means downvoted. The selected state highlights the matching counter.
        if (StringUtils.isNullOrEmpty(topic.praise)) {
            holder.mPraiseCount.setSelected(false);
            holder.mStampCount.setSelected(false);
        } else if (topic.praise.equals("1")) {
            holder.mPraiseCount.setSelected(true);
            holder.mStampCount.setSelected(false);
        } else if (topic.praise.equals("0")) {
            holder.mStampCount.setSelected(true);
            holder.mPraiseCount.setSelected(false);
        }

        // A topic counts as bookmarked exactly when it has a non-empty collectId.
        holder.mCollectImage.setSelected(!StringUtils.isNullOrEmpty(topic.collectId) ? true : false);
        initTopicImage(holder, position);

    }

    /**
     * Anonymous authors always get the default avatar. For others the downloader is sized to the
     * measured head view.
     */
    private void initHeadImage(ViewHolder holder, int position) {
        Topic topic = getItem(position);
        if (topic.isAnonym == CODE_ANONYMOUS) {
            holder.mHeadView.setImageResource(R.drawable.ic_default_head);
        } else {
            ImageDownloader download = new ImageDownloader(mContext,
                    ImageDownloader.ImageType.HEAD, DensityUtils.getMeasurWidth(holder.mHeadView),
                    DensityUtils.getMeasurHeigt(holder.mHeadView));
            download.setOnDownloadListener(new DownloadLisetener());
            // If no bitmap comes back right away, the default avatar is shown. When a download
            // later succeeds, the listener redraws the list and this method runs again.
            Bitmap bitmap = download.downloadImage(topic.logoPath);
            if (bitmap != null) {
                holder.mHeadView.setImageBitmap(bitmap);
            } else {
                holder.mHeadView.setImageResource(R.drawable.ic_default_head);
            }
        }
    }

    /**
     * Builds a fresh thumbnail adapter on every bind. topic.images must be non-null, since its
     * size is read directly.
     */
    private void initTopicImage(ViewHolder holder, int position) {
        Topic topic = getItem(position);
        if (topic.images.size() > 0) {
            holder.mImageListView.setVisibility(View.VISIBLE);
            ImageAdatper adapter = new ImageAdatper(mContext);
            holder.mImageListView.setAdapter(adapter);
            adapter.setMaxImageCount(MAX_THUMBNAIL_COUNT);
            adapter.refreshData(topic.images);
        } else {
            holder.mImageListView.setVisibility(View.GONE);
        }
    }

    /**
     * Network calls run on a new thread each time. The results come back through mHandler.
     */
    private void priaseTopic(int position, boolean isGood) {
        Thread thread = new Thread(new AddPraiseRunnable(position, isGood));
        thread.start();
    }

    private void collectTopic(int position) {
        Thread thread = new Thread(new AddCollectRunnable(position));
        thread.start();
    }

    /**
     * The id passed in is the collectId from before the request. An empty id means a bookmark
     * attempt failed, and a non-empty one means an un-bookmark attempt failed.
     */
    private void handlerCollectfailedTopic(String id) {
        if (StringUtils.isNullOrEmpty(id)) {
            ToastUtils.showToast(mContext, R.string.collect_failed);
        } else {
            ToastUtils.showToast(mContext, R.string.discollect_failed);
        }
    }

    private void removeToic(int position) {
        Thread thread = new Thread(new RemoveTopicRunnable(position));
        thread.start();
    }

    /**
     * Reports true when the context is not an Activity. Only an Activity context is checked
     * against the application's login state.
     */
    private boolean isLogined() {
        boolean logined = true;
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            CustomApplication application = (CustomApplication) activity.getApplication();
            logined = application.isLogined();
        }
        return logined;
    }

    private void startLoginActivity() {
        Intent intent = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(intent);
    }

    private OnDepartmentClickListener mListener;

    /**
     * Callback for taps on a row's department tag. It receives that row's Topic.
     */
    public interface OnDepartmentClickListener {
        void onClick(Topic topic);
    }

    private class ViewHolder {
        public CircleImageView mHeadView;
        public TextView mName;
        public ImageView mSexImage;
        public TextView mTime;
        public TextView mDepartment;
        public TextView mContent;
        /** 点赞数量 */
        public TextView mPraiseCount;
        /** 踩数量 */
        public TextView mStampCount;
        public TextView mCommentCount;
        public ImageView mShareIamge;
        public ImageView mCollectImage;
        public ImageView mDeleteImage;
        public ImageView mTopImage;
        public LinearLayout mContentLayout;
        public CustomGridView mImageListView;
    }

    private class ClickLinstner implements View.OnClickListener {
        private int mPosition;

        public ClickLinstner(int position) {
            mPosition = position;
        }

        @Override
        public void onClick(View v) {
            if (!isLogined()) {
                startLoginActivity();
            } else {
                Topic topic = getItem(mPosition);
                switch (v.getId()) {
                    // Deletion is confirmed through a dialog. The actual removal starts only from
                    // the confirm callback.
                    case R.id.delete_image:
                        DeleteDialog mDeleteDialog = new DeleteDialog(mContext);
                        mDeleteDialog.setMessage(mContext.getString(R.string.remove_topic_confrim));
                        mDeleteDialog.setOnConfirmClikListener(new DeleteConfrimListener(mPosition));
                        mDeleteDialog.show();
                        break;

                    case R.id.share_image:
                        mPicker.setTopicData(topic);
                        mPicker.showAtLocation(v, Gravity.CENTER, 0, 0);
                        break;

                    case R.id.praise_count_view:
                        priaseTopic(mPosition, true);
                        break;

                    case R.id.stamp_count_view:
                        priaseTopic(mPosition, false);
                        break;

                    case R.id.collect_image:
                        collectTopic(mPosition);
                        break;

                    case R.id.department_view:
                        // The department tap is forwarded only when a listener has been set with
                        // setOnDepartmentClickListener.
                        if (mListener != null) {
                            mListener.onClick(topic);
                        }

                        break;

                    case R.id.head_view:
                        // Only non-anonymous authors open a profile page, keyed by the topic's
                        // userId.
                        if (topic.isAnonym == CODE_NOT_ANONYMOUS) {
                            Intent intent = new Intent(mContext, OthersHomepageActivity.class);
                            intent.putExtra("userid", topic.userId);
                            mContext.startActivity(intent);
                        }
                    default:
                        break;
                }
            }

        }
    }

    private class DeleteConfrimListener implements DeleteDialog.OnConfirmClickListener {
        private int mPosition;

        public DeleteConfrimListener(int position) {
            mPosition = position;
        }

        @Override
        public void Onclick() {
            removeToic(mPosition);
        }
    }

    /**
     * Receives touches on the thumbnail grid that land outside any item. It always returns false.
     */
    private class TouchInvalidPositionListener implements
            CustomGridView.OnTouchInvalidPositionListener {

        @Override
        public boolean onTouchInvalidPosition(int motionEvent) {
            return false;
        }

    }

    /**
     * Static, and holds the adapter only weakly, so queued messages do not keep the adapter alive.
     * Messages that arrive after the adapter has been collected are dropped.
     */
    private static class CustomerHandler extends Handler {
        private WeakReference<TopicAdapter> madapter;

        public CustomerHandler(TopicAdapter adapter) {
            madapter = new WeakReference<TopicAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            TopicAdapter adapter = madapter.get();
            if (adapter != null) {
                if (msg.what == adapter.EVENT_COLLECT_OK) {
                    adapter.notifyDataSetChanged();
                    adapter.mOperated = true;
                } else if (msg.what == adapter.EVENT_COLLECT_ERROR) {
                    adapter.handlerCollectfailedTopic((String)msg.obj);
                } else if (msg.what == adapter.EVENT_PRAISE) {
                    adapter.notifyDataSetChanged();
                    adapter.mOperated = true;
                } else if (msg.what == adapter.EVENT_DELETE_OK) {
                    // The topic is removed by object, not by position. This targets the right
                    // entry even if positions shifted after the request started.
                    adapter.mTopicList.remove((Topic)msg.obj);
                    adapter.notifyDataSetChanged();
                    adapter.mOperated = true;
                } else if (msg.what == adapter.EVENT_DELETE_ERROR) {
                    ToastUtils.showToast(adapter.mContext, R.string.remove_topic_failed);
                }
            }
        }
    }

    /**
     * Sends an upvote or downvote, then updates the topic's vote state on the handler's thread.
     */
    private class AddPraiseRunnable implements Runnable {
        private boolean mGood;
        private int mPosition;

        public AddPraiseRunnable(int position, boolean good) {
            mGood = good;
            mPosition = position;
        }

        @Override
        public void run() {
            final Topic topic = getItem(mPosition);
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
            // Blocking call made on the worker thread. Its return value is not read.
            client.praiseTopic(topic.id, mGood);
            // The local vote update is posted before EVENT_PRAISE is sent. Both go to the same
            // queue, so the topic is changed before notifyDataSetChanged redraws it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
            // Clicking the same vote again clears it, and clicking the other vote switches it.
            // Example: with praise "1", goodNum 5 and badNum 2, a downvote leaves praise "0",
            // goodNum 4 and badNum 3.
            if (StringUtils.isNullOrEmpty(topic.praise)) {
                if (mGood) {
                    topic.praise = "1";
                    topic.goodNum ++;
                } else {
                    topic.praise = "0";
                    topic.badNum ++;
                }
            } else if (topic.praise.equals("1")) {
                if (mGood) {
                    topic.praise = "";
                    topic.goodNum --;
                } else {
                    topic.praise = "0";
                    topic.goodNum --;
                    topic.badNum ++;
                }
            } else if (topic.praise.equals("0")) {
                if (mGood) {
                    topic.praise = "1";
                    topic.badNum --;
                    topic.goodNum ++;
                } else {
                    topic.praise = "";
                    topic.badNum --;
                }
            }
                }
            });

            // Triggers the redraw and sets the operated flag in CustomerHandler.
            Message msg = mHandler.obtainMessage(EVENT_PRAISE);
            msg.sendToTarget();
        }
    }

    /**
     * Toggles the bookmark for the topic at the position. It calls the bookmark endpoint when
     * collectId is empty, and the un-bookmark endpoint otherwise.
     */
    private class AddCollectRunnable implements Runnable {
        private int mPosition;

        public AddCollectRunnable(int position) {
            mPosition = position;
        }

        @Override
        public void run() {
            Topic topic = getItem(mPosition);
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
            Message msg;
            JsonData.StringData collect;
            if (StringUtils.isNullOrEmpty(topic.collectId)) {
                collect = client.collectTopic(topic.id);
            } else {
                collect = client.discollectTopic(topic.collectId);
            }

            // On success, collectId is set to the returned data, which controls the bookmark icon
            // on the next redraw.
            if ((collect != null) && (collect.mResultCode == RequestResult.RESULT_OK)) {
                msg = mHandler.obtainMessage(EVENT_COLLECT_OK);
                topic.collectId = collect.mData;
            } else {
                // The message carries the old collectId, which handlerCollectfailedTopic uses to
                // pick the failure text.
                msg = mHandler.obtainMessage(EVENT_COLLECT_ERROR, topic.collectId);
            }
            msg.sendToTarget();
        }

    }

    /**
     * Asks the server to delete the topic. On success, the Topic object itself goes in the message
     * so the handler can remove it from the list.
     */
    private class RemoveTopicRunnable implements Runnable {
        private int mPosition;

        public RemoveTopicRunnable(int position) {
            mPosition = position;
        }

        @Override
        public void run() {
            Topic topic = getItem(mPosition);
            ZteSynHttpClient client = HttpClientFactory.buildSynHttpClient(mContext);
            JsonData.StringData msgData = client.removeTopic(topic.id);
            Message msg;
            if ((msgData != null) && (msgData.mResultCode == RequestResult.RESULT_OK)) {
                msg = mHandler.obtainMessage(EVENT_DELETE_OK, topic);
            } else {
                msg = mHandler.obtainMessage(EVENT_DELETE_ERROR);
            }

            msg.sendToTarget();
        }
    }

    /**
     * Shared by every avatar download. A success redraws the whole list rather than one row, and a
     * failure does nothing.
     */
    private class DownloadLisetener implements ImageDownloader.onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {
            notifyDataSetChanged();
        }

        @Override
        public void onFailed() {
        }

    }

    /**
     * Captures the Topic when the row is bound, so a thumbnail tap opens the images of the topic
     * shown at that time.
     */
    private class ItemClick implements AdapterView.OnItemClickListener {
        private Topic mTopic;

        public ItemClick(int position) {
            mTopic = getItem(position);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The topic's full image list, with its count, is sent as JSON together with the
            // tapped index. For example, tapping the third of five thumbnails sends count 5 and
            // imagePosition 2.
            ImagePath.ImagePathList imagePathList = new ImagePath.ImagePathList();
            imagePathList.data = mTopic.images;
            imagePathList.count = mTopic.images.size();
            String jsonData = GsonUtils.objectToJson(imagePathList);
            Intent intent = new Intent(mContext, ImageShowActivity.class);
            intent.putExtra("imageList", jsonData);
            intent.putExtra("imagePosition", position);
            mContext.startActivity(intent);
        }

    }
}
