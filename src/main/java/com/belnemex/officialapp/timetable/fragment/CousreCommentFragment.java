/*
 * Shows the comments and like/dislike counts for one course schedule, and lets the user post
 * comments or replies (optionally anonymous), vote, delete comments and page in more comments on
 * scroll. Each network call runs on a new Thread through a client from HttpClientFactory, whose
 * calls return their result directly, and then posts an event code with that result to
 * CustomHandler, which routes it to a handle method on the handler's looper. Paging state
 * (mCurrentPage, mTotalCount, mCommentList) is reset by a full query and extended by appends. The
 * reply target, anonymity flag and retry id are shared between the click listeners and
 * sendComment. A "scheduleId" argument must be present before onCreate, and the views are built
 * once in onCreateView before any listener or request uses them.
 */
package com.belnemex.officialapp.timetable.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.CommentReply;
import com.belnemex.officialapp.common.http.data.CommentReply.Comment;
import com.belnemex.officialapp.common.http.data.CommentReply.CommentData;
import com.belnemex.officialapp.common.http.data.CommentReply.CommentList;
import com.belnemex.officialapp.common.http.data.CoursePraise;
import com.belnemex.officialapp.common.http.data.JsonData.StringData;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.http.params.AddingCommentParams;
import com.belnemex.officialapp.common.utils.SoftKeyboardUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.schoolbbs.adapter.CommentAdapter;
import com.belnemex.officialapp.schoolbbs.dialog.SmilePicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Desc ： 课程评价展示Fragment
 */
public class CousreCommentFragment extends Fragment {

    /**
     * Event codes sent from worker threads to CustomHandler, which relies on their order and
     * parity: codes 1 to 6 come in OK/ERROR pairs where the odd code means success, and 9, 10 and
     * 11 all reach handleAddingPraise through its final else branch, so renumbering changes
     * dispatch.
     */
    private final int EVENT_COMMENT_OK = 1 ;
    private final int EVENT_COMMENT_ERROR = 2 ;
    private final int EVENT_APPEND_OK = 3 ;
    private final int EVENT_APPEND_ERROR = 4 ;
    private final int EVENT_PRAISE_OK = 5;
    private final int EVENT_PRAISE_ERROR = 6 ;
    private final int EVENT_ADD_COMMENT_OK = 7 ;
    private final int EVENT_ADD_COMMENT_ERROR = 8 ;
    private final int EVENT_ADD_PRAISE_OK = 9 ;
    private final int EVENT_ADD_PRAISE_ERROR = 10 ;
    private final int EVENT_REPETITION_PRAISE = 11 ;
    private final int EVENT_DELETE_COMMENT_OK = 12 ;
    private final int EVENT_DELETE_COMMENT_ERROR = 13 ;

    /**
     * Delay in milliseconds between showing the keyboard for a reply and measuring the comment bar
     * to scroll the tapped item above it.
     */
    private final int LONG_SCROLL_DEALLY = 500;

    private View mMainView ;
    private LinearLayout mLikeLayout ;
    private LinearLayout mDislikeLayout ;
    private TextView mLikeTextView ;
    private TextView mDisliketTextView ;
    private NetWorksStateView mNetStateView ;
    private ExpandableListView mCommentListView ;
    private EditText mCommentText ;
    private Button mCommentBtn ;
    private TextView mReplySbView ;
    private LinearLayout mExpressionLayout ;
    private CommentAdapter mAdapter ;
    private ImageView mExpression ;
    private LinearLayout mCommentLayout ;
    private SmilePicker mSmilePicker ;
    private View mExpressionView ;
    private TextView mAnonymousView ;
    private ClickLinstener mListener ;

    /**
     * Schedule whose comments and praise are loaded; read once from the "scheduleId" argument in
     * onCreate and passed to every request.
     */
    private String mScheduleId ;
    /**
     * Unique id sent with a new comment; sendComment keeps it for a resend of the same text after
     * a failure, so that request carries the same id with the retry flag set.
     */
    private String mUuid ;
    /**
     * Reply target set by the group or child click listeners; both stay null for a top-level
     * comment, are reset by clearReplySb, and sendComment only puts them on the params when
     * non-null.
     */
    private String mReplyStuId ;
    private String mCommentId ;


