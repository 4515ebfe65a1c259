/*
 * Moves loyalty and benefit data between server JSON, the local tables tbl_benefits and
 * tbl_loyalty, and LoyaltyCard objects, and keeps the session badge counters. A server record goes
 * through parseLoyaltyCard, is stored with saveLoyaltyCard and is rebuilt from a cursor by
 * readLoyaltyCard. The SQL is assembled with String.format, and values are quoted through sqlText
 * or AppUtils.escapeSql. Network calls use HttpRequestTask with URLs built from a base URL setting
 * and the session biz id. Badge methods either change the shared AppState.Session.badgeCounts map
 * or ask the server to change its counter, and nothing here keeps the two in step.
 */
package com.biz;

import android.database.Cursor;

import com.app.model.AppState;
import com.app.model.LoyaltyCard;
import com.global.PaptapApplication;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoyaltyRepository {

	/**
	 * Returns null if any required key is missing: the three top-level keys always, plus all
	 * sixteen data keys when data is present. A JSONException from any of them discards the partly
	 * filled card.
	 */
	public static LoyaltyCard parseLoyaltyCard(JSONObject json){

		LoyaltyCard loyaltyCard = new LoyaltyCard();
		try{

			loyaltyCard.setRecordId(json.getString("recordID"));
			loyaltyCard.setBenefitDate(json.getString("benefit_date"));
			loyaltyCard.setBenefitType(json.getString("benefit_type"));
	  
			if(json.has("data")){

				// data is read with getString and parsed again, so its contents are taken from
				// their string form.
				JSONObject data = new JSONObject(json.getString("data"));
				
				loyaltyCard.setCardId(data.getString("card_id"));
				loyaltyCard.setImageUrl(data.getString("image"));
				loyaltyCard.setHeader(data.getString("header"));
				loyaltyCard.setDescription(data.getString("description"));
				loyaltyCard.setProgramType(data.getString("program_type"));
				loyaltyCard.setStampType(data.getString("stamp_type"));
				loyaltyCard.setStampNumber(data.getString("stamp_number"));
				loyaltyCard.setRewardType(data.getString("reward_type"));
				loyaltyCard.setRewardNumber(data.getString("reward_number"));
				loyaltyCard.setValidFrom(data.getString("valid_from"));
				loyaltyCard.setValidTo(data.getString("valid_to"));
				loyaltyCard.setDisclaimer(data.getString("disclaimer"));
				loyaltyCard.setCustomerCardId(data.getString("customer_card_id"));
				loyaltyCard.setStamps(data.getString("stamps"));
				loyaltyCard.setCustomerCardRedeemed(data.getString("customer_card_redeemed"));
				loyaltyCard.setCustomerCardCode(data.getString("customer_card_code"));
				
				// Only the first rewards_list entry is used, and its reward_type and reward_value
				// overwrite the values just read from data; an empty list keeps the data values.
				if (data.has("rewards_list")) {
					final JSONArray rewardItemsArray = data.getJSONArray("rewards_list");
					if (rewardItemsArray.length() > 0){
						final JSONObject rewardData = rewardItemsArray.getJSONObject(0);
						loyaltyCard.setCardNote(rewardData.getString("redeemed_code"));
						loyaltyCard.setProgramNote(rewardData.getString("item_type"));
						loyaltyCard.setRewardType(rewardData.getString("reward_type"));
						loyaltyCard.setRewardNumber(rewardData.getString("reward_value"));
					}	
				}
			}

		}catch(JSONException ex){
			loyaltyCard = null;
		}

		return loyaltyCard;
	}
	
	/**
	 * A missing key raises JSONException and the insert is silently skipped. Single quotes are
	 * doubled to fit the quoted literals, so it's is written as 'it''s'. With insert or replace, a
	 * row clashing on a unique key is replaced rather than raising an error.
	 */
	public static void insertBenefit(JSONObject json){
		DatabaseHelper helper = new DatabaseHelper(PaptapApplication.getAppContext());
		try {
			String sql = String.format("insert or replace into tbl_benefits (bn_id, bn_biz_id, bn_type, bn_date) values ('%s','%s','%s','%s')",
					sqlText(json.getString("recordID")), sqlText(json.getString("benefit_bizID")), json.getString("benefit_type").replace("'", "''"),
					json.getString("benefit_date").replace("'", "''"));
			
			helper.executeSql(sql);
		} catch (JSONException e) {
			// Do Nothing
		}	
	}

	/**
	 * The query string from AppUtils.buildQuery is appended right after the bizid value. The biz
	 * id is also passed as a second argument to the task, and requestId goes to the task together
	 * with the callback.
	 */
	public static void fetchPersonalZone(HttpRequestTask.JsonCallback callback, HashMap<String, String> data, int requestId){
		HttpRequestTask requestTask = new HttpRequestTask(requestId, callback, PaptapApplication.getAppContext());
		String zoneUrl = String.format("%s/api/get_personal_zone.php?bizid=%s%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), 	
				AppState.Session.appSettings.getBizId(), AppUtils.buildQuery(data));
		requestTask.execute(zoneUrl, AppState.Session.appSettings.getBizId());
	}
	
	/**
	 * Writes 21 columns from 21 values in the same order, so a new column needs a placeholder and
	 * an argument at matching positions. A null field stays null through sqlText, and
	 * String.format renders it as the text null inside the quotes. The expired flag is stored in
	 * is_selected as '1' or '0'.
	 */
	public static void saveLoyaltyCard(LoyaltyCard loyalty){
		DatabaseHelper helper = new DatabaseHelper(PaptapApplication.getAppContext());
		String sql = String.format("insert or replace into tbl_loyalty (lo_card_id, lo_biz_id,lo_image, lo_header, lo_description, lo_program_type, lo_stamp_type, lo_stamp_number, lo_reward_type, "
				+ "lo_reward_number, lo_valid_from, lo_valid_to, lo_disclaimer, lo_customer_card_id, lo_stamps,lo_bn_id,lo_customer_card_redeemed,lo_customer_card_code,"
				+ "redeemed_code,type_item,is_selected)"
				+ " values ('%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')"
				, sqlText(loyalty.getCardId()), sqlText(AppState.Session.appSettings.getBizId()), sqlText(loyalty.getImageUrl()), AppUtils.escapeSql(loyalty.getHeader()), 
				AppUtils.escapeSql(loyalty.getDescription()), AppUtils.escapeSql(loyalty.getProgramType()), 
				AppUtils.escapeSql(loyalty.getStampType()), sqlText(loyalty.getStampNumber()), AppUtils.escapeSql(loyalty.getRewardType()),
				sqlText(loyalty.getRewardNumber()), sqlText(loyalty.getValidFrom()), sqlText(loyalty.getValidTo()), AppUtils.escapeSql(loyalty.getDisclaimer()),
				sqlText(loyalty.getCustomerCardId()), sqlText(loyalty.getStamps()), sqlText(loyalty.getRecordId()),
				sqlText(loyalty.getCustomerCardRedeemed()), sqlText(loyalty.getCustomerCardCode()), sqlText(loyalty.getCardNote()), sqlText(loyalty.getProgramNote()),
				(loyalty.isExpired()) ? 1 : 0);
		helper.executeSql(sql);
	}

	/**
	 * Doubles single quotes for use inside a quoted SQL literal, converting any object with
	 * toString first and keeping null as null.
	 */
	private static String sqlText(Object value) {
		return (value == null) ? null : value.toString().replace("'", "''");
	}
	
	/**
	 * Reads the current row, so the cursor must already sit on one. An is_selected value of 1
	 * restores the expired flag written by saveLoyaltyCard, while lo_bn_id and lo_biz_id are not
	 * read back.
	 */
	public static LoyaltyCard readLoyaltyCard(Cursor cursor){
		
		LoyaltyCard loyalty = new LoyaltyCard();
		loyalty.setCardId(cursor.getString(cursor.getColumnIndex("lo_card_id")));
		loyalty.setImageUrl(cursor.getString(cursor.getColumnIndex("lo_image")));
		loyalty.setHeader(cursor.getString(cursor.getColumnIndex("lo_header")));
		loyalty.setDescription(cursor.getString(cursor.getColumnIndex("lo_description")));
		loyalty.setProgramType(cursor.getString(cursor.getColumnIndex("lo_program_type")));
		loyalty.setStampType(cursor.getString(cursor.getColumnIndex("lo_stamp_type")));
		loyalty.setStampNumber(cursor.getString(cursor.getColumnIndex("lo_stamp_number")));
		loyalty.setRewardType(cursor.getString(cursor.getColumnIndex("lo_reward_type")));
		loyalty.setRewardNumber(cursor.getString(cursor.getColumnIndex("lo_reward_number")));
		loyalty.setValidFrom(cursor.getString(cursor.getColumnIndex("lo_valid_from")));
		loyalty.setValidTo(cursor.getString(cursor.getColumnIndex("lo_valid_to")));
		loyalty.setDisclaimer(cursor.getString(cursor.getColumnIndex("lo_disclaimer")));
		loyalty.setCustomerCardId(cursor.getString(cursor.getColumnIndex("lo_customer_card_id")));
		loyalty.setStamps(cursor.getString(cursor.getColumnIndex("lo_stamps")));
		loyalty.setCustomerCardRedeemed(cursor.getString(cursor.getColumnIndex("lo_customer_card_redeemed")));
		loyalty.setCustomerCardCode(cursor.getString(cursor.getColumnIndex("lo_customer_card_code")));
		loyalty.setCardNote(cursor.getString(cursor.getColumnIndex("redeemed_code")));
		loyalty.setProgramNote(cursor.getString(cursor.getColumnIndex("type_item")));
		loyalty.setExpired(cursor.getInt(cursor.getColumnIndex("is_selected")) == 1);
		
		return loyalty;
	}
	
	/**
	 * Sets lo_selected to 1 or 0 on every row with this card id; an id with no row changes
	 * nothing.
	 */
	public static void updateSelected(String loyaltyCardId, boolean isChecked){
		// The checkbox state has its own column, apart from is_selected that holds the expired flag.
		String q = String.format("UPDATE tbl_loyalty set lo_selected = %d WHERE lo_card_id='%s'",(isChecked)?1:0,sqlText(loyaltyCardId));
		DatabaseHelper dbHelper = new DatabaseHelper(PaptapApplication.getAppContext());
		dbHelper.executeSql(q);
	}
	
	/**
	 * Copies each key with its value coerced to a string. If any read fails, the exception is
	 * swallowed and the entries copied so far are returned, so a null jsonObj yields an empty map.
	 */
	public static HashMap<String, String> jsonToMap(JSONObject jsonObj)
     {
        HashMap<String, String> map = new HashMap<String, String>();
        try {
            @SuppressWarnings("unchecked") Iterator<String> keys = jsonObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, jsonObj.getString(key));
            }
        } catch (Exception e) {
            
        }
        return map;

    }
	
	/**
	 * Sums every badge except chat, parsing the stored strings, so chat 4, orders 2 and loyalty 1
	 * give 3. A null map gives 0, while a null or non-numeric value throws NumberFormatException
	 * out of this method.
	 */
	public static int getTotalBadgeCount(){
		int count = 0;
		
		if(AppState.Session.badgeCounts != null){
			Set<String> keys = AppState.Session.badgeCounts.keySet();
			
			for(String k : keys)
			if(!k.equals("chat"))
			count += Integer.valueOf(AppState.Session.badgeCounts.get(k));
		}
		return count;
	}
	
	/**
	 * Asks the server to zero the badge, with request code 637 and no callback. The badge name
	 * goes into the URL as given, and the local badgeCounts entry is not touched.
	 */
	public static void resetCustomerBadge(String badge){
		HttpRequestTask req = new HttpRequestTask(637, null, PaptapApplication.getAppContext());
		String url = String.format("%s/api/user_api.php?action=zeroCustomerBadge&badge=%s&bizid=%s", 
				AppUtils.getSetting("paptapUrl"), badge, AppState.Session.appSettings.getBizId());
		req.execute(url, AppState.Session.appSettings.getBizId());
	}
	
	/**
	 * Adds one to the session count, so "2" becomes "3". A null map, an absent badge or a
	 * non-numeric value throws inside the try and leaves the map unchanged.
	 */
	public static void incrementBadge(String badge){
		try{
			int count = Integer.valueOf(AppState.Session.badgeCounts.get(badge)) + 1;
			AppState.Session.badgeCounts.remove(badge);
			AppState.Session.badgeCounts.put(badge, ""+count);
		}catch(Exception ex){}
	}
	
	/**
	 * Server-side counterpart of decrementBadge, with the same request code 637 and no callback;
	 * the local count is not touched.
	 */
	public static void subtractBadge(String badge){
		HttpRequestTask req = new HttpRequestTask(637, null, PaptapApplication.getAppContext());
		String url = String.format("%s/api/user_api.php?action=subtractBadge&badge=%s&bizid=%s", 
				AppUtils.getSetting("paptapUrl"), badge, AppState.Session.appSettings.getBizId());
		req.execute(url, AppState.Session.appSettings.getBizId());
	}
	
	/**
	 * Subtracts one but clamps at zero, so "3" becomes "2" and "0" stays "0"; failures are
	 * swallowed as in incrementBadge.
	 */
	public static void decrementBadge(String badge){
		try{
			int count = Integer.valueOf(AppState.Session.badgeCounts.get(badge)) - 1;
			count = (count < 0)? 0 : count;
			AppState.Session.badgeCounts.remove(badge);
			AppState.Session.badgeCounts.put(badge, ""+count);
		}catch(Exception ex){}
	}
}
