/*
 * Lists department names and highlights at most one row, the one whose index was last passed to
 * setSelectIndex. The starting value of -1 highlights none. refreshData swaps in a new list, and
 * both it and setSelectIndex redraw the list.
 */
package com.belnemex.officialapp.schooldiscovery.adapter;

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

/**
 * 部门列表Adapter
 */
public class DepartmentListAdapter extends BaseAdapter {

    private Context mContext;
    private List<DepartmentInfomation> mDepartmentList;
    private int mSelectedIndx;

    public DepartmentListAdapter(Context mContext) {
        super();
        this.mContext = mContext;
        mDepartmentList = new ArrayList<>();
        mSelectedIndx = -1;
    }

    public void refreshData(List<DepartmentInfomation> depListEnity) {
        // The caller's list is kept by reference, so later changes to it appear on the next
        // redraw.
        mDepartmentList = depListEnity;
        this.notifyDataSetChanged();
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
        // The position doubles as the id, so ids do not follow items across refreshData.
        return position;
    }

    public void setSelectIndex(int i) {
        mSelectedIndx = i;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        // Inflated rows keep their ViewHolder as a tag, so recycled rows skip the findViewById
        // lookup.
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(R.layout.xydt_adapter_departments_list, null);
            holder = new ViewHolder();
            holder.mDepartmentName = (TextView) v.findViewById(R.id.department_name_view);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        holder.mDepartmentName.setText(StringUtils.getLegalString(mDepartmentList.get(position).name));
        // Enabled and selected follow the same test, so only the matching row turns on both
        // states; with index 2, rows 0, 1 and 3 are disabled and unselected.
        holder.mDepartmentName.setEnabled(mSelectedIndx == position);
        holder.mDepartmentName.setSelected(mSelectedIndx == position);
        return v;
    }

    private class ViewHolder {
        public TextView mDepartmentName;
    }

}
