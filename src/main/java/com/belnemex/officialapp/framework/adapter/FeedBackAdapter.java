/*
 * Shows a feedback conversation as a list of chat rows, one per FeedbackMessage. The constructor
 * reads the saved login record once to build the path of the user's cached head image. refreshData
 * swaps in a new list, and getView builds each row from the message's flag. A flag of 0 picks the
 * right-side layout and any other value the left-side one; a flag of 1 shows the sender's nickname
 * with a group icon, while other flags show the user's own head image when that path is set.
 */
package com.belnemex.officialapp.framework.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.FeedbackMessage;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FeedBackAdapter extends BaseAdapter {

    private Context mContext;
    
    /**
     * Starts as an empty list so getCount returns 0 before the first refreshData call.
     */
    private List<FeedbackMessage> mMessageList;
    
    /**
     * Stays null when the login record has no logo path; filldata then leaves the head view as the
     * layout inflated it.
     */
    private String mHeadImagePath;
    
    public FeedBackAdapter(Context context) {
        mContext = context;
        mMessageList = new ArrayList<FeedbackMessage>();
        
        String loginStr = PreferenceUtils.getString(mContext, 
                "login", "loginInformation", null);
        LoginResultDetail detail = GsonUtils.parseJson(loginStr, LoginResultDetail.class);
        if (!StringUtils.isNullOrEmpty(detail.logoPath)) {
            // The path is the head-image cache directory plus the user name, e.g. cache dir
            // "/cache/head" and user "user1" give "/cache/head/user1".
            mHeadImagePath = new StringBuilder(String.valueOf(FilePathManager.getHeadImageCacheDirectory()))
                    .append("/").append(detail.userName).toString();
        }
    }
    
    public void refreshData(List<FeedbackMessage> messageList) {
        // The caller's list is kept as passed, not copied, so later changes to it show up on the
        // next redraw.
        mMessageList = messageList;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids change whenever the list is refreshed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FeedbackMessage message = mMessageList.get(position);
        // A new row is inflated on each call and convertView is replaced, so the row's side always
        // matches the message's flag.
        convertView = initView(message.flag);
        ViewHolder holder = (ViewHolder) convertView.getTag();
        filldata(holder, message);
        return convertView;
    }
    
    private View initView(int flag) {
        View view = null;
        if (flag == 0) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_feedback_right, null);
        } else {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_feedback_left, null);
        }
        ViewHolder holder = new ViewHolder();
        holder.mTimeView = (TextView) view.findViewById(R.id.time_view);
        holder.mHeadImage = (CircleImageView) view.findViewById(R.id.head_view);
        holder.mNameView = (TextView) view.findViewById(R.id.name_view);
        holder.mContentView = (TextView) view.findViewById(R.id.content_view);
        // The holder is stored as the view's tag so getView can fetch the child views without
        // looking them up again.
        view.setTag(holder);
        return view;
    }
    
    private void filldata(ViewHolder holder, FeedbackMessage data) {
        holder.mTimeView.setText(StringUtils.getLegalString(data.insertTime));
        // Only flag 1 shows the name row; for other flags the name view keeps whatever visibility
        // the layout gives it.
        if (data.flag == 1) {
            holder.mNameView.setText(StringUtils.getLegalString(data.nickName));
            holder.mNameView.setVisibility(View.VISIBLE);
            holder.mHeadImage.setImageResource(R.drawable.ic_group);
        } else {
            if (!StringUtils.isNullOrEmpty(mHeadImagePath)) {
                // The bitmap is decoded at the head view's measured width and height.
                holder.mHeadImage.setImageBitmap(
                        ImageLoader.loadBitmapImage(mHeadImagePath,
                                DensityUtils.getMeasurWidth(holder.mHeadImage),
                                DensityUtils.getMeasurHeigt(holder.mHeadImage),
                                false));
                holder.mHeadImage.setBackgroundColor(Color.WHITE);
            }
        }
        holder.mContentView.setText(StringUtils.getLegalString(data.content));
    }
    
    private class ViewHolder {
        
        public TextView mTimeView;
        
        public CircleImageView mHeadImage;
        
        public TextView mNameView;
        
        public TextView mContentView;
    }
    
}
