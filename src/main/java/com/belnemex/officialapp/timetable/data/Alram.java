package com.belnemex.officialapp.timetable.data;

/**
 * 闹钟
 */
public class Alram {

    /**
     * 课表调度id
     */
	public String courseScheduleId;
	
	/**
	 * 闹钟时间戳
	 */
	public String alramDate;
	
}