    /**
     * Set by handlerAddCommentFailed and cleared after a successful send or when sendComment sees
     * different text.
     */
    private boolean mIsRetry = false ;
    private View mFooterView;
    /**
     * Created at field initialization, so it binds to the looper of the thread that constructs the
     * fragment; every handle method and every posted scroll runnable runs there.
     */
    private CustomHandler mHandler = new CustomHandler(this) ;
    private boolean mAnonymous;
    /**
     * Text of the most recent send attempt, compared in sendComment to decide whether a resend is
     * the same comment.
     */
    private String mFailedConment ;
    /**
     * Index of the last visible row from onScroll, -1 until the first scroll callback; compared
     * against the list's row count when scrolling goes idle.
     */
    private int mLastPostion = -1 ;
    /**
     * Last page merged into mCommentList; a full query resets it to 1, and an append asks for
     * mCurrentPage + 1 and increments it only when that page returns rows.
     */
    private int mCurrentPage = 1 ;
    /**
     * Total comment count reported by the last full query; loadMoreData stops requesting once the
     * adapter holds this many groups.
     */
    private int mTotalCount = 0;
    /**
     * Comments handed to the adapter; replaced by a full query and extended in place by appends.
     */
    private List<Comment> mCommentList = new ArrayList<Comment>() ;

    /**
     * 表情栏显示时，点击评论操作栏以外的区域则隐藏表情栏和软键盘，并清除回复状态
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Hides only when the expression layout is visible and the touch lands outside the comment
        // bar, returning true in exactly that case so a caller forwarding touches can treat the
        // event as consumed. clearReplySb also drops the reply target and the anonymous choice.
        Activity activity = getActivity() ;
        boolean handledHide = false ;
        if(activity != null && isShouldHideInput(mCommentLayout , event)){
            mExpressionLayout.setVisibility(View.GONE);
            SoftKeyboardUtils.hideSystemKeyBoard(activity, mExpressionLayout);
            clearReplySb() ;
            handledHide = true ;
        }
        return  handledHide ;
    }

    // 是否需要隐藏输入法
    public  boolean isShouldHideInput(View v, MotionEvent event) {
        // Stays false when v is null or the expression layout is not visible, so touches pass
        // through while the input is idle.
        boolean shouldHide = false ;
        if ((v != null) && (mExpressionLayout.getVisibility() == View.VISIBLE)) {
            int[] leftTop = {0, 0};
            //获取操作栏的边界点坐标
            v.getLocationInWindow(leftTop);
            int top = leftTop[1];
            int bottom = top + v.getHeight();


            // Only the vertical extent is compared, so a touch at any x within the bar's rows
            // keeps the input. Example: top 1500 and height 120 give bottom 1620; rawY 1550 keeps
            // it, rawY 800 hides it, and because the comparisons are strict a touch exactly at
            // 1500 or 1620 also hides it.
            if (event.getRawY() > top && event.getRawY() < bottom) {
                // 点击操作栏区域时，不隐藏软键盘
                shouldHide = false;
            }
            else{
                // 点击操作栏以外的区域时，隐藏软键盘
                shouldHide = true;
            }
        }
        return shouldHide;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be set before the fragment is created; a bundle without the key
        // leaves mScheduleId null for every request.
        mScheduleId = getArguments().getString("scheduleId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built and the first comment and praise requests start only once per fragment
        // instance; later calls return the cached view without reloading.
        if(mMainView == null){
            mMainView = inflater.inflate(R.layout.fragment_teacher_evaluation, container, false);
            // Footer shown while a further page loads; inflated without a parent so it can be
            // added to and removed from the list repeatedly.
            mFooterView = inflater.inflate(R.layout.layout_load_more_comment, null);
            initView();
            initListener() ;
            startQueryingComment(false);
            queryCoursePraise() ;
        }
        return mMainView;
    }

    private void initView() {
        mLikeLayout = (LinearLayout) mMainView.findViewById(R.id.like_layout);
        mDislikeLayout = (LinearLayout) mMainView.findViewById(R.id.dislike_layout);
        mLikeTextView = (TextView)mMainView.findViewById(R.id.tv_like);
        mDisliketTextView = (TextView) mMainView.findViewById(R.id.tv_dislike);
        mNetStateView = (NetWorksStateView)mMainView.findViewById(R.id.net_state_view);
        mNetStateView.findContentView(R.id.other_comment_listveiw);
        mCommentLayout = (LinearLayout) mMainView.findViewById(R.id.comment_layout);
        mAnonymousView = (TextView) mMainView.findViewById(R.id.anonymous_view);
        mExpression = (ImageView) mMainView.findViewById(R.id.emoji_image);
        mExpressionView = mMainView.findViewById(R.id.experience_view);
        mExpressionLayout = (LinearLayout) mMainView.findViewById(R.id.expression_layout);
        mCommentListView = (ExpandableListView)mMainView.findViewById(R.id.other_comment_listveiw);
        mCommentText = (EditText)mMainView.findViewById(R.id.comment_edittext);
        mCommentBtn = (Button) mMainView.findViewById(R.id.comment_btn);
        mReplySbView = (TextView)mMainView.findViewById(R.id.comment_reply_sb);
        mAdapter = new CommentAdapter(getActivity()) ;
        // Adding the footer before setAdapter makes the list wrap the adapter so footers can be
        // added later in loadMoreData; it is removed at once so it stays hidden until a page load
        // starts.
        mCommentListView.addFooterView(mFooterView);
        mCommentListView.setAdapter(mAdapter);
        mCommentListView.removeFooterView(mFooterView);
        mSmilePicker = new SmilePicker(getActivity(), mCommentText);
    }

    /**
     * Must run after initView, since every listener is attached to a view, adapter or picker
     * created there.
     */
    private void initListener() {
        mListener = new ClickLinstener() ;
        mLikeLayout.setOnClickListener(mListener);
        mDislikeLayout.setOnClickListener(mListener);
        mCommentBtn.setOnClickListener(mListener);
        mReplySbView.setOnClickListener(mListener);
        mNetStateView.setOnRetryListener(new RetryListener());
        mAnonymousView.setOnClickListener(mListener);
        mExpression.setOnClickListener(mListener);
        mCommentText.setOnFocusChangeListener(new FocusChangeLinstner());
        mAdapter.setOnGourpClickListener(new GroupClickListener());
        mAdapter.setOnChildClickListener(new ChildClickListener());
        mAdapter.setOnDeleteCommentListener(new DeleteCommentListener());
        mSmilePicker.setOnDismissListener(new DismissListener());
        mCommentListView.setOnScrollListener(new ScrollListener());
    }

