/*
 * Parses one diary entry from JSON and keeps the raw string. The date is parsed into a Calendar
 * that the day, weekday and year-month getters read. getCitiesStr joins the city names without
 * repeats, and photos are appended as SimPhoto objects built from each array element.
 */
package com.telsaren.entity;

import com.telsaren.entity.photo.SimPhoto;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Diary extends PXEntity {
	private static final long serialVersionUID = 1L;
	private static String year = "年";
	private static String month = "月";
	private static String weekLabel = "星期";
	private static String cityLabel = "市";

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one: SUNDAY is 1 and SATURDAY is 7, so index 0 is
	 * Sunday.
	 */
	private final String weekStrs[] = { "日", "一", "二", "三", "四", "五", "六" };

	private String id;
	private String content;

	private String date;
	private String cities[];
	private String jsonStr;
	private String message;
	private ArrayList<SimPhoto> photos;
	/**
	 * Set only when setJson reads a "date" key. getDateNum, getDateWeek and getDateMonth read it,
	 * so call them only after a date has been parsed.
	 */
	private Calendar calendar;

	public Diary() {
		photos = new ArrayList<SimPhoto>();
	}

	@Override
	public void setJson(String json) {
		try {
			// Stored before parsing, so getJsonStr returns the input even when parsing fails.
			this.jsonStr = json;
			JSONObject jsonObj = new JSONObject(json);
			if (!jsonObj.isNull("code")) {
				setCode(jsonObj.getInt("code"));
			}
			if (!jsonObj.isNull("message")) {
				message = jsonObj.getString("message");
			}
			if (!jsonObj.isNull("id")) {
				id = jsonObj.getString("id");
			}
			if (!jsonObj.isNull("content")) {
				content = jsonObj.getString("content");
			}
			if (!jsonObj.isNull("date")) {
				date = jsonObj.getString("date");

				// "2011-10-10"
				calendar = Calendar.getInstance();
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
						"yyyy-MM-dd");
				// A date not in yyyy-MM-dd form throws ParseException, caught below. This skips
				// cityNames and photos for this entry.
				Date d = simpleDateFormat.parse(date);
				calendar.setTime(d);
			}
			if (!jsonObj.isNull("cityNames")) {
				JSONArray jsonArr = jsonObj.getJSONArray("cityNames");
				cities = new String[jsonArr.length()];
				for (int i = 0; i < jsonArr.length(); i++) {
					String cityName = jsonArr.getString(i);
					cities[i] = cityName;
				}
			}
			if (!jsonObj.isNull("photos")) {
				JSONArray jsonArr = jsonObj.getJSONArray("photos");
				for (int i = 0; i < jsonArr.length(); i++) {
					SimPhoto simPhoto = new SimPhoto();
					simPhoto.setJson(jsonArr.getString(i));
					photos.add(simPhoto);
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String[] getCities() {
		return cities;
	}

	public void setCities(String[] citys) {
		this.cities = citys;
	}

	public ArrayList<SimPhoto> getPhotos() {
		return photos;
	}

	public void setPhotos(ArrayList<SimPhoto> photos) {
		this.photos = photos;
	}

	public String getDateNum() {
		return String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
	}

	public String getDateWeek() {
		int weekInt = calendar.get(Calendar.DAY_OF_WEEK);
		// Example: a Monday gives DAY_OF_WEEK 2, so weekStrs[1] is appended to weekLabel.
		String dateWeek = weekLabel + weekStrs[weekInt - 1];
		return dateWeek;
	}

	public String getDateMonth() {
		// 年
		int dateYear = calendar.get(Calendar.YEAR);
		String dateMonth = dateYear + year;
		// Calendar.MONTH counts from 0, so one is added; October gives 10.
		int month = calendar.get(Calendar.MONTH) + 1;
		dateMonth = dateMonth + month + Diary.month;
		return dateMonth;
	}

	public String getCitiesStr() {
		StringBuffer citys = new StringBuffer();
		if (cities != null && cities.length > 0) {
			for (String city : cities) {
				update: {
					// Text from the first cityLabel onward is cut off before the duplicate check.
					if (city.indexOf(cityLabel) != -1) {
						city = city.substring(0, city.indexOf(cityLabel));
					}
					// Wrapping both the joined list and the candidate in commas matches whole
					// names only. With citys "A,B", another "B" finds ",B," and is skipped, while
					// "A" does not match inside a list holding only "AB".
					if (("," + citys + ",").indexOf("," + city + ",") != -1) {
						break update;
					} else {
						if (citys.length() == 0) {
							citys.append(city);
						} else {
							citys.append(",");
							citys.append(city);
						}
					}

				}
			}
		}
		return citys.toString();
	}

	public String getJsonStr() {
		return jsonStr;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
