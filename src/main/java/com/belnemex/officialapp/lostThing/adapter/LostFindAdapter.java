/*
 * Feeds a list of lost-and-found posts to a list view, one row per post with text fields, the
 * poster's head image, an edit icon and a grid of at most nine thumbnails. Each getView reuses or
 * inflates a row, attaches click handlers tied to that row's post, then fills the row. The post
 * rides on each clickable child's plain tag while the row keeps its ViewHolder under a keyed tag,
 * so the two never clash. Tapping the head opens the poster's homepage and tapping a thumbnail
 * opens the image viewer at that index. The edit icon, shown only on the logged-in user's own
 * posts, opens the edit screen for a result.
 */
package com.belnemex.officialapp.lostThing.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.http.data.ImagePath;
import com.belnemex.officialapp.common.http.data.LoginResultDetail;
import com.belnemex.officialapp.common.http.data.LostFound;
import com.belnemex.officialapp.common.utils.DensityUtils;
import com.belnemex.officialapp.common.utils.GsonUtils;
import com.belnemex.officialapp.common.utils.PreferenceUtils;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.widget.CircleImageView;
import com.belnemex.officialapp.common.widget.CustomGridView;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.belnemex.officialapp.lostThing.activity.EditFindLostActvity;
import com.belnemex.officialapp.lostThing.activity.LostThingActivity;
import com.belnemex.officialapp.schoolbbs.activity.ImageShowActivity;
import com.belnemex.officialapp.timetable.activities.OthersHomepageActivity;

import java.util.ArrayList;
import java.util.List;

public class LostFindAdapter extends BaseAdapter{
    
    /**
     * Cap handed to each row's ImageAdatper; a post with more images still passes every image to
     * the viewer when a thumbnail is tapped.
     */
    private final int MAX_THUMBNAIL_COUNT = 9;

    private Context mContext;
    private List<LostFound> mLostFindList;

    public LostFindAdapter(Context context) {
        this.mContext = context;
        this.mLostFindList = new ArrayList<LostFound>();
    }

    public void refreshData(List<LostFound> newDataList) {
        // The adapter reads the caller's list itself, not a copy.
        this.mLostFindList = newDataList;
        notifyDataSetChanged();
    }

    public int getCount() {
        return mLostFindList.size();
    }

    public LostFound getItem(int position) {
        // Returns null for an empty list or any position at or past the end instead of throwing.
        if (mLostFindList != null && mLostFindList.size() > 0 && mLostFindList.size() > position) {
            return this.mLostFindList.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View contentView, ViewGroup parent) {
        View view = null;
        if (contentView == null) {
            view = initView();
        } else {
            view = contentView;
        }
        // initView stored the holder under the find_lost_viewholdr key, leaving the plain tags of
        // child views free for the post data.
        ViewHolder holder = (ViewHolder)view.getTag(R.id.find_lost_viewholdr);
        // Listeners and tags are reset on every bind because a recycled row still carries the
        // previous post in its children's tags.
        initListener(holder, position);
        fillData(holder, position);
        return view;
    }
    
    private void initListener(ViewHolder holder,int position){
        LostFound lostFindData = getItem(position);
        
        // One ClickListener class serves both the edit icon and the head view; it tells them apart
        // by view id and reads the post from the tag set here.
        holder.mEditImage.setOnClickListener(new ClickListener());
        holder.mEditImage.setTag(lostFindData);
        
        holder.mImageGrid.setOnItemClickListener(new ItemClick());
        holder.mImageGrid.setTag(lostFindData);
        
        holder.mHeadView.setOnClickListener(new ClickListener());
        holder.mHeadView.setTag(lostFindData);
    }

    private View initView() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.swzl_adapter_find_lost, null);

        ViewHolder holder = new ViewHolder();
        holder.mHeadView = (CircleImageView) view.findViewById(R.id.head_view);
        holder.mContextView = (TextView) view.findViewById(R.id.content_view);
        holder.mTimeView = (TextView) view.findViewById(R.id.time_view);
        holder.mTypeView = (TextView) view.findViewById(R.id.type_view);
        holder.mContactNameView = (TextView) view.findViewById(R.id.contact_name_view);
        holder.mContactNumberView = (TextView) view.findViewById(R.id.contact_number_view);
        holder.mImageGrid = (CustomGridView) view.findViewById(R.id.image_listview);
        holder.mEditImage = (ImageView)view.findViewById(R.id.edit_image);