    /**
     * Handles the page-one query on the handler's looper. On success it resets paging to page 1,
     * takes the server's total count and replaces the list, turning a null or empty page into an
     * empty list; commentList is read only on success because error messages carry no object. On
     * failure the state view shows its failed status, whose retry calls
     * startQueryingComment(false) again.
     */
    private void handleQueryingComment(boolean successful,CommentList commentList) {

        if(successful){

            mCurrentPage = 1;
            mTotalCount = commentList.count ;

            if(commentList.data != null && commentList.data.size() > 0){
                mCommentList = commentList.data ;
            }
            else{
                mCommentList = new ArrayList<CommentReply.Comment>();
            }

            refreshComment() ;
            mNetStateView.showSuccessfulStatus() ;
        }
        else{
            Activity activity = getActivity() ;
            if(activity != null){
                ToastUtils.showToast(activity, R.string.error_query_comment);
            }
            mNetStateView.showFailedStatus() ;
        }

    }

    /**
     * Success repaints the counts and selection; failure only shows a toast and keeps the previous
     * values on screen.
     */
    private void handleQueryingPraise(boolean successful ,CoursePraise coursePraise) {

        if(successful){
            updatePraiseStatus(coursePraise) ;
        }
        else{
            Activity activity = getActivity() ;
            if(activity != null){
                ToastUtils.showToast(activity, R.string.error_query_praise);
            }
        }
    }

    /**
     * Runs after the server accepts a comment: re-enables the send button that sendComment
     * disabled, reloads comments from page one so the new one appears, and resets the text, reply
     * target and keyboard.
     */
    private void handleAddingComment(){
        Activity activity = getActivity() ;
        if(activity != null){
            mCommentBtn.setEnabled(true);
            refreshQueryComment() ;
            // Cleared so the next comment gets a new id.
            mIsRetry = false;
            mCommentText.setText("");
            clearReplySb() ;
            SoftKeyboardUtils.hideSystemKeyBoard(activity,
                    mCommentText);
        }
    }

