/*
 * Stores and clears the login fields and the opening day as strings in the NAME_LOGIN preferences
 * file through PreferenceUtils.
 */
package com.belnemex.officialapp.common.utils;

import android.content.Context;

/**
 * 用户信息管理工具
 */
public class UserInfomationManager {

	/**
	 * 保存用户信息
	 * 
	 * @param account 用户名
	 * @param password 密码
	 * @param departmentId 部门ID
	 * @param loginInformation 登录信息
	 */
	public static void saveUserInfomation(Context context, String account,
			String password, String departmentId, String loginInformation) {
		
		// Each field is written by its own commit, one disk write apiece.
		PreferenceUtils.putString(context, PreferenceUtils.NAME_LOGIN,
				PreferenceUtils.KEY_ACCOUNT, account);
		PreferenceUtils.putString(context, PreferenceUtils.NAME_LOGIN,
				PreferenceUtils.KEY_PASSWORD, password);
		PreferenceUtils.putString(context, PreferenceUtils.NAME_LOGIN,
				PreferenceUtils.KEY_DEPARTMENT, departmentId);
		PreferenceUtils.putString(context, PreferenceUtils.NAME_LOGIN,
				PreferenceUtils.KEY_LOGIN_INFO, loginInformation);
	}
	
	/**
	 * 删除用户信息
	 */
	public static void deleteUserInfomation(Context context) {
		// The account key is not removed here, so it remains in the file after this call.
		PreferenceUtils.remove(context, PreferenceUtils.NAME_LOGIN, PreferenceUtils.KEY_PASSWORD);
		PreferenceUtils.remove(context, PreferenceUtils.NAME_LOGIN, PreferenceUtils.KEY_DEPARTMENT);
		PreferenceUtils.remove(context, PreferenceUtils.NAME_LOGIN, PreferenceUtils.KEY_LOGIN_INFO);
	}
	
	/**
	 * 保存开校日期
	 * 
	 * @param openingDay
	 */
	public static void saveOpeningDay(Context context, String openingDay) {
		// The opening day shares the NAME_LOGIN file, so PreferenceUtils.removeAll on that file
		// also erases it, while deleteUserInfomation leaves it.
		PreferenceUtils.putString(context, PreferenceUtils.NAME_LOGIN, PreferenceUtils.KEY_OPENING_DAY, openingDay);
	}
	
	/**
	 * 删除开校日期
	 */
	public static void deleteOpeningDay(Context context) {
		PreferenceUtils.remove(context, PreferenceUtils.NAME_LOGIN, PreferenceUtils.KEY_OPENING_DAY);
	}
	
	/**
	 * 保存登录信息
	 */
	public static void saveLoginInfo(Context context, String loginInfo){
	    // Writes the same key that saveUserInfomation sets, so the later of the two calls wins.
	    PreferenceUtils.putString(context, PreferenceUtils.NAME_LOGIN, PreferenceUtils.KEY_LOGIN_INFO, loginInfo);
	}
}