        view.setTag(R.id.find_lost_viewholdr, holder);
        return view;
    }

    private void fillData(ViewHolder holder, int position) {
        // 获取数据
        LostFound lostFindData = getItem(position);
        holder.mContextView.setText(StringUtils.getLegalString(lostFindData.content));
        holder.mTimeView.setText(StringUtils.getLegalString(lostFindData.insertTime));
        holder.mTypeView.setText(StringUtils.getLegalString(lostFindData.categoryName));
        holder.mContactNameView.setText(StringUtils.getLegalString(lostFindData.contactName));
        holder.mContactNumberView.setText(StringUtils.getLegalString(lostFindData.contactPhone));
        
        // The stored login JSON is read from the "login" preferences under "loginInformation" and
        // parsed on each bind. The edit icon is shown only when the parsed user id is non-null and
        // equals the post's userId; otherwise it is set to GONE and takes no space.
        String loginJson = PreferenceUtils.getString(mContext, "login", "loginInformation", null);
        LoginResultDetail loginResultDetail = GsonUtils.parseJson(loginJson, LoginResultDetail.class);
        if(loginResultDetail != null && loginResultDetail.userId != null && loginResultDetail.userId.equals(lostFindData.userId)){
            holder.mEditImage.setVisibility(View.VISIBLE);
        }else{
            holder.mEditImage.setVisibility(View.GONE);
        }
        
        
        // The head image is requested at the size DensityUtils reports for the head view.
        ImageDownloader downloader = new ImageDownloader(mContext, ImageDownloader.ImageType.HEAD, DensityUtils.getMeasurWidth(holder.mHeadView),
                DensityUtils.getMeasurHeigt(holder.mHeadView));
        downloader.setOnDownloadListener(new DownloadLisetener());
        // 获取图片数据
        Bitmap bitmap = downloader.downloadImage(lostFindData.logoPath);
        // A null bitmap shows the default head; if DownloadLisetener later hears of a success, the
        // rebind runs this code again for the row.
        if (bitmap != null) {
            holder.mHeadView.setImageBitmap(bitmap);
        } else {
            holder.mHeadView.setImageResource(R.drawable.ic_default_head);
        }
        
        initTopicImage(holder, position);
    }

    private void initTopicImage(ViewHolder holder, int position) {
        LostFound lostFindData = getItem(position);
        // 添加图片部分
        if (lostFindData.images != null) {
            if (lostFindData.images.size() > 0) {
                holder.mImageGrid.setVisibility(View.VISIBLE);
                ImageAdatper imageAdatper = new ImageAdatper(mContext);
                holder.mImageGrid.setAdapter(imageAdatper);
                // The cap is set before refreshData, whose notifyDataSetChanged makes the grid
                // recount with it.
                imageAdatper.setMaxImageCount(MAX_THUMBNAIL_COUNT);
                imageAdatper.refreshData(lostFindData.images);
            } else {
                holder.mImageGrid.setVisibility(View.GONE);
            }
        } else {
            holder.mImageGrid.setVisibility(View.GONE);
        }
    }
    
    private class ClickListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            // Head tap: the post in the tag supplies the userId sent as the "userid" extra.
            case R.id.head_view:
                Intent headIntent = new Intent(mContext,OthersHomepageActivity.class);
                LostFound headFound = (LostFound) v.getTag();
                headIntent.putExtra("userid", headFound.userId);
                mContext.startActivity(headIntent);
                break;

            case R.id.edit_image:                
                startEditActivity((LostFound) v.getTag());
                break;
                
            default:
                break;
            }
        }
    }
    
    private class DownloadLisetener implements ImageDownloader.onDownloadListener {

        @Override
        public void onSuccess(Bitmap bitmap) {
            // Redraws every row so a finished head download is picked up by the next getView.
            notifyDataSetChanged();
        }

        @Override
        public void onFailed() {

        }
    }
    
    private class ItemClick implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The grid's tag holds the post set in initListener. All of its images are wrapped
            // with their count into JSON, not only the nine shown. The grid lists images in order
            // from the first, so the tapped cell index sent as "imagePosition" matches the index
            // in that list.
            LostFound lostFound = (LostFound)parent.getTag();
            ImagePath.ImagePathList imagePathJsonData = new ImagePath.ImagePathList();
            imagePathJsonData.data = lostFound.images;
            imagePathJsonData.count = lostFound.images.size();
            String imageListJson = GsonUtils.objectToJson(imagePathJsonData);
            Intent intent = new Intent(mContext, ImageShowActivity.class);
            intent.putExtra("imageList", imageListJson);
            intent.putExtra("imagePosition", position);
            mContext.startActivity(intent);
        }
    }
    private void startEditActivity(LostFound foundLostData){
        // The post travels to the edit screen as JSON under "foundlostData". The context must be a
        // LostThingActivity for the cast to succeed, and that activity receives the result under
        // request code 0.
        String foundLostJsonData = GsonUtils.objectToJson(foundLostData);
        Intent intent = new Intent(mContext,EditFindLostActvity.class);
        intent.putExtra("foundlostData", foundLostJsonData);
        ((LostThingActivity)mContext).startActivityForResult(intent, 0);
    }

    /**
     * Caches a row's child views so a recycled row is refilled without repeating the lookups.
     */
    private class ViewHolder {
        public CircleImageView mHeadView;
        public TextView mContextView;
        public TextView mTimeView;
        public TextView mTypeView;
        public TextView mContactNameView;
        public TextView mContactNumberView;
        public CustomGridView mImageGrid;
        public ImageView mEditImage;
    }
}
