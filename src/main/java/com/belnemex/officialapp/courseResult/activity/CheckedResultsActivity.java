/*
 * Shows a student's course results per semester, with a second tab for make-up results. On create
 * it fetches the semester list on a worker thread through the synchronous HTTP client. It posts
 * the outcome to CustomerHandler on the main thread. Success goes to HandlerSemesterData, which
 * caches the list in preferences, fills the picker and asks CheckedResultsFragment for the current
 * semester. Failure falls back to the cached copy. mSemesterIndex is the shared cursor that the
 * picker, the retry path and getLastTermResults all read and move.
 */
package com.belnemex.officialapp.courseResult.activity;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.ZteSynHttpClient;
import com.belnemex.officialapp.common.http.data.RequestResult;
import com.belnemex.officialapp.common.http.data.SemesterDetail;
import com.belnemex.officialapp.common.http.impl.HttpClientFactory;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.NetworkUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.common.widget.NetWorksStateView;
import com.belnemex.officialapp.courseResult.dialog.SemesterPicker;
import com.belnemex.officialapp.courseResult.fragment.CheckedResultsFragment;
import com.belnemex.officialapp.courseResult.fragment.MakeUpFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class CheckedResultsActivity extends Activity{

    private ImageView mBackImage;
    private NetWorksStateView mNetState;
    private RelativeLayout mSemesterLayout;
    private RelativeLayout mMakeUpLayout;
    private TextView mSemesterView;
    private ClickListener mListener;
    private CheckedResultsFragment mCheckedResultsFragment;
    private MakeUpFragment mMakeUpFragment;
    private SemesterPicker mSemesterPicker;
    /**
     * Null until HandlerSemesterData first receives data, either from the server or from the
     * preference cache; getLastTermResults and the picker both index into it.
     */
    private List<SemesterDetail> mSemesterList;
    private final int EVENT_SEMERSTER_OK = 1;
    private final int EVENT_SEMERSTER_ERROR = 2;
    /**
     * Created while the activity is constructed, so it binds to that thread's looper and
     * handleMessage runs on the main thread, not on the worker that sends the message.
     */
    private CustomerHandler mHandler = new CustomerHandler(this);
    /**
     * Position in mSemesterList of the semester on screen; it is not reset when the list is
     * reloaded, so a retry shows the same position again.
     */
    private int mSemesterIndex = 0;

    /**
     * Holds the activity only through a WeakReference; once the activity has been collected,
     * incoming messages are ignored.
     */
    private static class CustomerHandler extends Handler{
        private WeakReference<CheckedResultsActivity> mActivityRef;

        public CustomerHandler(CheckedResultsActivity activity){
            mActivityRef = new WeakReference<CheckedResultsActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg){

            CheckedResultsActivity activity = mActivityRef.get();
            if(activity != null){
                // The OK message carries the SemesterDetailList from the response; a null payload
                // is dropped and the view stays in its loading state.
                if(msg.what == activity.EVENT_SEMERSTER_OK){
                    SemesterDetail.SemesterDetailList datalist = (SemesterDetail.SemesterDetailList)msg.obj;
                    if(datalist != null){
                        activity.HandlerSemesterData(datalist);
                    }
                }else if(msg.what == activity.EVENT_SEMERSTER_ERROR){
                    activity.initData();
                }
            }

        }
    }

    /**
     * Moves to the next entry of mSemesterList and loads its results if the results fragment is
     * attached. The index is advanced before the bound check, so with three semesters and the
     * index at 2 it becomes 3, nothing is loaded, and it stays at 3.
     */
    public void getLastTermResults() {
        this.mSemesterIndex++;
        if(this.mSemesterIndex < this.mSemesterList.size() && mCheckedResultsFragment.isAdded()){
            this.mSemesterView.setText(this.mSemesterList.get(mSemesterIndex).name);
            this.mCheckedResultsFragment.queryCourseResultData(this.mSemesterList.get(mSemesterIndex).semesterCode);
        }

    }

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        // initView must run first, because initListener attaches to the views and the picker it
        // creates, and querySemesterData uses mNetState.
        initView();
        initListener();
        querySemesterData();
        //修改最新成绩提示状态
        queryGradeLog();
    }

    private void initView() {
        setContentView(R.layout.activity_checked_results);
        mBackImage = (ImageView) findViewById(R.id.back_image);
        mNetState = (NetWorksStateView)findViewById(R.id.net_state_view);
        mNetState.findContentView(R.id.fragment_container);
        mSemesterLayout = (RelativeLayout) findViewById(R.id.semester_layout);
        mMakeUpLayout = (RelativeLayout) findViewById(R.id.make_up_layout);
        mSemesterView = (TextView) findViewById(R.id.semester_view);

        mCheckedResultsFragment = new CheckedResultsFragment();
        mMakeUpFragment = new MakeUpFragment();
        mSemesterPicker = new SemesterPicker(this);

        // Opens on the semester-results tab, so that fragment is in the container before any
        // semester data arrives.
        showSemesterResults();

    }

    /**
     * When offline the user gets a toast, but a cached list is still shown if one exists; only
     * with no cache does the view switch to the failed state.
     */
    private void initData() {
        if(!NetworkUtils.isConnectivityActive(this)){
            ToastUtils.showToast(this, R.string.network_is_disconnected);
        }
        String datajson = PreferenceUtils.getString(this, "DataCache", "semesterCache", null);
        if(!StringUtils.isNullOrEmpty(datajson)){
            HandlerSemesterData(GsonUtils.parseJson(datajson, SemesterDetail.SemesterDetailList.class));
        }else{
            mNetState.showFailedStatus();
        }
    }

    private void initListener() {
        mListener = new ClickListener();
        mBackImage.setOnClickListener(mListener);
        mSemesterLayout.setOnClickListener(mListener);
        mMakeUpLayout.setOnClickListener(mListener);
        mSemesterPicker.setOnSemesterSelectListener(new SemesterSelectListener());
        mNetState.setOnRetryListener(new RetryListener());
    }

    private class RetryListener implements NetWorksStateView.OnRetryListener{

        @Override
        public void onClick() {
            querySemesterData();
        }
    }

    /**
     * Takes a server or cached list; a null data field leaves every view and the cache untouched.
     * Otherwise the list is written back to the cache, so the next fallback in initData sees the
     * latest one, and it becomes mSemesterList.
     */
    private void HandlerSemesterData(SemesterDetail.SemesterDetailList datelist){
        if(datelist.data != null){
            PreferenceUtils.putString(this, "DataCache", "semesterCache", GsonUtils.objectToJson(datelist));
            mSemesterList = datelist.data;
            // The empty state is chosen by the count field, not the list size; with a non-zero
            // count but an empty list, the picker is refreshed and the success state shown without
            // loading any results.
            if(datelist.count == 0){
                mNetState.showNothingStatus();
            }else{
                mSemesterPicker.refreshData(mSemesterList);
                if(mSemesterList.size()>0){
                    mSemesterView.setText(mSemesterList.get(mSemesterIndex).name);
                    mCheckedResultsFragment.queryCourseResultData(mSemesterList.get(mSemesterIndex).semesterCode);
                }
                mNetState.showSuccessfulStatus();
            }
        }
    }

    // 替换Fragment
    private void replaceFragment(Fragment fragment) {
        // An already attached fragment is left alone, so tapping the active tab commits no new
        // transaction.
        if (fragment != null && !fragment.isAdded()) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager
                    .beginTransaction();
            fragmentTransaction.replace(R.id.fragment_container, fragment);
            fragmentTransaction.commit();
        }
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            switch (view.getId()){
                case R.id.back_image:
                    finish();
                    break;
                case R.id.semester_layout:
                    // Tapping the semester bar both opens the picker and switches back to the
                    // results tab.
                    showSemesterPicker();
                    showSemesterResults();
                    break;
                case R.id.make_up_layout:
                    showMakeUpResults();
                    break;
                default:
                    break;
            }
        }
    }

    private class SemesterSelectListener implements SemesterPicker.OnSemesterSelectListener{

        @Override
        public void onSelect(int position) {
            // The index moves even when the chosen entry has no code, so getLastTermResults then
            // continues from that position; such an entry only closes the picker, leaving the
            // label and results as they were.
            mSemesterIndex = position;
            SemesterDetail info = mSemesterList.get(position);
            // 如果选项正确，则显示
            if(!StringUtils.isNullOrEmpty(info.semesterCode)){
                mSemesterView.setText(info.name);
                mCheckedResultsFragment.queryCourseResultData(info.semesterCode);
            }
            mSemesterPicker.dismiss();
        }
    }
    /**
     * The grade-log update runs on its own thread and its result is never read.
     */
    private void queryGradeLog(){
        Thread gradeLogThread = new Thread(new QueryGradeLogRunnable());
        gradeLogThread.start();
    }
    private class QueryGradeLogRunnable implements Runnable{
        @Override
        public void run() {
            ZteSynHttpClient zteData = HttpClientFactory.buildSynHttpClient(CheckedResultsActivity.this);
            zteData.updateGradeLog();
        }
    }
    //出所有个人成绩
    private void showSemesterResults() {
        mSemesterLayout.setSelected(true);
        mMakeUpLayout.setSelected(false);
        replaceFragment(mCheckedResultsFragment);
    }

    // 显示补考成绩内容
    private void showMakeUpResults() {
        mSemesterLayout.setSelected(false);
        mMakeUpLayout.setSelected(true);
        replaceFragment(mMakeUpFragment);
    }

    // 显示学期弹出窗口
    private void showSemesterPicker() {
        mSemesterPicker.showAsDropDown(mSemesterLayout);
    }

    //查询所有学期数据
    private void querySemesterData(){
        // Switches to the loading state, then runs SemesterDataRunnabel on a new thread; each
        // retry tap starts another such thread.
        mNetState.showRequestStatus();
        Thread thread = new Thread(new SemesterDataRunnabel());
        thread.start();
    }

    private class SemesterDataRunnabel implements Runnable {

        @Override
        public void run() {
            ZteSynHttpClient zteData = HttpClientFactory.buildSynHttpClient(CheckedResultsActivity.this);
            SemesterDetail.SemesterData semesterData = zteData.querySemesterList();
            Message message;
            // Only a non-null response with RESULT_OK sends the OK message carrying mData; a null
            // response or any other code sends the error message, which falls back to the cache.
            if(semesterData != null && semesterData.mResultCode == RequestResult.RESULT_OK){
                message = mHandler.obtainMessage(EVENT_SEMERSTER_OK, semesterData.mData);
            }else{
                message = mHandler.obtainMessage(EVENT_SEMERSTER_ERROR);
            }
            message.sendToTarget();
        }
    }
}
