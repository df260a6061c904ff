/*
 * Static date helpers that find the Sunday starting a week, compare calendar days, count whole
 * days since a date, reformat date strings and turn a timestamp into a relative "time ago" label
 * in Chinese. The week-start overloads each build or fill a Calendar and hand it to the Calendar
 * version, which does the arithmetic. Parsing uses the pattern yyyy-MM-dd HH:mm:ss. When parsing
 * fails, the methods return null or the input string instead of throwing.
 */
package com.belnemex.officialapp.common.utils;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
	/**
	 *
	 * 提供Date类型按星期取日期的工具封装
	 *
	 * 返回目前星期的最开始日期
	 *
	 */

	@SuppressWarnings("deprecation")
	public static Date getBeginDayOfWeek() {

		Calendar cal = Calendar.getInstance();

		return getBeginDayOfWeek(cal);

	}

	/**
	 *
	 * 返回指定星期的最开始日期
	 *
	 */

	@SuppressWarnings("deprecation")
	public static Date getBeginDayOfWeek(Date date) {

		Calendar cal = Calendar.getInstance();

		cal.setTime(date);

		return getBeginDayOfWeek(cal);

	}

	@SuppressWarnings("deprecation")
	public Date getBeginDayOfWeek(String dateString) {

		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);

		Date returnDate = null;

		try {

			Date date = formatter.parse(dateString);

			Calendar cal = Calendar.getInstance();

			cal.setTime(date);

			returnDate = getBeginDayOfWeek(cal);

		} catch (Exception e) {

			// The failure is only logged, and the method then returns null.
			Log.e("DateUtils", e.getMessage() + "");

		}

		return returnDate;

	}

	/**
	 * Changes the Calendar it is given: DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so
	 * adding 1 - day moves back to Sunday, e.g. Wednesday (4) adds -3; the time of day is kept.
	 */
	public static Date getBeginDayOfWeek(Calendar cal) {

		int dayofweek = cal.get(Calendar.DAY_OF_WEEK);

		int day = 1 - dayofweek;

		cal.add(Calendar.DATE, day);

		return cal.getTime();

	}

	public static boolean isSameDay(Date date1, Date date2) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
		String ds1 = sdf.format(date1);
		String ds2 = sdf.format(date2);
		return ds1.equals(ds2);
	}

	/**
	 * 返回日期与当前系统日期的天数差
	 */
	public static int getDateMinus(Date date) {
		Calendar c = Calendar.getInstance();

		Calendar cPublish = Calendar.getInstance();
		cPublish.setTime(date);
		cPublish.set(Calendar.HOUR_OF_DAY, 0);
		cPublish.set(Calendar.MINUTE, 0);
		cPublish.set(Calendar.SECOND, 0);

		long systemTime = c.getTimeInMillis();
		long dateTime = cPublish.getTimeInMillis();
		// Counts whole 86,400,000 ms periods from the date's midnight to now, dropping any
		// remainder, e.g. yesterday 15:00 seen at 10:00 today spans 34 hours, giving 1.
		int minus = (int) ((systemTime - dateTime) / (24 * 3600 * 1000));
		return minus;
	}

	public static String getDateTrans(String befor, String after, String input) {
		try {
			SimpleDateFormat befroeFormater = new SimpleDateFormat(befor, Locale.CHINESE);
			Date date = befroeFormater.parse(input);
			SimpleDateFormat afterFormat = new SimpleDateFormat(after, Locale.CHINESE);
			input = afterFormat.format(date);
		} catch (Exception e) {
		}

		// If parsing or formatting throws, the input comes back unchanged.
		return input;
	}

	public static String getStandardDate(String date) {
		try {
			if (StringUtils.isNullOrEmpty(date)) {
				date = StringUtils.getLegalString(date);
			} else {
				SimpleDateFormat formater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
				Date d = formater.parse(date);
				StringBuffer sb = new StringBuffer();

				Calendar c = Calendar.getInstance();
				c.setTime(d);

				Calendar now = Calendar.getInstance();

				long time = now.getTimeInMillis() - c.getTimeInMillis();

				// Example for a time 90,000 ms ago: seconds is 90, mins is ceil(1.5) = 2, and
				// hours and days are both 1. Only the minutes branch passes, so the label reads 2
				// minutes followed by the "ago" suffix.
				long seconds = (long) Math.ceil(time / 1000);
				long mins = (long) Math.ceil((time / 60) / 1000.0f);
				long hours = (long) Math.ceil(((time / 60) / 60) / 1000.0f);
				long days = (long) Math.ceil((((time / 24) / 60) / 60) / 1000.0f);

				if (days - 1 > 0) {
					sb.append(days + "天");
				} else if (hours - 1 > 0) {
					if (hours >= 24) {
						sb.append("1天");
					} else {
						sb.append(hours + "小时");
					}

				} else if (mins - 1 > 0) {
					if (mins == 60) {
						sb.append("1小时");
					} else {
						sb.append(mins + "分钟");
					}

				} else if (seconds - 1 > 0) {
					if (seconds == 60) {
						sb.append("1分钟");
					} else {
						sb.append(seconds + "秒");
					}

				} else {
					sb.append("刚刚");
				}

				// Every label except the "just now" one gets the "ago" suffix.
				if (!sb.toString().equals("刚刚")) {
					sb.append("前");
				}

				date = sb.toString();
			}
		} catch (Exception ex) {
		}

		return date;
	}
}
