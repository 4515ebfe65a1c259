/*
 * Shows the bookable meeting slots for an employee, a service or both, as given in the arguments,
 * and books the slot the user taps. ScheduleApi.fetchMeetings replies through getJSON with code
 * 622, whose rows are parsed into appointments and bound to a BookingRecyclerAdapter. Picking a
 * date rewrites the date label, and that label's text watcher refetches using the new text as the
 * filter. A slot without a discount opens the details popup, whose onSetMeeting saves it; a
 * discounted slot goes through the purchase screen first and is saved from onActivityResult. The
 * save replies on getJSON with code 621, and handleBookingResponse reports the outcome and
 * navigates back, with selectedAppointment, addToCalendar and comment carrying the chosen slot
 * across these asynchronous steps.
 */
package com.jaltaTix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.BookingRecyclerAdapter;
import com.app.model.AppState;
import com.app.model.Voucher;
import com.biz.CustomerApi;
import com.biz.LoyaltyPopups;
import com.biz.OrderApi;
import com.biz.ScheduleApi;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import ui.objects.RoundedImageView;

public class AppointmentFragment extends BaseFragment implements LoyaltyPopups.DetailsListener, ScheduleApi.Callback, DatePickerDialog.OnDateSetListener, HttpRequestTask.JsonCallback
{
	/**
	 * Set together with comment when a save is sent, and read only once the booking reply reaches
	 * handleBookingResponse.
	 */
	boolean addToCalendar;
	private String empId;
	private String meetId;
	private String comment;
	private RecyclerView buttonList;
	public final String datePickerTag = "datepicker";
	boolean active = true;
	/**
	 * Label the picker was opened from; applyDate writes the chosen date into it, so it stays null
	 * until showDatePicker has run.
	 */
	private TextView dateView = null;

	/**
	 * Filter sent with every fetch: empty at first, so the fetch in onCreateView is unfiltered,
	 * then the sanitized label text after each change.
	 */
	private String filterText = "";

	private ArrayList<Voucher> appointments = new ArrayList<>();

	BookingRecyclerAdapter adapter = null;
	/**
	 * Slot being booked, kept so the booking reply can store it, add it to the calendar and remove
	 * it from the list.
	 */
	private Voucher selectedAppointment = null;

