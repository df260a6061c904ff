/*
 * Shows one row per department name and marks the row whose position equals the stored selection
 * index as enabled and selected. Rows are recycled through a ViewHolder kept in the view tag.
 * refreshData replaces the list and setSelectIndex moves the mark, and both redraw the list.
 */
package com.belnemex.officialapp.schoolnews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.DepartmentInfomation;
import com.belnemex.officialapp.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DepartmentListAdapter extends BaseAdapter {

    private Context mContext;
    private List<DepartmentInfomation> mDepartmentList;
    /**
     * Starts at -1, which matches no position, so no row is marked until setSelectIndex is called.
     */
    private int mSelectedIndx;

    public DepartmentListAdapter(Context context) {
        mContext = context;
        mDepartmentList = new ArrayList<DepartmentInfomation>();
        mSelectedIndx = -1;
    }

    public void refreshData(List<DepartmentInfomation> dtatList) {
        // The caller's list is kept by reference. It must not be null, because getCount calls
        // size() on it.
        mDepartmentList = dtatList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDepartmentList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDepartmentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * The index is not range-checked. A value outside 0..getCount()-1 leaves every row unmarked.
     */
    public void setSelectIndex(int index) {
        mSelectedIndx = index;
        notifyDataSetChanged();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHodler;
        // Only fresh rows are inflated; a recycled row returns the holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.xydt_adapter_departments_list, null);
            viewHodler = new ViewHolder();
            viewHodler.mDepartmentName = (TextView) convertView.findViewById(R.id.department_name_view);
            convertView.setTag(viewHodler);
        } else {
            viewHodler = (ViewHolder) convertView.getTag();
        }
        viewHodler.mDepartmentName.setText(StringUtils.getLegalString(mDepartmentList.get(position).name));
        // Both states are set on every bind, because a recycled view keeps its old state. With
        // index 2, row 2 becomes enabled and selected, while rows 0, 1 and 3 become disabled and
        // unselected.
        viewHodler.mDepartmentName.setEnabled(mSelectedIndx == position);
        viewHodler.mDepartmentName.setSelected(mSelectedIndx == position);
        return convertView;
    }

    private class ViewHolder {
        public TextView mDepartmentName;
    }

}
