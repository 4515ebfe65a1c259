/*
 * Builds two popups inside the activity's popupData container and reports what the user does
 * through listener callbacks. showDetailsPopup inflates a details layout and fills it from a
 * Voucher. It colors every label and field from the session color scheme and ties the calendar
 * checkbox to calendar permissions. It then hands the model, the checkbox state and the typed
 * request to DetailsListener. showRewardPopup adds one cell per non-expired LoyaltyCard and routes
 * each choice to RewardListener with the caller's request code, while createTextLayout separately
 * wraps centered text in a vertical layout. Neither popup method removes the views it inflates;
 * that is left to the listeners.
 */
package com.biz;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.LoyaltyCard;
import com.app.model.Voucher;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

public class LoyaltyPopups {
	/**
	 * Precondition: the activity must contain a LinearLayout with id popupData, and the session
	 * color scheme must hold strings that Color.parseColor accepts. Otherwise the call throws
	 * before any click listener is set.
	 */
	public static void showDetailsPopup(Activity activity, Voucher model, DetailsListener listener){
		LinearLayout parent = (LinearLayout) activity.findViewById(R.id.popupData);
		LayoutInflater inflater = LayoutInflater.from(activity);
		// With attachToRoot true, inflate returns the root (popupData) rather than the new view,
		// so the next line narrows layout to the inflated view through its appDetais id.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.app_details, parent, true);
		layout = (LinearLayout) layout.findViewById(R.id.appDetais);
		ImageLoader imageLoader = new ImageLoader(activity);

		TextView dateText = (TextView) layout.findViewById(R.id.txtDateDetails);
		TextView timeText = (TextView) layout.findViewById(R.id.txtTimeDetails);
		TextView descText = (TextView) layout.findViewById(R.id.textDetailsMeeting);
		TextView withText = (TextView) layout.findViewById(R.id.textDetailsWith);
		TextView requestText = (TextView) layout.findViewById(R.id.edittextRequest);
		TextView setMeetingBtn = (TextView) layout.findViewById(R.id.btn_setmeet);
		ImageView imageView = (ImageView) layout.findViewById(R.id.detailsEmployeePic);

		// getCategory and getStatus must be decimal long strings, because Long.valueOf throws
		// NumberFormatException and nothing here catches it. Category feeds both the date and the
		// start time and status feeds the end time, so values 10 and 20 show formatTime(10) -
		// formatTime(20).
		dateText.setText(AppUtils.formatDate(Long.valueOf(model.getCategory())));
		timeText.setText(String.format("%s - %s", AppUtils.formatTime(Long.valueOf(model.getCategory())), AppUtils.formatTime(Long.valueOf(model.getStatus()))));
		descText.setText(model.getBarcode());
		withText.setText(model.getTerms());
		// The request field starts empty every time, so the text later passed to onSetMeeting is
		// only what the user typed in this popup.
		requestText.setText("");

		// Image failures are logged and swallowed so the rest of the popup is still filled; the
		// avatar drawable is passed as the placeholder, with a 100 by 100 size.
		try{
			imageLoader.loadImageWithPlaceholder(model.getCode(), activity, imageView,  String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 100, 100, R.drawable.avatar);
		}catch(Exception er){
			if(er.getMessage() != null)
				Log.e("error", er.getMessage());
		}

		dateText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
		timeText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
		descText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
		withText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
		requestText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
		// The request field's background must be a GradientDrawable or this cast throws
		// ClassCastException; it gets the field color as fill and a 2-pixel stroke in the faded
		// text color.
		GradientDrawable gDrawable = (GradientDrawable) requestText.getBackground();
		gDrawable.setColor(Color.parseColor(AppState.Session.ColorScheme.getFieldColor()));
		gDrawable.setStroke(2, AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

		// The tags hold the raw values, for example "10,20" for category 10 and status 20, while
		// the listener itself receives the whole model.
		setMeetingBtn.setTag(String.format("%s,%s", model.getCategory(), model.getStatus()));
		descText.setTag(model.getImageUrl());
		withText.setTag(model.getEndDate());

		final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.checkBoxSaveLocal);
		
		// If either READ_CALENDAR or WRITE_CALENDAR is missing, the box starts unchecked and not
		// activated.
		if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || 
				ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
			checkBox.setChecked(false);
			checkBox.setActivated(false);
		}

