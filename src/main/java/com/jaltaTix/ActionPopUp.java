/*
 * Runs the in-app checkout pop-up. It lists the local cart, or the products of an existing order
 * passed in, and computes subtotal, membership discount, shipping, tax and grand total. It then
 * collects billing and shipping details and takes payment by card, PayPal or cash. Startup is a
 * chain of callbacks: onCreate either fetches the payment programs or goes straight to the loyalty
 * benefits, replies from RequestTask and the API helpers come back through getJSON keyed by
 * request code, and handleBenefits finally calls renderCart to build the screen. Totals live in
 * float fields and are mirrored as strings into the shared ShopConfig order, whose reused fields
 * carry the amounts, contact and shipping data that sendPaymentRequest posts. Cards go through
 * openPayment, card registration and a sale; PayPal goes through openPayment, authorization, an
 * in-app web page and a commit; cash and free orders go straight to showPaymentSuccess.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.meldeto.BookingListAdapter;
import com.meldeto.ThemedSpinnerAdapter;
import com.app.model.AppState;
import com.app.model.LoyaltyCard;
import com.app.model.ProductItem;
import com.app.model.ShopConfig;
import com.biz.CouponManager;
import com.biz.CustomerApi;
import com.biz.LoyaltyPopups;
import com.biz.LoyaltyRepository;
import com.biz.OrderApi;
import com.paptap.pt390037.R;

import com.zooz.api.external.control.ControllerConfiguration;
import com.zooz.api.external.requests.AbstractPaymentMethod;
import com.zooz.api.external.requests.AddPaymentMethod;
import com.zooz.api.internal.exceptions.ZoozException;
import com.zooz.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.zooz.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.zooz.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.zooz.common.client.ecomm.beans.server.response.ZoozServerResponse;
import com.zooz.common.client.ecomm.utils.UniqueTransactionId;

import devTools.AppGlobals;
import devTools.AppUtils;
import devTools.CardValidator;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;
import devTools.RequestTask;

import com.jaltaTix.AppIdentity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements three listener interfaces. Reward picker results arrive in onRewardSelected and
 * onRewardPopupClosed, card registration results in onPaymentMethodAdded, request failures in
 * onRequestError, and JSON replies in getJSON. The fields below are shared between the UI thread
 * and the worker threads this class starts.
 */
