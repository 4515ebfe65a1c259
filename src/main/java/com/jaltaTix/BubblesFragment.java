/*
 * Shows up to five bubble buttons, sized XS to XL, each bound to the session config item whose
 * getTime value names that size, and runs the item's action when a bubble is tapped. onCreateView
 * continues only when checkConnectivity is non-zero; otherwise it navigates back. setupBubbles
 * builds buttonLayouts from the config items, paints a radial glow behind the bubbles, and gives
 * each listed bubble its text, click listener and scale-in animation. onResume refreshes the texts
 * once buttonLayouts exists, and the XL text there depends on isActionAvailable. Views are mapped
 * back to items by size through findItemBySize, which scans the session config items on each call.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.app.model.AppState;
import com.app.model.ConfigData;
import com.biz.ScheduleApi;
import com.global.MenuActionHandler;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

public class BubblesFragment extends BaseFragment {

	ImageLoader loader;

	public BubblesFragment() {
	}

	/**
	 * Fixed bubbles from the layout; only those whose size appears among the config items are made
	 * visible in setupBubbles.
	 */
	LinearLayout xsButton, smallButton, mediumButton, largeButton, xlButton;
	/**
	 * One entry per config item with a known size, so duplicate sizes add the same button more
	 * than once. It stays null until setupBubbles runs.
	 */
	ArrayList<LinearLayout> buttonLayouts;
	TextView xsButtonText, smallButtonText, mediumButtonText, largeButtonText, xlButtonText, xlButtonBottomText;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.bubbles_layout, container, false);

		xsButton = (LinearLayout) rootView.findViewById(R.id.xsButton);
		smallButton = (LinearLayout) rootView.findViewById(R.id.smallButton);
		mediumButton = (LinearLayout) rootView.findViewById(R.id.mediumButton);
		largeButton = (LinearLayout) rootView.findViewById(R.id.largeButton);
		xlButton = (LinearLayout) rootView.findViewById(R.id.xlButton);
		activity = (Activity) rootView.getContext();
		this.inflater = inflater;
		databaseHelper = new DatabaseHelper(activity);
		loader = new ImageLoader(getActivity());

		// Arguments are read and bubbles built only with connectivity; otherwise the fragment
		// leaves at once.
		if (checkConnectivity() != 0) {
			readArguments();
			loadBubbles();
		}
		else {
			((BizActivity) getActivity()).navigateBack(true);
		}

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		updateBackdrop();
		// Runs on every resume once onCreateView has built buttonLayouts through loadBubbles.
		if (buttonLayouts != null) {
			refreshBubbleTexts();
		}
	}

	/**
	 * Differs from the text setup in setupBubbles only for XL. When isActionAvailable is true, XL
	 * shows the item's code and type; otherwise it shows link and description. Because onResume
	 * follows onCreateView, this also replaces the XL text set during setup on first display.
	 */
	private void refreshBubbleTexts() {
		for (LinearLayout btn : buttonLayouts) {

			if (btn.equals(mediumButton)) {
				ConfigData item = findItemBySize("M");
				mediumButtonText.setText(item.getLink());
			}
			else if (btn.equals(largeButton)) {
				ConfigData item = findItemBySize("L");
				largeButtonText.setText(item.getLink());
			}
			else if (btn.equals(xlButton)) {
				ConfigData item = findItemBySize("XL");

				if (isActionAvailable(item)) {
					xlButtonText.setText(item.getCode());
					xlButtonBottomText.setText(item.getType());
				}
				else {
					xlButtonText.setText(item.getLink());
					xlButtonBottomText.setText(item.getDescription());
				}
			}
			else if (btn.equals(smallButton)) {
				ConfigData item = findItemBySize("S");
				smallButtonText.setText(item.getLink());
			}
			else if (btn.equals(xsButton)) {
				ConfigData item = findItemBySize("XS");
				xsButtonText.setText(item.getLink());
			}
		}
	}

	private void loadBubbles() {
		setHeaderText(AppState.Session.getTitle());
		setupBubbles();
	}

	public void setupBubbles() {

		buttonLayouts = new ArrayList<>();

		// getTime holds the size label here; values other than the five listed add no button.
		for (int i = 0; i < AppState.Session.getConfigItems().size(); i++) {

			String size = ((ConfigData) AppState.Session.getConfigItems().get(i)).getTime();

			switch (size) {
				case "XL":
					buttonLayouts.add(xlButton);
					break;
				case "L":
					buttonLayouts.add(largeButton);
					break;
				case "M":
					buttonLayouts.add(mediumButton);
					break;
				case "S":
					buttonLayouts.add(smallButton);
					break;
				case "XS":
					buttonLayouts.add(xsButton);
					break;
			}
		}

		// White at about 90%, 70% and 0% opacity, placed at the centre, at 60% of the radius and
		// at the edge.
		int[] colors = {Color.parseColor("#E6FFFFFF"), Color.parseColor("#B3FFFFFF"), Color.parseColor("#00FFFFFF")};
		float[] position = {0f, 0.6f, 1f};

		// A circle centred at 300,300 with radius 300 fills the 600 by 600 bitmap and fades to
		// transparent at its rim.
		Bitmap bitmap = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
		RadialGradient gradient = new RadialGradient(300, 300, 300, colors, position, Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setShader(gradient);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawCircle(300, 300, 300, paint);
		BitmapDrawable bgRadial = new BitmapDrawable(getResources(), bitmap);

		LinearLayout mainShadow = (LinearLayout) rootView.findViewById(R.id.mainShadow);
		AppUtils.setBackground(mainShadow, bgRadial);

		// One text colour, contrasting with the primary colour, is used for all six bubble labels.
		int textColor = Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor()));

		LinearLayout xsButtonBackground = (LinearLayout) xsButton.findViewById(R.id.xsButtonBackground);
		AppUtils.setBackground(xsButtonBackground, buildBackgroundDrawable());

		LinearLayout smallButtonBackground = (LinearLayout) smallButton.findViewById(R.id.smallButtonBackground);
		AppUtils.setBackground(smallButtonBackground, buildBackgroundDrawable());

		LinearLayout mediumButtonBackground = (LinearLayout) mediumButton.findViewById(R.id.mediumButtonBackground);
		AppUtils.setBackground(mediumButtonBackground, buildBackgroundDrawable());

		LinearLayout largeButtonBackground = (LinearLayout) largeButton.findViewById(R.id.largeButtonBackground);
		AppUtils.setBackground(largeButtonBackground, buildBackgroundDrawable());

		LinearLayout xlButtonBackground = (LinearLayout) xlButton.findViewById(R.id.xlButtonBackground);
		AppUtils.setBackground(xlButtonBackground, buildBackgroundDrawable());

		xsButtonText = (TextView) xsButton.findViewById(R.id.xsButtonText);
		smallButtonText = (TextView) smallButton.findViewById(R.id.smallButtonText);
		mediumButtonText = (TextView) mediumButton.findViewById(R.id.mediumButtonText);
		largeButtonText = (TextView) largeButton.findViewById(R.id.largeButtonText);
		xlButtonText = (TextView) xlButton.findViewById(R.id.xlButtonText);
		xlButtonBottomText = (TextView) xlButton.findViewById(R.id.xlButtonBottomText);

		xsButtonText.setTextColor(textColor);
		smallButtonText.setTextColor(textColor);
		mediumButtonText.setTextColor(textColor);
		largeButtonText.setTextColor(textColor);
		xlButtonText.setTextColor(textColor);
		xlButtonBottomText.setTextColor(textColor);

		// Each button here came from an item with its size, so findItemBySize returns that item
		// (the first with the size) and not null.
		for (LinearLayout btn : buttonLayouts) {
			btn.setVisibility(View.VISIBLE);

			if (btn.equals(mediumButton)) {
				ConfigData item = findItemBySize("M");
				mediumButtonText.setText(item.getLink());
			}
			else if (btn.equals(largeButton)) {
				ConfigData item = findItemBySize("L");
				largeButtonText.setText(item.getLink());
			}
			else if (btn.equals(xlButton)) {
				ConfigData item = findItemBySize("XL");
				xlButtonText.setText(item.getLink());
				xlButtonBottomText.setText(item.getDescription());
			}
			else if (btn.equals(smallButton)) {
				ConfigData item = findItemBySize("S");
				smallButtonText.setText(item.getLink());
			}
			else if (btn.equals(xsButton)) {
				ConfigData item = findItemBySize("XS");
				xsButtonText.setText(item.getLink());
			}

			LinearLayout clickedButton = findButton(btn);
			assert clickedButton != null;

			clickedButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Maps the tapped view back to the first config item with the matching size.
					final ConfigData item = getItemForView(v);
					MenuActionHandler menuActionHandler = new MenuActionHandler(activity, BubblesFragment.this);
					menuActionHandler.setRequest(item);

					// "module" opens the item's tag; tags 35 and 32 get an externalId and title
					// map, and other tags get the category string. "engage" opens a session module
					// when the action is available and the label is "openModule", and otherwise
					// passes the status to handleAction. Any other region does nothing.
					switch (item.getRegion()) {
						case "module":
							if (item.getTag().equals("35") || item.getTag().equals("32")) {
								HashMap<String, String> properties = new HashMap<>();
								properties.put("externalId", item.getCategory());
								properties.put("title", item.getLink());
								openModule(item.getTag(), false, properties);

							}
							else {
								openModule(item.getTag(), false, item.getCategory());
							}

							break;
						case "engage":

							if (isActionAvailable(item)) {
								try {
									if (item.getLabel().equals("openModule")) {
										menuActionHandler.openModule(AppState.Session.findModule(item.getTag()), "0");
									}
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}
							else {
								try {
									menuActionHandler.handleAction(item.getStatus());
								}
								catch (Exception e) {
									e.printStackTrace();
								}
							}

							break;
						case "function":
							// When handleAction returns false, "WebBrowser" and "CustomForms" fall
							// back to modules 35 and 32 with the same properties as in the module
							// case.
							menuActionHandler.setShareMessage(item.getType());

							if (!menuActionHandler.handleAction(item.getStatus())) {
								if (item.getStatus().equals("WebBrowser")) {
									HashMap<String, String> properties = new HashMap<>();
									properties.put("externalId", item.getCategory());
									properties.put("title", item.getLink());
									openModule("35", false, properties);
								}
								else if (item.getStatus().equals("CustomForms")) {
									HashMap<String, String> properties = new HashMap<>();
									properties.put("externalId", item.getCategory());
									properties.put("title", item.getLink());
									openModule("32", false, properties);
								}
							}

							break;
					}
				}
			});

			// Grows from 10% to full size about a pivot at 150% of the bubble's width and height,
			// which lies below and to the right of the bubble.
			ScaleAnimation animation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 1.5f, Animation.RELATIVE_TO_SELF, 1.5f);

			// Durations rise with size except for XS: S 2000, XS 2100, M 2300, L 2500 and XL 2700
			// ms, so the bubbles settle at different times.
			if (btn.equals(mediumButton)) {
				animation.setDuration(2300);
			}
			else if (btn.equals(largeButton)) {
				animation.setDuration(2500);
			}
			else if (btn.equals(xlButton)) {
				animation.setDuration(2700);
			}
			else if (btn.equals(smallButton)) {
				animation.setDuration(2000);
			}
			else if (btn.equals(xsButton)) {
				animation.setDuration(2100);
			}

			// The overshoot makes each bubble pass its full size before settling back.
			animation.setInterpolator(new OvershootInterpolator());
			btn.startAnimation(animation);

			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}
			});
		}

		((BizActivity) getActivity()).dismissProgress();
	}

	/**
	 * For footer "claimCoupon" the result is false when the user has no coupons. Otherwise the
	 * first JSON item whose paramName is "record_id" decides, through hasMatchingItem for the user
	 * and its paramValue, and the result is false when no such item exists. An item that fails to
	 * parse is skipped. For "addMeeting" the result is true only when queryMeetings(false) returns
	 * entries. Every other footer gives false.
	 */
	private boolean isActionAvailable(ConfigData configData) {
		boolean active = true;

		if (configData.getFooter().equals("claimCoupon")) {
			if (((BizActivity) activity).getCoupons(AppState.Session.appSettings.getUserId(), "").size() == 0) {
				return false;
			}
			if (configData.getJsonItems().size() > 0) {
				for (int i = 0; i < configData.getJsonItems().size(); i++) {
					JSONObject object = (JSONObject) configData.getJsonItems().get(i);
					try {
						if (object.getString("paramName").equals("record_id")) {
							String id = object.getString("paramValue");
							MenuActionHandler menuActionHandler = new MenuActionHandler(activity, this);
							return menuActionHandler.hasMatchingItem(AppState.Session.appSettings.getUserId(), id);
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}
				return false;
			}
			else {
				return false;
			}
		}
		else if (configData.getFooter().equals("addMeeting")) {
			if (ScheduleApi.queryMeetings(false).size() == 0) {
				return false;
			}
			return active;
		}

		return false;
	}

	/**
	 * Returns the argument itself when it is one of the five bubbles and null otherwise.
	 */
	private LinearLayout findButton(LinearLayout canvas) {
		if (canvas.equals(mediumButton)) {
			return mediumButton;
		}
		else if (canvas.equals(largeButton)) {
			return largeButton;
		}
		else if (canvas.equals(xlButton)) {
			return xlButton;
		}
		else if (canvas.equals(smallButton)) {
			return smallButton;
		}
		else if (canvas.equals(xsButton)) {
			return xsButton;
		}

		return null;
	}

	private ConfigData getItemForView(View view) {

		if (view.equals(xsButton)) {
			return findItemBySize("XS");
		}
		else if (view.equals(smallButton)) {
			return findItemBySize("S");
		}
		else if (view.equals(mediumButton)) {
			return findItemBySize("M");
		}
		else if (view.equals(largeButton)) {
			return findItemBySize("L");
		}
		else if (view.equals(xlButton)) {
			return findItemBySize("XL");
		}

		return null;
	}

	/**
	 * Linear scan that returns the first item whose getTime equals the size, or null when there is
	 * none.
	 */
	private ConfigData findItemBySize(String size) {
		ConfigData result = null;

		for (int i = 0; i < AppState.Session.getConfigItems().size(); i++) {
			ConfigData item = (ConfigData) AppState.Session.getConfigItems().get(i);
			if (item.getTime().equals(size)) {
				result = item;
				break;
			}
		}

		return result;
	}

}