		// Each toggle checks both permissions again. If one is missing, it asks for both with
		// request code 501, whose answer goes to the activity's permission-result callback. It
		// also unchecks the box, so the user must tick it again after granting.
		checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			if(ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED || 
					ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
				String[] permissions = {Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR};
				  ActivityCompat.requestPermissions(activity, permissions, 501);
				checkBox.setChecked(false);
			}
		});

		// The inflated layout's own background must also be a GradientDrawable, and it takes the
		// scheme's background color.
		GradientDrawable gDrawView = (GradientDrawable) layout.getBackground();
		gDrawView.setColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));

		TextView witlbl = (TextView) layout.findViewById(R.id.textDetailsEvents);
		witlbl.setText(PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_218));
		witlbl.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

		// Static labels get a trailing colon added by format, so a string "Date" shows as "Date:",
		// and use the faded text color to set them apart from the values.
		TextView dateLabel = (TextView) layout.findViewById(R.id.textDetailsMeetingLabel);
		dateLabel.setText(String.format("%s:", PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_400)));
		dateLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

		TextView withLabel = (TextView) layout.findViewById(R.id.textDetailsWithLabel);
		withLabel.setText(String.format("%s:", PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_209)));
		withLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

		TextView dateTextLabel = (TextView) layout.findViewById(R.id.txtDateDetailsLabel);
		dateTextLabel.setText(String.format("%s:", PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_398)));
		dateTextLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

		TextView txtTimeDetailsLabel = (TextView) layout.findViewById(R.id.txtTimeDetailsLabel);
		txtTimeDetailsLabel.setText(String.format("%s:", PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_399)));
		txtTimeDetailsLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

		TextView reqText = (TextView) layout.findViewById(R.id.textSpecReq);
		reqText.setText(PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_219));
		reqText.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

		TextView textAddToCalendar = (TextView) layout.findViewById(R.id.txtAddToCalendar);
		textAddToCalendar.setText(PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_235));
		textAddToCalendar.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

		TextView btnClose = (TextView) layout.findViewById(R.id.btn_close);
		btnClose.setText(PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_60));
		btnClose.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getButtonTextColor()));
		// Closing always reports true; taking the popup off screen is up to the listener.
		btnClose.setOnClickListener(view -> {
			listener.onDetailsClosed(true);
		});

		setMeetingBtn.setText(PaptapApplication.getAppContext().getResources().getString(R.string.menu_label_236));
		setMeetingBtn.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getButtonTextColor()));
		// The checkbox state and request text are read at click time, not when the popup is built.
		setMeetingBtn.setOnClickListener(view -> {
			listener.onSetMeeting(model, checkBox.isChecked(), requestText.getText().toString());
		});
	}


	/**
	 * One LayoutParams instance, MATCH_PARENT both ways with vertical centering, is shared by the
	 * container and the text view. The text therefore fills the container, and its own gravity
	 * centers the words.
	 */
	public static LinearLayout createTextLayout(Activity context, String text) {
		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		linearLayout.setLayoutParams(layoutParams);
		linearLayout.setGravity(Gravity.CENTER);

		TextView textView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
		textView.setLayoutParams(layoutParams);
		textView.setGravity(Gravity.CENTER);

		linearLayout.addView(textView);

		return linearLayout;
	}

	/**
	 * Callbacks from showDetailsPopup: the close button reports a status flag, and the set button
	 * reports the voucher, whether to save to the calendar, and the request text.
	 */
	public interface DetailsListener {
		void onDetailsClosed(boolean status);
		void onSetMeeting(Voucher model, boolean saveToCalendar, String comment);
	}

	/**
	 * Callbacks from showRewardPopup; requestCode repeats the loyaltyRequest value given to that
	 * method.
	 */
	public interface RewardListener {
		void onRewardPopupClosed();
		void onRewardSelected(LoyaltyCard card, int requestCode);
	}

	/**
	 * Precondition: use_reward_layout must provide btnClosePopUp as an ImageView and rewardLayout
	 * as a LinearLayout, and popupData must exist in the activity.
	 */
	public static void showRewardPopup(Activity activity, ArrayList<LoyaltyCard> usableRewards, RewardListener listener, int loyaltyRequest) {
		LinearLayout popupData = (LinearLayout) activity.findViewById(R.id.popupData);
		LayoutInflater inflater = LayoutInflater.from(activity);
		// As in showDetailsPopup, inflating with attachToRoot true returns popupData itself, so
		// lookups through layout search the whole container.
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.use_reward_layout, popupData, true);

		activity.findViewById(R.id.btnClosePopUp).setOnClickListener(view -> {
			listener.onRewardPopupClosed();
		});
		
		// The close button is looked up through the activity and tinted black regardless of the
		// color scheme.
		AppUtils.tintImage(((ImageView) activity.findViewById(R.id.btnClosePopUp)), Color.BLACK);
		
		LinearLayout rewardsW = (LinearLayout) layout.findViewById(R.id.rewardLayout);
		
		// One listener serves every cell by reading the card back from the tag set on each choose
		// button.
		View.OnClickListener onClickListener = view -> {
			final LoyaltyCard card = (LoyaltyCard) view.getTag();
			listener.onRewardSelected(card, loyaltyRequest);
		};
		
		final int length = usableRewards.size();
		for (int i = 0; i < length; i++) {
			
			final LoyaltyCard rewardData = usableRewards.get(i);
			// Expired cards are skipped, so an empty list or one holding only expired cards leaves
			// rewardLayout with no cells.
			if (rewardData.isExpired()) {
				continue;
			}
			
			// Inflating with attachToRoot false gives the cell rewardsW's layout params; it is
			// added only after being filled.
			View cellItem = inflater.inflate(R.layout.use_reward_cell, rewardsW, false);
			
			// Picasso loads the reward image asynchronously into the cell's image view.
			Picasso.with(activity).load(rewardData.getImageUrl()).into(((ImageView) cellItem.findViewById(R.id.rewardImageView)));
			((TextView) cellItem.findViewById(R.id.descTextView)).setText(rewardData.getHeader());
			// Benefit types other than points_redeem are shown with the first letter upper-cased,
			// so birthday becomes Birthday, and points_redeem uses the points_shop string. The
			// type must be non-null and non-empty, or equals or substring throws.
			String type = (!rewardData.getBenefitType().equals("points_redeem")) ? rewardData.getBenefitType().substring(0, 1).toUpperCase() + rewardData.getBenefitType().substring(1) : activity.getResources().getString(R.string.points_shop);
			((TextView) cellItem.findViewById(R.id.typeTextViewValue)).setText(type);
			
			// An item reward reads as the number, two spaces and the item label, for example 3 and
			// the label. Any other reward type reads as a percentage, for example 15% and the
			// discount label.
			String reward = (rewardData.getRewardType().equals("item")) ? rewardData.getRewardNumber() + "  " + activity.getResources().getString(R.string.menu_label_270) : rewardData.getRewardNumber() + "% " + activity.getResources().getString(R.string.discount);
			((TextView) cellItem.findViewById(R.id.rewardTextViewValue)).setText(reward);
			
			cellItem.findViewById(R.id.chooseBtn).setTag(rewardData);
			cellItem.findViewById(R.id.chooseBtn).setOnClickListener(onClickListener);
			
			rewardsW.addView(cellItem);
		}
	}
}