public class ActionPopUp extends BizActivity  implements
		LoyaltyPopups.RewardListener, RequestTask.Listener,
		HttpRequestTask.JsonCallback {

	private static ZoozException 					zoozError;

	TextView 										totalToPayLabel;
	RadioButton 									ccRadio, paypalRadio, cashRadio;
	LinearLayout 									productsLayout;
	ShopConfig 										orderData;
	ScrollView 										mainScroll;

	/**
	 * cardExpiry and cardNumber are set by saveCustomer and read back by handleOpenPaymentResponse
	 * when the card is registered. ipAddress is filled by authorizePayment and sent again with the
	 * order. redirectUrl holds the PayPal page returned in the payment reply.
	 */
	private String 									accountId, cardExpiry, cardNumber, ipAddress, redirectUrl;
	/**
	 * Payment method switches. cashAllowed comes from the session in onCreate. paypalAllowed and
	 * cardAllowed start false, and only parsePaymentPrograms turns them on. renderCart runs after
	 * that and reads all three to pick the default method and hide the others.
	 */
	private boolean 								cashAllowed, paypalAllowed, cardAllowed;
	private JSONArray 								itemsJson;
	/**
	 * Money values in the session currency. taxRate and membershipPercent are percents read from
	 * the session by updateTotals. taxAmount, membershipDiscount and grandTotal are rounded to
	 * cents after every recalculation.
	 */
	private float 									taxRate, taxAmount, membershipPercent, membershipDiscount, grandTotal;
	/**
	 * cvvNumber is copied from the form when the user pays, paymentToken comes from the
	 * openPayment reply and paymentMethodToken from card registration. programId and programKey
	 * are read from the session only when an account id exists.
	 */
	private String 									cvvNumber, paymentToken, paymentMethodToken, programId, programKey;

	String 											htmlContent, pushMessage;
	ArrayList<ProductItem> 							cartItems;
	Cursor 											customerCursor, orderCursor;
	String 											userIdNumber;
	/**
	 * Latest payment or commit reply. sendPaymentRequest reads the capture, authorization and
	 * reconciliation codes out of its responseObject for every non-cash order, so it must be set
	 * before a card or PayPal order is posted.
	 */
	JSONObject 										lastResponse;
	ImageLoader 									imageLoader2;
	String 											customerId, themeName, themeId;
	TextView 										countryLabel, stateLabel;
	Spinner 										countrySpinner, stateSpinner;

	String 											address = "", label = "", layoutType2 = "";
	boolean 										expressCheckout = false;
	/**
	 * Running sum of quantity times unit price. renderProducts adds every row to it, so any
	 * re-render must zero it first, as refreshCart does.
	 */
	private float 									subtotal = 0.0F;
	/**
	 * Read once when the activity is constructed; every price and total label uses this currency.
	 */
	private String 									currency = AppState.Session.getCurrency();
	/**
	 * Order under construction. It starts empty, and renderCart swaps in orderData when an
	 * existing order was passed.
	 */
	private ShopConfig 								order = new ShopConfig();
	private boolean 								addToCalendar = false;
	BookingListAdapter 								loadingHelper = null;
	/**
	 * Text of the expiry field after the previous edit. The expiry watcher compares against it to
	 * tell typing forward from deleting.
	 */
	String 											cardExpiryText = "";
	/**
	 * Filled from the reply to request code 633 and returned in the booking result intent.
	 */
	String 											orderId = "";
	boolean 										paymentSucceeded = false;
	String 											errorDescription = "";
	/**
	 * Last list of shipping methods shown. Its indexes match the ids of the shipping radio
	 * buttons.
	 */
	JSONArray 										shippingMethods = new JSONArray();
	boolean 										isBooking = false;
	private String 									baseUrl = "https://app.zooz.com/";
	/**
	 * Turned on by renderProducts when any row has cost "1". It decides whether checkout shows the
	 * shipping step and whether validateForm checks the address.
	 */
	private boolean 								requiresShipping = false;
	/**
	 * Set by removeCartItem. The next renderProducts then requests shipping and tax again.
	 */
	boolean 										cartChanged = false;
	/**
	 * Id of the shipping method that was checked before a re-render, so showShippingMethods can
	 * check the same method again.
	 */
	String 											selectedShippingId = "";

	/**
	 * Reads the launch extras and, for the purchase layout, starts the load chain that ends in
	 * renderCart. The intent must carry extras and a Layout string, because both are dereferenced
	 * without checks.
	 */
	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle b) {
		super.onCreate(b);

		Bundle extras 		= getIntent().getExtras();
		// isMeeting is optional. Without it the pop-up stays in regular cart mode until a type "3"
		// row switches it in renderProducts.
		if (extras.containsKey("isMeeting"))
			this.isBooking  = extras.getBoolean("isMeeting");

		address     		= extras.getString("Address");
		label       		= extras.getString("Label");
		layoutType2 		= extras.getString("Layout");
		customerId  		= extras.getString("cust_id");
		htmlContent 		= extras.getString("html");
		pushMessage 		= extras.getString("push_message");

		// Express checkout is on only for the exact string "1".
		if (extras.getString("express") != null) expressCheckout = extras.getString("express").equals("1");

		// An existing order to pay for. A failed cast leaves orderData null, and the screen then
		// works from the local cart.
		try {
			orderData 		= (ShopConfig)extras.getSerializable("orderData");
		} catch(Exception e) {}

		this.imageLoader2 	= new ImageLoader(this);
		themeName 			= AppState.Session.ColorScheme.getThemeName();
		themeId 			= AppState.Session.ColorScheme.getThemeId();
		layoutType 			= "0";
		bizId 				= AppState.Session.appSettings.getBizId();

		// Keeps the keyboard hidden on open and resizes the window when it appears, so the long
		// form can scroll above it. The UI flags let the layout draw under the status bar.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

		// Setting the status bar colour needs API 21 or later.
		if (android.os.Build.VERSION.SDK_INT >= 21 ) {
			Window window = ActionPopUp.this.getWindow();
			window.setStatusBarColor(Color.parseColor("#99000000"));	
		}
		
		if (layoutType2.equals("purchase")) {
			setContentView(R.layout.billing_page);

			// Cash is never offered when paying an existing order.
			cashAllowed = AppState.Session.isCashEnabled() && this.orderData == null;
			
			mainScroll = findViewById(R.id.main_scroll);

			// Each touch on the outer scroll view allows it to intercept touches again. The
			// variation text views in renderProducts turn interception off so they can scroll
			// themselves, and this listener turns it back on.
			mainScroll.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mainScroll.requestDisallowInterceptTouchEvent(false);
					return false;
				}
			});

			// With a payment account, the program list is fetched first and parsePaymentPrograms
			// then fetches the benefits. Without one, card and PayPal stay off and only the
			// benefits are fetched. Either way the reply to code 635 ends in handleBenefits and
			// renderCart, which is why the cart is not drawn here.
			if (!AppState.Session.getAccountId().isEmpty()) {
				accountId 	= AppState.Session.getAccountId();
				programId 	= AppState.Session.getProgramId();
				programKey 	= AppState.Session.getProgramKey();

				// The request is started on a plain thread; its reply returns through getJSON
				// under code 629.
				new Thread(() -> fetchPaymentPrograms()).start();

			} else {
				paypalAllowed = cardAllowed = false;
				
				// These are the same parameters parsePaymentPrograms sends, so both startup paths
				// load the benefits the same way.
				HashMap<String, String> extraParams = new HashMap<>();
				extraParams.put("type",           "benefits");
				extraParams.put("lastmessageid",  "0");
				extraParams.put("lastpushid",     "0");
				extraParams.put("lastreminderid", "0");

				LoyaltyRepository.fetchPersonalZone(this::getJSON, extraParams, 635);
 			}
		}

		// The progress indicator stays up until renderCart dismisses it after building the screen.
		showProgress("");

		// joining the club: the sign-up screen in the pop-up
		if (layoutType2.equals("customers")) {
			// Sign-up mode uses its own layout, and the Registration screen is opened through
			// showScreen for the current business.
			setContentView(R.layout.action_popup_customers);
			// the sign-up form (Registration); its Verify opens the credentials screen
			Bundle form = new Bundle();
			form.putString("biz_id", AppState.Session.appSettings.getBizId());
			form.putString("modID", "0");
			form.putString("ms_view_type", "Registration");
			showScreen(form, false, 0, 0, false);
		}
		// These lookups run for every layout, so each layout used here must contain
		// textAboutUsHeader and container_main.
		TextView header = findViewById(R.id.textAboutUsHeader);
		header.setText(label);

		RelativeLayout bg = findViewById(R.id.container_main);

		// The theme background is cached under the theme id and loaded at 320 by 568.
		String backgroundImageUrl = String.format("%s/templates/%s/new_background.jpg", AppUtils.getSetting("themeUrl", this), themeName);
		imageLoader.loadBackground(backgroundImageUrl, this, bg, String.format("theme/%s", themeId), 320, 568);

		View gradient = findViewById(R.id.gradientShade);
		if (gradient != null) {
			// The shade gradient is only applied when the current layout has a gradientShade view.
			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {0x80000000, 0x00000000});
			gd.setCornerRadius(0f);
			AppUtils.setBackground(gradient, gd);
		}

	}

	/**
	 * Sends the payment program request with code 629; getJSON passes the reply to
	 * parsePaymentPrograms.
	 */
	private void fetchPaymentPrograms() {
		new RequestTask(this::getJSON, 629).execute();
	}


	/**
	 * Builds the whole purchase screen once benefits are loaded. It picks the cart source, wires
	 * the summary, shipping and payment steps, prefills contact and shipping fields from the last
	 * order, and sets the default payment method. It assumes the purchase layout is on screen and
	 * that AppState.Session.benefitsByItem is non-null, which handleBenefits ensures before
	 * calling it.
	 */
	@SuppressLint("NewApi")
	public void renderCart() {

		if (orderData != null) {
			order = orderData;
		}
		
		// Cart source: the booking table for bookings, the products of the passed order when
		// paying an existing order, and otherwise the regular cart table.
		if (isBooking) {
			cartItems = OrderApi.loadCartItems(AppState.Session.appSettings.getBizId(), "tbl_cart_booking");
		} else {
			cartItems = orderData != null ? orderData.getProductList() : OrderApi.loadCartItems(AppState.Session.appSettings.getBizId(), "tbl_cart");
		}

		// Cart discounts are refreshed before any row or total is drawn.
		OrderApi.refreshCartDiscounts(cartItems);

		ImageView closeImageView = findViewById(R.id.imgButtonClose);
		// Closing without paying reports 623 for bookings and 626 otherwise. The back-to-shopping
		// button and the back key report the same pair.
		closeImageView.setOnClickListener(new ImageView.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (isBooking) {
					setResult(623, null);
				} else {
					setResult(626, null);
				}
				finish();
			}
		});

		// Express checkout goes ahead even with no rows, because renderProducts then takes its
		// totals from orderData.
		if (cartItems.size() == 0 && !expressCheckout) {
			TextView nothingHere = findViewById(R.id.nothing_here);
			nothingHere.setText(getResources().getString(R.string.menu_label_267));
			nothingHere.setVisibility(View.VISIBLE);
			dismissProgress();

		} else {
			LinearLayout lr 				= findViewById(R.id.membershipDiscountLayout);
			lr.setVisibility(View.VISIBLE);

			RelativeLayout summeryLayout 	= findViewById(R.id.summeryCollaps);

			LinearLayout shippingLayout, finishCollapse;
			shippingLayout 				= findViewById(R.id.shippingCollapse);
			finishCollapse 				= findViewById(R.id.finishCollapse);

			final LinearLayout 
					checkoutButtonsLayout 		= findViewById(R.id.checkout_button_layout);
			final RelativeLayout 
					paymentTypeButtonsLayout 	=  findViewById(R.id.payment_type_button_layout);

			LinearLayout wayShiplayout 		= findViewById(R.id.shippingLayout);
			RelativeLayout 
					paymentLayout 				= findViewById(R.id.paymentLayout), 
					billingHeaderLayout 		= findViewById(R.id.billingHeaderLayout);

			View totalSaparator 			= findViewById(R.id.totalSaparator);
			totalSaparator.setVisibility(View.VISIBLE);

			// Button fill and stroke come from the theme's button colour. Each background must be
			// a GradientDrawable for the cast to work.
			checkoutButtonsLayout.setVisibility(View.VISIBLE);
			TextView checkoutBtn 			= findViewById(R.id.checkoutBtn);
			checkoutBtn.setText(getResources().getString(R.string.menu_label_314));
			checkoutBtn.setTextColor(Color.parseColor(AppUtils.normalizeColor(AppState.Session.ColorScheme.getTextColor())));
			GradientDrawable checkoutBtnGD 	= (GradientDrawable) checkoutBtn.getBackground();
			checkoutBtnGD.setColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
			checkoutBtnGD.setStroke(1, Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));

			TextView backShoppingBtn 		= findViewById(R.id.backShoppingBtn);
			backShoppingBtn.setText(getResources().getString(R.string.menu_label_383));

			// Arrow of accordeon for summery layout
			final ImageView arrowSummeryImg = findViewById(R.id.arrow_summery_img);
			
			String arrowUrl = String.format("%s/templates/%s/accordeon_arrow.svg", AppUtils.getSetting("themeUrl", this), themeId);
			imageLoader.loadSvg(arrowUrl, "accordeon_arrow.svg", arrowSummeryImg, String.format("theme/%s", themeId), getResources().getString(R.string.cartBlack), 16, 16);

			LinearLayout arrowSummery 		= findViewById(R.id.arrow_summery);
			// Toggles the summary step and swaps its arrow between the down and up images of the
			// current theme.
			arrowSummery.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (summeryLayout.getVisibility() == View.VISIBLE) {
						AppUtils.hideView(summeryLayout);
						imageLoader.loadSvg(String.format("%s/templates/%s/accordeon_arrow.svg", AppUtils.getSetting("themeUrl", ActionPopUp.this), themeId),
								"accordeon_arrow.svg",
								arrowSummeryImg,
								String.format("theme/%s", themeId),
								getResources().getString(R.string.cartBlack),
								16, 16);
					} else {
						AppUtils.showView(summeryLayout);
						imageLoader.loadSvg(String.format("%s/templates/%s/arrow_up.svg", AppUtils.getSetting("themeUrl", ActionPopUp.this), themeId),
								"arrow_up.svg",
								arrowSummeryImg,
								String.format("theme/%s", themeId),
								getResources().getString(R.string.cartBlack),
								16, 16);
					}
				}
			});

			// Arrow of accordeon for shipping and finish layout
			final ImageView arrowShippingImg = findViewById(R.id.arrow_shipping_img);
			LinearLayout arrowShipping 		= findViewById(R.id.arrow_shipping);
			// Same toggle for the shipping step and its arrow.
			arrowShipping.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (shippingLayout.getVisibility() == View.VISIBLE) {
						AppUtils.hideView(shippingLayout);
						imageLoader.loadSvg(String.format("%s/templates/%s/accordeon_arrow.svg", AppUtils.getSetting("themeUrl", ActionPopUp.this), themeId),
								"accordeon_arrow.svg",
								arrowShippingImg,
								String.format("theme/%s", themeId),
								getResources().getString(R.string.cartBlack),
								16, 16);
					} else {
						AppUtils.showView(shippingLayout);
						imageLoader.loadSvg(String.format("%s/templates/%s/arrow_up.svg", AppUtils.getSetting("themeUrl", ActionPopUp.this), themeId),
								"arrow_up.svg",
								arrowShippingImg,
								String.format("theme/%s", themeId),
								getResources().getString(R.string.cartBlack),
								16, 16);
					}
				}
			});

			backShoppingBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isBooking) {
						setResult(623, null);
					} else {
						setResult(626, null);
					}
					finish();
				}
			});

			// Express checkout skips the summary, the billing header and the comments, and opens
			// the payment step at once.
			if (expressCheckout) {
				checkoutButtonsLayout.setVisibility(View.GONE);
				findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);

				findViewById(R.id.finishCollapse).setVisibility(View.VISIBLE);
				findViewById(R.id.summeryLayout).setVisibility(View.GONE);
				findViewById(R.id.billingHeaderLayout).setVisibility(View.GONE);
				paymentLayout.setVisibility(View.VISIBLE);

				findViewById(R.id.commentsLayout).setVisibility(View.GONE);

				billingHeaderLayout.requestFocus();
			}

			final TextView paymentBtn 		= findViewById(R.id.payment_button);
			paymentBtn.setText(getResources().getString(R.string.menu_label_248).toUpperCase());
			paymentBtn.setTextColor(Color.parseColor(AppUtils.normalizeColor(AppState.Session.ColorScheme.getTextColor())));
			GradientDrawable paymentBtnGD 	= (GradientDrawable) paymentBtn.getBackground();
			paymentBtnGD.setColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
			paymentBtnGD.setStroke(1, Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));

			// Leaves the shipping step. Bookings skip the address check. A free order hides the
			// method chooser; otherwise the chooser is shown only when more than one method is
			// allowed.
			paymentBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					if (isBooking || validateShipping()) {

						if(grandTotal == 0){

							findViewById(R.id.payTypeLayout).setVisibility(View.GONE);

						} else {
							int paymentMethodCount = 0;

							if (paypalAllowed) { paymentMethodCount++; }
							if (cardAllowed) { paymentMethodCount++; }
							if (cashAllowed) { paymentMethodCount++; }

							if (paymentMethodCount > 1) {
								findViewById(R.id.payTypeLayout).setVisibility(View.VISIBLE);
							}
						}

						paymentTypeButtonsLayout.setVisibility(View.GONE);
						findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);

						// Collapses the shipping step, resets its arrow to the down image, opens
						// the payment step and puts focus on the card holder name.
						AppUtils.hideView(shippingLayout);
						imageLoader.loadSvg(String.format("%s/templates/%s/accordeon_arrow.svg", AppUtils.getSetting("themeUrl", ActionPopUp.this), themeId),
								"accordeon_arrow.svg",
								arrowShippingImg,
								String.format("theme/%s", themeId),
								getResources().getString(R.string.cartBlack),
								16, 16);
						arrowShipping.setVisibility(View.VISIBLE);
						paymentLayout.setVisibility(View.VISIBLE);
						AppUtils.showView(finishCollapse);

						findViewById(R.id.nameEdit).requestFocus();
					} else {

						// Failed billing ... no shipping address
						GradientDrawable paymentBtnGD = (GradientDrawable)v.getBackground();
						// On failure the button itself turns orange with an error caption.
						// updateOkButton restores it on the next edit in any field.
						paymentBtnGD.setColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
						TextView paymentBtn = (TextView)v;
						paymentBtn.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.white));
						paymentBtn.setText(getResources().getString(R.string.menu_label_253));
					}
				}
			});

			// Layouts for shipping and finish ****************************************
			final LinearLayout secondBlockLayout = findViewById(R.id.secondBlockLayout);
			final LinearLayout  payTypeLayout 	= findViewById(R.id.payTypeLayout);

			totalToPayLabel 					= findViewById(R.id.totalToPayLabel);

			final TextView termsLabel 			= findViewById(R.id.termsLabel);
			final CheckBox termsCheckBox		= findViewById(R.id.termsCheckBox);
			final TextView terms 				= findViewById(R.id.terms);

			final RelativeLayout ccLayout 		= findViewById(R.id.ccLayout);
			final RelativeLayout haveCCLayout 	= findViewById(R.id.haveCCLayout);
			
			final TextView zoozLink 			= findViewById(R.id.zoozLink);
			final TextView labelPowered 		= findViewById(R.id.labelPowered);
			final Button useForOneTimeButton 	= findViewById(R.id.cbUseSavedCC);
			TextView paymentMethodLabelTextView	= findViewById(R.id.paymentMethodValue);
			TextView useForOneTimeTextView		= findViewById(R.id.useSavedCC);

			paymentMethodLabelTextView.setText(
					getResources().getString(R.string.menu_label_264));

			useForOneTimeButton.setText(
					getResources().getString(R.string.menu_label_265));

			// contactPhone is where onPaymentMethodAdded stores the card's last four digits, and
			// this caption shows them next to the saved-card label.
			useForOneTimeTextView.setText(
					String.format("%s %s", getResources().getString(R.string.menu_label_246), order.getContactPhone()));

			// Ticking the terms box clears the orange warning that validateForm puts on its label.
			termsCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
				updateOkButton();

				termsLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
			});

			// Switches from the saved-card view to the full card form.
			useForOneTimeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ccLayout.setVisibility(View.VISIBLE);
					haveCCLayout.setVisibility(View.GONE);
				}
			});

			LinearLayout ccButton 		= findViewById(R.id.ccButton);
			LinearLayout paypalButton 	= findViewById(R.id.paypalButton);
			LinearLayout cashButton 	= findViewById(R.id.cashButton);

			ccRadio 			= findViewById(R.id.ccRB);
			paypalRadio 		= findViewById(R.id.ppRB);
			cashRadio 			= findViewById(R.id.cashRB);

			// Tinting radio buttons needs API 21 or later.
			if (Build.VERSION.SDK_INT >= 21) {
				ccRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
				paypalRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
				cashRadio.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
			}

			// Each method button records its choice in the order's siteUrl field, which later goes
			// out as paymentMethodType. It also refreshes the pay caption, checks its own radio
			// and unchecks the other two.
			ccButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only card payment needs the block with card number, expiry and CVV.
					secondBlockLayout.setVisibility(View.VISIBLE);

					order.setSiteUrl("CreditCard");

					totalToPayLabel.setText(handleVerifyResponse("CreditCard"));
					ccRadio.setChecked(true);
					paypalRadio.setChecked(false);
					cashRadio.setChecked(false);

				}
			});
			paypalButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					secondBlockLayout.setVisibility(View.GONE);

					order.setSiteUrl("PayPal");

					totalToPayLabel.setText(handleVerifyResponse("PayPal"));
					ccRadio.setChecked(false);
					paypalRadio.setChecked(true);
					cashRadio.setChecked(false);
				}
			});

			cashButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					secondBlockLayout.setVisibility(View.GONE);

					order.setSiteUrl("Cash");

					totalToPayLabel.setText(handleVerifyResponse("Cash"));
					ccRadio.setChecked(false);
					paypalRadio.setChecked(false);
					cashRadio.setChecked(true);
				}
			});

			final TextView emailLabelLabel 					= findViewById(R.id.emailLabel);
			final EditText emailEdit 						= findViewById(R.id.emailEdit);
			final TextView phoneLabelLabel 					= findViewById(R.id.phoneLabel);
			final EditText phoneEdit 						= findViewById(R.id.phoneEdit);
			final EditText commentsEdit 					= findViewById(R.id.commentsEdit);

			final TextView ccLabel 							= findViewById(R.id.ccLabel);
			final TextView creditLabel 						= findViewById(R.id.creditLabel);
			final EditText creditEdit 						= findViewById(R.id.creditEdit);

			final TextView nameLabel 						= findViewById(R.id.nameLabel);
			final EditText nameEdit 						= findViewById(R.id.nameEdit);
			final TextView dateLabel 						= findViewById(R.id.dateLabel);
			final EditText dateEdit 						= findViewById(R.id.dateEdit);
			final TextView cvvLabel 						= findViewById(R.id.cvvLabel);
			final EditText cvvEdit 							= findViewById(R.id.cvvEdit);

			final EditText nameShippingEdit 				= findViewById(R.id.nameShippingEdit);
			final TextView nameShippingLabel 				= findViewById(R.id.nameShippingLabel);
			final EditText address1ShippingEdit 			= findViewById(R.id.address1ShippingEdit);
			final TextView address1ShippingLabel 			= findViewById(R.id.address1ShippingLabel);
			final EditText address2ShippingEdit 			= findViewById(R.id.address2ShippingEdit);

			final EditText cityShippingEdit 				= findViewById(R.id.cityShippingEdit);
			final TextView cityShippingLabel 				= findViewById(R.id.cityShippingLabel);
			final EditText zipShippingEdit 					= findViewById(R.id.zipShippingEdit);
			final TextView zipShippingLabel 				= findViewById(R.id.zipShippingLabel);
			stateLabel 										= findViewById(R.id.stateShippingLabel);
			countryLabel 									= findViewById(R.id.countryShippingLabel);
			final EditText phoneShippingEdit 				= findViewById(R.id.phoneShippingEdit);
			final TextView phoneShippingLabel 				= findViewById(R.id.phoneShippingLabel);

			final TextView shippingType 					= findViewById(R.id.shippingTypeLabel);
			final TextView shippingTopLabel 				= findViewById(R.id.shippingTopLabel);
			final TextView shippingTopLabel2 				= findViewById(R.id.shippingTopLabel2);

			shippingType.setText(getResources().getString(R.string.menu_label_382));

			shippingTopLabel.setText(getResources().getString(R.string.menu_label_364));
			shippingTopLabel2.setText(getResources().getString(R.string.menu_label_364));

			countrySpinner 									= findViewById(R.id.spinnerCountry);
			stateSpinner 									= findViewById(R.id.spinnerState);
			
			// Without a cust_id extra, the device id identifies the customer.
			if (customerId == null) customerId = AppGlobals.Device.deviceId;

			// Prefill sources. customerCursor is also read by the pay handler to choose between
			// updating and inserting the stored shipping details.
			customerCursor 									= CustomerApi.getCustomerRow(AppState.Session.appSettings.getBizId(), customerId);
			orderCursor 									= OrderApi.loadOrdersWithShipName();


			// An id of 0 selects the blank entry in both spinners, so a missing or empty stored
			// value leaves them empty.
			int stateIndex = 0, countryIndex = 0;
			// Prefill only happens when at least one past order exists. Contact fields are filled
			// in that case too, from the customer row.
			if (orderCursor != null && orderCursor.getCount() > 0) {
				if (customerCursor != null && customerCursor.getCount() > 0) {
					if (!AppUtils.isNullOrEmpty(customerCursor.getString(customerCursor.getColumnIndex("cust_first_name")))) {
						nameEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_first_name")));
						nameLabel.setVisibility(View.VISIBLE);
					}

					if (!AppUtils.isNullOrEmpty(customerCursor.getString(customerCursor.getColumnIndex("cust_email")))) {
						emailEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_email")));
						emailLabelLabel.setVisibility(View.VISIBLE);
					}

					if (!AppUtils.isNullOrEmpty(customerCursor.getString(customerCursor.getColumnIndex("cust_phone1")))) {
						phoneEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_phone1")));
						phoneLabelLabel.setVisibility(View.VISIBLE);
					}
				}

				String chekingVariableString = orderCursor.getString(orderCursor.getColumnIndex("ord_sip_name"));

				if (!AppUtils.isNullOrEmpty(chekingVariableString)) {
					nameShippingEdit.setText(chekingVariableString);
					nameShippingLabel.setVisibility(View.VISIBLE);
				}

				chekingVariableString = orderCursor.getString(orderCursor.getColumnIndex("ord_sip_address1"));
				if (!AppUtils.isNullOrEmpty(chekingVariableString)) {
					address1ShippingEdit.setText(chekingVariableString);
					address1ShippingLabel.setVisibility(View.VISIBLE);
				}

				chekingVariableString = orderCursor.getString(orderCursor.getColumnIndex("ord_sip_address2"));
				if (!AppUtils.isNullOrEmpty(chekingVariableString)) {
					address2ShippingEdit.setText(chekingVariableString);
				}

				chekingVariableString = orderCursor.getString(orderCursor.getColumnIndex("ord_sip_city"));
				if (!AppUtils.isNullOrEmpty(chekingVariableString)) {
					cityShippingEdit.setText(chekingVariableString);
					cityShippingLabel.setVisibility(View.VISIBLE);
				}

				chekingVariableString = orderCursor.getString(orderCursor.getColumnIndex("ord_sip_zip"));
				if (!AppUtils.isNullOrEmpty(chekingVariableString)) {
					zipShippingEdit.setText(chekingVariableString);
					zipShippingLabel.setVisibility(View.VISIBLE);
				}

				chekingVariableString = orderCursor.getString(orderCursor.getColumnIndex("ord_sip_state"));
				if (!AppUtils.isNullOrEmpty(chekingVariableString)) {
					// The stored state and country are numeric ids; Integer.parseInt throws on
					// anything else.
					stateIndex = Integer.parseInt(chekingVariableString);
				}

				chekingVariableString = orderCursor.getString(orderCursor.getColumnIndex("ord_sip_country"));
				if (!AppUtils.isNullOrEmpty(chekingVariableString)) {
					countryIndex = Integer.parseInt(chekingVariableString);
				}

				chekingVariableString = orderCursor.getString(orderCursor.getColumnIndex("ord_sip_phone"));
				if (!AppUtils.isNullOrEmpty(chekingVariableString)) {
					phoneShippingEdit.setText(chekingVariableString);
					phoneShippingLabel.setVisibility(View.VISIBLE);
				}
			}

			// Fill the country list and preselect the last used country and state
			setupCountrySpinner(stateIndex, countryIndex, countrySpinner);

			checkoutBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Without a customer for this business the sign-up dialog is shown first
					if (!CustomerApi.hasPhone(AppState.Session.appSettings.getBizId())) {
						showSignupRequiredDialog();
					} else {

						// The customer row is read again because sign-up may have happened after
						// render, and the contact fields are refilled from it.
						customerCursor = CustomerApi.getCustomerRow(AppState.Session.appSettings.getBizId(), customerId);

						if (customerCursor != null && customerCursor.getCount() > 0) {
							if (!AppUtils.isNullOrEmpty(customerCursor.getString(customerCursor.getColumnIndex("cust_first_name")))) {
								nameEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_first_name")));
								nameLabel.setVisibility(View.VISIBLE);
							}

							if (!AppUtils.isNullOrEmpty(customerCursor.getString(customerCursor.getColumnIndex("cust_email")))) {
								emailEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_email")));
								emailLabelLabel.setVisibility(View.VISIBLE);
							}

							if (!AppUtils.isNullOrEmpty(customerCursor.getString(customerCursor.getColumnIndex("cust_phone1")))) {
								phoneEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_phone1")));
								phoneLabelLabel.setVisibility(View.VISIBLE);
							}

							if (orderCursor != null && orderCursor.getCount() > 0) {
								String phoneShipping = orderCursor.getString(orderCursor.getColumnIndex("ord_sip_phone"));
								if (!AppUtils.isNullOrEmpty(phoneShipping)) {
									phoneShippingEdit.setText(phoneShipping);
									phoneShippingLabel.setVisibility(View.VISIBLE);
								}

								String nameShipping = orderCursor.getString(orderCursor.getColumnIndex("ord_sip_name"));
								if (!AppUtils.isNullOrEmpty(nameShipping)) {
									nameShippingEdit.setText(nameShipping);
									nameShippingLabel.setVisibility(View.VISIBLE);
								}

							}
						}

						// requiresShipping is read at click time. renderProducts, which runs
						// further down in this method, is what sets it.
						checkoutButtonsLayout.setVisibility(View.GONE);
						arrowSummery.setVisibility(View.VISIBLE);
						AppUtils.hideView(summeryLayout);

						if (requiresShipping) {
							wayShiplayout.setVisibility(View.VISIBLE);
							paymentTypeButtonsLayout.setVisibility(View.VISIBLE);
							AppUtils.showView(shippingLayout);

						} else {

							findViewById(R.id.buttonLayout).setVisibility(View.VISIBLE);
							paymentLayout.setVisibility(View.VISIBLE);
							AppUtils.showView(finishCollapse);

							billingHeaderLayout.requestFocus();
						}
					}

				}
			});

			// The shipping name and the billing name use the same label text.
			final String stringNameShipping = getResources().getString(R.string.menu_label_247);
			nameShippingEdit.setHint(stringNameShipping);
			nameShippingLabel.setText(stringNameShipping);

			nameShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			nameShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			// Every field watcher in this form does two things: updateOkButton clears any error
			// styling, and the floating label is shown only while the field has text.
			nameShippingEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if(nameShippingEdit.getText().toString().equals("")) {
						nameShippingLabel.setVisibility(View.INVISIBLE);
					} else {
						nameShippingLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			// Gaining focus darkens the label and resets the underline tint that validation may
			// have turned orange. Losing focus returns the label to grey.
			nameShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						nameShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						nameShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						nameShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});

			final String stringAddress1Shipping = getResources().getString(R.string.menu_label_86);
			address1ShippingLabel.setText(stringAddress1Shipping);

			final String stringAddressShippingHint = getResources().getString(R.string.menu_label_310);
			address1ShippingEdit.setHint(stringAddressShippingHint);
			address1ShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			address1ShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			address1ShippingEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if(address1ShippingEdit.getText().toString().equals("")) {
						address1ShippingLabel.setVisibility(View.INVISIBLE);
					} else {
						address1ShippingLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			address1ShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						address1ShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
						address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});

			final String stringAddress2ShippingHint = getResources().getString(R.string.menu_label_311);
			address2ShippingEdit.setHint(stringAddress2ShippingHint);
			address2ShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			address2ShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			address2ShippingEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					// Both address lines share the first line's label
					if(address1ShippingEdit.getText().toString().equals("") && address2ShippingEdit.getText().toString().equals("")) {
						address1ShippingLabel.setVisibility(View.INVISIBLE);
					} else {
						address1ShippingLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			// Both address lines drive the first line's label, so focus on the second line
			// recolours it too.
			address2ShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						address2ShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});


			final String stringCityShippingEdit = getResources().getString(R.string.menu_label_87);

			cityShippingEdit.setHint(stringCityShippingEdit);
			cityShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			cityShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			cityShippingLabel.setText(stringCityShippingEdit);

			cityShippingEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if(cityShippingEdit.getText().toString().equals("")) {
						cityShippingLabel.setVisibility(View.INVISIBLE);
					} else {
						cityShippingLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			cityShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						cityShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						cityShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						cityShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});

			final String stringZipShippingEdit = getResources().getString(R.string.menu_label_88);

			zipShippingEdit.setHint(stringZipShippingEdit);
			zipShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			zipShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			zipShippingLabel.setText(stringZipShippingEdit);

			zipShippingEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if(zipShippingEdit.getText().toString().equals("")) {
						zipShippingLabel.setVisibility(View.INVISIBLE);
					} else {
						zipShippingLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			zipShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						zipShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						zipShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						zipShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});

			stateLabel.setText(getResources().getString(R.string.menu_label_13));

			stateSpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

			countryLabel.setText(getResources().getString(R.string.menu_label_12));

			countrySpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

			final String stringPhoneShipping = getResources().getString(R.string.menu_label_245);

			phoneShippingEdit.setHint(stringPhoneShipping);
			phoneShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			phoneShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			phoneShippingLabel.setText(stringPhoneShipping);

			phoneShippingEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if(phoneShippingEdit.getText().toString().equals("")) {
						phoneShippingLabel.setVisibility(View.INVISIBLE);
					} else {
						phoneShippingLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			phoneShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						phoneShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						phoneShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						phoneShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});

			TextView txtSummary 				= findViewById(R.id.txtSummary);
			// Step numbers are fixed here. renderProducts renumbers billing to 2 or 3 and may
			// relabel the shipping step for type "3" rows.
			txtSummary.setText(String.format("1. %s", getResources().getString(R.string.menu_label_305)));
			TextView txtShipping 				= findViewById(R.id.txtShipping);
			txtShipping.setText(String.format("2. %s", getResources().getString(R.string.menu_label_308)));

			// Drawing the rows computes subtotal and requiresShipping. updateTotals, called inside
			// it, sets the order amounts that handleVerifyResponse parses further down.
			renderProducts();

			ccLabel.setText(getResources().getString(R.string.menu_label_246));
			labelPowered.setText(getResources().getString(R.string.menu_label_252));
			termsLabel.setText(getResources().getString(R.string.menu_label_256));
			terms.setText(getResources().getString(R.string.menu_label_257));

			final String stringEmailLabel = getResources().getString(R.string.menu_label_37);

			emailLabelLabel.setText(stringEmailLabel);

			emailEdit.setHint(stringEmailLabel);
			emailEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			emailEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

			emailEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if(emailEdit.getText().toString().equals("")) {
						emailLabelLabel.setVisibility(View.INVISIBLE);
					} else {
						emailLabelLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						emailEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						emailLabelLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						emailLabelLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});


			final String stringPhoneLabel = getResources().getString(R.string.menu_label_245);
			phoneLabelLabel.setText(stringPhoneLabel);
			phoneEdit.setHint(stringPhoneLabel);

			phoneEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			phoneEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if(phoneEdit.getText().toString().equals("")) {
						phoneLabelLabel.setVisibility(View.INVISIBLE);
					} else {
						phoneLabelLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						phoneLabelLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						phoneLabelLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});

			commentsEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

			final String stringCreditLabel 	= getResources().getString(R.string.menu_label_246);
			creditLabel.setText(stringCreditLabel);
			creditEdit.setHint(stringCreditLabel);
			creditEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			creditEdit.getBackground().setColorFilter(ContextCompat.getColor(this,  R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			creditEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if(creditEdit.getText().toString().equals("")) {
						creditLabel.setVisibility(View.INVISIBLE);
					} else {
						creditLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			creditEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (hasFocus) {
						creditEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						creditLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						creditLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});

			final String stringNameLabel 	= getResources().getString(R.string.menu_label_247);
			nameLabel.setText(stringNameLabel);
			nameEdit.setHint(stringNameLabel);
			nameEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			nameEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			nameEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if (nameEdit.getText().toString().equals("")) {
						nameLabel.setVisibility(View.INVISIBLE);
					} else {
						nameLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {

					if (hasFocus) {
						nameEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						nameLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						nameLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});

			final String stringDateLabel	= getResources().getString(R.string.menu_label_249);
			dateLabel.setText(stringDateLabel);

			// Expiry is typed as MM/YY; the watcher below inserts and removes the slash as the
			// user types.
			dateEdit.setHint("MM/YY");
			dateEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			dateEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			dateEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@SuppressLint("SetTextI18n")
				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if(dateEdit.getText().toString().equals("")) {
						dateLabel.setVisibility(View.INVISIBLE);
					} else {
						dateLabel.setVisibility(View.VISIBLE);
					}

					// A month has just been completed while typing forward. A month up to 12 gets
					// a slash appended, which re-enters this watcher with three characters and
					// matches no branch. A larger value loses its second digit, so "13" goes back
					// to "1".
					if (s.length() == 2 && !cardExpiryText.endsWith("/")) {
						int inputMonth = Integer.parseInt(s.toString());

						if (inputMonth <= 12){
							dateEdit.setText(String.format("%s/", dateEdit.getText().toString()));
							Editable text = dateEdit.getText();
							dateEdit.setSelection(text.toString().length());
						} else {
							dateEdit.getText().delete(s.length() - 1, s.length());
						}

					} else if (s.length() == 2 && cardExpiryText.endsWith("/")) {
						// Two characters right after "MM/" means the user deleted the slash, so
						// the last month digit goes as well, turning "05/" into "0".
						dateEdit.setText(dateEdit.getText().delete(s.length() - 1, s.length()).toString());
						Editable text = dateEdit.getText();
						dateEdit.setSelection(text.toString().length());

					} else if(s.length() == 1) {
						// A first digit from 2 to 9 can only be a one-digit month, so "4" becomes
						// "04/". A 0 or 1 waits for a second digit.
						int secondDigit = Integer.parseInt(s.toString());

						if(secondDigit > 1) {
							dateEdit.setText("0" + dateEdit.getText().toString() + "/");
						}
						Editable text = dateEdit.getText();
						dateEdit.setSelection(text.toString().length());
					} else if(s.length() == 5){
						SimpleDateFormat sdf = new SimpleDateFormat("MM/yy", Locale.getDefault());
						sdf.setLenient(false);

						try {
							Date date = sdf.parse(s.toString());
							Calendar expiryEnd = Calendar.getInstance();
							expiryEnd.setTime(date);
							expiryEnd.add(Calendar.MONTH, 1);
							if(!expiryEnd.getTime().after(new Date())){
								dateEdit.setText(dateEdit.getText().delete(s.length() - 1, s.length()).toString());
								Editable text = dateEdit.getText();
								dateEdit.setSelection(text.toString().length());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					// Saved last, after any rewrite above, so the next call compares against what
					// is really in the field.
					cardExpiryText = dateEdit.getText().toString();
				}
			});
			dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						dateEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						dateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						dateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});

			final String stringCvvLabel 	= getResources().getString(R.string.cvv);
			cvvLabel.setText(stringCvvLabel);
			cvvEdit.setHint(stringCvvLabel);
			cvvEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
			cvvEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
			cvvEdit.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) { }

				@Override
				public void afterTextChanged(Editable s) {
					updateOkButton();

					if (cvvEdit.getText().toString().equals("")) {
						cvvLabel.setVisibility(View.INVISIBLE);
					} else {
						cvvLabel.setVisibility(View.VISIBLE);
					}
				}
			});
			cvvEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						cvvEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
								PorterDuff.Mode.SRC_IN);
						cvvLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					} else {
						cvvLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
					}
				}
			});

			// The powered-by link opens the payment provider's home page in the browser.
			zoozLink.setClickable(true);
			zoozLink.setMovementMethod(LinkMovementMethod.getInstance());
			zoozLink.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			zoozLink.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://zooz.com"));
							startActivity(i);

				}
			});

			terms.setClickable(true);
			terms.setMovementMethod(LinkMovementMethod.getInstance());
			terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			// Loads the shop terms page into a WebView inside a dialog, with the business id and
			// express flag in the query. The dialog is shown only from onPageFinished, so the
			// progress indicator covers the whole load and stays up if the page never finishes.
			terms.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showProgress(""); // Show progress bar

					String termsUrl = String.format("%s/MobileShopTerms.php?bizid=%s&express=%s",
							AppUtils.getSetting("paptapUrl", ActionPopUp.this),
							AppState.Session.appSettings.getBizId(),
							expressCheckout ? "1" : "0");

					LayoutInflater inflater = getLayoutInflater();

					View termsAlertLayout = inflater.inflate(R.layout.mobile_terms, (ViewGroup) findViewById(R.id.container_main), false);

					final AlertDialog dialog = new AlertDialog.Builder(ActionPopUp.this)
							.setPositiveButton(getResources().getString(R.string.menu_label_9), null)
							.create();

					// Zero spacing lets the terms layout fill the dialog. Clearing the focus flags
					// lets the WebView take keyboard input.
					dialog.setView(termsAlertLayout, 0, 0, 0, 0);
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
							| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

					final WebView aboutPapTapWV = termsAlertLayout.findViewById(R.id.aboutPapTapWV);
					aboutPapTapWV.setHorizontalScrollBarEnabled(false);
					aboutPapTapWV.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
					aboutPapTapWV.setScrollbarFadingEnabled(false);

					WebSettings webSettings = aboutPapTapWV.getSettings();
					webSettings.setLoadsImagesAutomatically(true);
		            webSettings.setUseWideViewPort(true);
                    webSettings.setSupportZoom(true);
                    webSettings.setBuiltInZoomControls(true);
                    webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                    webSettings.setAppCacheEnabled(false);
					webSettings.setJavaScriptEnabled(true);

					aboutPapTapWV.loadUrl(termsUrl);
					// A 50 percent initial scale, together with the wide view port and zoom, shows
					// the full page width first.
					aboutPapTapWV.setInitialScale(50);

					// Show the dialog once the terms page has loaded
					aboutPapTapWV.setWebViewClient(new WebViewClient() {
						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);

							dialog.show();

							Button positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
							positive.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									dialog.dismiss();
								}
							});

							dismissProgress(); // Dismiss progress bar
						}
					});
				}
			});

			TextView okBuy 						= findViewById(R.id.btn_ok_buy);
			okBuy.setTextColor(Color.parseColor(AppUtils.normalizeColor(AppState.Session.ColorScheme.getTextColor())));
			GradientDrawable okBuyBtnGD 		= (GradientDrawable) okBuy.getBackground();
			okBuyBtnGD.setColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
			okBuyBtnGD.setStroke(1, Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
			okBuy.setText(getResources().getString(R.string.menu_label_239).toUpperCase());

			// Final pay action. It hides the keyboard and stops when there is no network or the
			// form is invalid. It then copies every form value into the order and, on a worker
			// thread, saves the shipping details locally before branching. Card or PayPal with a
			// non-zero total go through saveCustomer and the payment chain. Cash or free orders
			// build the items list and go straight to showPaymentSuccess.
			okBuy.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					InputMethodManager imm = (InputMethodManager) ActionPopUp.this.getSystemService(INPUT_METHOD_SERVICE);

					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					if(!AppUtils.isNetworkAvailable(ActionPopUp.this)) {
						AppUtils.showToast( ActionPopUp.this, (ViewGroup)findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet),"error");
					} else {

						if (!validateForm())  return;
					
						
						if (!cashRadio.isChecked()) { // cash payments need no cvv
							cvvNumber 		= cvvEdit.getText().toString();
						}
	
						// The order's fields carry the form values: phone in keywords, email in
						// description and name in language. Shipping name, address lines, zip and
						// city go in footerText, headerText, metaTitle, analyticsId and
						// metaDescription, and the shipping phone in googlePlusId.
						// sendPaymentRequest reads each back under its request key.
						order.setKeywords(phoneEdit.getText().toString());
						order.setDescription(emailEdit.getText().toString());
						order.setLanguage(nameEdit.getText().toString());
	
						order.setFooterText(nameShippingEdit.getText().toString());
						order.setHeaderText(address1ShippingEdit.getText().toString());
						order.setMetaTitle(address2ShippingEdit.getText().toString());
						order.setAnalyticsId(zipShippingEdit.getText().toString());
						order.setMetaDescription(cityShippingEdit.getText().toString());
	
						
						// Spinner row views carry the country or state id as their tag. Nothing is
						// stored while a spinner has no selected row view.
						if (countrySpinner.getSelectedView() != null)
							order.setTwitterId(countrySpinner.getSelectedView().getTag().toString());
						if (stateSpinner.getSelectedView() != null)
							order.setFacebookId(stateSpinner.getSelectedView().getTag().toString());
	
	
						order.setGooglePlusId(phoneShippingEdit.getText().toString());
	
						order.setYoutubeId(commentsEdit.getText().toString());
	
						// A non-cancelable progress dialog covers the whole payment chain.
						progressDialog = ProgressDialog.show(ActionPopUp.this, "",
								getResources().getString(R.string.menu_label_258),
								true, false);
	
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									if (customerId == null) {
										customerId = AppGlobals.Device.deviceId;
									}

									// customerCursor.getCount decides whether the stored shipping
									// details are updated or inserted.
									if (customerCursor.getCount() > 0) {
										CustomerApi.updateCustomerShipping(customerId, order);
									} else {
										CustomerApi.insertCustomerShipping(customerId, order);
									}

									// A grand total of zero is handled like cash even with another
									// method checked; updateGrandTotal already switches such
									// orders to cash.
									if (!cashRadio.isChecked() && grandTotal != 0) {
										saveCustomer(order.getLanguage(), order.getDescription(), order.getKeywords(),
												dateEdit.getText().toString(), creditEdit.getText().toString());
									} else {
										buildItemsJson();
										runOnUiThread(() -> showPaymentSuccess());
									}
								} catch (Exception e) {
									e.printStackTrace();
									// Any exception from the worker thread shows the communication
									// error toast.
									AppUtils.showToast(ActionPopUp.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
											getResources().getString(R.string.comunication_error), "error", false);
								}
							}
						}).start();
					}

				}
			});

			// Default method: card first, then PayPal, then cash. The caption shows the total for
			// that method.
			if (cardAllowed) {
				totalToPayLabel.setText(handleVerifyResponse("CreditCard"));
				ccRadio.setChecked(true);
			} else if (paypalAllowed) {
				totalToPayLabel.setText(handleVerifyResponse("PayPal"));
				paypalRadio.setChecked(true);
			} else{
				totalToPayLabel.setText(handleVerifyResponse("Cash"));
				cashRadio.setChecked(true);
			}

			// With exactly one allowed method, the chooser is hidden and that method is set on the
			// order; PayPal and cash also swap the saved-card view for the card layout. With
			// several, only the allowed buttons stay, and the checked radio's method is written to
			// the order. With none, all three buttons are hidden while cash stays checked from the
			// default above.
			int paymentsAllowed = 0;

			if (paypalAllowed != false) { paymentsAllowed++; }
			if (cardAllowed != false) { paymentsAllowed++; }
			if (cashAllowed != false) { paymentsAllowed++; }

			if (paymentsAllowed == 1) {

				payTypeLayout.setVisibility(View.GONE);

				if (paypalAllowed) {
					secondBlockLayout.setVisibility(View.GONE);

					order.setSiteUrl("PayPal");

					ccLayout.setVisibility(View.VISIBLE);
					haveCCLayout.setVisibility(View.GONE);

					ccRadio.setChecked(false);
					cashRadio.setChecked(false);
					paypalRadio.setChecked(true);
				}

				if (cardAllowed) {
					secondBlockLayout.setVisibility(View.VISIBLE);
					order.setSiteUrl("CreditCard");
				}

				if (cashAllowed) {
					secondBlockLayout.setVisibility(View.GONE);
					
					order.setSiteUrl("Cash");

					ccLayout.setVisibility(View.VISIBLE);
					haveCCLayout.setVisibility(View.GONE);

					ccRadio.setChecked(false);
					paypalRadio.setChecked(false);
					cashRadio.setChecked(true);
				}

			} else {
				if (!paypalAllowed) {
					paypalButton.setVisibility(View.GONE);
				} else {
					if (paypalRadio.isChecked()) {
						order.setSiteUrl("PayPal");
					}
				}

				if (!cardAllowed) {
					ccButton.setVisibility(View.GONE);
					secondBlockLayout.setVisibility(View.GONE);
					haveCCLayout.setVisibility(View.GONE);
				} else {
					if (ccRadio.isChecked()) {
						order.setSiteUrl("CreditCard");
					}
				}

				if (!cashAllowed) {
					cashButton.setVisibility(View.GONE);
				} else {
					if (cashRadio.isChecked()) {
						order.setSiteUrl("Cash");
					}
				}
			}

			// Paying an existing order hides the back button and the email and phone rows.
			// validateForm likewise skips the email check when orderData is set.
			if (this.orderData != null) {
				findViewById(R.id.backShoppingBtnWrapper).setVisibility(View.GONE);
				
				// Hide email and phone for an existing order
				findViewById(R.id.emailWrapper).setVisibility(View.GONE);
				findViewById(R.id.phoneWrapper).setVisibility(View.GONE);
			}
			
			dismissProgress();

		}

	}

	/**
	 * Builds the pay caption for a method from the grand total held in the order's logoUrl field,
	 * formatted with two decimals in the English locale and followed by the session currency. For
	 * example, a logoUrl of "12.5" with currency "EUR" puts "12.50 EUR" between the two label
	 * strings. "Free" uses a fixed string, and an unknown method gives an empty string. logoUrl
	 * must parse as a number, so updateTotals must have run first.
	 */
	public String handleVerifyResponse(String response) {
		String strMsg = "";
		switch (response) {
			case "CreditCard":
				strMsg = String.format("%s %s %s %s",
						getResources().getString(R.string.menu_label_250),
						String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getLogoUrl()), currency),
						getResources().getString(R.string.menu_label_271),
						getResources().getString(R.string.menu_label_246));
				break;
			case "PayPal":
				strMsg = String.format("%s %s %s %s",
						getResources().getString(R.string.menu_label_250),
						String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getLogoUrl()), currency),
						getResources().getString(R.string.menu_label_271),
						"PayPal");
				break;
			case "Cash":
				strMsg = String.format("%s %s %s %s",
						getResources().getString(R.string.menu_label_250),
						String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getLogoUrl()), currency),
						getResources().getString(R.string.menu_label_271),
						getResources().getString(R.string.cash_on_delivery));
				break;
			case "Free":
				strMsg = getString(R.string.complete_purchase);
				break;
		}
		return strMsg;
	}

	/**
	 * Rebuilds one row per cart item, adds every row to subtotal, sets requiresShipping and then
	 * writes the totals; when rows were deleted it also asks for shipping and tax again. subtotal
	 * must be zero before each call because this method only adds to it, which refreshCart
	 * ensures.
	 */
	@SuppressLint("SetTextI18n")
	private void renderProducts() {
		productsLayout = findViewById(R.id.productsLayout);
		clearProducts(productsLayout);

		TextView txtSubTotal = findViewById(R.id.subTotalLabel);
		TextView txtSubTotal2 = findViewById(R.id.subTotalLabel2);
		TextView txtTax 	= findViewById(R.id.taxLabel);
		TextView txtTax2 	= findViewById(R.id.taxLabel2);
		TextView txtTotal 	= findViewById(R.id.totalLabel);
		TextView txtTotal2 	= findViewById(R.id.totalLabel2);

		TextView txtTaxShippingStatus = findViewById(R.id.taxShippingStatus);
		txtTaxShippingStatus.setText(String.format("(%s)", getResources().getString(R.string.menu_label_384)));

		// Express checkout of an existing order takes subtotal and tax from the order instead of
		// the rows. updateTotals below still recomputes tax and total from the session rate, so
		// only the subtotal is kept.
		if (this.expressCheckout && this.orderData != null) {
			subtotal = Float.valueOf(this.orderData.getMerchantKey());
			taxAmount = Float.valueOf(this.orderData.getMerchantSecret());
			grandTotal = subtotal + taxAmount;
		}

		// An empty regular cart closes the pop-up with 620 for bookings and 626 otherwise.
		if (cartItems.size() == 0 && !expressCheckout) {
			if (isBooking) {
				setResult(620, null);
			} else {
				setResult(626, null);
			}
			finish();

		} else {
			for (int i = 0, size = cartItems.size(); i < size; i++) {
				final ProductItem cartItem = cartItems.get(i);

				LayoutInflater layoutInflater = getLayoutInflater();
				View productRowLayout;

				// Rows of an existing order use the request layout. Its price line shows the unit
				// price from getModel in the item's own currency.
				if (this.orderData != null) {
					productRowLayout = layoutInflater.inflate(R.layout.layout_shop_request, (ViewGroup) findViewById(R.id.container_main), false);

					TextView txtQuantity = productRowLayout.findViewById(R.id.qtyLabel);
					TextView txtPrice = productRowLayout.findViewById(R.id.txtPrice);
					TextView txtTotalPrice = productRowLayout.findViewById(R.id.totalTxtPrice);

					txtPrice.setText(String.format("%s:", getResources().getString(R.string.menu_label_306)));
					txtTotalPrice.setText(String.format(Locale.ENGLISH, "%.2f %s",
							Float.parseFloat(cartItem.getModel()),
							cartItem.getCurrency()));
					txtQuantity.setText(cartItem.getShortDescription());

				} else {
					productRowLayout = layoutInflater.inflate(R.layout.layout_shop_product, (ViewGroup) findViewById(R.id.container_main), false);
				}

				// The row tag is the item type. Type "3" rows hide the quantity controls, relabel
				// the shipping step and the back button, and switch the screen to booking mode,
				// which also changes cartTable() for every later database call.
				productRowLayout.setTag(cartItem.getImageUrl());

				if (cartItem.getImageUrl().equals("3")) {

					productRowLayout.findViewById(R.id.quantityLayout).setVisibility(View.GONE);
					findViewById(R.id.taxShippingStatus).setVisibility(View.GONE);
					TextView txtShippingLabel = findViewById(R.id.txtShipping);
					txtShippingLabel.setText(String.format("2. %s", getResources().getString(R.string.menu_label_86)));
					TextView backShoppingBtn = findViewById(R.id.backShoppingBtn);
					backShoppingBtn.setText(getResources().getString(R.string.menu_label_60));

					this.isBooking = true;
				}

				ImageView prodButton 	= productRowLayout.findViewById(R.id.productsImage);

				// getVolume holds the image. A full URL is loaded as is, anything else as a
				// business image cached under bizImages at 43 by 27, and an empty value uses the
				// avatar drawable.
				if(!cartItem.getVolume().isEmpty()) {
					if(cartItem.getVolume().startsWith("http")) {
						prodButton.setTag(cartItem.getVolume());
						imageLoader2.loadImage(cartItem.getVolume(), this, prodButton);
					} else {
						imageLoader2.loadImage(cartItem.getVolume(), this, prodButton,String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 43, 27, true);
					}
				} else {
					prodButton.setImageResource(R.drawable.avatar);
				}

				final TextView qtyTextView = productRowLayout.findViewById(R.id.qtyLabel);
				qtyTextView.setText(cartItem.getShortDescription());

				TextView txtProductName 		= productRowLayout.findViewById(R.id.txtProductName);
				txtProductName.setText(AppUtils.decodeText(cartItem.getDescription()));

				TextView txtVariations 			= productRowLayout.findViewById(R.id.txtVariations);
				// Variations arrive comma separated and are shown one per line. The touch listener
				// stops the outer scroll view from taking the gesture, so this text can scroll on
				// its own.
				txtVariations.setText(AppUtils.decodeText(cartItem.getSubcategory()).replaceAll(", ", System.getProperty("line.separator")));
				txtVariations.setMovementMethod(new ScrollingMovementMethod());
				txtVariations.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						mainScroll.requestDisallowInterceptTouchEvent(true);
						return false;
					}
				});

				TextView txtQuantityPrice 		= productRowLayout.findViewById(R.id.txtQuantity);
				txtQuantityPrice.setText(String.format("%s:", getResources().getString(R.string.menu_label_307)));

				TextView totalUnitPriceTextView	= productRowLayout.findViewById(R.id.totalUnitPrice);
				// Row total is quantity times unit price; for example, quantity "3" at "4.50"
				// shows "13.50" followed by the item's currency.
				totalUnitPriceTextView.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(cartItem.getShortDescription()) * Float.parseFloat(cartItem.getModel()), cartItem.getCurrency()));

				RelativeLayout 
						plusLayout 		= productRowLayout.findViewById(R.id.plusLayout),
						minusLayout 	= productRowLayout.findViewById(R.id.minusLayout);
				plusLayout.setTag(cartItem);
				minusLayout.setTag(cartItem);

				// A quantity of 1 greys the minus button, because updateQuantity never goes below
				// 1.
				if(cartItem.getShortDescription().equals("1")) {
					View minusView = minusLayout.findViewById(R.id.minusView);
					minusView.setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
				}

				// Quantity buttons only work on rows without a reward. Reward rows have both
				// buttons greyed and no listener, so their quantity stays what the reward set.
				View.OnClickListener qtyChange = (View v) ->
						updateQuantity(productRowLayout, qtyTextView, totalUnitPriceTextView, cartItem, v);

				if(cartItem.getProductName() == null || cartItem.getProductName().equals("")) {
					plusLayout.setOnClickListener(qtyChange);
					minusLayout.setOnClickListener(qtyChange);
				} else {
					View disableMinusView = productRowLayout.findViewById(R.id.minusView);
					disableMinusView.setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
					View disablePlusView = productRowLayout.findViewById(R.id.plusView);
					disablePlusView.setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
				}

				TextView txtRowSubTotal 		= productRowLayout.findViewById(R.id.txtSubTotal);
				txtRowSubTotal.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));

				// Existing orders keep the subtotal taken from orderData instead.
				if (orderData == null) subtotal += Float.parseFloat(cartItem.getShortDescription()) * Float.parseFloat(cartItem.getModel());

				// Any item with cost "1" makes the whole order need shipping, which adds a
				// shipping step and moves billing to step 3.
				if(cartItem.getCost().equals("1")) {
					requiresShipping = true;
				}
				TextView billingLabel 			= findViewById(R.id.txtBilling);

				if (requiresShipping) {
					billingLabel.setText(String.format("3. %s", getResources().getString(R.string.menu_label_309)));
				} else {
					billingLabel.setText(String.format("2. %s", getResources().getString(R.string.menu_label_309)));
				}
				TextView saleTextView 			= productRowLayout.findViewById(R.id.saleTextView);// The Sale Icon Text
				saleTextView.setVisibility(View.VISIBLE);
				saleTextView.setTextColor(Color.WHITE);
				saleTextView.setBackgroundColor(Color.RED);
				saleTextView.setText(getResources().getString(R.string.menu_label_394));

				// The sale badge is shown when either the sale price or the unit price is above
				// the current price; zero or empty values never count. For example, a current
				// price of 8.00 with a unit price of 10.00 shows the badge.
				float discSalePrice = cartItem.getSalePrice().isEmpty() ?  0 : Float.parseFloat(cartItem.getSalePrice()),
						itemPrice = Float.parseFloat(cartItem.getModel()),
						itemSale  = (cartItem.getUnit() != null && !cartItem.getUnit().isEmpty()) ? Float.parseFloat(cartItem.getUnit()) : 0;
				
				if (itemPrice < discSalePrice && discSalePrice != 0 || itemPrice < itemSale && itemSale != 0){
					saleTextView.setVisibility(View.VISIBLE);
				} else {
					saleTextView.setVisibility(View.GONE);
				}

				TextView deleteButton 			= productRowLayout.findViewById(R.id.btnDelete);
				deleteButton.setText(getResources().getString(R.string.menu_label_385));
				deleteButton.setTag(cartItem);

				// Delete removes the database row on a worker thread and unselects any loyalty
				// card this row was using, so the card can be picked again. removeCartItem then
				// animates the row out and marks the cart as changed.
				deleteButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final ProductItem cartItem = (ProductItem) v.getTag();

						new Thread(() -> deleteCartItem(cartItem)).start();

						{
							// benefitsByItem is keyed by the item's supplier value, the same key
							// the reward button uses.
							ArrayList<LoyaltyCard> cards = AppState.Session.benefitsByItem.get(cartItem.getSupplier());
							if (cards != null) {
								for (int i = 0, size = cards.size(); i < size; i++) {
									LoyaltyCard card = cards.get(i);
									if (card.getCardId().equals(cartItem.getProductName())) {
										card.setSelected(false);
										LoyaltyRepository.updateSelected(card.getCardId(), false);
									}
								}
							}
						}

						removeCartItem(productRowLayout, cartItem);
					}
					
					private void deleteCartItem(ProductItem cartItem) {
						OrderApi.deleteCartItem(cartTable(), cartItem.getLength());
					}

				});

				TextView reward = productRowLayout.findViewById(R.id.btnReward);
				
				// A non-empty productName means a reward card is attached. The row shows the
				// reward price as the new total, strikes through the unit price times quantity,
				// and the reward button cancels the reward through applyReward.
				if (cartItem.getProductName() != null && !cartItem.getProductName().equals("")) {

					if (cartItem.getProductName() != null && !cartItem.getProductName().equals("")) {
						reward.setText(R.string.cancel_reward);
						View rewardLayout 		= productRowLayout.findViewById(R.id.rewardLayout);
						rewardLayout.setVisibility(View.VISIBLE);

						View newTotalLayout 	= productRowLayout.findViewById(R.id.newTotalLayout);
						newTotalLayout.setVisibility(View.VISIBLE);

						TextView newTotalUnitPrice 	= productRowLayout.findViewById(R.id.newTotalUnitPrice);
						newTotalUnitPrice.setText(String.format(Locale.ENGLISH, "%.2f %s",
								Float.valueOf(cartItem.getModel()) * Float.valueOf(cartItem.getShortDescription()),
								currency));

						float originalPrice = Float.valueOf(cartItem.getUnit()) * Float.valueOf(cartItem.getShortDescription());
						TextView totalUnitPrice 	   = productRowLayout.findViewById(R.id.totalUnitPrice);
						totalUnitPrice.setText(String.format(Locale.ENGLISH, "%.2f %s", originalPrice, currency));
						totalUnitPrice.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
						totalUnitPrice.setPaintFlags(totalUnitPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

						String rewardValue;

						// Discount rewards show as a percent; any other reward type shows its
						// value followed by a label.
						if (cartItem.getReward().getRewardType().equals("discount")) {
							rewardValue = cartItem.getReward().getRewardValue() + "% "
									+ getResources().getString(R.string.discount);
						} else {
							rewardValue = cartItem.getReward().getRewardValue() +"  "
									+ getResources().getString(R.string.menu_label_270);
						}

						TextView rewardValueTextView 	= productRowLayout.findViewById(R.id.rewardValueTextView);
						rewardValueTextView.setText(rewardValue);
						reward.setOnClickListener(v -> applyReward(cartItem, productRowLayout, v));
					}
					

				} else if (!AppState.Session.benefitsByItem.containsKey(cartItem.getSupplier()) || allBenefitsUsed(cartItem.getSupplier())) {
					// With no benefit for this item's supplier, or all of them already used, the
					// reward button is hidden; otherwise it opens the picker. The containsKey
					// check runs first, so allBenefitsUsed never sees a missing key.
					reward.setVisibility(View.GONE);

				} else {
					reward.setOnClickListener(v -> openRewardPicker(cartItem, v));
				}

				// Booking rows offer an add-to-calendar switch, and its state goes back in the
				// result intent.
				if (isBooking) {
					View addToCalenderLayout = productRowLayout.findViewById(R.id.addToCalenderLayout);
					addToCalenderLayout.setVisibility(View.VISIBLE);

					Switch addToCalenderSwitch = productRowLayout.findViewById(R.id.addToCalenderSwitch);

					addToCalenderSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAddToCalendarChanged(buttonView, isChecked) );
				}
				productsLayout.addView(productRowLayout);
			}

			txtSubTotal.setText(
					String.format("%s:", getResources().getString(R.string.menu_label_241)));

			txtSubTotal2.setText(
					String.format("%s:", getResources().getString(R.string.menu_label_241)));

			// Both order amounts are set from the rows here, but updateTotals right after
			// recomputes them with the membership discount and shipping included.
			order.setMerchantKey(String.format(Locale.ENGLISH, "%.2f", subtotal));
			txtTax.setText(
					String.format("%s:", getResources().getString(R.string.menu_label_242)));

			txtTax2.setText(
					String.format("%s:", getResources().getString(R.string.menu_label_242)));

			order.setMerchantSecret(String.format(Locale.ENGLISH, "%.2f", subtotal / 100 * Float.parseFloat(AppState.Session.getTaxRate())));

			txtTotal.setText(
					String.format("%s:", getResources().getString(R.string.menu_label_243)));

			txtTotal2.setText(
					String.format("%s:", getResources().getString(R.string.menu_label_243)));

			updateTotals();

			// Recalculate shipping cost and tax for the changed cart
			if (cartChanged) {
				// Keep the last checked shipping method selected
				RadioGroup rg = findViewById(R.id.radioGroupBox);
				// Before shipping is fetched again, the checked radio's index is mapped back to
				// its method id, so showShippingMethods can check the same method by id in the new
				// list.
				if (rg.getChildCount() > 0) {
					int checkedId = rg.getCheckedRadioButtonId();
					RadioButton selectedButton = findViewById(checkedId);
					int index = rg.indexOfChild(selectedButton);
					try {
						JSONObject method = (JSONObject)shippingMethods.get(index);
						
						selectedShippingId = method.getString("id");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The items list must be rebuilt first, because calculateShipping sends it.
				buildItemsJson();

				requestTaxCalculation();
			}
		}


		// The tax and shipping notice never shows for an existing order.
		if (this.orderData != null) {
			txtTaxShippingStatus.setVisibility(View.GONE);
		}

	}

	
	/**
	 * Handles a row's plus and minus buttons. The text of the tapped layout's first child, "+" or
	 * "-", picks the action, and the layout's tag holds the item. Each step moves subtotal by one
	 * unit price, updates the row, recomputes totals and writes the new quantity to the cart
	 * table. For example, quantity 2 at 5.00 with minus gives quantity 1, lowers subtotal by 5.00
	 * and greys the minus button.
	 */
	void updateQuantity(View productRowLayout, TextView qtyTextView, 
			TextView totalUnitPriceTextView, final ProductItem cartItem, View v) {
		// Clicks from anything other than the plus or minus RelativeLayout are ignored.
		if (!(v instanceof RelativeLayout)) {
			return;
		}
		// -1 means no change, so minus at quantity 1 leaves everything as it is.
		int newQty = -1;

		RelativeLayout layout 	= (RelativeLayout)v;
		TextView mainView 		= (TextView)layout.getChildAt(0);
		final ProductItem item = (ProductItem)layout.getTag();

		switch (mainView.getText().toString()) {
			case "-":
				if(!item.getShortDescription().equals("1")) {
					newQty = Integer.parseInt(item.getShortDescription()) - 1;
					this.addToSubtotal(-Float.parseFloat(item.getModel())); // Subtract Price to Sub Total

					if(newQty == 1) {
						mainView.setBackgroundColor(getResources().getColor(R.color.adminGreenAlpha));
					}
				}
				break;
			case "+":
				// Leaving quantity 1 gives the minus button its active colour again.
				if(item.getShortDescription().equals("1")) {
					View minusView = productRowLayout.findViewById(R.id.minusView);
					minusView.setBackgroundColor(getResources().getColor(R.color.adminGreen));
				}
				newQty = Integer.parseInt(item.getShortDescription()) + 1;
				this.addToSubtotal(Float.parseFloat(item.getModel())); // Add Price to Total
				break;
		}
		if (newQty != -1) { 

			item.setShortDescription(newQty + "");
			qtyTextView.setText(item.getShortDescription());

			totalUnitPriceTextView.setText(
					String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(cartItem.getShortDescription()) * Float.parseFloat(cartItem.getModel()), cartItem.getCurrency()));

			this.updateTotals();
			
			// These table names match what cartTable() returns for each mode.
			if (isBooking) {
				OrderApi.updateCartQuantity("tbl_cart_booking", item.getLength(), item.getShortDescription());
				
			} else {
				OrderApi.updateCartQuantity("tbl_cart", item.getLength(), item.getShortDescription());
				
			}
		}
	}
	
	/**
	 * Shows the reward popup with the benefits for the item's supplier. The item's index in
	 * cartItems is passed as the position and comes back in onRewardSelected, so cartItems must
	 * not change while the popup is open.
	 */
	private void openRewardPicker(final ProductItem cartItem, View v) {
		showPopup("");

		LoyaltyPopups.showRewardPopup(this, AppState.Session.benefitsByItem.get(cartItem.getSupplier()), this, cartItems.indexOf(cartItem));
	}
	
	/**
	 * Cancels the reward on a row. A split row, one with an originalCartId, is merged back into
	 * its parent: a parent of 2 and a reward row of 1 give a parent of 3, and the reward row is
	 * deleted and animated out. Otherwise the reward was applied in place, so the price is
	 * restored from getUnit and the reward id cleared. Both paths end in refreshCart.
	 */
	private void applyReward(final ProductItem cartItem, final View productRowLayout, View v) {
		
		// Cancel the reward and unselect its loyalty card
		ArrayList<LoyaltyCard> cards = AppState.Session.benefitsByItem.get(cartItem.getSupplier());
		if (cards != null) {
			for (int i = 0, size = cards.size(); i < size; i++) {
				LoyaltyCard card = cards.get(i);
				if (card.getCardId().equals(cartItem.getProductName())) {
					card.setSelected(false);
					LoyaltyRepository.updateSelected(card.getCardId(), false);
				}
			}
		}

		// The parent's quantity is read from the database, not from memory.
		if (cartItem.getOriginalCartId() != null && !cartItem.getOriginalCartId().equals("")) {
			int qty = OrderApi.getCartQuantity(cartTable(), cartItem.getOriginalCartId());
			int totalQty = Integer.valueOf(cartItem.getShortDescription()) + qty;

			for (int i = 0; i < cartItems.size(); i++) {
				if (cartItem.getOriginalCartId().equals(cartItems.get(i).getLength())) {
					cartItems.get(i).setShortDescription(totalQty + "");
					break;
				}
			}

			OrderApi.updateCartQuantity(cartTable(), cartItem.getOriginalCartId(), totalQty + "");
			cartItem.setProductName(""); // set cart item reward container to NULL
			cartItem.setReward((LoyaltyCard) null);
			OrderApi.deleteCartItem(cartTable(), cartItem.getLength()); // delete reward item
			
			// The list entry and the view are only removed once the animation ends; refreshCart
			// then redraws every row and total.
			AppUtils.animateOut(productRowLayout, new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation) {
					cartItems.remove(cartItem);
					productsLayout.removeView(productRowLayout);// remove production layout after animation is finished
					refreshCart();
				}
			});
		} else {
			OrderApi.updateCartPrice(cartTable(), cartItem.getLength(), cartItem.getUnit());
			cartItem.setProductName(""); // set the ID container to NULL
			cartItem.setReward((LoyaltyCard) null);
			cartItem.setModel(cartItem.getUnit());
			OrderApi.setCartReward(cartTable(), cartItem.getLength(), "");
			refreshCart();
		}
	}

	private void onAddToCalendarChanged(CompoundButton cb, boolean isChecked) {
		this.addToCalendar = isChecked;
	}

	/**
	 * Switches the screen to its confirmation state and posts the order; it must run on the UI
	 * thread. It hides the form and the delete buttons, stores the paid flag in settings and
	 * clears the local cart table unless an existing order is being paid. It ends with
	 * sendPaymentRequest, which reads itemsJson, so the items list must already be built.
	 */
	public void showPaymentSuccess() {
		LinearLayout okLayout = findViewById(R.id.okLayout);
		okLayout.setVisibility(View.VISIBLE);
		AppUtils.showView((RelativeLayout)findViewById(R.id.summeryCollaps));
		((LinearLayout)findViewById(R.id.finishButtonLayout)).setVisibility(View.VISIBLE);

		TextView itsworsblack = findViewById(R.id.itsworsblack);
		TextView itsworsgreen = findViewById(R.id.itsworsgreen);
		TextView congratulation1 = findViewById(R.id.congratulation1);
		TextView congratulation2 = findViewById(R.id.congratulation2);

		itsworsblack.setText(getResources().getString(R.string.menu_label_259));
		itsworsgreen.setText(getResources().getString(R.string.menu_label_260));
		congratulation1.setText(getResources().getString(R.string.menu_label_261));
		congratulation2.setText(getResources().getString(R.string.menu_label_262));

		AppUtils.saveSetting("requestPayd", "1", this); // payment has made

		findViewById(R.id.close_billing_ok).setVisibility(View.GONE); // Hide back Ok buy button
		((LinearLayout)findViewById(R.id.firstBlockLayout)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.ccppLayout)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.buttonLayout)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.commentsLayout)).setVisibility(View.GONE);
		((LinearLayout)findViewById(R.id.termsLayout)).setVisibility(View.GONE);

		((LinearLayout)findViewById(R.id.shippingLayout)).setVisibility(View.GONE);
		((RelativeLayout)findViewById(R.id.billingHeaderLayout)).setVisibility(View.GONE);

		ImageView closeBtn = this.findViewById(R.id.close_congratulation);
		// Closing here returns 620 for bookings, with the calendar flag, order_id and the comment,
		// or 626 otherwise. If completeOrder has already set a result, this one replaces it.
		closeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBooking) {
					Intent resultIntent = new Intent();
					resultIntent.putExtra("addToCalender", addToCalendar);

					if (orderId != null) {
						resultIntent.putExtra("order_id", orderId);

					} else {
						resultIntent.putExtra("order_id", "");

					}
					resultIntent.putExtra("comment", order.getYoutubeId());

					setResult(620, resultIntent);

				} else {
					setResult(626, null);

				}
				finish();
			}
		});
		findViewById(R.id.subTotalLayout2).setVisibility(View.GONE);
		findViewById(R.id.arrow_summery).setVisibility(View.GONE);

		for (int i = 0; i < productsLayout.getChildCount(); i++) {
			View productLayout = productsLayout.getChildAt(i);
			productLayout.findViewById(R.id.btnDelete).setVisibility(View.GONE);
		}

		if (orderData == null) {
			// Delete this cart's products from local DB
			DatabaseHelper dataBaseHelper = new DatabaseHelper(this);
			// The table name comes from cartTable(), so a booking clears only the booking cart.
			dataBaseHelper.executeSql("delete from " + cartTable());
		}
		
		// Send the order to the server
		sendPaymentRequest();
	}

	/**
	 * Shows the PayPal page from redirectUrl in the layout's WebView in place of the form and
	 * watches for the browser to reach verify_sale.php. A status of "-1" there hides the page and
	 * shows an alert whose button finishes the activity. Any other status commits the payment with
	 * request code 631, which handleCommitResponse handles.
	 */
	public void openPayPalPage() {
		final WebView browser = findViewById(R.id.browser);
		browser.setVisibility(View.VISIBLE);
		mainScroll.setVisibility(View.GONE);
		browser.setHorizontalScrollBarEnabled(false);
		browser.setVerticalScrollBarEnabled(true);
		browser.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		browser.setScrollbarFadingEnabled(false);

		WebSettings webSettings = browser.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportZoom(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);

		browser.loadUrl(redirectUrl);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.contains("verify_sale.php")) {
					// getQueryParameter returns null when status is missing, so the return URL
					// must carry it.
					if (Uri.parse(url).getQueryParameter("status").equals("-1")) {
						AlertDialog.Builder builder = new AlertDialog.Builder(ActionPopUp.this);
						builder.setTitle(getResources().getString(R.string.menu_label_272));
						builder.setCancelable(false);
						builder.setMessage(getResources().getString(R.string.menu_label_273));
						builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});
						browser.setVisibility(View.GONE);
						mainScroll.setVisibility(View.VISIBLE);
						builder.create().show();
					} else {
						// The commit runs off the UI thread with a freshly generated unique
						// transaction id and the paymentToken from openPayment.
						new Thread(new Runnable() {
							@Override
							public void run() {
								String transactionId = UniqueTransactionId.generateId();
								JSONObject commit = new JSONObject();
								try {
									commit.put("command", "commitPayment");
									commit.put("paymentToken", paymentToken);
									commit.put("uniqueTransactionID", transactionId);
									String commitRequest = commit.toString();
									new RequestTask(ActionPopUp.this::getJSON, 631).execute(new String[]{commitRequest});
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}).start();
					}
				}
			}
		});
	}

	/**
	 * A responseStatus of "0" is success. The reply is kept as lastResponse so sendPaymentRequest
	 * can read its capture and reconciliation codes, the browser is hidden and the confirmation is
	 * shown. Any other status shows the server's error description.
	 */
	public void handleCommitResponse(JSONObject response) {
		try {
			paymentSucceeded = response.get("responseStatus").toString().equals("0");
			this.lastResponse = response;
			if (!response.get("responseStatus").toString().equals("0")) {
				errorDescription = ((JSONObject) response.get("responseObject")).get("errorDescription").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		((WebView) findViewById(R.id.browser)).setVisibility(View.GONE);
		mainScroll.setVisibility(View.VISIBLE);

		if (paymentSucceeded) {
			AppUtils.saveSetting("requestPaydType", "PayPal", this);
			showPaymentSuccess();
		} else {
			AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), errorDescription, "error", false);
		}
	}

	/**
	 * Finishes the local side once the order is saved. It stores a coupon for each item of type
	 * "1", writes the local order record with itemsJson unless an existing order is being paid,
	 * clears the cart table and sets the result: 620 with calendar flag, order id and comment for
	 * bookings, 627 otherwise. onOrderSaved passes false, so the confirmation stays up until the
	 * user closes it.
	 */
	private void completeOrder(boolean finishAfter) {
		dbHelper = new DatabaseHelper(this);

		for (int i = 0; i < cartItems.size(); i++) {
			ProductItem cartItem = cartItems.get(i);
			if (cartItem.getImageUrl().equals("1")) {
				CouponManager.insertCoupon(cartItem);
			}
		}

		if (orderData == null) {
			OrderApi.insertOrderRecord(order, orderId, itemsJson.toString());
		}

		dismissProgress();

		if (isBooking) {
			OrderApi.deleteCartItem("tbl_cart_booking", "");

			Intent resultIntent = new Intent();
			resultIntent.putExtra("addToCalender", addToCalendar);
			if (orderId != null) {
				resultIntent.putExtra("order_id", orderId);
			} else {
				resultIntent.putExtra("order_id", "");
			}
			resultIntent.putExtra("comment", order.getYoutubeId());
			setResult(620, resultIntent);
		} else {
			OrderApi.deleteCartItem("tbl_cart", "");
			setResult(627, null);
		}

		if (finishAfter) {
			finish();
		}
	}

	/**
	 * Posts the finished order on a worker thread. Amounts, contact and shipping data are read
	 * back from the order's carrier fields. For non-cash orders lastResponse must hold the payment
	 * reply: capture and authorization codes come from it, and the method token is its
	 * reconciliationId for PayPal or paymentMethodToken for cards. The locale country and the
	 * customer identity are added before encoding.
	 */
	private void sendPaymentRequest() {
		// The order is always filed under the device id, whatever cust_id the pop-up was opened
		// with.
		customerId = AppGlobals.Device.deviceId;
		OrderApi.saveUserPaymentSettings(order.getContactPhone(), order.getSiteUrl());

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					requestParams = new HashMap<>();
					try {
						order.setCurrency(currency);
						requestParams.put("reconciliationId", "");
						requestParams.put("amount", order.getLogoUrl());
						requestParams.put("subTotal", order.getMerchantKey());
						requestParams.put("tax", order.getMerchantSecret());
						requestParams.put("shipCountry", order.getTwitterId());
						requestParams.put("shipState", order.getFacebookId());
						requestParams.put("shipCity", order.getMetaDescription());
						requestParams.put("shipLine1", order.getHeaderText());
						requestParams.put("shipLine2", order.getMetaTitle());
						requestParams.put("shipZip", order.getAnalyticsId());
						requestParams.put("shipName", order.getFooterText());
						requestParams.put("shipPhone", order.getGooglePlusId());
						requestParams.put("comments", order.getYoutubeId());
						requestParams.put("currency", currency);
						requestParams.put("paymentMethodType", order.getSiteUrl());
						requestParams.put("paymentMethodLastDigits", order.getContactPhone());
						requestParams.put("cvvNumber", cvvNumber);
						requestParams.put("ipAddress", ipAddress);
						requestParams.put("phone", order.getKeywords());
						requestParams.put("email", order.getDescription());
						requestParams.put("name", order.getLanguage());
						requestParams.put("items", itemsJson.toString());
						requestParams.put("shipMethodId", order.getShippingTypeId());
						requestParams.put("shipMethodPrice", order.getSortOrder());
						requestParams.put("membershipDiscount", order.getKeyword());

						// Missing codes in the reply are sent as empty strings.
						if (!order.getSiteUrl().equals("Cash")) {
							JSONObject responseObject = (JSONObject) lastResponse.get("responseObject");
							requestParams.put("captureCode",
									responseObject.has("captureCode")
									? ((JSONObject) lastResponse.get("responseObject")).get("captureCode").toString() : "");
							requestParams.put("processorReferenceId",
									((JSONObject) lastResponse.get("responseObject")).has("authorizationCode")
									? ((JSONObject) lastResponse.get("responseObject")).get("authorizationCode").toString() : "");

							if (order.getSiteUrl().equals("PayPal")) {
								requestParams.put("paymentMethodToken",
										((JSONObject) lastResponse.get("responseObject")).has("reconciliationId")
										? ((JSONObject) lastResponse.get("responseObject")).get("reconciliationId").toString() : "");
							} else {
								requestParams.put("paymentMethodToken", paymentMethodToken);
							}
						}

						// orderId is the existing order's storeName when one is paid, and empty
						// otherwise.
						if (orderData != null) {
							requestParams.put("orderId", orderData.getStoreName());
						} else {
							requestParams.put("orderId", "");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// getLocales exists from API 24; older versions read the older locale field.
					String country = Build.VERSION.SDK_INT >= 24
							? getResources().getConfiguration().getLocales().get(0).getCountry()
							: getResources().getConfiguration().locale.getCountry();

					JSONObject identity = new JSONObject();
					identity.put("customerID", customerId);
					identity.put("bizid", AppState.Session.appSettings.getBizId());

					showProgress("");
					OrderApi.setCustomerOrder(ActionPopUp.this::getJSON,
							AppIdentity.encodeParams(AppUtils.appendParams(requestParams, identity).put("country", country)));
				} catch (Exception e) {
					// On failure the progress indicator is dismissed and the communication error
					// is shown.
					AppUtils.showToast(ActionPopUp.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
							getResources().getString(R.string.comunication_error), "error", false);
					dismissProgress();
				}
			}
		}).start();
	}

	private void clearProducts(LinearLayout layout) {
		layout.removeAllViews();
	}

	/**
	 * Checks the whole payment step in one pass, so every bad field is marked at once. Labels and
	 * underlines are reset first, then each failing field turns orange with a reason and clears
	 * valid. Shipping is checked only for non-booking orders that need it, email only when no
	 * existing order is paid, and the card fields only when the card radio is checked. A false
	 * result also turns the pay button orange.
	 */
	private boolean validateForm() {
		TextView emailLabel 	= findViewById(R.id.emailLabel);
		EditText emailEdit 		= findViewById(R.id.emailEdit);
		TextView phoneLabel 	= findViewById(R.id.phoneLabel);
		EditText phoneEdit 		= findViewById(R.id.phoneEdit);
		TextView creditLabel 	= findViewById(R.id.creditLabel);
		EditText creditEdit 	= findViewById(R.id.creditEdit);
		TextView nameLabel 		= findViewById(R.id.nameLabel);
		EditText nameEdit 		= findViewById(R.id.nameEdit);
		TextView dateLabel 		= findViewById(R.id.dateLabel);
		EditText dateEdit 		= findViewById(R.id.dateEdit);
		TextView cvvLabel 		= findViewById(R.id.cvvLabel);
		EditText cvvEdit 		= findViewById(R.id.cvvEdit);
		TextView termsLabel 	= findViewById(R.id.termsLabel);
		CheckBox termsCheckBox 	= findViewById(R.id.termsCheckBox);

		emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		emailEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		emailLabel.setText(getResources().getString(R.string.menu_label_37));

		phoneLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		phoneLabel.setText(getResources().getString(R.string.menu_label_245));

		creditLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		creditEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		creditLabel.setText(getResources().getString(R.string.menu_label_246));

		nameLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		nameEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		nameLabel.setText(getResources().getString(R.string.menu_label_247));

		dateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		dateEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

		cvvLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		cvvEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);

		termsLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));

		boolean valid;
		if (!isBooking && requiresShipping) {
			valid = validateShipping();
		} else {
			valid = true;
		}

		if (!termsCheckBox.isChecked()) {
			termsLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			valid = false;
		}

		if (orderData == null) {
			if (emailEdit.getText().toString().equals("")) {
				emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				emailEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				emailLabel.setVisibility(View.VISIBLE);
				emailLabel.setText(String.format("%s - %s",
						getResources().getString(R.string.menu_label_37),
						getResources().getString(R.string.menu_label_107)));
				valid = false;
			}

			if (!AppUtils.isValidEmail(emailEdit.getText().toString()) && !emailEdit.getText().toString().equals("")) {
				emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				emailEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				emailLabel.setVisibility(View.VISIBLE);
				emailLabel.setText(String.format("%s - %s",
						getResources().getString(R.string.menu_label_37),
						getResources().getString(R.string.menu_label_244)));
				valid = false;
			}
		}

		// Names shorter than 4 characters fail; for example, "abc" is rejected.
		if (nameEdit.getText().toString().length() < 4) {
			nameLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			nameEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			nameLabel.setVisibility(View.VISIBLE);
			nameLabel.setText(String.format("%s - %s",
					getResources().getString(R.string.menu_label_247),
					getResources().getString(R.string.menu_label_107)));
			valid = false;
		}

		if (ccRadio.isChecked()) {
			// The card number needs at least 4 characters and must pass CardValidator. The expiry
			// must be the full 5 characters of MM/YY, and the CVV at least 3.
			if (creditEdit.getText().toString().length() < 4 || !CardValidator.isValidNumber(creditEdit.getText().toString())) {
				creditLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				creditEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				creditLabel.setVisibility(View.VISIBLE);
				creditLabel.setText(String.format("%s - %s",
						getResources().getString(R.string.menu_label_246),
						getResources().getString(R.string.menu_label_255)));
				valid = false;
			}

			if (dateEdit.getText().toString().length() < 5) {
				dateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				dateEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				dateLabel.setVisibility(View.VISIBLE);
				valid = false;
			}

			if (cvvEdit.getText().toString().length() < 3) {
				cvvLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				cvvEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				cvvLabel.setVisibility(View.VISIBLE);
				valid = false;
			}
		}

		if (!valid) {
			TextView okBuy = findViewById(R.id.btn_ok_buy);
			okBuy.setText(getResources().getString(R.string.menu_label_253));
			okBuy.setTextColor(ContextCompat.getColor(this, R.color.white));
			GradientDrawable okBuyBtnGD = (GradientDrawable) okBuy.getBackground();
			okBuyBtnGD.setColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			okBuyBtnGD.setStroke(1, ContextCompat.getColor(this, R.color.purchaceOrange));
		}
		return valid;
	}

	private boolean validateShipping() {
		EditText address1ShippingEdit 	= findViewById(R.id.address1ShippingEdit);
		TextView address1ShippingLabel 	= findViewById(R.id.address1ShippingLabel);
		EditText cityShippingEdit 		= findViewById(R.id.cityShippingEdit);
		TextView cityShippingLabel 		= findViewById(R.id.cityShippingLabel);
		TextView stateShippingLabel 	= findViewById(R.id.stateShippingLabel);
		TextView countryShippingLabel 	= findViewById(R.id.countryShippingLabel);
		EditText phoneShippingEdit 		= findViewById(R.id.phoneShippingEdit);
		TextView phoneShippingLabel 	= findViewById(R.id.phoneShippingLabel);
		EditText nameShippingEdit 		= findViewById(R.id.nameShippingEdit);
		EditText nameEdit 				= findViewById(R.id.nameEdit);

		address1ShippingLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		address1ShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		address1ShippingLabel.setText(getResources().getString(R.string.menu_label_86));

		cityShippingLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		cityShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		cityShippingLabel.setText(getResources().getString(R.string.menu_label_87));

		stateShippingLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		stateShippingLabel.setText(getResources().getString(R.string.menu_label_13));

		countryShippingLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		countryShippingLabel.setText(getResources().getString(R.string.menu_label_12));

		phoneShippingLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		phoneShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		phoneShippingLabel.setText(getResources().getString(R.string.menu_label_245));

		if (nameShippingEdit.getText().toString().equals("")) {
			nameShippingEdit.setText(nameEdit.getText().toString());
		}

		boolean phoneValid = AppUtils.isValidPhone(phoneShippingEdit.getText().toString());
		// valid only becomes true in the final branch, once a real country is chosen.
		boolean valid = false;
		boolean fieldsValid;

		if (!phoneValid && !phoneShippingEdit.getText().toString().equals("")) {
			phoneShippingLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			phoneShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			phoneShippingLabel.setVisibility(View.VISIBLE);
			phoneShippingLabel.setText(String.format("%s - %s",
					getResources().getString(R.string.menu_label_245),
					getResources().getString(R.string.menu_label_254)));
			fieldsValid = false;
		} else {
			fieldsValid = true;
		}

		if (address1ShippingEdit.getText().toString().length() < 4) {
			address1ShippingLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			address1ShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			address1ShippingLabel.setVisibility(View.VISIBLE);
			address1ShippingLabel.setText(String.format("%s - %s",
					getResources().getString(R.string.menu_label_86),
					getResources().getString(R.string.menu_label_107)));
			fieldsValid = false;
		}

		if (cityShippingEdit.getText().toString().trim().length() < 2) {
			cityShippingLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			cityShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			cityShippingLabel.setVisibility(View.VISIBLE);
			cityShippingLabel.setText(String.format("%s - %s",
					getResources().getString(R.string.menu_label_87),
					getResources().getString(R.string.menu_label_107)));
			fieldsValid = false;
		}

		// Country "1" requires a state
		if (countrySpinner.getSelectedView().getTag().toString().equals("1")
				&& stateSpinner.getSelectedView().getTag().toString().equals("0")) {
			// Only country "1" lists states, so only it can fail this check.
			stateShippingLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			stateSpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			stateShippingLabel.setText(String.format("%s - %s",
					getResources().getString(R.string.menu_label_13),
					getResources().getString(R.string.menu_label_107)));
			fieldsValid = false;
		}

		// A blank country keeps the result false even when every other field passed.
		if (countrySpinner.getSelectedView().getTag().toString().equals("0")) {
			countryShippingLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			countrySpinner.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			countryShippingLabel.setText(String.format("%s - %s",
					getResources().getString(R.string.menu_label_12),
					getResources().getString(R.string.menu_label_107)));
		} else {
			valid = fieldsValid;
		}
		return valid;
	}

	/**
	 * Restores both pay buttons to the theme colours and normal captions after validation turned
	 * them orange. Every field watcher and spinner selection calls it.
	 */
	private void updateOkButton() {
		TextView okBuy = findViewById(R.id.btn_ok_buy);
		okBuy.setText(getResources().getString(R.string.menu_label_239).toUpperCase());
		okBuy.setTextColor(Color.parseColor(AppUtils.normalizeColor(AppState.Session.ColorScheme.getTextColor())));
		GradientDrawable okBuyBtnGD = (GradientDrawable) okBuy.getBackground();
		okBuyBtnGD.setColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
		okBuyBtnGD.setStroke(1, Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));

		TextView paymentBtn = findViewById(R.id.payment_button);
		if (paymentBtn != null) {
			paymentBtn.setText(getResources().getString(R.string.menu_label_248).toUpperCase());
			paymentBtn.setTextColor(Color.parseColor(AppUtils.normalizeColor(AppState.Session.ColorScheme.getTextColor())));
			GradientDrawable paymentBtnGD = (GradientDrawable) paymentBtn.getBackground();
			paymentBtnGD.setColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
			paymentBtnGD.setStroke(1, Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
		}
	}

	/**
	 * Keeps the card expiry and number for handleOpenPaymentResponse. It sends the customer's
	 * name, email, phone and locale country, with the device identity, through
	 * OrderApi.getCustomerNumber with this activity as the callback. Any exception is caught here
	 * and not reported.
	 */
	private void saveCustomer(String name, String email, String phone, String cardExpiry, String cardNumber) throws Exception {
		try {
			String country = Build.VERSION.SDK_INT >= 24
					? getResources().getConfiguration().getLocales().get(0).getCountry()
					: getResources().getConfiguration().locale.getCountry();

			requestParams = new HashMap<>();
			requestParams.put("cust_first_name", name);
			requestParams.put("cust_email", email);
			requestParams.put("cust_phone1", phone);
			requestParams.put("country", country);

			this.cardExpiry = cardExpiry;
			this.cardNumber = cardNumber;

			JSONObject identity = new JSONObject();
			identity.put("customerID", AppGlobals.Device.deviceId);
			identity.put("bizid", AppState.Session.appSettings.getBizId());

			OrderApi.getCustomerNumber(this, AppIdentity.encodeParams(AppUtils.appendParams(requestParams, identity)));
		} catch (Exception e) {}
	}

	/**
	 * Starts a payment session with request code 632. customerLoginId is the reply getJSON passes
	 * for code 634 and must be numeric, because the user's additionalDetails is that id minus
	 * 10000; for example, "10345" gives "345". itemsJson is rebuilt so the invoice and the later
	 * order post match the current cart. Shipping amount and method come from the order fields
	 * that showShippingMethods fills.
	 */
	public void openPayment(String customerLoginId) {
		try {
			buildItemsJson();

			JSONObject invoice = new JSONObject();
			invoice.put("number", "");
			invoice.put("additionalDetails", "");
			invoice.put("items", itemsJson);

			JSONObject shippingDetails = new JSONObject();
			shippingDetails.put("amount", order.getSortOrder());
			shippingDetails.put("method", order.getShippingMethod());
			invoice.put("shippingDetails", shippingDetails);

			JSONObject user = new JSONObject();
			user.put("firstName", order.getLanguage());
			user.put("additionalDetails", String.valueOf(Integer.parseInt(customerLoginId) - 10000));

			JSONObject paymentDetails = new JSONObject();
			paymentDetails.put("amount", order.getLogoUrl());
			paymentDetails.put("currencyCode", currency);
			paymentDetails.put("invoice", invoice);
			paymentDetails.put("user", user);

			JSONObject customerDetails = new JSONObject();
			customerDetails.put("customerLoginID", customerLoginId);
			// Backslash-escaped quotes in the business name are unescaped; for example, Shop\'s
			// becomes Shop's.
			customerDetails.put("customerLoginName", AppState.Session.appSettings.getBizName().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));

			JSONObject openPayment = new JSONObject();
			openPayment.put("command", "openPayment");
			openPayment.put("paymentDetails", paymentDetails);
			openPayment.put("customerDetails", customerDetails);

			String openPaymentRequest = openPayment.toString();
			new RequestTask(this::getJSON, 632).execute(new String[]{openPaymentRequest});
		} catch (JSONException e) {}
	}

	/**
	 * On status "0" it keeps the paymentToken. A card is then registered with the payment library:
	 * the stored expiry is split into month and year, the name, CVV and number are attached, and
	 * AddPaymentMethodTask reports back to onPaymentMethodAdded. PayPal goes straight to
	 * startPayment. Any other status shows the server's error description, and exceptions are
	 * swallowed.
	 */
	public void handleOpenPaymentResponse(JSONObject response) {
		try {
			if (response.get("responseStatus").toString().equals("0")) {
				paymentToken = ((JSONObject) response.get("responseObject")).get("paymentToken").toString();

				if (order.getSiteUrl().equals("CreditCard")) {
					Context applicationContext = getApplicationContext();
					ControllerConfiguration configuration = new ControllerConfiguration(baseUrl, programId, paymentToken, applicationContext);
					// cardExpiry must contain a slash; the expiry watcher and validateForm's
					// 5-character rule make it MM/YY.
					String[] expiry = cardExpiry.split("/");
					ClientPaymentMethodDetails details = new ClientPaymentMethodDetails(order.getLanguage(), expiry[0], expiry[1], cvvNumber, cardNumber);
					details.setUserIdNumber(userIdNumber);
					AddPaymentMethod method = new AddPaymentMethod(paymentToken, order.getDescription(), null, details, true, configuration);
					new RequestTask.AddPaymentMethodTask(this).execute(new AbstractPaymentMethod[]{method});
				} else {
					startPayment();
				}
			} else {
				AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
						((JSONObject) response.get("responseObject")).get("errorDescription").toString(), "error", false);
			}
		} catch (Exception e) {}
	}

	/**
	 * Replaces itemsJson with one object per cart row. Both price and totalPrice carry the current
	 * unit price, and origItemPrice carries the unit value when it is set. Rows without a reward
	 * send "0" as rewardRedeemCode and empty reward fields. A JSONException on one row is logged
	 * and the partly filled object is still added.
	 */
	private void buildItemsJson() {
		itemsJson = new JSONArray();
		for (int i = 0; i < cartItems.size(); i++) {
			ProductItem cartItem = cartItems.get(i);
			JSONObject item = new JSONObject();
			try {
				item.put("name", cartItem.getDescription());
				item.put("quantity", cartItem.getShortDescription());
				item.put("totalPrice", cartItem.getModel());
				item.put("price", cartItem.getModel());
				item.put("item_id", cartItem.getEan());
				item.put("redeemCode", cartItem.getRedeemCode());
				item.put("item_type", cartItem.getImageUrl());
				item.put("recordId", cartItem.getSupplier());
				item.put("productSKU", cartItem.getCategory());
				item.put("variationValues", cartItem.getSubcategory());

				boolean hasReward = cartItem.getReward() != null;
				item.put("rewardRedeemCode", hasReward ? cartItem.getReward().getRedeemCode() : "0");
				item.put("rewardId", hasReward ? cartItem.getReward().getId() : "");
				item.put("rewardType", hasReward ? cartItem.getReward().getRewardType() : "");
				item.put("rewardValue", hasReward ? cartItem.getReward().getRewardValue() : "");
				item.put("origItemPrice", cartItem.getUnit() != null && !cartItem.getUnit().equals("")
						? cartItem.getUnit() : cartItem.getModel());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			itemsJson.put(item);
		}
	}

	/**
	 * Bookings never fetch shipping; otherwise calculateShipping runs on a worker thread.
	 */
	private void requestTaxCalculation() {
		if (isBooking) {
			return;
		}
		new Thread(() -> calculateShipping()).start();
	}

	/**
	 * Sends the selected country, the tax rate and itemsJson; the shipping methods come back
	 * through getJSON under code 628. Nothing is sent until the country spinner has a selected row
	 * view.
	 */
	private void calculateShipping() {
		if (countrySpinner.getSelectedView() != null) {
			try {
				JSONObject request = new JSONObject();
				request.put("customerID", customerId);
				request.put("bizid", AppState.Session.appSettings.getBizId());
				request.put("tax", taxRate);
				request.put("shipCountry", countrySpinner.getSelectedView().getTag().toString());
				request.put("items", itemsJson.toString());

				// Sets an unrounded tax value; the next updateGrandTotal replaces it with two
				// decimals.
				order.setMerchantSecret("" + subtotal / 100.0F * taxRate);

				OrderApi.calculateShipping(this::getJSON, customerId, AppIdentity.encodeParams(request));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Replaces the shipping radio buttons with one per method and keeps the list for index
	 * lookups. Button ids are the method indexes, and the first method, or the one matching
	 * selectedShippingId, is checked. An empty list clears the shipping price and ids and hides
	 * the shipping rows.
	 */
	private void showShippingMethods(JSONArray methods) {
		RadioGroup radioGroup = findViewById(R.id.radioGroupBox);
		radioGroup.removeAllViews();
		shippingMethods = methods;
		// The listener is set before any button is added. RadioGroup.addView makes a checked child
		// the group's checked button and notifies the listener, so the preselected method's price,
		// id, time and name reach the order and the totals as it is added. When the remembered
		// method comes after the first one, adding it unchecks the first and it wins.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				try {
					// Radio button ids are the indexes of the shipping methods
					JSONObject method = (JSONObject) methods.get(checkedId);
					order.setSortOrder(method.getString("price"));
					order.setShippingTypeId(method.getString("id"));
					order.setCouponCode(method.getString("time"));
					order.setShippingMethod(method.getString("name"));
					updateGrandTotal();
				} catch (Exception e) {}
			}
		});

		if (methods.length() > 0) {
			findViewById(R.id.shippingTopLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.shippingTopLayout2).setVisibility(View.VISIBLE);
			findViewById(R.id.shippingTypeLayout).setVisibility(View.VISIBLE);

			for (int i = 0; i < methods.length(); i++) {
				try {
					JSONObject method = (JSONObject) methods.get(i);
					RadioButton button = new RadioButton(this);
					button.setText(String.format("%s: %s %s (%s %s)", method.getString("name"),
							method.getString("price"), currency, method.getString("time"),
							getResources().getString(R.string.menu_label_381)));
					button.setTextColor(Color.parseColor(getResources().getString(R.string.cartBlack)));
					if (Build.VERSION.SDK_INT >= 21) {
						button.setButtonTintList(ColorStateList.valueOf(Color.parseColor(getResources().getString(R.string.cartBlack))));
					}
					// Using the index as the id is what lets the listener find the method with
					// methods.get(checkedId).
					button.setId(i);
					if (i == 0 || selectedShippingId.equals(method.getString("id"))) {
						button.setChecked(true);
					}
					radioGroup.addView(button);
				} catch (Exception e) {}
			}
		} else {
			// With no methods, shipping costs 0 and the totals are recomputed without it.
			order.setSortOrder("0");
			order.setShippingTypeId("");
			order.setCouponCode("");
			findViewById(R.id.shippingTypeLayout).setVisibility(View.GONE);
			findViewById(R.id.shippingTopLayout).setVisibility(View.GONE);
			findViewById(R.id.shippingTopLayout2).setVisibility(View.GONE);
			updateGrandTotal();
		}
	}

	/**
	 * Recomputes tax and total with the current shipping price, held in the order's sortOrder
	 * field, and applies the free-order rule. Values are rounded to cents, and tax is charged on
	 * subtotal minus discount plus shipping. For example, subtotal 20.00, discount 2.00, shipping
	 * 5.00 and a 10 percent rate give tax 2.30 and a total of 25.30. taxRate and
	 * membershipDiscount are the values updateTotals last set.
	 */
	private void updateGrandTotal() {
		TextView totalValue 		= findViewById(R.id.totalValue);
		TextView totalValue2 		= findViewById(R.id.totalValue2);
		TextView shippingTopValue 	= findViewById(R.id.shippingTopValue);
		TextView shippingTopValue2 	= findViewById(R.id.shippingTopValue2);
		TextView taxValue 			= findViewById(R.id.taxValue);
		TextView taxValue2 			= findViewById(R.id.taxValue2);

		if (expressCheckout) {
			membershipDiscount = 0.0F;
		}

		subtotal = Math.round(subtotal * 100.0F) / 100.0F;
		membershipDiscount = Math.round(membershipDiscount * 100.0F) / 100.0F;
		taxAmount = (subtotal - membershipDiscount + Float.parseFloat(order.getSortOrder())) * taxRate / 100.0F;
		taxAmount = Math.round(taxAmount * 100.0F) / 100.0F;
		grandTotal = subtotal + taxAmount - membershipDiscount + Float.parseFloat(order.getSortOrder());
		grandTotal = Math.round(grandTotal * 100.0F) / 100.0F;

		order.setKeyword("" + membershipDiscount);

		String totalWithCurrency = String.format(Locale.ENGLISH, "%.2f %s", grandTotal, currency);
		String totalText = String.format(Locale.ENGLISH, "%.2f", grandTotal);
		totalValue.setText(totalWithCurrency);
		totalValue2.setText(totalText);

		shippingTopValue.setText(String.format(Locale.ENGLISH, "+ %.2f %s", Float.parseFloat(order.getSortOrder()), currency));
		updateMembershipDiscountView();
		shippingTopValue2.setText(String.format(Locale.ENGLISH, "+ %.2f %s", Float.parseFloat(order.getSortOrder()), currency));
		taxValue.setText(String.format(Locale.ENGLISH, "+ %.2f %s", taxAmount, currency));
		taxValue2.setText(String.format(Locale.ENGLISH, "+ %.2f %s", taxAmount, currency));

		order.setMerchantSecret(String.format(Locale.ENGLISH, "%.2f", taxAmount));
		order.setLogoUrl(String.format(Locale.ENGLISH, "%.2f", grandTotal));

		// A zero total is recorded as a cash order. The provider link and the card and PayPal
		// chooser are hidden, and the Free caption is shown.
		if (grandTotal == 0.0F) {
			totalToPayLabel.setText(handleVerifyResponse("Free"));
			findViewById(R.id.linkWrapper).setVisibility(View.GONE);
			order.setSiteUrl("Cash");
			cashRadio.setChecked(true);
			ccRadio.setChecked(false);
			paypalRadio.setChecked(false);
			findViewById(R.id.ccppLayout).setVisibility(View.GONE);
			findViewById(R.id.haveCCLayout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.linkWrapper).setVisibility(View.VISIBLE);
			findViewById(R.id.ccppLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.haveCCLayout).setVisibility(View.GONE);

			// Otherwise a checked card radio wins, then PayPal if it is allowed, and cash in every
			// other case. The card fields block follows the choice.
			if (ccRadio.isChecked()) {
				findViewById(R.id.secondBlockLayout).setVisibility(View.VISIBLE);
				totalToPayLabel.setText(handleVerifyResponse("CreditCard"));
				ccRadio.setChecked(true);
				cashRadio.setChecked(false);
				paypalRadio.setChecked(false);
			} else if (paypalAllowed) {
				totalToPayLabel.setText(handleVerifyResponse("PayPal"));
				findViewById(R.id.secondBlockLayout).setVisibility(View.GONE);
				paypalRadio.setChecked(true);
				ccRadio.setChecked(false);
				cashRadio.setChecked(false);
			} else {
				totalToPayLabel.setText(handleVerifyResponse("Cash"));
				findViewById(R.id.secondBlockLayout).setVisibility(View.GONE);
				cashRadio.setChecked(true);
				paypalRadio.setChecked(false);
				ccRadio.setChecked(false);
			}
		}
	}

	/**
	 * Shows both discount rows with a leading minus, for example "-5.00 EUR", only while the
	 * discount is non-zero.
	 */
	public void updateMembershipDiscountView() {
		if (membershipDiscount != 0.0F) {
			TextView discountValue = findViewById(R.id.membershipDiscountValue);
			TextView discountValue2 = findViewById(R.id.membershipDiscountValue2);
			findViewById(R.id.membershipDiscountLayout).setVisibility(View.VISIBLE);
			findViewById(R.id.membershipDiscountLayout2).setVisibility(View.VISIBLE);
			discountValue.setText(String.format(Locale.ENGLISH, "-%.2f %s", membershipDiscount, currency));
			discountValue2.setText(String.format(Locale.ENGLISH, "-%.2f %s", membershipDiscount, currency));
		} else {
			findViewById(R.id.membershipDiscountLayout).setVisibility(View.GONE);
			findViewById(R.id.membershipDiscountLayout2).setVisibility(View.GONE);
		}
	}

	/**
	 * Authorization makes network calls, so it runs on a worker thread.
	 */
	private void startPayment() {
		new Thread(() -> authorizePayment()).start();
	}

	/**
	 * Builds the payment command and sends it with code 630, which handlePaymentResponse handles.
	 * The device's public IP address is looked up first and sent as empty on failure. Cards get a
	 * sale command with the registered method token, the CVV and 3-D Secure off. PayPal gets
	 * authorizePayment with a redirect back to verify_sale.php carrying the business id and
	 * paymentToken, which openPayPalPage watches for.
	 */
	private void authorizePayment() {
		try {
			// A public IP echo service; the first line of its reply is the address.
			URL url = new URL("http://checkip.amazonaws.com");
			ipAddress = new BufferedReader(new InputStreamReader(url.openStream())).readLine();
		} catch (Exception e) {
			ipAddress = "";
			e.printStackTrace();
		}

		try {
			JSONObject paymentMethodDetails = new JSONObject();
			if (order.getSiteUrl().equals("CreditCard")) {
				paymentMethodDetails.put("cvvNumber", cvvNumber);
				paymentMethodDetails.put("redirectUrl", "");
				paymentMethodDetails.put("authorize3DSecure", false);
			} else {
				paymentMethodDetails.put("redirectUrl",
						String.format("%s/checkout/verify_sale.php?bizid=%s&pytoken=%s",
						AppUtils.getSetting("paptapUrl", this), AppState.Session.appSettings.getBizId(), paymentToken));
				paymentMethodDetails.put("allowPayPalCreditCardPayment", true);
			}

			JSONObject paymentMethod = new JSONObject();
			if (order.getSiteUrl().equals("CreditCard")) {
				paymentMethod.put("paymentMethodToken", paymentMethodToken);
				paymentMethod.put("paymentMethodType", order.getSiteUrl());
				paymentMethod.put("paymentMethodDetails", paymentMethodDetails);
			} else {
				paymentMethod.put("paymentMethodType", order.getSiteUrl());
				paymentMethod.put("paymentMethodDetails", paymentMethodDetails);
			}

			JSONObject payment = new JSONObject();
			if (order.getSiteUrl().equals("CreditCard")) {
				payment.put("command", "sale");
				payment.put("paymentToken", paymentToken);
				payment.put("ipAddress", ipAddress);
				payment.put("paymentMethod", paymentMethod);
			} else {
				payment.put("command", "authorizePayment");
				payment.put("paymentToken", paymentToken);
				payment.put("paymentMethod", paymentMethod);
			}

			String paymentRequest = payment.toString();
			new RequestTask(this::getJSON, 630).execute(new String[]{paymentRequest});
		} catch (Exception e) {
			// This method runs on a worker thread, so the error toast is posted to the UI thread.
			runOnUiThread(() -> showError(e));
			e.printStackTrace();
		}
	}

	private void showError(Exception e) {
		AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), e.getMessage(), "error");
	}

	/**
	 * Dismisses the progress indicator and keeps the reply as lastResponse for sendPaymentRequest.
	 * On status "0" a card sale goes to the confirmation screen, and PayPal opens the returned
	 * redirectUrl. Other statuses show the error description, and exceptions are swallowed.
	 */
	public void handlePaymentResponse(JSONObject response) {
		try {
			dismissProgress();
		} catch (Exception e) {}

		try {
			this.lastResponse = response;
			if (response.get("responseStatus").toString().equals("0")) {
				if (order.getSiteUrl().equals("CreditCard")) {
					AppUtils.saveSetting("requestPaydType", "Credit Card", this);
					showPaymentSuccess();
				} else {
					redirectUrl = ((JSONObject) response.get("responseObject")).get("redirectUrl").toString();
					openPayPalPage();
				}
			} else {
				AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id),
						((JSONObject) response.get("responseObject")).get("errorDescription").toString(), "error", false);
			}
		} catch (Exception e) {}
	}

	private void parsePaymentProgramsAsync(String response) throws Exception {
		new Thread(() -> parsePaymentPrograms(response)).start();
	}

	/**
	 * Scans the program list for the entry whose programId matches the session's and whose status
	 * is "Published". It turns on PayPal when any processor accepts a method named "Pay Pal", and
	 * cards for any of three card brand names. The flags are only ever set, never cleared. The
	 * benefits request is sent after the scan, so renderCart sees the final flags; a JSON error
	 * skips that request too.
	 */
	private void parsePaymentPrograms(String response) {
		try {
			JSONArray programs = new JSONObject(response).getJSONArray("programs");
			for (int i = 0; i < programs.length(); i++) {
				JSONObject program = programs.getJSONObject(i);
				if (program.getString("programId").equals(programId) && program.getString("status").equals("Published")) {
					JSONArray processors = program.getJSONArray("processors");
					for (int j = 0; j < processors.length(); j++) {
						JSONArray paymentMethods = processors.getJSONObject(j).getJSONArray("acceptablePaymentMethods");
						for (int k = 0; k < paymentMethods.length(); k++) {
							if (((JSONObject) paymentMethods.get(k)).getString("displayName").equals("Pay Pal")) {
								paypalAllowed = true;
							}
							if (((JSONObject) paymentMethods.get(k)).getString("displayName").equals("Visa")
									|| ((JSONObject) paymentMethods.get(k)).getString("displayName").equals("MasterCard")
									|| ((JSONObject) paymentMethods.get(k)).getString("displayName").equals("American express")) {
								cardAllowed = true;
							}
						}
					}
				}
			}

			// Same parameters as the no-account path in onCreate; the reply to code 635 leads to
			// handleBenefits.
			HashMap<String, String> extraParams = new HashMap<>();
			extraParams.put("type",           "benefits");
			extraParams.put("lastmessageid",  "0");
			extraParams.put("lastpushid",     "0");
			extraParams.put("lastreminderid", "0");

			LoyaltyRepository.fetchPersonalZone(this::getJSON, extraParams, 635);
		} catch (JSONException e) {}
	}

	/**
	 * Fills the country spinner from the local Country table and preselects countryIndex. The
	 * query puts a blank row with id 0 first, added only when country 1 exists and sorted first
	 * because an empty name orders before any other, followed by every country by name. Each
	 * selection updates the tax notice, asks for shipping and tax for a real country and rebuilds
	 * the state list.
	 */
	private void setupCountrySpinner(int stateIndex, int countryIndex, Spinner spinner) {
		dbHelper = new DatabaseHelper(this);
		Cursor cursor = dbHelper.rawQuery("SELECT 0 AS _id,'' AS _value FROM Country where country_id = 1  union SELECT country_id AS _id,country_name AS _value FROM Country order by country_name");

		ArrayList<HashMap<String, String>> countries = new ArrayList<>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				HashMap<String, String> country = new HashMap<>();
				country.put("_id", cursor.getString(0));
				country.put("_value", cursor.getString(1));
				countries.add(country);
			} while (cursor.moveToNext());
		}

		spinner.setAdapter(new ThemedSpinnerAdapter(this, countries, R.layout.custom_spinner_item_text,
				new String[]{"_value"}, new int[]{R.id.text1}, true));
		spinner.setSelection(AppUtils.findPosition(cursor, String.valueOf(countryIndex)));
		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching the spinner closes the keyboard before the dropdown opens.
				AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
				return false;
			}
		});
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				Spinner stateSpinnerView = findViewById(R.id.spinnerState);
				// The selected row view's tag is the country id, matching what validateShipping
				// and calculateShipping read.
				String countryId = view.getTag().toString();
				updateOkButton();

				if (countryId.equals("0")) {
					if (!isBooking) {
						findViewById(R.id.taxShippingStatus).setVisibility(View.VISIBLE);
					}
					countryLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
				} else {
					findViewById(R.id.taxShippingStatus).setVisibility(View.GONE);
					buildItemsJson();
					requestTaxCalculation();
					countryLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					countrySpinner.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
							PorterDuff.Mode.SRC_IN);
				}

				// stateIndex is the value captured at render, so each country change re-applies
				// the state id stored with the last order.
				setupStateSpinner(stateIndex, countryId, stateSpinnerView);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * Rebuilds the state spinner for a country. Country "1" gets the blank row and every state by
	 * name. Any other country gets only the blank row with the spinner disabled, which
	 * validateShipping accepts because it requires a state only for country "1".
	 */
	private void setupStateSpinner(int stateIndex, String countryId, Spinner spinner) {
		dbHelper = new DatabaseHelper(this);
		String query = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1  union SELECT state_id AS _id,state_name AS _value FROM state order by state_name";

		// States are only listed for country "1"
		if (!countryId.equals("1")) {
			query = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1";
			spinner.setEnabled(false);
		} else {
			spinner.setEnabled(true);
		}

		Cursor cursor = dbHelper.rawQuery(query);
		ArrayList<HashMap<String, String>> states = new ArrayList<>();
		if (cursor != null && cursor.moveToFirst()) {
			do {
				HashMap<String, String> state = new HashMap<>();
				state.put("_id", cursor.getString(0));
				state.put("_value", cursor.getString(1));
				states.add(state);
			} while (cursor.moveToNext());
		}

		spinner.setAdapter(new ThemedSpinnerAdapter(this, states, R.layout.custom_spinner_item_text,
				new String[]{"_value"}, new int[]{R.id.text1}, true));
		spinner.setSelection(AppUtils.findPosition(cursor, String.valueOf(stateIndex)));
		spinner.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
				return false;
			}
		});
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Choosing a real state darkens its label and clears any orange tint on the
				// spinner.
				String stateId = view.getTag().toString();
				updateOkButton();

				if (stateId.equals("0")) {
					stateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
				} else {
					stateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGrayDark));
					stateSpinner.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder),
							PorterDuff.Mode.SRC_IN);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
	}

	/**
	 * Routes replies by request code after the base class has seen them. 628 carries shipping
	 * methods, 629 payment programs, 630 the payment reply, 631 the PayPal commit and 632 the
	 * openPayment reply. 633 stores the reply in orderId and completes the order, 634 passes it to
	 * openPayment, and 635 carries benefits. Parse errors are dropped silently for each code.
	 */
	@Override
	public void getJSON(int requestCode, String response) {
		super.getJSON(requestCode, response);

		if (requestCode == 628) {
			try {
				showShippingMethods(new JSONArray(response));
			} catch (JSONException e) {}
		}
		if (requestCode == 629) {
			try {
				parsePaymentProgramsAsync(response);
			} catch (Exception e) {}
		}
		if (requestCode == 631) {
			try {
				handleCommitResponse(new JSONObject(response));
			} catch (JSONException e) {}
		}
		if (requestCode == 632) {
			try {
				handleOpenPaymentResponse(new JSONObject(response));
			} catch (Exception e) {}
		}
		if (requestCode == 630) {
			try {
				handlePaymentResponse(new JSONObject(response));
			} catch (JSONException e) {}
		}
		if (requestCode == 633) {
			orderId = response;
			// completeOrder touches views, so it is posted to the UI thread.
			runOnUiThread(() -> onOrderSaved());
		}
		if (requestCode == 634) {
			openPayment(response);
		}
		if (requestCode == 635) {
			try {
				handleBenefits(new JSONObject(response));
			} catch (JSONException e) {}
		}
	}

	/**
	 * Passes false so the activity stays open on the confirmation screen.
	 */
	private void onOrderSaved() {
		completeOrder(false);
	}

	/**
	 * Rebuilds AppState.Session.benefitsByItem, a map from reward item id to the loyalty cards for
	 * that item, and stores the membership discount percent that updateTotals reads. Each card is
	 * saved and listed under every item in its rewards_list, so one card can appear under several
	 * ids. renderCart is posted after the try block, so it runs even when parsing fails part way.
	 */
	public void handleBenefits(JSONObject response) {
		if (AppState.Session.benefitsByItem != null) {
			AppState.Session.benefitsByItem.clear();
		} else {
			AppState.Session.benefitsByItem = new HashMap<>();
		}

		try {
			AppState.Session.appSettings.setMembershipDiscount(response.getString("membershipDiscount"));
			JSONArray benefits = response.getJSONArray("benefits");

			// A first benefit with recordID "0" means the list holds no real benefits; an empty
			// array throws here and skips the loop the same way.
			if (!benefits.getJSONObject(0).getString("recordID").equals("0")) {
				int length = benefits.length();
				for (int i = 0; i < length; i++) {
					JSONObject benefit = benefits.getJSONObject(i);
					LoyaltyCard card = LoyaltyRepository.parseLoyaltyCard(benefit);
					LoyaltyRepository.saveLoyaltyCard(card);

					JSONArray rewardsList = benefit.getJSONObject("data").getJSONArray("rewards_list");
					int rewardsCount = rewardsList.length();
					for (int j = 0; j < rewardsCount; j++) {
						String itemId = rewardsList.getJSONObject(j).getString("item_id");
						if (AppState.Session.benefitsByItem.containsKey(itemId)) {
							AppState.Session.benefitsByItem.get(itemId).add(card);
						} else {
							ArrayList<LoyaltyCard> cards = new ArrayList<>();
							cards.add(card);
							AppState.Session.benefitsByItem.put(itemId, cards);
						}
					}
				}
			}
		} catch (JSONException e) {}

		// This is the last step of the startup chain; renderCart builds the screen on the UI
		// thread.
		runOnUiThread(() -> onBenefitsLoaded());
	}

	private void onBenefitsLoaded() {
		renderCart();
	}

	/**
	 * Request failures reported by RequestTask show as an error toast.
	 */
	@Override
	public void onRequestError(String message) {
		AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), message, "error");
	}

	/**
	 * Card registration result. It keeps the method token for authorizePayment, replaces the
	 * order's method type with the one the library reports, stores the last four digits in
	 * contactPhone for the order post and starts the sale.
	 */
	@Override
	public void onPaymentMethodAdded(ZoozServerResponse<? extends ZoozResponseObject> response) {
		AddPaymentMethodResponse responseObject = (AddPaymentMethodResponse) response.getResponseObject();
		paymentMethodToken = responseObject.getPaymentMethodToken();
		order.setSiteUrl(responseObject.getPaymentMethodType());
		order.setContactPhone(responseObject.getLastFourDigits());
		startPayment();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back reports the same cancel codes as the close button, 623 or 626, and clears isActive
	 * before the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		if (isBooking) {
			setResult(623, null);
		} else {
			setResult(626, null);
		}
		isActive = false;
		super.onBackPressed();
	}

	/**
	 * updateQuantity uses this to move subtotal by one unit price; nothing is redrawn until
	 * updateTotals runs.
	 */
	public void addToSubtotal(float amount) {
		subtotal += amount;
	}

	/**
	 * Sums unit price times quantity over the current rows, starting from zero; for example, 2 at
	 * 3.00 plus 1 at 4.50 gives 10.50. removeCartItem calls it after a deletion.
	 */
	public void recalculateSubtotal() {
		subtotal = 0.0F;
		int size = cartItems.size();
		for (int i = 0; i < size; i++) {
			ProductItem cartItem = cartItems.get(i);
			subtotal += Float.valueOf(cartItem.getModel()) * Float.valueOf(cartItem.getShortDescription());
		}
	}

	/**
	 * Recomputes discount, tax and grand total from subtotal, writes them to the order as
	 * two-decimal strings and shows them. The discount is the session percent of the subtotal and
	 * is dropped for express checkout; tax is charged on the discounted subtotal plus shipping.
	 * For example, 50.00 at 10 percent membership and 8 percent tax, with no shipping, gives 5.00
	 * off, tax 3.60 and total 48.60. Unlike updateGrandTotal, it leaves the pay caption and the
	 * free-order state as they are.
	 */
	public void updateTotals() {
		TextView subTotalValue 	= findViewById(R.id.subTotalValue);
		TextView subTotalValue2 = findViewById(R.id.subTotalValue2);
		TextView taxValue 		= findViewById(R.id.taxValue);
		TextView taxValue2 		= findViewById(R.id.taxValue2);
		TextView totalValue 	= findViewById(R.id.totalValue);
		TextView totalValue2 	= findViewById(R.id.totalValue2);

		membershipDiscount = 0.0F;
		membershipPercent = Float.parseFloat(AppState.Session.appSettings.getMembershipDiscount());
		subtotal = Math.round(subtotal * 100.0F) / 100.0F;

		if (membershipPercent != 0.0F) {
			membershipDiscount = subtotal * (membershipPercent / 100.0F);
		}
		if (expressCheckout) {
			membershipDiscount = 0.0F;
		}
		membershipDiscount = Math.round(membershipDiscount * 100.0F) / 100.0F;

		// The order's sortOrder must already hold a numeric shipping price.
		float shippingPrice = Float.valueOf(order.getSortOrder());
		order.setKeyword("" + membershipDiscount);

		taxRate = Float.parseFloat(AppState.Session.getTaxRate());
		taxAmount = (subtotal - membershipDiscount + shippingPrice) / 100.0F * taxRate;
		taxAmount = Math.round(taxAmount * 100.0F) / 100.0F;
		grandTotal = subtotal - membershipDiscount + taxAmount + shippingPrice;
		grandTotal = Math.round(grandTotal * 100.0F) / 100.0F;

		order.setMerchantKey(String.format(Locale.ENGLISH, "%.2f", subtotal));
		order.setMerchantSecret(String.format(Locale.ENGLISH, "%.2f", taxAmount));
		order.setLogoUrl(String.format(Locale.ENGLISH, "%.2f", grandTotal));

		subTotalValue.setText(String.format(Locale.ENGLISH, "%.2f %s", subtotal, currency));
		subTotalValue2.setText(String.format(Locale.ENGLISH, "%.2f %s", subtotal, currency));
		taxValue.setText(String.format(Locale.ENGLISH, "+ %.2f %s", taxAmount, currency));
		taxValue2.setText(String.format(Locale.ENGLISH, "+ %.2f %s", taxAmount, currency));
		totalValue.setText(String.format(Locale.ENGLISH, "%.2f %s", grandTotal, currency));
		totalValue2.setText(String.format(Locale.ENGLISH, "%.2f %s", grandTotal, currency));

		updateMembershipDiscountView();
	}

	/**
	 * Applies a picked loyalty card to the row at position. Item rewards make that many units
	 * free. With an equal quantity the row price becomes 0; a larger quantity splits the free
	 * units into a new row; a smaller one first raises the quantity to the reward count. Discount
	 * rewards take the percent off one unit and split it out when the row holds more. The cart is
	 * then reloaded from the database and redrawn.
	 */
	@Override
	public void onRewardSelected(LoyaltyCard card, int position) {
		dismissProgress();

		card.setSelected(true);
		LoyaltyRepository.updateSelected(card.getCardId(), true);

		ProductItem cartItem = cartItems.get(position);
		cartItem.setReward(card);
		// The card id in productName is what marks the row as rewarded in renderProducts,
		// applyReward and the delete handler.
		cartItem.setProductName(card.getCardId());
		OrderApi.setCartReward(isBooking ? "tbl_cart_booking" : "tbl_cart", cartItem.getLength(), card.getCardId());

		int quantity = Integer.valueOf(cartItem.getShortDescription());

		// For example, a reward of 2 on a row of 5 leaves 3 at the old price and adds a row of 2
		// at 0.
		if (card.getRewardType().equals("item")) {
			int rewardQuantity = Integer.valueOf(card.getRewardNumber());
			if (quantity == rewardQuantity) {
				applyRewardPrice(cartItem, "0");
			} else if (quantity > rewardQuantity) {
				splitRewardItem(cartItem, "0", "" + rewardQuantity);
			} else if (quantity < rewardQuantity) {
				OrderApi.updateCartQuantity(cartTable(), cartItem.getLength(), "" + rewardQuantity);
				applyRewardPrice(cartItem, "0");
			}
		} else if (card.getRewardType().equals("discount")) {
			// For example, a 25 percent card on a 20.00 row of 3 adds a one-unit row at "15.0" and
			// leaves 2 at 20.00.
			float discount = Float.valueOf(card.getRewardNumber());
			float price = Float.valueOf(cartItem.getModel());
			if (quantity == 1) {
				applyRewardPrice(cartItem, "" + (price - discount * price / 100.0F));
			} else if (quantity > 1) {
				splitRewardItem(cartItem, "" + (price - discount * price / 100.0F), "1");
			}
		}

		// The list is reloaded because split rows exist only in the database at this point.
		cartItems = OrderApi.loadCartItems(AppState.Session.appSettings.getBizId(), cartTable());
		OrderApi.refreshCartDiscounts(cartItems);
		refreshCart();
	}

	/**
	 * subtotal is zeroed because renderProducts adds every row to it. updateGrandTotal then
	 * applies the current shipping price and payment choice.
	 */
	public void refreshCart() {
		subtotal = 0.0F;
		renderProducts();
		updateGrandTotal();
	}

	@Override
	public void onRewardPopupClosed() {
		dismissProgress();
	}

	/**
	 * Records the current price as the row's original before writing the reward price.
	 */
	public void applyRewardPrice(ProductItem cartItem, String price) {
		OrderApi.setCartOriginalPrice(cartTable(), cartItem.getLength(), cartItem.getModel());
		OrderApi.updateCartPrice(cartTable(), cartItem.getLength(), price);
	}

	// Moves the rewarded quantity of a cart row into a new row with the reward price
	public void splitRewardItem(ProductItem cartItem, String price, String quantity) {
		// Inserts a copy and reads back its id, then links it to the original row. The copy gets
		// the original and reward prices, the reward card and the rewarded quantity, and the
		// original is reduced by that quantity; for example, 5 with a reward of 2 leaves 3. The
		// card is marked selected, and the reward that onRewardSelected set on the original row is
		// cleared.
		String table = cartTable();
		OrderApi.insertCartItem(cartItem);
		// The new id is read straight after the insert, so the copy must be the last row in the
		// table when this runs.
		int newCartId = OrderApi.getLastCartId(table);

		OrderApi.setCartParentId(table, "" + newCartId, cartItem.getLength());
		OrderApi.setCartOriginalPrice(table, "" + newCartId, cartItem.getModel());
		OrderApi.updateCartPrice(table, "" + newCartId, price);
		OrderApi.setCartReward(table, "" + newCartId, cartItem.getProductName());
		OrderApi.updateCartQuantity(table, "" + newCartId, quantity);
		OrderApi.updateCartQuantity(table, cartItem.getLength(),
				"" + (Integer.valueOf(cartItem.getShortDescription()).intValue() - Integer.valueOf(quantity).intValue()));

		ArrayList<LoyaltyCard> cards = AppState.Session.benefitsByItem.get(cartItem.getSupplier());
		if (cards != null) {
			int size = cards.size();
			for (int i = 0; i < size; i++) {
				LoyaltyCard card = cards.get(i);
				if (card.getCardId().equals(cartItem.getProductName())) {
					card.setSelected(true);
					LoyaltyRepository.updateSelected(card.getCardId(), true);
				}
			}
		}

		OrderApi.setCartReward(table, cartItem.getLength(), "");
	}

	/**
	 * Booking mode can turn on while rows are drawn, so the table is chosen anew at each call.
	 */
	public String cartTable() {
		return isBooking ? "tbl_cart_booking" : "tbl_cart";
	}

	/**
	 * Drops the item from the list at once and marks the cart as changed; the row view goes when
	 * its animation ends. If that empties the cart, the pop-up closes with 623 or 626. Otherwise
	 * subtotal and totals are recomputed from the remaining rows.
	 */
	public void removeCartItem(View productRowLayout, ProductItem cartItem) {
		cartItems.remove(cartItem);
		cartChanged = true;

		AppUtils.animateOut(productRowLayout, new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				productsLayout.removeView(productRowLayout);

				if (cartItems.size() == 0) {
					if (isBooking) {
						setResult(623, null);
					} else {
						setResult(626, null);
					}
					finish();
				} else {
					recalculateSubtotal();
					updateTotals();
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationStart(Animation animation) {}
		});
	}

	/**
	 * True when every card listed for this id is already selected, and also for an empty list. The
	 * id must be in the map, since a missing key gives null; renderProducts checks containsKey
	 * before calling.
	 */
	public boolean allBenefitsUsed(String recordId) {
		ArrayList<LoyaltyCard> cards = AppState.Session.benefitsByItem.get(recordId);
		int size = cards.size();
		for (int i = 0; i < size; i++) {
			if (!cards.get(i).isSelected()) {
				return false;
			}
		}
		return true;
	}
}