    /**
     * obj is the server's result code boxed as an Integer by AddingCommentRunnable, or null when
     * no response came back; only RESULT_ILLEGAL_KEYWORD gets its own message.
     */
    private void handlerAddCommentFailed(Object obj){
        Activity activity = getActivity() ;
        if(activity != null){
            mCommentBtn.setEnabled(true);
            if(obj == null){
                ToastUtils.showToast(activity, R.string.add_comment_failed);
            }
            else{
                int errorType = (Integer)obj ;

                if(errorType == RequestResult.RESULT_ILLEGAL_KEYWORD){
                    ToastUtils.showToast(activity, R.string.illegal_keywords);
                }
                else{
                    ToastUtils.showToast(activity, R.string.add_comment_failed);
                }
            }

            // Marks the next send as a possible resend, so sendComment reuses mUuid if the text is
            // unchanged.
            mIsRetry = true;
        }

    }

    /**
     * Receives the raw event code from CustomHandler; a successful vote reloads the counts, the
     * two failure codes only show a toast, and any other code does nothing.
     */
    private void handleAddingPraise(int eventType) {
        Activity activity = getActivity() ;
        if(activity != null){
            if(eventType == EVENT_ADD_PRAISE_OK)
                queryCoursePraise() ;
            else if(eventType == EVENT_ADD_PRAISE_ERROR)
                ToastUtils.showToast(activity, R.string.add_praise_error);
            else if(eventType == EVENT_REPETITION_PRAISE)
                ToastUtils.showToast(activity, R.string.repetision_praise);
        }

    }

    /**
     * An append that fails or returns no rows leaves mCurrentPage and the list unchanged, so the
     * next idle scroll at the bottom asks for the same page again. The footer is removed in every
     * case, which is also what lets loadMoreData start another request.
     */
    private void handleAppendingComment(boolean successful ,CommentList commentList) {
        if(successful && commentList.data != null && commentList.data.size() > 0){
            mCurrentPage ++ ;
            mCommentList.addAll(commentList.data) ;
            refreshComment() ;
        }
        mCommentListView.removeFooterView(mFooterView);
    }

    /**
     * Runs on a worker thread. A full load always asks for page 1 and an append for the page after
     * mCurrentPage (for example 3 when two pages are loaded), with Constants.ROW_NUM rows per
     * page. A null response or non-OK code becomes the matching error event with no object;
     * success carries the returned list. Nothing is posted when the fragment has no activity.
     */
    private void queryComment(boolean isAppended){

        Activity activity = getActivity() ;
        if(activity != null){
            ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(activity) ;
            int currentPage = 1 ;
            if(isAppended){
                currentPage = mCurrentPage+1 ;
            }

            CommentData commentData = httpClient.queryCourseComment(mScheduleId,currentPage ,Constants.ROW_NUM);
            Message msg = null ;

            if(commentData != null && commentData.mResultCode == RequestResult.RESULT_OK){
                msg = mHandler.obtainMessage(isAppended ? EVENT_APPEND_OK : EVENT_COMMENT_OK , commentData.mData) ;
            }
            else{
                msg = mHandler.obtainMessage(isAppended ? EVENT_APPEND_ERROR : EVENT_COMMENT_ERROR) ;
            }

            msg.sendToTarget();
        }

    }

    /**
     * Reloads from page one without switching the state view to its request status, so the current
     * list stays visible; used after adding or removing a comment.
     */
    private void refreshQueryComment(){
        Thread thread = new Thread(new CommentRunnable(false));
        thread.start();
    }

    /**
     * Only a full load shows the request status; an append relies on the footer that loadMoreData
     * adds before calling this.
     */
    private void startQueryingComment(boolean isAppended){
        Thread thread = new Thread(new CommentRunnable(isAppended));
        thread.start();

        if(!isAppended)
            mNetStateView.showRequestStatus();
    }

    /**
     * Groups are expanded after every refresh so replies are visible without tapping; the loop
     * reads the group count after refreshData.
     */
    private void refreshComment(){
        mAdapter.refreshData(mCommentList);
        for (int i = 0; i < mAdapter.getGroupCount(); i++) {
            mCommentListView.expandGroup(i);
        }
    }

