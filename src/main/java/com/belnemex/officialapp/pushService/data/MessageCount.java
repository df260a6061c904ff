package com.belnemex.officialapp.pushService.data;

import com.google.gson.annotations.Expose;

/**
 * 联系人消息数
 * 
 */

public class MessageCount {
	
	@Expose
	public String userId;
	@Expose
	public int count = 0; // 消息数
	
	/**
	 * Gson uses this no-arg constructor, so count stays 0 when the JSON lacks it.
	 */
	public MessageCount(){
		
	}
	
	public MessageCount(String userId, int count){
		this.userId = userId;
		this.count = count;
	}

}
