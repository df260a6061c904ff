/*
 * Adapts make-up results to an ExpandableListView. Each group is one term from the list given to
 * refreshData and shows its semesterName. Each child is one CourseResult from that term's
 * courseResultDetailList. Rows are inflated once and reused through a holder stored in the view
 * tag. The fill methods rewrite every field each time, so a reused row never keeps another
 * course's state.
 */
package com.belnemex.officialapp.courseResult.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.CourseResult;
import com.belnemex.officialapp.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 补考成绩FragmentAdapter
 */
public class MakeUpAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Replaced, not copied, by refreshData; it starts empty so the list shows no groups before any
     * data arrives.
     */
    private List<CourseResult.ReturningCourseResultInTerm> mResultList;

    public MakeUpAdapter(Context context){
        mContext = context;
        mResultList = new ArrayList<CourseResult.ReturningCourseResultInTerm>();
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, then asks the list view to
     * rebuild its rows.
     */
    public void refreshData(List<CourseResult.ReturningCourseResultInTerm> resultList){
        mResultList = resultList;
        notifyDataSetChanged();
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mResultList.get(groupPosition).courseResultDetailList.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are positions within a group, so children of different groups share ids;
        // hasStableIds returns false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View view, ViewGroup viewGroup) {
        // A null view means no row is available for reuse; otherwise the view passed in already
        // carries a ChildViewHolder in its tag.
        if(view == null){
            view = childInitView();
        }
        ChildViewHolder viewHolder = (ChildViewHolder) view.getTag();
        fillChildData(viewHolder, groupPosition, childPosition);
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mResultList.get(groupPosition).courseResultDetailList.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mResultList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mResultList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view,
            ViewGroup viewGroup) {
        if(view == null){
            view = initGourpView();
        }

        GourpViewHolder viewHodler = (GourpViewHolder) view.getTag();
        fillGourpData(viewHodler, groupPosition);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children do not respond to selection.
        return false;
    }

    private View initGourpView(){
        GourpViewHolder viewHolder = new GourpViewHolder();
        // Inflated with no parent, so the layout root's own layout parameters are not applied.
        View view = LayoutInflater.from(mContext).inflate(R.layout.adatper_make_up_groupveiw, null);

        viewHolder.mTimeTextView = (TextView) view.findViewById(R.id.semester_view);

        view.setTag(viewHolder);
        return view;
    }

    private void fillGourpData(GourpViewHolder viewHolder , int gourpPosition){
        viewHolder.mTimeTextView.setText(mResultList.get(gourpPosition).semesterName);
    }

    private View childInitView(){
        ChildViewHolder viewHolder = new ChildViewHolder();
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_check_results, null);

        viewHolder.mCourseView = (TextView) view.findViewById(R.id.course_name_text);
        viewHolder.mTextScoreView = (TextView) view.findViewById(R.id.test_score_text);
        viewHolder.mTextTypeView = (TextView) view.findViewById(R.id.test_type_text);
        viewHolder.mTextStateView = (TextView) view.findViewById(R.id.test_state_text);
        viewHolder.mMakeUpImage = (ImageView) view.findViewById(R.id.make_up_image);

        view.setTag(viewHolder);
        return view;
    }

    private void fillChildData(ChildViewHolder viewHolder , int gourpPosition, int childPosition){
        // Casts the result of getChild, which looks the course up first by group position and then
        // by child position.
        CourseResult courseResultData = (CourseResult) getChild(gourpPosition, childPosition);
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

    private class GourpViewHolder{
        public TextView  mTimeTextView;     //学期
    }

    private class ChildViewHolder{
        public TextView mCourseView;        //课程科目
        public TextView mTextScoreView;     //课程分数
        public TextView mTextTypeView;      //考试类型
        public TextView mTextStateView;     //状态
        public ImageView mMakeUpImage;      //是否补考图标
    }

}
