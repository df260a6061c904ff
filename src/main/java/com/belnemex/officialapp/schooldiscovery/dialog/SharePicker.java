/*
 * Shows a full-screen popup that shares one DiscoveryDetail to Weixin, either to a chat or to the
 * timeline. The caller passes the item in through setNewsData. A tap on a share entry first checks
 * the installed Weixin app. If that passes, fillWenxinContent builds a webpage message from the
 * item's URL, title, subtitle and locally cached thumbnail, and sendReq hands it to Weixin. A tap
 * on the cancel button or on the popup's root layout dismisses it.
 */
package com.belnemex.officialapp.schooldiscovery.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.belnemex.officialapp.R;
import com.belnemex.officialapp.common.Constants;
import com.belnemex.officialapp.common.http.data.DiscoveryDetail;
import com.belnemex.officialapp.common.http.impl.UrlFactory;
import com.belnemex.officialapp.common.utils.FilePathManager;
import com.belnemex.officialapp.common.utils.ImageLoader;
import com.belnemex.officialapp.common.utils.StringUtils;
import com.belnemex.officialapp.common.utils.ToastUtils;
import com.belnemex.officialapp.framework.ImageDownloader;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

public class SharePicker extends PopupWindow {

	private Context mContext;
	private DiscoveryDetail mDetail;
	private LinearLayout mLayout;
	private Button mCancelBtn;
	private TextView mShareWeixin;
	private TextView mSharePyq;
	/**
	 * Put in front of the item id to form the request's transaction tag, so an id of 42 gives
	 * "discovery42".
	 */
	private final String PREFIX_TRANSACTION = "discovery";
	
	public SharePicker(Context context){
		mContext = context;
		initView();
		initListener();
	}
	
	/**
	 * Must run before either share entry is tapped, because both share paths and fillWenxinContent
	 * read mDetail without a null check.
	 */
	public void setNewsData(DiscoveryDetail detail){
		mDetail = detail;
	}
    
	private void initView(){
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.wjy_popup_share, null);
		setContentView(contentView); 
	    setAnimationStyle(android.R.style.Animation_Dialog);
		setWidth(LayoutParams.MATCH_PARENT); 
		setHeight(LayoutParams.MATCH_PARENT); 
		setFocusable(true); 
		// On older Android releases a PopupWindow with no background drawable does not dismiss on
		// outside touches, so the background is set together with setOutsideTouchable.
		this.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.shape_popupwindow));
		setOutsideTouchable(true);
		mLayout = (LinearLayout)contentView.findViewById(R.id.popup_layout);
		mCancelBtn = (Button)contentView.findViewById(R.id.cancel_button);
		mShareWeixin = (TextView)contentView.findViewById(R.id.share_weixin);
		mSharePyq = (TextView)contentView.findViewById(R.id.share_pyq);
	}
	
	private void initListener(){
		ClickListener listener = new ClickListener();
		mLayout.setOnClickListener(listener);
		mCancelBtn.setOnClickListener(listener);
		mShareWeixin.setOnClickListener(listener);
		mSharePyq.setOnClickListener(listener);
	}
	
	private class ClickListener implements OnClickListener{

		@Override
		public void onClick(View view) {
			switch(view.getId()){
			// Cancel and the root layout share one case, so tapping either one closes the popup.
			case R.id.cancel_button:
			case R.id.popup_layout:
				dismiss();
				break;
			case R.id.share_weixin:
				shareWeixin();
				break;
			case R.id.share_pyq:
				sharePyq();
				break;
			}
		}
    	
    }

	private void shareWeixin() {
		IWXAPI wxAPI = WXAPIFactory.createWXAPI(mContext, "YOUR_WEIXIN_APP_ID");
		// The checks run in order, so a missing app is reported before an outdated one, and only
		// an app that passes both receives the request.
		if(! wxAPI.isWXAppInstalled()){
			ToastUtils.showToast(mContext, R.string.weixin_not_installed);
		}else if(! wxAPI.isWXAppSupportAPI()){
			ToastUtils.showToast(mContext, R.string.weixin_verson_too_low);
		}else{
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = PREFIX_TRANSACTION + mDetail.id;
			// WXSceneSession sends to a Weixin chat, unlike sharePyq, which posts with
			// WXSceneTimeline.
			req.scene = SendMessageToWX.Req.WXSceneSession;
			fillWenxinContent(req);
			wxAPI.sendReq(req);
		}
	}
	
	private void sharePyq() {
		IWXAPI wxAPI = WXAPIFactory.createWXAPI(mContext, "YOUR_WEIXIN_APP_ID");
		if(! wxAPI.isWXAppInstalled()){
			ToastUtils.showToast(mContext, R.string.weixin_not_installed);
		}else if(! wxAPI.isWXAppSupportAPI()){
			ToastUtils.showToast(mContext, R.string.weixin_verson_too_low);
		}else if(wxAPI.getWXAppSupportAPI() < Constants.WEI_XIN_TIMELINE_VERSION){
			Toast.makeText(mContext, R.string.weixin_timeline_supported, Toast.LENGTH_LONG).show();
		}else{
			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = PREFIX_TRANSACTION + mDetail.id;
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
			fillWenxinContent(req);
			wxAPI.sendReq(req);
		}
	}
	
	private void fillWenxinContent(SendMessageToWX.Req req){
		WXWebpageObject content = new WXWebpageObject();
		// The shared link is the item's content page, built from its id, so the receiver opens a
		// web page.
		content.webpageUrl = UrlFactory.getNewsContentUrl(mDetail.id);
		WXMediaMessage msg = new WXMediaMessage(content);
		if(StringUtils.isNullOrEmpty(mDetail.title) == false){
			// Inline markers of the form [$ee_<digits>$] are swapped for the expression string, so
			// "Hi[$ee_7$]" becomes "Hi" followed by that string.
			String title = mDetail.title.replaceAll("\\[\\$e{2}_\\d+\\$\\]", mContext.getString(R.string.expression));
			msg.title = title;
			// The description is set only when a title exists, so an item with a subtitle but no
			// title is shared with neither.
			msg.description = StringUtils.getLegalString(mDetail.subTitle);
		}
		if(StringUtils.isNullOrEmpty(mDetail.thumbnail) == false){
			// Only an image already in the local NEWS cache is used and nothing is downloaded
			// here, so an uncached thumbnail leaves thumbData unset and the message goes without a
			// picture.
			String path = FilePathManager.getLocalImgPath(mDetail.thumbnail, ImageDownloader.ImageType.NEWS);
			if(new File(path).exists()){
				// The file is loaded bounded by WEI_XIN_THUMB_SIZE in both dimensions before it is
				// turned into the thumbnail bytes.
				Bitmap source = ImageLoader.loadBitmapWithoutCache(path, Constants.WEI_XIN_THUMB_SIZE, Constants.WEI_XIN_THUMB_SIZE);
				msg.thumbData = ImageLoader.bitmapToByteArray(source, true);
			}
		}
		req.message = msg;
	}
}
