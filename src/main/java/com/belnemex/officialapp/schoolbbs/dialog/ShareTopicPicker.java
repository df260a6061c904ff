/*
 * Full-screen share menu for one topic. setTopicData must be called before any share option is
 * tapped, since every share reads mTopic. The WeChat chat and timeline options check that the app
 * is installed and its API is supported, then use fillWenxinContent to build a webpage message
 * pointing at the topic's web URL and send it. The in-app option starts ForwardActivity with the
 * topic's content and id and then closes the menu. The backdrop and cancel only close it, and the
 * WeChat paths leave it open.
 */
package com.belnemex.officialapp.schoolbbs.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.data.Topic;
import com.belnemex.officialapp.common.http.impl.UrlFactory;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.framework.ImageDownloader.ImageType;
import com.belnemex.officialapp.schoolonline.activity.ForwardActivity;
import com.belnemex.officialapp.schoolonline.activity.ForwardActivity.SendMessageType;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX.Req;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

public class ShareTopicPicker extends PopupWindow {
    /**
     * Every share creates a new IWXAPI with this id.
     */
    private static final String WEIXIN_APPID = "YOUR_WEIXIN_APP_ID";
    // Minimum WeChat API level that supports sharing to the timeline
    private static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;

    private Context mContext;
    private LinearLayout mLayout;
    private Button mCancelBtn;
    /**
     * Chat share, timeline share and in-app forward options, in that order.
     */
    private TextView mShareWeixin, mSharePyq, mShareXxt;

    private Topic mTopic;

    public ShareTopicPicker(Context context) {
        mContext = context;
        initView();
        initListener();
    }

    public void setTopicData(Topic data) {
        mTopic = data;
    }

    private void initView() {
        View view = LayoutInflater.from(mContext).inflate(R.layout.xysb_popup_share, null);
        setContentView(view);
        setAnimationStyle(android.R.style.Animation_Dialog);
        setWidth(LayoutParams.FILL_PARENT);
        setHeight(LayoutParams.FILL_PARENT);
        setFocusable(true);
        setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_popupwindow));
        setOutsideTouchable(true);

        mLayout = (LinearLayout)view.findViewById(R.id.popup_layout);
        mCancelBtn = (Button)view.findViewById(R.id.cancel_button);
        mShareWeixin = (TextView)view.findViewById(R.id.share_weixin);
        mSharePyq = (TextView)view.findViewById(R.id.share_pyq);
        mShareXxt = (TextView)view.findViewById(R.id.share_xxt);

    }

    private void initListener() {
        ClickListener clickListener = new ClickListener();
        mLayout.setOnClickListener(clickListener);
        mCancelBtn.setOnClickListener(clickListener);
        mShareWeixin.setOnClickListener(clickListener);
        mSharePyq.setOnClickListener(clickListener);
        mShareXxt.setOnClickListener(clickListener);
    }

    private class ClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.popup_layout:
                case R.id.cancel_button:
                    dismiss();
                    break;
                case R.id.share_weixin:
                    shareWeixin();
                    break;
                case R.id.share_pyq:
                    sharePyq();
                    break;
                case R.id.share_xxt:
                    shareXxt();
                    break;
            }
        }

    }

    private void shareWeixin() {
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, WEIXIN_APPID);
        // Checks run in order: installation first, then any API support; a failure shows a toast
        // and sends nothing.
        if (!api.isWXAppInstalled()) {
            ToastUtils.showToast(mContext, R.string.weixin_not_installed);
        } else if (!api.isWXAppSupportAPI()) {
            ToastUtils.showToast(mContext, R.string.weixin_verson_too_low);
        } else {
            Req req = new Req();
            // The transaction tag is built from the topic id; for id 42 it is "topic42".
            req.transaction = "topic" + mTopic.id;
            req.scene = Req.WXSceneSession;
            fillWenxinContent(req);
            api.sendReq(req);
        }
    }

    private void sharePyq() {
        IWXAPI api = WXAPIFactory.createWXAPI(mContext, WEIXIN_APPID);
        if (!api.isWXAppInstalled()) {
            ToastUtils.showToast(mContext, R.string.weixin_not_installed);
        } else if (!api.isWXAppSupportAPI()) {
            ToastUtils.showToast(mContext, R.string.weixin_verson_too_low);
        } else if (api.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {
            Toast.makeText(mContext, R.string.weixin_timeline_supported, Toast.LENGTH_LONG).show();
        } else {
            Req req = new Req();
            req.transaction = "topic" + mTopic.id;
            req.scene = Req.WXSceneTimeline;
            fillWenxinContent(req);
            api.sendReq(req);
        }
    }

    private void shareXxt() {
        Intent intent = new Intent(mContext, ForwardActivity.class);
        intent.putExtra("content", mTopic.content);
        // The type is sent as its ordinal, so it depends on the declaration order of
        // SendMessageType.
        intent.putExtra("sendType", SendMessageType.Share.ordinal());
        intent.putExtra("shareTopicId", mTopic.id);
        mContext.startActivity(intent);
        dismiss();
    }

    private void fillWenxinContent(Req req) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = UrlFactory.getTopicWebUrl(mTopic.id);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // When the content is null or empty, title and description stay unset.
        if (!StringUtils.isNullOrEmpty(mTopic.content)) {
            // Replaces each token of the form "[$ee_" followed by digits and "$]" with the
            // expression label; for example "hi[$ee_3$]" becomes "hi" followed by that label.
            String content = mTopic.content.replaceAll("\\[\\$e{2}_\\d+\\$\\]", mContext.getString(R.string.expression));
            msg.title = content;
            msg.description = content;
        }
        // Only the first image's thumbnail is used, and only if it already exists locally at the
        // path FilePathManager gives; otherwise the message goes out without a thumbnail.
        if (mTopic.images != null && mTopic.images.size() > 0) {
            String path = FilePathManager.getLocalImgPath(mTopic.images.get(0).thumbnailPath, ImageType.TOPIC_THUMB);
            if (new File(path).exists()) {
                // Loads the thumbnail at the square size set in Constants, bypassing the image
                // cache.
                Bitmap thumb = ImageLoader.loadBitmapWithoutCache(path, Constants.WEI_XIN_THUMB_SIZE, Constants.WEI_XIN_THUMB_SIZE);
                msg.thumbData = ImageLoader.bitmapToByteArray(thumb, true);
            }
        }
        // The message is attached last; the caller sends the request afterwards.
        req.message = msg;
    }
}
