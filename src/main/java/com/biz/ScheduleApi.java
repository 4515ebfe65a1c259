/*
 * Builds the network requests for meetings, class bookings, staff and booking services, turns the
 * JSON replies into the app's shared model classes, and records booked meetings and class dates in
 * the local tbl_events table and the device calendar. Model fields are reused under other
 * meanings: a Voucher carries a meeting, a Form a class, a FormField one class date, a StoreInfo
 * an employee and a WidgetSettings a service, and start and end timestamps are kept as strings in
 * category/status or title/subtitle. Static methods report to the delegate passed in, tagged by a
 * fixed request ID. Instance methods need the two-argument constructor and pass this as delegate,
 * and getJSON forwards each reply to the stored Callback under the same ID.
 */
package com.biz;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.view.ViewGroup;

import com.app.model.Form;
import com.app.model.FormField;
import com.app.model.KeyValue;
import com.app.model.Merchant;
import com.app.model.AppState.Session;
import com.app.model.StoreInfo;
import com.app.model.Voucher;
import com.app.model.WidgetSettings;
import com.lormeDex.MyApp;
import com.jaltaTix.BizActivity;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleApi implements HttpRequestTask.JsonCallback{

	/**
	 * Posts a booked meeting to the set_meeting endpoint under request ID 621, and the reply goes
	 * to delegate rather than to this class. The Voucher must use the meeting layout filled by
	 * queryMeetings and parseMeeting: endDate is the employee ID, imageUrl the meeting type ID,
	 * barcode the type name, category and status the start and end timestamps, and minSpend and
	 * maxUses the payment source and its ID. Any exception while building or starting the request
	 * is printed and dropped, and the delegate then gets no call.
	 */
	public static void saveMeeting(Voucher meeting, String notes, HttpRequestTask.JsonCallback delegate){
		// Joins start and end with a comma and splits again to get a pair: category 1000 and
		// status 4600 give "1000,4600", so d[0] is 1000 and d[1] is 4600. This holds only while
		// neither value contains a comma. An empty end value leaves a one-element array, because
		// split drops trailing empty strings, and reading d[1] then throws.
		String[] d=String.format("%s,%s", meeting.getCategory(), meeting.getStatus()).split(",");
		try {
			JSONObject param=new JSONObject();
			param.put("bizid", Session.appSettings.getBizId());
			param.put("custid", AppGlobals.Device.deviceId);
			param.put("emp_id", meeting.getEndDate());
            param.put("meet_type",meeting.getImageUrl());
            param.put("meet_name",meeting.getBarcode());
            param.put("start_time",d[0]);
            param.put("end_time",d[1]);
            param.put("custom_text",notes);
            param.put("payment_source_id",meeting.getMaxUses());
            param.put("payment_source",meeting.getMinSpend());
            // The whole parameter set is flattened by AppUtils.jsonToParams and passed as the
            // third execute argument, the same slot the save methods use for their data= body.
            String signature=AppUtils.jsonToParams(param,true);
			HttpRequestTask task=new HttpRequestTask(621,delegate,PaptapApplication.getAppContext());
			// The URL is the configured base URL plus the endpoint, and the business ID follows as
			// the second argument, as in most requests here.
			task.execute(new String[]{String.format("%s/api/set_meeting.php",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext())),Session.appSettings.getBizId(),signature});
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    /**
     * Asks the admin endpoint to toggle a class date's visibility under request ID 73. c_date uses
     * the parseClassDates layout: getName is the class ID and getKey the date ID, and isEnabled is
     * sent as visible=1 or 0. Unlike the other calls, this one reads the base URL with the
     * one-argument getSetting.
     */
    public static void setDateVisible(HttpRequestTask.JsonCallback delegate, FormField c_date, String bizid){
        HttpRequestTask task=new HttpRequestTask(73, delegate, PaptapApplication.getAppContext());
        task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&class_id=%s&visible=%d&id=%s", AppUtils.getSetting("paptapUrl"),"toggleDateVisible",bizid,c_date.getName(),c_date.isEnabled()?1:0,c_date.getKey()),bizid});
    }
	/**
	 * Receives the results that getJSON forwards: the request ID, then the raw reply string, the
	 * parsed meeting list for 622, or the no-internet message under ID 0 from the two save
	 * methods.
	 */
	public interface Callback {
		void onResult(int requestId, Object response);
	}
	/**
	 * Set only by the two-argument constructor. getJSON and the save methods report through it.
	 */
	private Callback callback;
	/**
	 * Supplies the business ID through a cast to MyApp, and serves as the target for toasts and
	 * progress dialogs. getJSON also tries it as a BizActivity to dismiss progress.
	 */
	private Activity activity;
	/**
	 * Leaves activity and callback null, so only the static helpers are usable. Instance methods
	 * that read activity need the other constructor.
	 */
	public ScheduleApi() {
		
	}
	/**
	 * Binds the screen and the result listener used by the instance methods and by getJSON.
	 */
	public ScheduleApi(Activity activity, Callback callBack) {
		this.callback=callBack;
		this.activity=activity;
	}
	/*meeting schedule*/
	
	public static void addMeetingToCalendar(ContentResolver cr,Voucher m,String notes) {
		// Writes a meeting into the device calendar by picking a calendar, building the event row,
		// inserting it and adding a reminder. The Voucher uses the meeting layout, and the same
		// comma split as saveMeeting takes the start and end in epoch seconds from category and
		// status. Nothing is written when the provider returns no calendars.
		String[] d=String.format("%s,%s", m.getCategory(), m.getStatus()).split(",");
		// Seconds become milliseconds before AppUtils.toDeviceTime, so 1000 becomes 1000000.
		// Long.parseLong throws on a non-numeric value, and nothing here catches it.
		Long beginVal=AppUtils.toDeviceTime(Long.parseLong(d[0])*1000);
		Long endVal=AppUtils.toDeviceTime(Long.parseLong(d[1])*1000);
		// Only the column names are used, to look up indexes. The query below passes a null
		// projection and so returns all columns.
		String[] calendarsIdProjection = new String[] {
		  	CalendarContract.Calendars._ID, // 0
		    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, // 1
		    CalendarContract.Calendars.OWNER_ACCOUNT, // 2
		    CalendarContract.Calendars.ACCOUNT_NAME, // 3
		};
	
		
		Cursor cursor = cr.query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
		
		// A null or empty cursor skips the whole insert, so no event is created.
		if (cursor != null && cursor.getCount()>0) {
		    // Zero marks that no calendar has matched yet, so only the first match is kept.
		    int calId=0;
		    if(cursor.moveToFirst()){
		    	final int IDINDEX=cursor.getColumnIndex(calendarsIdProjection[0]);
		    	final int OWNERINDEX=cursor.getColumnIndex(calendarsIdProjection[2]);
		    	final int ACCOUNTINDEX=cursor.getColumnIndex(calendarsIdProjection[3]);
		        do {
		        	String _id = cursor.getString(IDINDEX);
		        	String owner=cursor.getString(OWNERINDEX);
		        	String account=cursor.getString(ACCOUNTINDEX);

		        	// the first calendar owned by its own account is used
		        	if(calId==0 && owner!=null && account!=null){
		        		// Reached only when both values are non-null, so a calendar with a missing
		        		// owner or account is never chosen.
		        		if(owner.equals(account)){
		        			calId=Integer.parseInt(_id);
		        		}
		        	}

		        } while (cursor.moveToNext());
		        // Closed only after the loop has read every row.
		        cursor.close();
		    }
		    final Calendar cal = Calendar.getInstance();
		    // With no matching calendar, the event goes to calendar ID 1.
		    if(calId==0)
		    	calId=1;
		    
			ContentValues values = new ContentValues();
			// Null notes become empty so the description never shows the word null.
			if(notes==null)
				notes="";
			values.put(Events.DTSTART, beginVal);
			values.put(Events.DTEND, endVal);
			values.put(Events.TITLE, m.getBarcode());
			// The description is the employee name (terms in the meeting layout), a newline, then
			// the notes.
			values.put(Events.DESCRIPTION, String.format("%s\n%s", m.getTerms(),notes));
			values.put(Events.CALENDAR_ID, calId);
			values.put(Events.HAS_ALARM, 1);
			// Uses the time zone ID of the device default, taken from Calendar.getInstance.
			values.put(Events.EVENT_TIMEZONE, cal.getTimeZone().getID());
			try{
				// Without calendar write permission the insert throws SecurityException, which is
				// swallowed, so the meeting is silently not added.
				Uri uri = cr.insert(Events.CONTENT_URI, values);
				if(uri!=null){
				     // The new event's ID is the last segment of the returned URI. It is passed
				     // with 15 to AppUtils.addEventReminder, and HAS_ALARM above marks the event
				     // as having one.
				     long eventID = Long.parseLong(uri.getLastPathSegment());	
				     AppUtils.addEventReminder(cr,eventID,15);
				}
				}catch(SecurityException m_se){
					/*no access to calendar*/
				}

		}
	}

	/**
	 * Saves a just-booked meeting into tbl_events with SQLite insert or replace, so a row that
	 * clashes on a unique key is overwritten. meet_id comes from the server reply's meeting_id,
	 * meet_secondary_id is always 0 and the customer name is empty. The other columns follow the
	 * meeting layout, with IDs passed through sqlValue and text through sqlText.
	 */
	public static void storeMeetingEvent(HashMap<String, Object> result,Voucher m){

		// Same comma split as saveMeeting: d[0] is the start and d[1] the end.
		String[] d=String.format("%s,%s", m.getCategory(), m.getStatus()).split(",");
		new DatabaseHelper(PaptapApplication.getAppContext()).executeSql(String.format("insert or replace into tbl_events (meet_id,meet_secondary_id, meet_biz_id, meet_emp_id , meet_emp_name , meet_type_id , meet_type_name , meet_start_timestamp , meet_end_timestamp, meet_cust_name,meet_device_meeting_id,meet_payment_source,meet_payment_source_id) values (%s,0,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)",
				sqlValue(result.get("meeting_id")) , sqlValue(Session.appSettings.getBizId()),sqlValue(m.getEndDate()),sqlText(m.getTerms()),sqlValue(m.getImageUrl()),sqlText(m.getBarcode()), sqlText(d[0]), sqlText(d[1]),  sqlText(""),sqlText(m.getValue()),sqlText(m.getMinSpend()),sqlText(m.getMaxUses())));

	}

	/**
	 * Renders a value as an SQL literal: null gives NULL, a decimal number stays bare, and
	 * anything else is quoted and escaped. For example, 42 gives 42 and -3.5 gives -3.5, while 1e5
	 * or 7a give quoted strings.
	 */
	private static String sqlValue(Object value){
		if(value==null)
			return "NULL";
		String s=String.valueOf(value);
		// Only plain decimal notation counts as a number, so leading plus signs, exponents and
		// spaces fall through to quoting.
		if(s.matches("-?\\d+(\\.\\d+)?"))
			return s;
		return DatabaseUtils.sqlEscapeString(s);
	}

	/**
	 * Always quotes. A null value becomes the quoted text null rather than SQL NULL, because
	 * String.valueOf turns a null object into that word.
	 */
	private static String sqlText(Object value){
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

    /**
     * Same as queryMeetings(false): meetings of this business that start now or later.
     */
    public static ArrayList<Voucher> loadUpcomingMeetings(){

        return queryMeetings(false);
    }
    /**
     * Reads this business's meetings from tbl_events into Vouchers in the meeting layout, earliest
     * start first. With one_day false, only rows whose start is at or after
     * AppUtils.currentTimestamp are kept. With one_day true there is no time filter and at most
     * five rows come back.
     */
    public static ArrayList<Voucher> queryMeetings(boolean one_day){
        ArrayList<Voucher> m_data=new ArrayList<Voucher>();
        DatabaseHelper db=new DatabaseHelper(PaptapApplication.getAppContext());
        Long my_time=AppUtils.currentTimestamp();
        String query=String.format("SELECT * FROM tbl_events where meet_biz_id=%s and meet_start_timestamp >= %s order by meet_start_timestamp",Session.appSettings.getBizId(),my_time);
        if(one_day)
            query=String.format("SELECT * FROM tbl_events where meet_biz_id=%s order by meet_start_timestamp limit 5",Session.appSettings.getBizId());
        Cursor c=db.rawQuery(query);

        // Column indexes are resolved once before the loop rather than on every row.
        final int IDX_MEET_ID = c.getColumnIndex("meet_id");
        final int IDX_MEET_SECONDARY_ID = c.getColumnIndex("meet_secondary_id");
        final int IDX_MEET_EMP_ID = c.getColumnIndex("meet_emp_id");
        final int IDX_MEET_EMP_NAME = c.getColumnIndex("meet_emp_name");
        final int IDX_MEET_TYPE_ID = c.getColumnIndex("meet_type_id");
        final int IDX_MEET_TYPE_NAME = c.getColumnIndex("meet_type_name");
        final int IDX_MEET_START_TIMESTAMP = c.getColumnIndex("meet_start_timestamp");
        final int IDX_MEET_END_TIMESTAMP = c.getColumnIndex("meet_end_timestamp");
        final int IDX_MEET_CUST_NAME = c.getColumnIndex("meet_cust_name");
        final int IDX_MEET_EMP_PIC = c.getColumnIndex("meet_emp_pic");
        final int IDX_MEET_DEVICE_MEET_ID = c.getColumnIndex("meet_device_meeting_id");
        final int IDX_MEET_PAYMENT_SOURCE = c.getColumnIndex("meet_payment_source");
        final int IDX_MEET_PAYMENT_SOURCE_ID = c.getColumnIndex("meet_payment_source_id");

        // An empty result gives an empty list, never null.
        if(c.getCount()>0){
            for(c.moveToFirst();!c.isAfterLast();c.moveToNext()){
                Voucher meeting=new Voucher();

                // Same mapping as parseMeeting, so local and server meetings can be handled alike.
                // offerTitle is meet_id, endDate the employee ID, terms the employee name,
                // imageUrl and barcode the type ID and name, category and status the timestamps,
                // value the device meeting ID, and minSpend and maxUses the payment source and its
                // ID.
                meeting.setOfferTitle(c.getString(IDX_MEET_ID));
                meeting.setOfferDescription(c.getString(IDX_MEET_SECONDARY_ID));
                meeting.setEndDate(c.getString(IDX_MEET_EMP_ID));
                meeting.setTerms(c.getString(IDX_MEET_EMP_NAME));
                meeting.setImageUrl(c.getString(IDX_MEET_TYPE_ID));
                meeting.setBarcode(c.getString(IDX_MEET_TYPE_NAME));
                meeting.setCategory(c.getString(IDX_MEET_START_TIMESTAMP));
                meeting.setStatus(c.getString(IDX_MEET_END_TIMESTAMP));
                meeting.setOfferId(c.getString(IDX_MEET_CUST_NAME));
                meeting.setCode(c.getString(IDX_MEET_EMP_PIC));
                meeting.setValue(c.getString(IDX_MEET_DEVICE_MEET_ID));
                meeting.setMinSpend(c.getString(IDX_MEET_PAYMENT_SOURCE));
                meeting.setMaxUses(c.getString(IDX_MEET_PAYMENT_SOURCE_ID));
                m_data.add(meeting);
            }
        }
        return m_data;
    }

	/**
	 * Parses each array element with parseMeeting. An element that is not a JSONObject is skipped,
	 * while a malformed object still yields a partly filled Voucher, because parseMeeting catches
	 * its own errors.
	 */
	public static ArrayList<Voucher> parseMeetings(JSONArray meetings){
		ArrayList<Voucher> m_data=new ArrayList<Voucher>();
		for(int i=0;i<meetings.length();i++){
			try {
				JSONObject meeting=(JSONObject)meetings.get(i);
				Voucher meeting_data=parseMeeting(meeting);
				m_data.add(meeting_data);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return m_data;
	}
	/**
	 * Fills a Voucher in the meeting layout from one server meeting object. meet_id,
	 * meet_secondary_id, meet_cust_name and meet_price are optional, and the other keys are
	 * required. The first missing key throws, is printed, and leaves every later field unset.
	 * meet_price must parse as a float, so "12.5" gives 12.5, and a non-numeric price is caught
	 * the same way.
	 */
	public static Voucher parseMeeting(JSONObject meeting){
		Voucher meeting_data=new Voucher();
		try {
			if(meeting.has("meet_id"))
                meeting_data.setOfferTitle(meeting.getString("meet_id"));
            if(meeting.has("meet_secondary_id"))
                meeting_data.setOfferDescription(meeting.getString("meet_secondary_id"));
            // From here the keys are read with getString, which throws JSONException when the key
            // is absent.
            meeting_data.setEndDate(meeting.getString("meet_emp_id"));
            meeting_data.setTerms(meeting.getString("meet_emp_name"));
            meeting_data.setImageUrl(meeting.getString("meet_type_id"));
            meeting_data.setBarcode(meeting.getString("meet_type_name"));
            meeting_data.setCategory(meeting.getString("meet_start_timestamp"));
            meeting_data.setStatus(meeting.getString("meet_end_timestamp"));
            if(meeting.has("meet_cust_name"))
                meeting_data.setOfferId(meeting.getString("meet_cust_name"));
			if(meeting.has("meet_price"))
				meeting_data.setDiscount(Float.valueOf(meeting.getString("meet_price")));
            meeting_data.setCode(meeting.getString("meet_emp_pic"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meeting_data;
	}
	/**
	 * Writes a booked class date into the same tbl_events table as meetings, so it appears in
	 * queryMeetings alongside them. The FormField uses the parseClassDates layout: getName is the
	 * class ID, getInputType the employee ID, getFormat the employee name, getSource the service
	 * ID, getType the class name, and getTitle and getSubtitle the start and end timestamps.
	 * getHint, getDefaultValue and getPattern fill the device meeting ID and payment source
	 * columns.
	 */
	public static void storeClassDateEvent(FormField c_date){
		// Same comma split as the meeting methods, applied to title and subtitle.
		String[] d=String.format("%s,%s", c_date.getTitle(), c_date.getSubtitle()).split(",");	
		new DatabaseHelper(PaptapApplication.getAppContext()).executeSql(String.format("insert or replace into tbl_events (meet_id,meet_secondary_id, meet_biz_id, meet_emp_id , meet_emp_name , meet_type_id , meet_type_name , meet_start_timestamp , meet_end_timestamp, meet_cust_name,meet_device_meeting_id,meet_payment_source,meet_payment_source_id) values (%s,0,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s)",
				sqlValue(c_date.getName()) , sqlValue(Session.appSettings.getBizId()),sqlValue(c_date.getInputType()),sqlText(c_date.getFormat()),sqlValue(c_date.getSource()),
				sqlText(c_date.getType()), sqlText(d[0]), sqlText(d[1]),  sqlText(""),sqlText(c_date.getHint()),sqlText(c_date.getDefaultValue()),sqlText(c_date.getPattern())));
	}

	/**
	 * Requests the meeting list for an employee and meeting type from a start point, tagged 622.
	 * When this instance is the delegate, getJSON parses the reply into Vouchers. The arguments go
	 * into the URL as given.
	 */
	public static void fetchMeetings(String empId,String typeId, String fromDate, HttpRequestTask.JsonCallback delegate){

		try {
            Calendar mCalendar=Calendar.getInstance();
            TimeZone mTimeZone=mCalendar.getTimeZone();
            // The offset from UTC at the current moment, daylight saving included, is converted
            // from milliseconds to seconds. A zone two hours ahead gives 7200000 ms, which is sent
            // as offset=7200.
            int mGMTOffset=mTimeZone.getOffset(mCalendar.getTimeInMillis());
            mGMTOffset=mGMTOffset/1000;
			HttpRequestTask task=new HttpRequestTask(622,delegate,PaptapApplication.getAppContext());
			task.execute(new String[]{String.format("%s/api/get_meetings_list.php?bizid=%s&emp_id=%s&meet_type=%s&date_from=%s&offset=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),Session.appSettings.getBizId(),empId,typeId,fromDate,mGMTOffset),Session.appSettings.getBizId()});
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	/**
	 * Asks for the employees who offer a meeting type, tagged 618. parseEmployees reads the reply.
	 */
	public static void fetchEmployees(String typeId, HttpRequestTask.JsonCallback delegate){
		
		
		HttpRequestTask task=new HttpRequestTask(618,delegate,PaptapApplication.getAppContext());
		task.execute(new String[]{String.format("%s/api/get_employees.php?bizid=%s&meet_type=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),Session.appSettings.getBizId(),typeId),Session.appSettings.getBizId()});
		
	}
	
	/**
	 * Asks for the meeting types an employee offers, tagged 619. parseMeetTypes reads the reply.
	 */
	public static void fetchMeetTypes(String empId, HttpRequestTask.JsonCallback delegate){
		
		
		HttpRequestTask task=new HttpRequestTask(619,delegate,PaptapApplication.getAppContext());
		task.execute(new String[]{String.format("%s/api/get_meet_types.php?bizid=%s&emp_id=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),Session.appSettings.getBizId(),empId),Session.appSettings.getBizId()});
		
	}
	/**
	 * Reads the rows array into StoreInfo entries: capacity holds emp_id, title emp_name and
	 * address the picture URL. A missing key stops the loop silently and returns the employees
	 * read so far, and a missing rows array gives an empty list.
	 */
	public static ArrayList<StoreInfo> parseEmployees(JSONObject employees){
		ArrayList<StoreInfo> m_data=new ArrayList<StoreInfo>();
		try {
			JSONArray new_data=employees.getJSONArray("rows");
			for(int i=0;i<new_data.length();i++){
					JSONObject employee=(JSONObject)new_data.get(i);
					StoreInfo employee_data=new StoreInfo();
					/*employee id, employee name, employee thumb*/

                    employee_data.setCapacity(employee.getString("emp_id"));
                    employee_data.setTitle(employee.getString("emp_name"));
                    // Rewrites one fixed path segment of the picture URL to its -thumbs variant,
                    // so the address points at another folder. A URL without that segment is kept
                    // unchanged.
                    employee_data.setAddress(employee.getString("emp_pic").replace("/paptap/","/paptap-thumbs/"));

					m_data.add(employee_data);
			}
			
		} catch (JSONException e) {
			
		}
		return m_data;
	}
	/**
	 * Reads the rows array into KeyValue pairs where value holds type_id and key holds type_name.
	 * An error ends the loop and returns what was read so far.
	 */
	public static ArrayList<KeyValue> parseMeetTypes(JSONObject employees){
		ArrayList<KeyValue> m_data=new ArrayList<KeyValue>();
		try {
			JSONArray new_data=employees.getJSONArray("rows");
			for(int i=0;i<new_data.length();i++){
					JSONObject employee=(JSONObject)new_data.get(i);
					KeyValue employee_data=new KeyValue();
					/*meeting type id,type name*/
                    employee_data.setValue(employee.getString("type_id"));
					employee_data.setKey(employee.getString("type_name"));

					m_data.add(employee_data);
			}
			
		} catch (JSONException e) {
			
		}
		return m_data;
	}
	/*classes*/
	public static void fetchClasses(HttpRequestTask.JsonCallback delegate){
		
		// Requests the class list from the user class endpoint, tagged 624. loadClasses uses the
		// same ID for the admin list, so a shared delegate cannot tell the two apart by ID alone.
		HttpRequestTask task=new HttpRequestTask(624,delegate,PaptapApplication.getAppContext());
		task.execute(new String[]{String.format("%s/api/user_class.php?action=%s&bizid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"getClasses",Session.appSettings.getBizId()),Session.appSettings.getBizId()});
		
	}
	/**
	 * Requests the dates of one class, tagged 625. getJSON does not handle 625, so the delegate
	 * passed in has to read the reply itself, for example with parseClassDates.
	 */
	public static void fetchClassDates(String classId,HttpRequestTask.JsonCallback delegate){
		
		HttpRequestTask task=new HttpRequestTask(625,delegate,PaptapApplication.getAppContext());
		task.execute(new String[]{String.format("%s/api/user_class.php?action=%s&bizid=%s&classId=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"getClassesDates",Session.appSettings.getBizId(),classId),Session.appSettings.getBizId()});
	}
	/**
	 * Parses classes without attaching staff or service lists.
	 */
	public static ArrayList<Form> parseClasses(JSONArray classes){
        return parseClassList(classes,null,null);
    }
    /**
     * Builds one Form per element through parseClass and passes the same staff and service lists
     * to every class. A non-object element ends the loop and returns the classes read so far.
     */
    public static ArrayList<Form> parseClassList(JSONArray classes, ArrayList<StoreInfo> staff,ArrayList<WidgetSettings> service){
		ArrayList<Form> m_data=new ArrayList<Form>();
		try {
			for(int i=0;i<classes.length();i++){
					JSONObject classObject=classes.getJSONObject(i);
					Form classInfo=parseClass(classObject,staff,service);
					m_data.add(classInfo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return m_data;
	}
	/**
	 * Turns a class's dates array into FormFields that also carry the class's own data, so a
	 * single date can be stored or booked through storeClassDateEvent or toMeeting. classInfo must
	 * already be filled, which is why parseClass reads the dates last. A missing required key
	 * stops the loop and returns the dates read so far.
	 */
	public static ArrayList<FormField> parseClassDates(JSONArray classDates,Form classInfo){
		    ArrayList<FormField> m_data=new ArrayList<FormField>();
            try {
                for(int i=0;i<classDates.length();i++){
                        JSONObject classDateObject=classDates.getJSONObject(i);

                        FormField classDate=new FormField();
                        /* dates id,date,time,taken slots*/
                        /*customersPics: pic*/
                        classDate.setKey(classDateObject.getString("ccd_id"));
                        // Class fields are copied into each date: format gets the employee name,
                        // unit the employee picture, inputType the employee ID and source the
                        // service ID.
                        classDate.setFormat(classInfo.getBanner());
                        classDate.setUnit(classInfo.getCaption());
                        classDate.setInputType(classInfo.getHeader());
                        classDate.setSource(classInfo.getLabel());

                        // The readable start date, start time and end time go to helpText, tooltip
                        // and imageUrl.
                        classDate.setHelpText(classDateObject.getString("start_date"));
                        classDate.setTooltip(classDateObject.getString("start_time"));
                        classDate.setImageUrl(classDateObject.getString("end_time"));

                        // name carries the class ID and type the class name, which is what
                        // storeClassDateEvent and setDateVisible read.
                        classDate.setName(classInfo.getParentId());
                        classDate.setType(classInfo.getTitle());

                        // The raw timestamps go to title and subtitle, the pair that the comma
                        // split in storeClassDateEvent reads.
                        classDate.setTitle(classDateObject.getString("start_timestamp"));
                        classDate.setSubtitle(classDateObject.getString("end_timestamp"));

                        // sortOrder holds the taken slot count and weight holds the class price.
                        classDate.setSortOrder(classDateObject.getInt("taken_slots"));
                        classDate.setWeight(classInfo.getScale());
                        // Without a visible key, the date keeps the enabled state that FormField
                        // has by default.
                        if(classDateObject.has("visible")){
                            classDate.setEnabled(classDateObject.getString("visible").equals("1"));
                        }

                        /*available slots*/
                        classDate.setMaxLength(classInfo.getItemsPerPage()-classDate.getSortOrder());

                        // Customer pictures are optional and become Merchant entries through
                        // parsePictures.
                        if(classDateObject.has("customersPics")){
                            classDate.setOptions(parsePictures(classDateObject.getJSONArray("customersPics")));
                        }
                        m_data.add(classDate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }


		return m_data;
	}
    /**
     * Fills a Form from one class object. recordID becomes parentId, class_total_positions becomes
     * itemsPerPage, based_on_service the visible flag, service_id the label, employee_id the
     * header, employee_name the banner, employee_pic the caption and service_price the scale. A
     * missing required key throws, is printed, and leaves the rest unset, dates included. Order
     * matters, because the dates are parsed only after every field they copy has been set.
     */
    public static Form parseClass(JSONObject classObject, ArrayList<StoreInfo> staff,ArrayList<WidgetSettings> service){

        Form classInfo=new Form();

        try {
                classInfo.setParentId(classObject.getString("recordID"));
                classInfo.setTitle(classObject.getString("class_name"));
                classInfo.setDescription(classObject.getString("class_description"));
                classInfo.setItemsPerPage(classObject.getInt("class_total_positions"));
                // A flag is true only for the exact string "1". Any other value, such as "true",
                // gives false.
                classInfo.setVisible(classObject.getString("based_on_service").equals("1"));
                classInfo.setLabel(classObject.getString("service_id"));
                classInfo.setStartTime(classObject.getString("class_duration"));
                classInfo.setFooter(classObject.getString("duration_units"));
                classInfo.setHeader(classObject.getString("employee_id"));
                classInfo.setBanner(classObject.getString("employee_name"));
                classInfo.setNotes(classObject.getString("employee_email"));
                classInfo.setCaption(classObject.getString("employee_pic"));
                if(classObject.has("service_price"))
                        classInfo.setScale(Float.valueOf(classObject.getString("service_price")));
                if(classObject.has("class_visible"))
                        classInfo.setLocked(classObject.getString("class_visible").equals("1"));
                if(staff!=null)
                        classInfo.setEmployees(staff);
                if(classObject.has("dates"))
                        classInfo.setFields(parseClassDates(classObject.getJSONArray("dates"), classInfo));
                // Services are attached after the dates, which do not copy them.
                if(service!=null)
                        classInfo.setActions(service);
            } catch (JSONException e) {
                    e.printStackTrace();
            }
        return classInfo;
    }
    /**
     * Puts each customersPics entry's pic value into a Merchant's town field. A bad entry ends the
     * loop and returns the pictures read so far.
     */
    public static ArrayList<Merchant> parsePictures(JSONArray classDates){
            ArrayList<Merchant>  m_data=new ArrayList<Merchant>();
            try {
                for(int i=0;i<classDates.length();i++){
                        JSONObject candidateObject=classDates.getJSONObject(i);
                        Merchant candidate=new Merchant();

                        candidate.setTown(candidateObject.getString("pic"));
                        m_data.add(candidate);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
                return m_data;
    }

	/**
	 * Sends the checkClassDates action for the class (getName) and the date (getKey). The caller
	 * chooses the request ID through test_dup, so one delegate can route the replies. Failures
	 * while starting the task are swallowed.
	 */
	public static void checkClassDates(FormField classDate, int test_dup, HttpRequestTask.JsonCallback delegate){
		
		HttpRequestTask task=new HttpRequestTask(test_dup,delegate,PaptapApplication.getAppContext());
		try {
			task.execute(new String[]{String.format("%s/api/user_class.php?action=%s&bizid=%s&classId=%s&dateId=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"checkClassDates",Session.appSettings.getBizId(),classDate.getName(),classDate.getKey()),Session.appSettings.getBizId()});
		} catch (Exception e) {
			
		}
	}
	/**
	 * Books a class date under request ID 611. The note is URL-encoded as UTF-8, and the payment
	 * source and its ID come from getDefaultValue and getPattern. A null note makes
	 * URLEncoder.encode throw, the empty catch swallows it, and no request is sent.
	 */
	public static void saveClassDates(FormField classDate, String note, HttpRequestTask.JsonCallback delegate){
		
		HttpRequestTask task=new HttpRequestTask(611,delegate,PaptapApplication.getAppContext());
		try {
			task.execute(new String[]{String.format("%s/api/user_class.php?action=%s&bizid=%s&classId=%s&dateId=%s&comments=%s&payment_source=%s&payment_source_id=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"setClassesDates",Session.appSettings.getBizId(),classDate.getName(),classDate.getKey(),URLEncoder.encode(note, "utf-8"),classDate.getDefaultValue(),classDate.getPattern()),Session.appSettings.getBizId()});
		} catch (Exception e) {
			
		}
	}
	/**
	 * Re-expresses a class-date FormField in the meeting layout so it can be passed to the meeting
	 * methods such as addMeetingToCalendar and saveMeeting. offerTitle and imageUrl both take
	 * getSource, the service ID, and code takes the employee picture from getUnit.
	 */
	public static Voucher toMeeting(FormField fp){
		Voucher m=new Voucher();
		m.setTerms(fp.getFormat());
		m.setOfferTitle(fp.getSource());
		m.setBarcode(fp.getType());
		
		m.setCategory(fp.getTitle());
		m.setStatus(fp.getSubtitle());
		
		m.setEndDate(fp.getInputType());
		m.setImageUrl(fp.getSource());
		m.setCode(fp.getUnit());
		// The class price stored as weight becomes the discount field, the slot that parseMeeting
		// uses for meet_price.
		m.setDiscount(Float.valueOf(fp.getWeight()));
		m.setMinSpend(fp.getDefaultValue());
		
		m.setMaxUses(fp.getPattern());

		m.setValue(fp.getHint());
		
		return m;
	}
	/* end meetings*/
	public void loadEmployees() {
		// Loads the business's employee list from the admin endpoint as request 300, and getJSON
		// passes the raw reply to the callback. The business ID comes from the activity cast to
		// MyApp. When the device is offline, a no-internet toast is shown instead.
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){			
			HttpRequestTask task=new HttpRequestTask(300,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"getEmployeesList",((MyApp)activity).appSettings.getBizId()),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}
	}
    /* staff and booking services */
	public void loadServices() {
		// Loads the service list as request 10, handled the same way as loadEmployees.
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){			
			HttpRequestTask task=new HttpRequestTask(10,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"getServicesList",((MyApp)activity).appSettings.getBizId()),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}

	}

	/**
	 * Deletes an employee as request 7. A progress dialog is shown first, and getJSON tries to
	 * dismiss it when any reply arrives.
	 */
	public void deleteEmployee(String employeeId) {
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){

            ((MyApp)activity).showProgressDialog("");
			HttpRequestTask task=new HttpRequestTask(7,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&employeeid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"deleteElement",((MyApp)activity).appSettings.getBizId(),employeeId),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}
	}

	/**
	 * Deletes a service as request 12, with the same progress handling as deleteEmployee. The int
	 * ID is formatted as decimal text.
	 */
	public void deleteService(int service_id) {
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){
			((MyApp)activity).showProgressDialog("");
			HttpRequestTask task=new HttpRequestTask(12,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&serviceid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"deleteService",((MyApp)activity).appSettings.getBizId(),service_id),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}
	}

	/**
	 * Sends the employee's new state as be_active under request 9, without a progress dialog.
	 */
	public void setEmployeeStatus(String employeeId, String state) {
		
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){			
			HttpRequestTask task=new HttpRequestTask(9,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&employeeid=%s&be_active=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"employeeStatus",((MyApp)activity).appSettings.getBizId(),employeeId,state),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}
	}

	/**
	 * Sends the service's new state as bmt_active under request 11.
	 */
	public void setServiceStatus(int serviceId, String state) {
		
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){			
			HttpRequestTask task=new HttpRequestTask(11,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&serviceid=%s&bmt_active=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"serviceStatus",((MyApp)activity).appSettings.getBizId(),serviceId,state),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}
	}

	/**
	 * Turns staff objects into StoreInfo: capacity is be_id, title be_name, address be_pic, city
	 * the mail, postcode the job, country the phone and allDay the be_active flag. Work hours and
	 * services go to StoreInfo's own parsers. Each element has its own try, so one bad entry is
	 * skipped and the rest still load.
	 */
	public static ArrayList<StoreInfo> parseStaff(JSONArray employees) {
		ArrayList<StoreInfo> m_data=new ArrayList<StoreInfo>();
		for(int i=0;i<employees.length();i++){
			try {
				JSONObject employee=(JSONObject)employees.get(i);

				StoreInfo next_employee=new StoreInfo();
				next_employee.setCapacity(employee.getString("be_id"));			
				next_employee.setTitle(employee.getString("be_name"));
				next_employee.setAddress(employee.getString("be_pic"));
				if(employee.has("be_mail"))
					next_employee.setCity(employee.getString("be_mail"));
				if(employee.has("be_job"))
					next_employee.setPostcode(employee.getString("be_job"));
				if(employee.has("be_phone"))
					next_employee.setCountry(employee.getString("be_phone"));
				if(employee.has("be_active"))
					next_employee.setAllDay(employee.getString("be_active").equals("1"));
				if(employee.has("work_hours"))
					next_employee.parseDayHours(employee.getJSONArray("work_hours"));
				if(employee.has("services"))
					next_employee.parseBookingTypes(employee.getJSONArray("services"));
				m_data.add(next_employee);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return m_data;
	}


	/**
	 * Turns service objects into WidgetSettings: position is bmt_id, title bmt_name, greeting the
	 * description, delay bmt_size, workingHours the duration, bubbleOffset the capacity,
	 * themeColor the color, enabled bmt_mobile_active and showAvatar bmt_active. Only bmt_id and
	 * bmt_name are required, and a bad element is skipped on its own.
	 */
	public static ArrayList<WidgetSettings> parseServices(JSONArray services) {
		//bmt_id" bmt_name" bmt_desc" bmt_size" bmt_capacity" bmt_duration" bmt_color' bmt_active' bmt_mobile_active
		ArrayList<WidgetSettings> m_data=new ArrayList<WidgetSettings>();
		for(int i=0;i<services.length();i++){
			try {
				JSONObject service=(JSONObject)services.get(i);
				WidgetSettings next_service=new WidgetSettings();
				next_service.setPosition(service.getInt("bmt_id"));
				next_service.setTitle(service.getString("bmt_name"));
				if(service.has("bmt_desc"))
					next_service.setGreeting(service.getString("bmt_desc"));
				if(service.has("bmt_size"))
					next_service.setDelay(service.getInt("bmt_size"));
				if(service.has("bmt_duration"))
					next_service.setWorkingHours(service.getString("bmt_duration"));
				if(service.has("bmt_mobile_active"))
					next_service.setEnabled(service.getString("bmt_mobile_active").equals("1"));
				if(service.has("bmt_capacity"))
					next_service.setBubbleOffset(service.getInt("bmt_capacity"));
				if(service.has("bmt_color"))
					next_service.setThemeColor(service.getString("bmt_color"));
				if(service.has("bmt_active"))
					next_service.setShowAvatar(service.getString("bmt_active").equals("1"));
				
				// A nested employee array is parsed with parseStaff and kept as the service's
				// operators.
				if(service.has("employee")){
					next_service.setOperators(parseStaff(service.getJSONArray("employee")));
				}
				m_data.add(next_service);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return m_data;

		
	}
	/**
	 * Sends an employee's service selections as request 8. Each WidgetSettings supplies its
	 * position as bmt_id and isPlaySound as checked, so one selected service with ID 4 yields the
	 * body data=[{"bmt_id":4,"checked":true}], and an empty list sends data=[]. When offline, the
	 * callback gets ID 0 with the no-internet text instead of a toast, so activity is not touched.
	 */
	public void saveEmployeeServices(String bizid, String employee_id, ArrayList<WidgetSettings> service_data) {
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){
			JSONArray m_data=new JSONArray();
			if(service_data.size()>0){
				for(int i=0;i<service_data.size();i++){
					WidgetSettings cur_service=service_data.get(i);
					JSONObject next_service=new JSONObject();
					try {
						next_service.put("bmt_id", cur_service.getPosition());
						next_service.put("checked", cur_service.isPlaySound());
						m_data.put(next_service);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
			StringBuilder sb=new StringBuilder();
			// The JSON array follows data= as the third execute argument.
			sb.append(String.format("data=%s", m_data.toString()));	
			
			HttpRequestTask task=new HttpRequestTask(8,this, PaptapApplication.getAppContext());
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&employeeid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"saveEmployeeService",bizid,employee_id),bizid,sb.toString()});
		}else{
			/*no internet*/
			if(callback!=null)
				callback.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));
		}
	}
	/**
	 * Same as saveEmployeeServices but for one service, as request 13: each StoreInfo supplies
	 * capacity as bm_id and isEnabled as checked.
	 */
	public void saveServiceEmployees(String bizid, int service_id, ArrayList<StoreInfo> employee_data) {
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){
			JSONArray m_data=new JSONArray();
			if(employee_data.size()>0){
				for(int i=0;i<employee_data.size();i++){
					StoreInfo cur_employee=employee_data.get(i);
					JSONObject next_employee=new JSONObject();
					try {
						next_employee.put("bm_id", cur_employee.getCapacity());
						next_employee.put("checked", cur_employee.isEnabled());
						m_data.put(next_employee);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
			}
			StringBuilder sb=new StringBuilder();
			sb.append(String.format("data=%s", m_data.toString()));	
			
			HttpRequestTask task=new HttpRequestTask(13,this,PaptapApplication.getAppContext());
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&serviceid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"saveServiceEmployee",bizid,service_id),bizid,sb.toString()});
		}else{
			/*no internet*/
			if(callback!=null)
				callback.onResult(0, PaptapApplication.getAppContext().getResources().getString(R.string.no_internet));
		}
	}

	/**
	 * Loads the admin class list as request 624, the same ID fetchClasses uses.
	 */
	public void loadClasses() {
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){			
			HttpRequestTask task=new HttpRequestTask(624,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"getClassesList",((MyApp)activity).appSettings.getBizId()),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}
	}

	/**
	 * Loads one class as request 616, using the bizid argument rather than the activity's business
	 * ID.
	 */
	public void loadClass(String class_id, String bizid) {
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){			
			HttpRequestTask task=new HttpRequestTask(616,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&classId=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"getSingleClass",bizid,class_id),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}
		
	}

	/**
	 * Adds or updates a class date as request 17. The date, time, class ID, duration, date ID and
	 * visible as 1 or 0 are flattened with jsonToParams and sent as the third execute argument.
	 * The request is sent without a network check, and any exception is only printed.
	 */
	public void addClassDate(String date, String time, String class_id, String duration, String dateId, boolean visible) {
		try {

			JSONObject post_data=new JSONObject();
			post_data.put("date", date);
			post_data.put("time", time);
			post_data.put("class_id", class_id);
			post_data.put("durtion", duration);
			post_data.put("id", dateId);
            post_data.put("visible", visible?1:0);
			String tempData=AppUtils.jsonToParams(post_data,true);
			
			HttpRequestTask task=new HttpRequestTask(17,this,PaptapApplication.getAppContext());
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"addClassDate",((MyApp)activity).appSettings.getBizId()),((MyApp)activity).appSettings.getBizId(),tempData});
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes a class as request 15, with a progress dialog.
	 */
	public void deleteClass(String class_id) {
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){
			((MyApp)activity).showProgressDialog("");
			HttpRequestTask task=new HttpRequestTask(15,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&classid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"deleteClass",((MyApp)activity).appSettings.getBizId(),class_id),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}
		
	}

	/**
	 * Deletes one class date as request 18, with a progress dialog.
	 */
	public void deleteDate(String date_id) {
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){
			((MyApp)activity).showProgressDialog("");
			HttpRequestTask task=new HttpRequestTask(18,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&dateid=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"deleteDate",((MyApp)activity).appSettings.getBizId(),date_id),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}
	}

	/**
	 * Sends state as tostate for the class under request 16, with a progress dialog.
	 */
	public void hideClass(String class_id, String state) {
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())){
			((MyApp)activity).showProgressDialog("");
			HttpRequestTask task=new HttpRequestTask(16,this,PaptapApplication.getAppContext());			
			task.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&classid=%s&tostate=%s",AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),"hideClass",((MyApp)activity).appSettings.getBizId(),class_id,state),null});
		}else{
			AppUtils.showToast(activity, (ViewGroup)activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
		}
		
	}
	
	/**
	 * Handles every reply sent with this instance as delegate. Progress is dismissed first inside
	 * a try, because activity may be null or not a BizActivity. Request 622 is parsed into
	 * meetings. IDs 7 to 13, 15 to 18, 300, 616 and 624 go to the callback as raw strings, skipped
	 * when callback is null, and other IDs are dropped.
	 */
	@Override
	public void getJSON(int requestID, String result) {
		try {
			((BizActivity)activity).dismissProgress();
        } catch (Exception e) {
        }

		/*	/get meetings schedule */
		if(requestID==622){

			ArrayList<Voucher> m_data=new ArrayList<Voucher>();
			// A reply of "0", in any case, means no meetings and becomes a single Voucher whose
			// endDate is the sentinel "error", so the list is not empty in that case.
			if(result.equalsIgnoreCase("0")){
				//no results
				Voucher current_m=new Voucher();
				current_m.setEndDate("error");
				m_data.add(current_m);

			}else{
				// An empty reply gives an empty list.
				if(!result.equals("")){
					try {

                        // Malformed JSON or a missing rows array is caught below and leaves the
                        // list empty.
                        JSONObject new_rows=new JSONObject(result);
						// An empty JSON object is treated like "0" and gets the same "error"
						// sentinel.
						if(new_rows.length()==0){
							Voucher current_m=new Voucher();
							current_m.setEndDate("error");
							m_data.add(current_m);
						}else{
							/*parse json objects*/
							m_data=parseMeetings(new_rows.getJSONArray("rows"));
						}


					} catch (Exception e) {

						e.printStackTrace();
					}

				}
			}

			// The parsed list is passed as the response object instead of the raw string, so
			// receivers of 622 cast it to ArrayList<Voucher>.
			callback.onResult(622,m_data);
		}

		if(requestID==300){
			
			if(callback!=null)callback.onResult(300, result);
		}
		if(requestID==10){
			
			if(callback!=null)
				callback.onResult(10, result);
		}
		if(requestID==7){
			
			if(callback!=null)
				callback.onResult(7, result);
		}
		if(requestID==12){
			
			if(callback!=null)
				callback.onResult(12, result);
		}
		if(requestID==9){
			
			if(callback!=null)
				callback.onResult(9, result);
		}
		if(requestID==11){
			
			if(callback!=null)
				callback.onResult(11, result);
		}
		if(requestID==8){
			
			if(callback!=null)
				callback.onResult(8, result);
		}
		if(requestID==13){
			
			if(callback!=null)
				callback.onResult(13, result);
		}
		if(requestID==624){
			
			if(callback!=null)
				callback.onResult(624, result);
		}
		
		if(requestID==616){
			
			if(callback!=null)
				callback.onResult(616, result);
		}
		if(requestID==15){
			
			if(callback!=null)
				callback.onResult(15, result);
		}
		if(requestID==18){
			
			if(callback!=null)
				callback.onResult(18, result);
		}
		if(requestID==16){
			
			if(callback!=null)
				callback.onResult(16, result);
		}
		if(requestID==17){
			
			if(callback!=null)
				callback.onResult(17, result);
		}
		
	}
	
}
