/*
 * Feeds semester names to a list, one row per SemesterDetail; rows are inflated from the popup row
 * layout and reused through a holder in the view tag.
 */
package com.belnemex.officialapp.courseResult.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.SemesterDetail;
import com.belnemex.officialapp.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SemesterAdapter extends BaseAdapter {

    private Context mContext;
    private List<SemesterDetail> mTermList;

    public SemesterAdapter(Context context){
        mContext = context;
        mTermList = new ArrayList<SemesterDetail>();
    }

    /**
     * Keeps the caller's list and, when its size is odd, appends a blank SemesterDetail to that
     * same list, so the count is always even and the caller sees the extra entry too; five
     * semesters become six rows, the last being the appended blank entry.
     */
    public void refreshData(List<SemesterDetail> termList){
        mTermList = termList;
        if(mTermList.size() % 2 == 1){
            mTermList.add(new SemesterDetail());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTermList.size();
    }

    @Override
    public Object getItem(int position) {
        return mTermList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if(view == null){
            view = initView();
        }
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        fillData(viewHolder, position);
        return view;
    }

    private void fillData(ViewHolder viewHolder, int position){
        // A position past the real semesters lands on the padding entry, whose name goes through
        // getLegalString like the rest.
        SemesterDetail termData = mTermList.get(position);
        viewHolder.mTermName.setText(StringUtils.getLegalString(termData.name));
    }

    private View initView(){
        View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_semester_popupwindow, null);
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mTermName = (TextView) view.findViewById(R.id.term_name_text);
        view.setTag(viewHolder);
        return view;
    }

    private class ViewHolder{
        public TextView mTermName;
    }
}