    /**
     * Rejects empty text and text containing expressions with a toast before any request.
     * Otherwise it builds the params from the schedule, text, optional reply target, anonymity and
     * unique id, disables the send button until a result arrives and sends on a new thread.
     */
    private void sendComment(){

        Activity activity = getActivity() ;
        if(activity != null){
            String conment = mCommentText.getText().toString() ;
            if(StringUtils.isNullOrEmpty(conment)){
                ToastUtils.showToast(activity, R.string.comment_content_null);
            }
            else if(StringUtils.isIncludeExpression(conment)){
                ToastUtils.showToast(activity, R.string.include_expression);
            }
            else{
                AddingCommentParams params = new AddingCommentParams() ;
                params.setScheduleId(mScheduleId);
                params.setContent(mCommentText.getText().toString());
                if(mReplyStuId != null)
                    params.setReplyStuId(mReplyStuId );
                if(mCommentId != null)
                    params.setCommentId(mCommentId);

                // A fresh id is drawn unless this is a retry of identical text. Example: sending
                // "ok" fails, so mIsRetry is true and mFailedConment is "ok"; sending "ok" again
                // keeps mUuid and sends retry=true, while sending "ok!" fails the equals check,
                // clears the flag and draws a new id.
                if(StringUtils.isNullOrEmpty(mUuid) || mIsRetry == false){
                    mIsRetry = false ;
                    mUuid = UUID.randomUUID().toString() ;

                }

                if(mIsRetry && !conment.equals(mFailedConment)){
                    mIsRetry = false ;
                    mUuid = UUID.randomUUID().toString() ;
                }
                // Recorded on every attempt so that, after a failure, the next send is compared
                // with the text actually sent.
                mFailedConment = conment ;

                params.setRetry(mIsRetry);
                params.setUniqueId(mUuid);
                params.setAnonym(mAnonymous);
                mCommentBtn.setEnabled(false);
                Thread thread = new Thread(new AddingCommentRunnable(params));
                thread.start();
            }

        }

    }

    /**
     * Returns the input to a plain top-level comment: anonymity off, focus cleared (which hides
     * the expression layout through FocusChangeLinstner), reply label hidden and both target ids
     * null.
     */
    private void clearReplySb(){
        mAnonymousView.setSelected(false);
        mAnonymous = false ;
        mCommentText.clearFocus();
        mReplySbView.setVisibility(View.GONE);
        mReplyStuId = null ;
        mCommentId = null ;
    }

    /**
     * Retry from the failed status view repeats the full page-one query.
     */
    private class RetryListener implements NetWorksStateView.OnRetryListener {

        @Override
        public void onClick() {
            startQueryingComment(false);
        }
    }

    /**
     * 刷新教师评价
     */
    private void queryCoursePraise(){
        // Result arrives as EVENT_PRAISE_OK or EVENT_PRAISE_ERROR from PraiseRunnable.
        Thread thread = new Thread(new PraiseRunnable());
        thread.start();
    }

    private void loadMoreData(){
        // A non-zero footer count means a page load is still running, since the footer stays
        // attached until handleAppendingComment removes it. Example: with 20 groups loaded and
        // mTotalCount 35 a page is requested; at 35 of 35 nothing happens.
        int count = mCommentListView.getFooterViewsCount() ;
        if(count == 0 && mAdapter.getGroupCount() < mTotalCount){
            mCommentListView.addFooterView(mFooterView);
            startQueryingComment(true);
        }
    }

    /**
     * Posts the add-comment outcome: no response gives an error with no object, a non-OK result
     * gives an error carrying that code, and RESULT_OK gives success.
     */
    private class AddingCommentRunnable implements Runnable{

        private AddingCommentParams mParams ;

        public AddingCommentRunnable(AddingCommentParams params){
            mParams = params ;
        }

