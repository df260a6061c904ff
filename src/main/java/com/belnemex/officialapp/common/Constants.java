/*
 * Holds app-wide fixed values as static final fields: share and image size limits, a default page
 * size, density factors, string prefixes and a broadcast action name; none of them change at run
 * time.
 */
package com.belnemex.officialapp.common;

public class Constants {
	
	//微信Appid
	public static final String WEI_XIN_APP_ID = "YOUR_WEI_XIN_APP_ID";
	
	//微信图片缩略图大小
	public static final int WEI_XIN_THUMB_SIZE = 150;
	
	//微信朋友圈版本
	public static final int WEI_XIN_TIMELINE_VERSION = 0x21020001;
	
	//默认分页行数
	public static final int ROW_NUM = 20;
	
	//图片的最大长宽
	public static final int IMAGE_MAX_SIZE = 800;
	
	//头像的最大长宽
	public static final int HEAD_MAX_SIZE = 300;
	
	//屏幕密度参数
	public static final float DENSITY_MDPI = 1.0f;
	/**
	 * Read against DENSITY_MDPI's 1.0f base, 1.5f scales sizes by one and a half.
	 */
	public static final float DENSITY_HDPI = 1.5f;
	public static final float DENSITY_XXXHDPI = 2.0f;
	
	//发布话题前缀
	public static final String TOPIC_PREFIX = "topic";
	
	//广告前缀
	public static final String AD_PREFIX = "advertisement";
	
	//登录成功广播
	public static final String ACTION_LOGIN = "com.belnemex.officailapp.login";
	
}