	/**
	 * The list becomes visible only when the enter animation ends; if loadAnimation throws, for
	 * example when nextAnim is 0, the list is shown at once and the default animation is used.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		try {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					buttonList.setVisibility(View.VISIBLE);
				}
			});
			return animation;
		} catch (Exception e) {
			buttonList.setVisibility(View.VISIBLE);
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle)
	{
		super.onCreateView(inflater, container, bundle);

		View v = inflater.inflate(R.layout.frame_meeting_full, container, false);
		// Fills the BaseFragment fields that its helpers and the callbacks below rely on.
		rootView = v;
		this.inflater = inflater;
		activity = (Activity) rootView.getContext();
		databaseHelper = new DatabaseHelper(getContext());
		
		setBackdropTheme(false);
		// onDetach undoes this with showListMode and openTopBar.
		showBackMode();
		closeTopBar();

		Bundle arrrgs = getArguments();
		// emp_id and meet_id must be present, as an empty string when unused, because they are
		// compared with equals below and in populateViews.
		empId = arrrgs.getString("emp_id");
		meetId = arrrgs.getString("meet_id");
		String selectedDates = arrrgs.getString("selected_dates");

		RoundedImageView appointmentPerson = (RoundedImageView) v.findViewById(R.id.appointmentPersonImage);
		TextView staffName = (TextView) v.findViewById(R.id.service_employee_name);
		TextView serviceName = (TextView) v.findViewById(R.id.serviceOnlyName);
		TextView availableTextView = (TextView) v.findViewById(R.id.availableTextView);
		final TextView gotToDateTextView = (TextView) v.findViewById(R.id.gotToDateTextView);

		availableTextView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
		gotToDateTextView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
		staffName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));

		gotToDateTextView.setText(getResources().getString(R.string.menu_label_216));
		gotToDateTextView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));

		// The label background must be a GradientDrawable for this cast; its fill takes the
		// scheme's button colour.
		GradientDrawable buttonDate = (GradientDrawable) gotToDateTextView.getBackground();
		buttonDate.setColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));

		gotToDateTextView.setOnClickListener(view -> showDatePicker(view));

		// Any change to the label, including the date written by applyDate, refetches filtered by
		// that text; without a network the change is ignored.
		gotToDateTextView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (AppUtils.isNetworkAvailable(activity)) {
					filterText = AppUtils.sanitize(s.toString()).toString();
					startFetch();
				}
			}
		});
						
		// With both ids set, the picture, employee and service are shown; with only a service, the
		// service name takes the name slot and the picture is hidden; with only an employee, the
		// service line is hidden and the name moves down 85dp.
		if(!empId.equals("") && !meetId.equals("")) {
			serviceName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));

			if(!arrrgs.getString("emp_pic").equals(""))
			{
				// The picture is scaled to a 60dp square; an empty emp_pic falls back to the
				// bundled avatar.
				int maxSize = AppUtils.dpToPx(60);
				Picasso.with(activity).load(arrrgs.getString("emp_pic")).resize(maxSize, maxSize).into(appointmentPerson);
			}
			else
			{
				appointmentPerson.setImageResource(R.drawable.avatar);
			}

			staffName.setText(arrrgs.getString("emp_name"));
			serviceName.setText(arrrgs.getString("meet_name"));
		} else if(!meetId.equals("")) {
			serviceName.setVisibility(View.GONE);
			staffName.setText(arrrgs.getString("meet_name"));
			appointmentPerson.setVisibility(View.GONE);
		} else if(!empId.equals("")){
			serviceName.setVisibility(View.GONE);
			staffName.setText(arrrgs.getString("emp_name"));


			if(!arrrgs.getString("emp_pic").equals(""))
			{
				int maxSize = AppUtils.dpToPx(60);
				Picasso.with(activity).load(arrrgs.getString("emp_pic")).resize(maxSize, maxSize).into(appointmentPerson);
			}
			else
			{
				appointmentPerson.setImageResource(R.drawable.avatar);
			}

			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) staffName.getLayoutParams();
			layoutParams.setMargins(0, AppUtils.dpToPx(85), 0, 0);
		}

		// First load; the reply arrives asynchronously on getJSON with code 622.
		ScheduleApi.fetchMeetings(empId, meetId, filterText,  this);

		buttonList = (RecyclerView) rootView.findViewById(R.id.listBtnList);
		ColorDrawable sage = new ColorDrawable(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
		buttonList.setNestedScrollingEnabled(false);
		return v;
	}

	/**
	 * Opens the picker on the date in the label, or on today when the label holds no
	 * slash-separated date yet. The parts are read in the session's order: with dateFormat "1", a
	 * first part 03 and a second part 04 give month index 2 and day 4; otherwise they give day 3
	 * and month index 3.
	 */
	private void showDatePicker(View view)
	{
		dateView = (TextView) view;
		String dateString = "";
		if(dateView.getText().toString().contains("/"))
		{
			dateString = dateView.getText().toString();
		}
		else
		{
			// Today is formatted from epoch seconds and then split below like a label date, so
			// this output must use the same slash order.
			dateString = AppUtils.formatDate(System.currentTimeMillis() / 1000L);
		}

		// These defaults are used only when dateString is empty.
		Calendar date = Calendar.getInstance();
		int year = date.get(Calendar.YEAR);
		int month = date.get(Calendar.MONTH);
		int day = date.get(Calendar.DAY_OF_MONTH);

		if(!AppUtils.isNullOrEmpty(dateString))
		{
			String[] parts = dateString.split("/");
			if (AppState.Session.appSettings.dateFormat.equals("1"))
			{
				year = Integer.parseInt(parts[2]);
				// Calendar months are zero-based, hence the minus one.
				month = Integer.parseInt(parts[0]) - 1;
				day = Integer.parseInt(parts[1]);
			}
			else
			{
				year = Integer.parseInt(parts[2]);
				month = Integer.parseInt(parts[1]) - 1;
				day = Integer.parseInt(parts[0]);
			}
		}

		DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
				AppointmentFragment.this,
				year,
				month,
				day,
				true
		);