        @Override
        public void run() {
            Activity activity = getActivity() ;
            if(activity != null){
                ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(activity) ;
                StringData stringData = httpClient.addComment(mParams) ;
                Message msg = null ;
                if(stringData == null){
                    msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_ERROR) ;
                }
                else if(stringData.mResultCode != RequestResult.RESULT_OK){
                    msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_ERROR , stringData.mResultCode) ;
                }
                else{
                    msg = mHandler.obtainMessage(EVENT_ADD_COMMENT_OK) ;
                }
                msg.sendToTarget();
            }
        }
    }


    /**
     * good and bad fill the two count strings; myPraise selects the like view for 1, the dislike
     * view for -1, neither for 0, and any other value leaves the selection as it was.
     */
    private void updatePraiseStatus(CoursePraise coursePraise){
        Activity activity = getActivity() ;
        if(activity != null){
            mLikeTextView.setText(activity.getString(R.string.like_number,coursePraise.good));
            mDisliketTextView.setText(activity.getString(R.string.dislike_number,coursePraise.bad));

            switch (coursePraise.myPraise) {
                case 0:
                    mLikeTextView.setSelected(false);
                    mDisliketTextView.setSelected(false);
                    break;

                case 1:
                    mLikeTextView.setSelected(true);
                    mDisliketTextView.setSelected(false);
                    break;

                case -1:
                    mLikeTextView.setSelected(false);
                    mDisliketTextView.setSelected(true);
                    break;
            }
        }
    }

    /**
     * Fetches the like and dislike counts for mScheduleId; a null response or non-OK code becomes
     * EVENT_PRAISE_ERROR with no object.
     */
    private class PraiseRunnable implements Runnable {
        @Override
        public void run() {
            Activity activity = getActivity() ;
            if(activity != null){
                ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(activity) ;
                CoursePraise.CoursePraiseData praiseData = httpClient.queryCoursePraiseCount(mScheduleId) ;

                Message msg = null ;

                if(praiseData != null && praiseData.mResultCode == RequestResult.RESULT_OK){
                    msg = mHandler.obtainMessage(EVENT_PRAISE_OK , praiseData.mData) ;
                }
                else{
                    msg = mHandler.obtainMessage(EVENT_PRAISE_ERROR) ;
                }

                msg.sendToTarget();
            }

        }
    }

    /**
     * true sends a like and false a dislike; the outcome reaches handleAddingPraise through
     * AddingPraiseRunnable.
     */
    private void sendPraise(boolean isPraise){
        Thread thread = new Thread(new AddingPraiseRunnable(isPraise)) ;
        thread.start();
    }

    /**
     * Deletes the comment with the given id on a new thread; on success the list is reloaded from
     * page one, so the item disappears only after that query returns.
     */
    private void removeComment(String uuid){
        Thread thread = new Thread(new RemoveCourseCommentRunnable(uuid)) ;
        thread.start();
    }

    private void handlerSuccessRemoveComment(boolean isSuccessful){
        Activity activity = getActivity() ;
        if(activity != null){
            if(isSuccessful){
                ToastUtils.showToast(activity, R.string.remove_comment_success);
                refreshQueryComment();
            }
            else{
                ToastUtils.showToast(activity, R.string.remove_comment_failed);
            }
        }

    }

    /**
     * One listener for every clickable view in the comment bar and the praise row, dispatched on
     * view id.
     */
    private class ClickLinstener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.comment_reply_sb:
                    clearReplySb() ;
                    break ;

                case R.id.comment_btn:
                    sendComment() ;
                    break ;
                case R.id.emoji_image:
                    // The picker popup takes the keyboard's place: the keyboard is hidden and
                    // mExpressionView shown, and DismissListener hides that view again when the
                    // popup closes.
                    mSmilePicker.showAtLocation(mCommentText, Gravity.BOTTOM, 0, 0);
                    SoftKeyboardUtils.hideSystemKeyBoard(getActivity(),
                            mCommentText);
                    mExpressionView.setVisibility(View.VISIBLE);
                    break ;
                case R.id.anonymous_view:
                    swichAnonymous();
                    break ;
                case R.id.like_layout:
                    sendPraise(true);
                    break ;
                case R.id.dislike_layout:
                    sendPraise(false);
                    break ;
            }
        }
    }

    /**
     * Toggles anonymity for the next comment; the view's selected state mirrors mAnonymous, and
     * clearReplySb resets both.
     */
    private void swichAnonymous(){

        if(!mAnonymous){
            mAnonymousView.setSelected(true);
            mAnonymous = true ;
        }
        else{
            mAnonymousView.setSelected(false);
            mAnonymous = false ;
        }
    }

    /**
     * The expression layout is visible exactly while the comment field has focus, which is the
     * condition isShouldHideInput checks before hiding anything.
     */
    private class FocusChangeLinstner implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                mExpressionLayout.setVisibility(View.VISIBLE);
            } else {
                mExpressionLayout
                        .setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wraps queryComment so full loads and appends share one worker path.
     */
    private class CommentRunnable implements Runnable {
        private boolean mIsAppended ;


        public CommentRunnable(boolean isAppended){
            mIsAppended = isAppended ;
        }

        @Override
        public void run() {
            queryComment(mIsAppended) ;
        }
    }

    private class AddingPraiseRunnable implements Runnable{

        private boolean mIsPraise ;

        public AddingPraiseRunnable(boolean isPraise){
            mIsPraise = isPraise ;
        }


        @Override
        public void run() {
            Activity activity = getActivity() ;
            if(activity != null){
                ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(activity) ;
                StringData stringData = httpClient.addCoursePraise(mScheduleId,mIsPraise) ;
                Message msg = null ;
                if(stringData == null){
                    msg = mHandler.obtainMessage(EVENT_ADD_PRAISE_ERROR) ;
                    msg.sendToTarget();
                    return ;
                }

                // Result code 3 is checked before RESULT_OK and reported as a repeated vote; a
                // null response has already returned early with a plain error.
                if(stringData.mResultCode == 3){
                    msg = mHandler.obtainMessage(EVENT_REPETITION_PRAISE) ;
                }
                else if(stringData.mResultCode == RequestResult.RESULT_OK){
                    msg = mHandler.obtainMessage(EVENT_ADD_PRAISE_OK);
                }
                else{
                    msg = mHandler.obtainMessage(EVENT_ADD_PRAISE_ERROR) ;
                }
                msg.sendToTarget();
            }
        }
    }

    private class RemoveCourseCommentRunnable implements Runnable{

        /**
         * Shadows the fragment's mCommentId reply target; inside run this name means the id being
         * deleted, not the reply state.
         */
        private String mCommentId ;

        public RemoveCourseCommentRunnable(String uuid){

            mCommentId =uuid ;
        }

        @Override
        public void run() {
            Activity activity = getActivity() ;
            if(activity != null){
                ZteSynHttpClient httpClient = HttpClientFactory.buildSynHttpClient(activity) ;
                StringData stringData = httpClient.removeCourseComment(mCommentId) ;
                Message msg = null ;
                // A null response and a non-OK code both become a plain error with no object.
                if(stringData == null || stringData.mResultCode != RequestResult.RESULT_OK){
                    msg = mHandler.obtainMessage(EVENT_DELETE_COMMENT_ERROR) ;
                }
                else{
                    msg = mHandler.obtainMessage(EVENT_DELETE_COMMENT_OK);
                }

                msg.sendToTarget();
            }
        }
    }


    // 静态内部类，通过弱引用持有Fragment
    private static class CustomHandler extends Handler{
        /**
         * Messages that arrive after the fragment has been collected find a null reference and are
         * dropped.
         */
        private WeakReference<CousreCommentFragment> mFragmentRef ;
        public CustomHandler(CousreCommentFragment cousreCommentFragment){
            mFragmentRef = new WeakReference<CousreCommentFragment>(cousreCommentFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CousreCommentFragment fragment = mFragmentRef.get() ;

            if(fragment != null){
                // Ranges follow the event order: 1 to 2 full query, 3 to 4 append, 5 to 6 praise
                // fetch, and within each pair an odd code means success. Example: 3 fails the
                // first test (3 > 2), lands in the append branch and 3 % 2 == 1 gives success; 4
                // gives failure with a null list that handleAppendingComment never reads. Codes 9,
                // 10 and 11 fall to the last branch.
                if(msg.what <= fragment.EVENT_COMMENT_ERROR){
                    fragment.handleQueryingComment(msg.what % 2 == 1 ? true : false ,(CommentList)(msg.obj));
                }
                else if(msg.what <= fragment.EVENT_APPEND_ERROR){
                    fragment.handleAppendingComment(msg.what % 2 == 1 ? true : false ,(CommentList)(msg.obj));
                }
                else if(msg.what <= fragment.EVENT_PRAISE_ERROR){
                    fragment.handleQueryingPraise(msg.what % 2 == 1 ? true : false,(CoursePraise)(msg.obj));
                }
                else if(msg.what == fragment.EVENT_ADD_COMMENT_OK){
                    fragment.handleAddingComment() ;
                }
                else if(msg.what == fragment.EVENT_ADD_COMMENT_ERROR){
                    fragment.handlerAddCommentFailed(msg.obj);
                }
                else if(msg.what == fragment.EVENT_DELETE_COMMENT_OK){
                    fragment.handlerSuccessRemoveComment(true);
                }
                else if(msg.what == fragment.EVENT_DELETE_COMMENT_ERROR){
                    fragment.handlerSuccessRemoveComment(false);
                }
                else{
                    fragment.handleAddingPraise(msg.what) ;
                }
            }
        }
    }


    private class GroupClickListener implements CommentAdapter.OnGourpClickListener{

        @Override
        public void onClick(Comment comment , View itemView) {
            // Sets the reply target from a top-level comment (its replyStuId and id), shows the
            // reply label with its nick name and opens the keyboard. The item's rectangle is
            // captured now, before the keyboard moves the layout, and the bar is measured after
            // LONG_SCROLL_DEALLY.
            Activity activity = getActivity() ;
            if(activity != null){
                mReplyStuId = comment.replyStuId;
                mCommentId = comment.id ;
                mReplySbView.setText(getString(R.string.reply_sb,comment.nickName));
                mReplySbView.setVisibility(View.VISIBLE);
                SoftKeyboardUtils.ShowKeyboard(activity,
                        mCommentText);

                final Rect itemRect = new Rect() ;
                itemView.getGlobalVisibleRect(itemRect);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Rect rect = new Rect();
                        mCommentLayout
                                .getGlobalVisibleRect(rect);
                        // Scroll distance brings the item's bottom edge to the top of the comment
                        // bar. Example: item top 300 and height 100 give bottom 400; with the
                        // bar's top at 250 the list scrolls by 150 px over 200 ms, and a negative
                        // result scrolls the other way.
                        int scorllYDistence = itemRect.top
                                + itemRect.height()
                                - rect.top;

                        mCommentListView.smoothScrollBy(scorllYDistence,
                                200);
                    }
                }, LONG_SCROLL_DEALLY);
            }


        }
    }

    private class ChildClickListener implements CommentAdapter.OnChildClickListener{

        @Override
        public void onClick(CommentReply comment , View itemView) {
            // Same as the group click but for a reply row: the target is the reply's userId and
            // id, the keyboard opens before the label is set, and the scroll math is identical.
            Activity activity = getActivity() ;
            if(activity != null){
                SoftKeyboardUtils.ShowKeyboard(activity,
                        mCommentText);
                mReplyStuId = comment.userId ;
                mCommentId = comment.id ;
                mReplySbView.setText(getString(R.string.reply_sb,comment.nickName));
                mReplySbView.setVisibility(View.VISIBLE);

                final Rect itemRect = new Rect() ;
                itemView.getGlobalVisibleRect(itemRect);
                mHandler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Rect rect = new Rect();
                        mCommentLayout
                                .getGlobalVisibleRect(rect);
                        int scorllYDistence = itemRect.top
                                + itemRect.height()
                                - rect.top;

                        mCommentListView.smoothScrollBy(scorllYDistence,
                                200);
                    }
                }, LONG_SCROLL_DEALLY);
            }
        }
    }

    private class DeleteCommentListener implements CommentAdapter.OnDeleteCommentListener{

        @Override
        public void onDelete(String uuid) {
            // Forwards a delete request from the adapter with the comment's id.
            removeComment(uuid) ;
        }
    }

    private class DismissListener implements PopupWindow.OnDismissListener{

        @Override
        public void onDismiss() {
            // Undoes the marker view shown when the picker opened.
            mExpressionView.setVisibility(View.GONE);

        }
    }

    private class ScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {

            // Example: first visible 10 with 8 visible rows gives 17; when the list's getCount()
            // is 18 that is the last row, and an idle scroll then calls loadMoreData.
            mLastPostion = firstVisibleItem + visibleItemCount - 1;

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // More data is requested only when scrolling stops with the last row in view.
            if (scrollState == SCROLL_STATE_IDLE
                    && mLastPostion == view.getCount() - 1) {

                loadMoreData() ;
            }

        }
    }

    @Override
    public void onDestroy() {
        // Hides the keyboard for the comment field before the fragment is torn down.
        SoftKeyboardUtils.hideSystemKeyBoard(getActivity(),
                mCommentText);
        super.onDestroy();
    }
}
