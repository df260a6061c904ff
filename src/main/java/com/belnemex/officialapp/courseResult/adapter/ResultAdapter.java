/*
 * Backs a flat list of CourseResult rows, one per course, using the same row layout and the same
 * make-up marking as the make-up adapter's child rows. refreshData swaps in the caller's list.
 * getView inflates a row only when none is offered for reuse and fills it by position.
 */
package com.belnemex.officialapp.courseResult.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.CourseResult;
import com.belnemex.officialapp.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ResultAdapter extends BaseAdapter {

    private Context mContext;
    /**
     * Starts empty so getCount is 0 before the first refreshData.
     */
    private List<CourseResult> mResultList = new ArrayList<>();

    public ResultAdapter(Context context){
        mContext = context;
    }

    public void refreshData(List<CourseResult> resultList){
        mResultList = resultList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public Object getItem(int childPosition) {
        return mResultList.get(childPosition);
    }

    @Override
    public long getItemId(int childPosition) {
        return childPosition;
    }

    @Override
    public View getView(int childPosition, View view, ViewGroup parent) {
        if(view == null){
            // Calls the private no-argument overload, which inflates the row and attaches its
            // ViewHolder.
            view = getView();
        }

        ViewHolder viewHolder = (ViewHolder) view.getTag();
        fillData(viewHolder, childPosition);
        return view;
    }

    /**
     * Inflated without a parent view; the holder in the tag lets fillData skip findViewById when a
     * row is reused.
     */
    private View getView(){
        ViewHolder viewHolder = new ViewHolder();
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_check_results, null);

        viewHolder.mCourseView = (TextView) view.findViewById(R.id.course_name_text);
        viewHolder.mTextScoreView = (TextView) view.findViewById(R.id.test_score_text);
        viewHolder.mTextTypeView = (TextView) view.findViewById(R.id.test_type_text);
        viewHolder.mTextStateView = (TextView) view.findViewById(R.id.test_state_text);
        viewHolder.mMakeUpImage = (ImageView) view.findViewById(R.id.make_up_image);

        view.setTag(viewHolder);
        return view;
    }

    private void fillData(ViewHolder viewHolder , int childPosition){
        CourseResult courseResultData = mResultList.get(childPosition);
        viewHolder.mCourseView.setText(StringUtils.getLegalString(courseResultData.courseName));
        viewHolder.mTextScoreView.setText(StringUtils.getLegalString(courseResultData.totalScore));
        viewHolder.mTextTypeView.setText(StringUtils.getLegalString(courseResultData.testModeName));
        viewHolder.mTextStateView.setText(StringUtils.getLegalString(courseResultData.gradeTypeName));

        int passCode = courseResultData.isPassed;
        // 如果是补考
        if (passCode == 1) {
            viewHolder.mTextScoreView.setEnabled(true);
            viewHolder.mMakeUpImage.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mTextScoreView.setEnabled(false);
            viewHolder.mMakeUpImage.setVisibility(View.GONE);
        }
    }

    private class ViewHolder{
        public TextView mCourseView;        //课程科目
        public TextView mTextScoreView;     //课程分数
        public TextView mTextTypeView;      //考试类型
        public TextView mTextStateView;     //状态
        public ImageView mMakeUpImage;      //是否补考图标
    }
}