		datePickerDialog.setVibrate(true);
		datePickerDialog.setYearRange(1930, 2028);
		datePickerDialog.show(getActivity().getSupportFragmentManager(), datePickerTag);
	}

	/**
	 * Rejects any day before today with an error toast and leaves the label unchanged. Otherwise
	 * it writes the date zero-padded in the session's order, which fires the label's watcher and
	 * so a refetch. For example, if today is day 10 of month index 5, day 9 of the same month is
	 * rejected and day 10 is accepted.
	 */
	public void applyDate(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
	{
		// The picker gives zero-based months; the label shows them one-based.
		int viewMonthOfYear = monthOfYear + 1;

		Calendar date = Calendar.getInstance();
		int currentYear = date.get(Calendar.YEAR);
		int currentMonth = date.get(Calendar.MONTH);
		int day = date.get(Calendar.DAY_OF_MONTH);

		if(((day > dayOfMonth) && monthOfYear == currentMonth && year == currentYear) || (monthOfYear < currentMonth && year == currentYear) || year < currentYear )
		{
			int layout_id = R.id.custom_toast_layout_id;
			ViewGroup container = (ViewGroup) activity.findViewById(layout_id);
			String message = activity.getResources().getString(R.string.start_date_error);
			AppUtils.showToast(activity, container, message, "error");
		}
		else
		{
			if(AppState.Session.appSettings.dateFormat.equals("1"))
			{
				// Locale.ENGLISH keeps the digits ASCII, so showDatePicker can parse them back
				// with Integer.parseInt.
				dateView.setText(String.format(Locale.ENGLISH, "%02d", viewMonthOfYear) + "/" + String.format(Locale.ENGLISH, "%02d", dayOfMonth) + "/" + year);
			}
			else
			{
				dateView.setText(String.format(Locale.ENGLISH, "%02d", dayOfMonth) + "/" + String.format(Locale.ENGLISH, "%02d", viewMonthOfYear) + "/" + year);
			}
		}
	}

	@Override
	public  void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth)
	{
		applyDate(view, year, monthOfYear, dayOfMonth);
	}

	/**
	 * An empty result shows a no-results toast. Otherwise a new adapter is built over appointments
	 * with bookAppointment as the tap action, and both paths end the progress shown before the
	 * fetch.
	 */
	private void populateViews() {
		if(appointments.size() == 0) {
			Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_49), Toast.LENGTH_LONG).show();
			((BizActivity) getActivity()).dismissProgress();
		}
		else
		{
			adapter = new BookingRecyclerAdapter(activity, appointments, R.layout.appointment_selector,  appointment -> bookAppointment(appointment), appointment -> onAppointmentAction(appointment));

			((BizActivity) getActivity()).dismissProgress();
			// Tells the adapter whether an employee and whether a service was fixed by the
			// arguments.
			adapter.setHideFlags(!empId.equals(""), !meetId.equals(""));
			buttonList.setAdapter(adapter);
			buttonList.setLayoutManager(new LinearLayoutManager(getContext()));
		}
	}

	/**
	 * Checks the network and the customer's phone first. A slot with a positive discount then
	 * needs a logged-in session and goes through the cart and purchase screen; a discount of zero
	 * or less opens the details popup instead.
	 */
	private void bookAppointment(Voucher appointment)
	{
		if (!AppUtils.isNetworkAvailable(activity))
		{
			int layout_id = R.id.custom_toast_layout_id;
			ViewGroup container = (ViewGroup) activity.findViewById(layout_id);
			String message = activity.getResources().getString(R.string.no_internet);
			AppUtils.showToast(activity, container, message, "error");
		}
		else
		{
			// Booking requires a customer of this business with a phone. Anyone else is sent to
			// sign up first.
			if(!CustomerApi.hasPhone(AppState.Session.appSettings.getBizId()))
			{
				((BizActivity) getActivity()).showSignupRequiredDialog();
			}
			else
			{
				if (appointment.getDiscount() > 0.0F)
				{
					if (!AppState.Session.isLoggedIn())
					{
						AppUtils.showAlertDialog(getContext(), false, getActivity().getResources().getString(R.string.menu_label_330), getActivity().getResources().getString(R.string.menu_label_9), "", "askForMerchant");
					}
					else
					{
						// Remembered so onActivityResult can save this slot when the purchase
						// screen returns.
						selectedAppointment = appointment;

						// The booking cart is emptied before this slot is inserted, so it holds
						// one booking at a time.
						OrderApi.deleteCartItem("tbl_cart_booking", "");
						OrderApi.insertBookingCartItem(appointment);

						((BizActivity)getActivity()).updateCartBadge("tbl_cart_booking");

						((BizActivity)getActivity()).shouldRefresh = false;
						Intent i = new Intent(getContext(), ActionPopUp.class);
						Bundle bundle = new Bundle();
						bundle.putString("Label", getResources().getString(R.string.menu_label_240));
						bundle.putString("Layout", "purchase");
						bundle.putBoolean("isMeeting", true);
						i.putExtras(bundle);
						// onActivityResult acts on the result code, not on this request code: 620
						// saves the slot and 623 clears the cart.
						startActivityForResult(i, 620);
						getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
					}
				}
				else
				{
					((BizActivity)getActivity()).showPopup("");
					LoyaltyPopups.showDetailsPopup(activity, appointment, this);
				}
			}
		}
	}

	private static void onAppointmentAction(Voucher item)
	{

	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		showListMode();
		openTopBar();
	}

	/**
	 * Code 622 carries the meeting list and code 621 carries the save reply. A list reply that
	 * cannot be parsed is treated as empty, so populateViews still runs and dismisses the
	 * progress.
	 */
	@Override
	public void getJSON(int requestCode, String jsonString)
	{
		if ( requestCode == 622 )
		{
			try
			{
				JSONObject jsonObject = new JSONObject(jsonString);
				if(jsonObject.has("rows"))
				{
					appointments = ScheduleApi.parseMeetings(jsonObject.getJSONArray("rows"));
				}
				else
				{
					appointments = new org.json.simple.JSONArray();
				}
				populateViews();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				appointments = new ArrayList<>();
				populateViews();
			}
		}

		if ( requestCode == 621 )
		{
			// If parsing fails, jsonobj stays null; handleBookingResponse then throws inside its
			// try and shows a communication error.
			JSONObject jsonobj = null;

			try {
				jsonobj = new JSONObject(jsonString);
			} catch (JSONException e) {
				e.printStackTrace();
				((BizActivity)getActivity()).dismissProgress();
			}
			handleBookingResponse(jsonobj);
		}
	}

	@Override
	public void onResult(int requestCode, Object object)
	{
		// 610 only hides the soft keyboard.
		if(requestCode == 610)
		{
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 623 means the purchase was abandoned: the booking cart is cleared and the badge updated.
		if(resultCode == 623){
			OrderApi.deleteCartItem("tbl_cart_booking", "");
			((BizActivity)getActivity()).updateCartBadge("tbl_cart_booking");
		}

		if( resultCode == 620 )
		{
			((BizActivity)getActivity()).updateCartBadge("tbl_cart_booking");
			((BizActivity)getActivity()).showProgress("");

			// An empty order id gives min spend "none", any other gives "order", and the id itself
			// goes into max uses before the save.
			String orderId = data.getStringExtra("order_id");

			selectedAppointment.setMaxUses(orderId);
			selectedAppointment.setMinSpend(orderId.equals("") ? "none" : "order");

			ScheduleApi.saveMeeting(selectedAppointment, "", this);
			// The flag is read under the extra name addToCalender, as the purchase screen sets it.
			addToCalendar = data.getBooleanExtra("addToCalender", false);
			comment = data.getStringExtra("comment");
		}
	}
	
	/**
	 * Clears the list and refreshes any existing adapter before the request, so old slots
	 * disappear while the new ones load.
	 */
	public void startFetch()
	{
		((BizActivity)getActivity()).showProgress("");

		appointments.clear();
		if (adapter != null)
			adapter.notifyDataSetChanged();
		if(AppUtils.isNetworkAvailable(PaptapApplication.getAppContext()))
		{
			ScheduleApi.fetchMeetings(empId, meetId, filterText, this);
		}
		else
		{
			int layout_id = R.id.custom_toast_layout_id;
			ViewGroup container = (ViewGroup) activity.findViewById(layout_id);
			String message = activity.getResources().getString(R.string.no_internet);
			AppUtils.showToast(activity, container, message, "error");
		}
	}

	/**
	 * Reads code, meeting_id and localized_no from the result object. A code other than "0" shows
	 * the string resource named menu_label_ plus localized_no, so localized_no 12 looks up
	 * menu_label_12. Code "0" stores the meeting event and may add it to the calendar. Any
	 * exception, including a null reply or a missing key, shows a communication error, and both
	 * outcomes dismiss the progress and navigate back.
	 */
	public void handleBookingResponse(JSONObject jsonobj)
	{
		HashMap<String, Object> item = new HashMap<String, Object>();
		try {
			item.put("code", jsonobj.getJSONObject("result").getString("code"));
			item.put("meeting_id", jsonobj.getJSONObject("result").getString("meeting_id"));
			item.put("localized_no", jsonobj.getJSONObject("result").getString("localized_no"));

			if(!item.get("code").toString().equals("0"))
			{
				int resId = activity.getResources().getIdentifier("menu_label_" + item.get("localized_no").toString(), "string", activity.getPackageName());
				int layout_id = R.id.custom_toast_layout_id;
				ViewGroup container = (ViewGroup) activity.findViewById(layout_id);
				String message = activity.getResources().getString(resId);
				AppUtils.showToast(activity, container, message, "error", false);
			}
			else
			{
				Toast.makeText(activity, activity.getResources().getString(R.string.menu_label_225), Toast.LENGTH_LONG).show();

				ScheduleApi.storeMeetingEvent(item, selectedAppointment);

				// In this branch the booked slot is removed from the list whether or not the
				// permission was granted.
				if (addToCalendar)
				{
					// The write calendar permission is needed for the insert.
					if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED)
					{
						ScheduleApi.addMeetingToCalendar(activity.getContentResolver(), selectedAppointment, comment);
					}
					appointments.remove(selectedAppointment);
					adapter.notifyDataSetChanged();
				}
			}

			((BizActivity)getActivity()).dismissProgress();
			onDetailsClosed(true);
		} catch (Exception e) {
			e.printStackTrace();
			if (getActivity() != null) {
				AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.comunication_error), "error", false);
				((BizActivity)getActivity()).dismissProgress();
				onDetailsClosed(true);
			}
		}

	}

	/**
	 * Called by the details popup for a slot booked without purchase. It hides the popup, sets the
	 * order fields to empty and "none", and saves with the comment; the reply arrives on getJSON
	 * as 621.
	 */
	@Override
	public void onSetMeeting(Voucher item, boolean addToCal, String comment)
	{
		if (AppUtils.isNetworkAvailable(activity))
		{
			if (((BizActivity) getActivity()).isPopupVisible) {
				((BizActivity) getActivity()).hidePopup();
			}

			((BizActivity) getActivity()).showProgress("");

			selectedAppointment = item;
			selectedAppointment.setMaxUses("");
			selectedAppointment.setMinSpend("none");

			ScheduleApi.saveMeeting(item, comment, this);
			addToCalendar = addToCal;
			this.comment = comment;
		}
		else
		{
			int layout_id = R.id.custom_toast_layout_id;
			ViewGroup container = (ViewGroup) activity.findViewById(layout_id);
			String message = activity.getResources().getString(R.string.no_internet);
			AppUtils.showToast(activity, container, message, "error");
		}
	}

	@Override
	public void onDetailsClosed(boolean openNext) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		if (openNext)
			((BizActivity)getActivity()).navigateBack(true);
	}
}
