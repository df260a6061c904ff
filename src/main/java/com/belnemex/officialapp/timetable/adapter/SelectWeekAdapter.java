/*
 * Shows one grid cell per entry of a SparseBooleanArray keyed by week number starting at 1. The
 * cell at position p shows the number p+1 and is enabled by the value stored under key p+1.
 * notifyDataSetChanged(SparseBooleanArray) swaps in a new array and rebinds.
 */
package com.belnemex.officialapp.timetable.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnemex.officialapp.R;

/**
 * 选择周次的显示GridAdapter
 */

public class SelectWeekAdapter extends BaseAdapter
{
   // -----------------------------变量-----------------------------
   private Context mContext;

   // 以周次为键，值决定该周是否可用
   private SparseBooleanArray mWeekNumList;

   // -----------------------------构造函数-----------------------------

   public SelectWeekAdapter(Context contex, SparseBooleanArray weekNumList)
   {
      mContext = contex;
      mWeekNumList = weekNumList;
   }

   @Override
   public int getCount() {
       // The cell count is the number of entries, but cells read keys 1..count, so the keys are
       // expected to run from 1 with no gaps; a missing key reads as false and its cell is
       // disabled.
       return mWeekNumList.size();
   }

   @Override
   public Object getItem(int position) {
       // Returns the Boolean stored for week position+1, or null when the position is past the
       // entry count.
       return mWeekNumList!=null && mWeekNumList.size()>0&&mWeekNumList.size()>position?mWeekNumList.get(position + 1):null;
   }

   @Override
   public long getItemId(int position) {
       return position;
   }

   @Override
   public View getView(int position, View converView, ViewGroup viewGroup) {
       ViewHolder viewHolder;
      if (converView == null) {
         viewHolder = new ViewHolder();
         converView = LayoutInflater.from(mContext).inflate(R.layout.adapter_week_grid, null);
         viewHolder.mWeekNum = (TextView)converView.findViewById(R.id.week_gridview_item);
         converView.setTag(viewHolder);
      }else{
       viewHolder = (ViewHolder)converView.getTag();  
      }
      viewHolder.mWeekNum.setText(position + 1 + "");
      // SparseBooleanArray.get returns false for an absent key, so such a week shows disabled.
      viewHolder.mWeekNum.setEnabled(mWeekNumList.get(position + 1));
      return converView;
   }
   
   //刷新数据
   public void notifyDataSetChanged(SparseBooleanArray weekNumList) {
      // The array is kept by reference and every visible cell is rebound.
      mWeekNumList = weekNumList;
      notifyDataSetChanged();
   }

   // --------------------------------------------------------内部类>------------------------------------------------------------
   private class ViewHolder{
      
      public TextView mWeekNum;
   }
   
   
}
