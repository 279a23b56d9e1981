/*
 * Static helpers that turn server-side codes and timestamps into display text and values. Most
 * lookups share one path: the getXString methods reject an empty code, then call
 * getLocalizedJsonString. That method reads a bundled JSON array resource, uses the code as an
 * array position and returns its "zh" or "en" text based on the saved language. The class also
 * formats relative times, builds request ids, reads region coordinates from the same region table
 * and scales integers.
 */
package com.dravotec.petnfans.util;

import android.content.Context;
import android.location.Location;
import android.os.Build;

import com.dravotec.petnfans.R;
import com.dravotec.loginlibrary.utils.UserPreferences;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PetUtils {

	/**
	 * Builds a relative "time ago" label from a "yyyy-MM-dd HH:mm:ss" string that is read as GMT.
	 */
	public static String getTimeAgo(String createdStr, Context context) {
		SimpleDateFormat readableSdfAsia = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		readableSdfAsia.setTimeZone(TimeZone.getTimeZone("GMT+0"));

		SimpleDateFormat readableSdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		readableSdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		try {
			Date createdDt = readableSdf.parse(createdStr);
			// Formatting the current time and parsing it back drops the milliseconds, so both
			// times are compared at whole-second precision.
			Date currentTimeForAsia = readableSdf.parse(readableSdfAsia.format(new Date()));
			
			long currentTime = currentTimeForAsia.getTime();
			long createdTime = createdDt.getTime();

			long decreaseVal = 0;

			// Example: a gap of 90000 seconds gives 1 day, then 3600 left gives 1 hour, so the
			// "yesterday" branch is used.
			long diff = ((currentTime) - (createdTime + decreaseVal)) / 1000;
			
			// calculate difference in seconds
			// in days
			long days = diff / 86400;
			diff = diff % 86400;
			// in hours
			long hours = diff / 3600;
			diff = diff % 3600;
			// in minute
			long minutes = diff / 60;
			diff = diff % 60;
			// in second
			long seconds = diff / 60;

			// A time in the future gives a negative diff, so days, hours and minutes are all
			// negative and the result falls through to the "just" string.
			if (days != 0 && days > 0) {
				//if more than 24 hours
				
				// 24 to 47 hours
				if (days == 1 && hours >= 1) {
					//yesterday at xx:00
					Date temp = new Date();
					temp.setTime(createdDt.getTime() + decreaseVal);
					String formattedTime = "";
					if (Locale.getDefault().getLanguage().equals("en")){
						formattedTime = new SimpleDateFormat("h:mma")
						.format(temp).replace("AM", "am")
						.replace("PM", "pm");
					}else{
						formattedTime = new SimpleDateFormat("ah:mm")
						.format(temp);
					}
					
					return context.getResources().getString(
							R.string.activity_update_time_yesterday)
							+ " "
							+ formattedTime;

				} else if (days >= 2 && days <= 4) {
					//Wednesday at xx:00
					Date temp = new Date();
					temp.setTime(createdDt.getTime() + decreaseVal);
					if (Locale.getDefault().getLanguage().equals("en")){
						return new SimpleDateFormat("EEE h:mma ").format(temp);
					}else{
						return new SimpleDateFormat("EEE ah:mm").format(temp);
					}
				} else if (days >= 5) {
					//May 24 at xx:00
					Date temp = new Date();
					temp.setTime(createdDt.getTime() + decreaseVal);
					if (Locale.getDefault().getLanguage().equals("en")){

						// AM and PM are lowercased only on this English path; the non-English
						// pattern keeps the marker that SimpleDateFormat produces.
						return new SimpleDateFormat("MMM dd 'at' h:mma")
								.format(temp).replace("AM", "am")
								.replace("PM", "pm");	
					}else{
						return new SimpleDateFormat("MMM" + "dd" + "'"
								+ context.getResources().getString(R.string.activity_update_time_day_string) + "'"	+ " " + "ah:mm").format(temp);
						
					}
					
				}else{
					return "" + days + " " + context.getResources().getString(R.string.activity_update_time_day);
				}
				
				
			} else {
				// If within 24 hours

				if (hours != 0 && hours > 0) {
					// xx hours ago
					return "" + hours + " "
							+ context.getResources().getString(R.string.activity_update_time_hour);
				} else {
					// If within hour

					if (minutes != 0 && minutes > 0) {
						// xx minutes ago
						return "" + minutes + " "
								+ context.getResources().getString(R.string.activity_update_time_minute);
					} else {
						if (seconds != 0 && seconds > 0) {
							return context.getResources().getString(
									R.string.common_just);
						} else {
							return context.getResources().getString(
									R.string.common_just);
						}
					}
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
			return context.getResources().getString(R.string.common_just);
		}
	}

	/**
	 * True on API level 17 and above.
	 */
	public static boolean isAtLeastJellyBeanMr1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
	}

	/**
	 * The whole raw resource is read as UTF-8 and the lines are joined without newlines. A read
	 * error becomes a RuntimeException, while malformed JSON makes this return null.
	 */
	public static JSONArray readRawJsonArray(Context c, int id) {
		InputStream inputStream = c.getResources().openRawResource(id);

		String jsonString = "";
		try {
			BufferedReader in = new BufferedReader(
					new InputStreamReader(inputStream, "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				jsonString += line;
			}
			in.close();
		} catch (java.io.IOException e) {
			System.out.println("Error reading file");
			throw new RuntimeException("Error reading file : " + e.getMessage(), e);
		}
		
		JSONArray jsonArr = null;
		try {
			jsonArr = new JSONArray(jsonString);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonArr;
	}

	public static String getRegionStringByIndex(Context c, String regionInt) {
		if (regionInt == null || regionInt.isEmpty()) {
			Logger.w("getRegionStringByIndex", "null");
			return "";
		}

		// Code "201" has no row in the region table and gets a hard-coded label instead.
		if (regionInt.equals("201")) {
			if (UserPreferences.getLanguage(c).equals("zh")) {
				return "網上商店";
			}else{
				return "Online Shop";
			}
		}
		return getLocalizedJsonString(c, regionInt, R.raw.action_region_json);
	}

	public static String getFoodString(Context c, String foodInt,
			String petTypeInt) {

		if (foodInt == null || foodInt.isEmpty()) {
			return c.getResources().getString(
					(R.string.activity_petmanagement_food));
		}

		// Pet type "0" selects the cat table; any other value selects the dog table.
		if (petTypeInt.equals("0")) {
			return getLocalizedJsonString(c, foodInt, R.raw.action_cat_food_json);
		}
		return getLocalizedJsonString(c,foodInt, R.raw.action_dog_food_json);

	}

	public static String getGameString(Context c, String gameInt) {

		if (gameInt == null || gameInt.isEmpty()) {
			return c.getResources().getString(
					(R.string.activity_petmanagement_game));
		}

		return getLocalizedJsonString(c, gameInt, R.raw.action_game_json);

	}


	public static String getToyString(Context c, String toyInt) {

		if (toyInt == null || toyInt.isEmpty()) {
			Logger.w("getRegionStringByIndex", "null");
			return c.getResources().getString(
					(R.string.activity_petmanagement_toy));
		}
		
		return getLocalizedJsonString(c, toyInt, R.raw.action_toy_json);

	}
	
	public static String getBreedString(Context c, String breedInt,
			String petTypeInt) {

		if (breedInt == null || breedInt.isEmpty()) {
			Logger.w("getRegionStringByIndex", "null");
			return c.getResources().getString(
					(R.string.activity_petmanagement_breed));
		}
		
		if (petTypeInt.equals("0")) {
			return getLocalizedJsonString(c, breedInt, R.raw.action_cat_breed_json);
		}
		
		return getLocalizedJsonString(c,breedInt, R.raw.action_dog_breed_json);

	}
	
	/**
	 * The resource is read and parsed again on every call. The index is trimmed and parsed as a
	 * zero-based array position. A non-numeric code, an out-of-range position or a missing
	 * language key all return the shop_no_location_error string instead of throwing.
	 */
	private static String getLocalizedJsonString(Context c, String index, int rawId) {
		JSONArray jsonArray = readRawJsonArray(c, rawId);
		
		try {
			JSONObject obj = jsonArray.getJSONObject(Integer.parseInt(index
					.trim()));
			// Any language other than "zh" falls back to the "en" entry.
			if (UserPreferences.getLanguage(c).equals("zh")) {
				return obj.getString("zh");
			} else {
				return obj.getString("en");
			}

		} catch (NumberFormatException e) {
			e.printStackTrace();
			return c.getString(R.string.shop_no_location_error);
		} catch (JSONException e) {
			e.printStackTrace();
			return c.getString(R.string.shop_no_location_error);
		}
	}

	public static String getPetSexStringByIndex(Context c, String petSexInt) {
		if (petSexInt == null || petSexInt.isEmpty()) {
			Logger.w("getPetSexStringByIndex", "null");
			return "";
		}
		
		return getLocalizedJsonString(c, petSexInt, R.raw.action_pet_sex_json);
	}
	
	public static String getPetTypeStringByIndex (Context c, String petTypeInt) {
		if (petTypeInt == null || petTypeInt.isEmpty()) {
			Logger.w("getPetTypeStringByIndex", "null");
			return "";
		}
		

		return getLocalizedJsonString(c, petTypeInt, R.raw.action_pet_type_json);
	}
	
	
	public static String getShopTypeStringByIndex(Context c, String shopTypeInt){
		if (shopTypeInt == null || shopTypeInt.isEmpty()) {
			Logger.w("getShopTypeStringByIndex", "null");
			return "";
		}
		
		return getLocalizedJsonString(c, shopTypeInt, R.raw.action_services_json);
	}
	
	/**
	 * nextInt(max) gives 0 to 89999999, so the prefix is always an 8-digit number from 10000000 to
	 * 99999999. The 14-digit local timestamp follows it, so the id is 22 characters long.
	 */
	public static String generateRequestId() {

		Random random = new Random();
		int min = 10000000;
		int max = 90000000;

		return "" + (min + random.nextInt(max))
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
	
	public static Location getCurrentLocation(Context c) {

		return null;
	}

	/**
	 * The index is used directly as a position in the region table. Coordinates are stored as
	 * strings under "lat" and "lng". A missing row or key returns null.
	 */
	public static Location getRegionLocation(int index, Context c) {
		
		Location loc = new Location("1");
		JSONArray jsonArray = readRawJsonArray(c,
				R.raw.action_region_json);
		
		JSONObject obj = null;
		try {
			obj = jsonArray.getJSONObject(index);
			loc.setLatitude(Double.parseDouble(obj.getString("lat")));
			loc.setLongitude(Double.parseDouble(obj.getString("lng")));
			
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		return loc;
	}
	
	public static int scaleValue(int value, int maxValue,int maxScale) {
		
		// The ratio is computed in double and then truncated, so scaleValue(3, 4, 100) returns 75.
		// With maxValue 0, a positive value gives Integer.MAX_VALUE and a zero value gives 0.
		return (int) ((((double)value)/maxValue)*maxScale);
	}
	

}
