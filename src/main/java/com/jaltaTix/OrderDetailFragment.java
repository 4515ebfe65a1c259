/*
 * Shows the details of one order or payment request, passed in the fragment arguments as a
 * serialized ShopConfig. onCreateView stores the inflated views and reads the arguments, then
 * populateViews fills every label and value and colours them from the session colour scheme.
 * populateViews also adds one row per product and fills in the totals. When the payment status is
 * set and is not "1", a purchase button in the host activity's bar opens ActionPopUp for a result,
 * and onActivityResult may then mark a request paid and navigate back. onDetach undoes the changes
 * this screen made to the activity's shared bars.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paptap.pt390037.R;
import com.app.model.AppState;
import com.app.model.ProductItem;
import com.app.model.ShopConfig;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.Locale;

/**
 * Extends BaseFragment, whose inherited fields rootView, activity, inflater, imageLoader and
 * headerHeight are assigned here and then used by populateViews.
 */
public class OrderDetailFragment extends BaseFragment {

  /**
   * Deserialized from the "order_data" argument; its getters supply every value on screen, and the
   * whole object is forwarded to the purchase popup as "orderData".
   */
  public ShopConfig order;
  /**
   * Parent passed to onCreateView, reused as the layout parent when inflating each product row so
   * the rows get correct layout params.
   */
  public ViewGroup container;
  /**
   * Belongs to the host activity's layout, not this fragment's, and is assigned only in the
   * unpaid-status branch of populateViews, so it stays null otherwise.
   */
  private RelativeLayout couponLayout;
  /**
   * Raw "payment_status" argument; null or "1" means no purchase button is shown.
   */
  private String paymentStatus;
  /**
   * True when a "payment_request" argument is present with any non-null value; it relabels the
   * date and ID fields and hides comments.
   */
  private boolean hasPaymentRequest;

  /**
   * The view is inflated with attachToRoot false because the fragment manager attaches the
   * returned view. The fields must be assigned before populateViews runs, since it reads rootView,
   * activity and inflater.
   */
  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    ViewGroup container1 = container;
    View rootView = inflater.inflate(R.layout.order_full, container, false);

    this.container = container1;
    this.rootView = rootView;
    // The host activity is taken from the inflated view's context and cast, so the fragment must
    // be inflated with an Activity context.
    activity = (Activity) rootView.getContext();
    this.inflater = inflater;

    readArguments();

    Bundle extras = getArguments();
    // getArguments must be non-null and hold a ShopConfig under "order_data"; the later calls on
    // order assume it is present.
    order = (ShopConfig) extras.getSerializable("order_data");
    paymentStatus = extras.getString("payment_status");
    hasPaymentRequest = extras.getString("payment_request") != null;

    closeTopBar(headerHeight);
    setBackdropTheme(false);
    closeTopBar();

    populateViews();

    return rootView;
  }

  /**
   * Runs once per onCreateView. Labels use the faded form of the scheme's text colour and values
   * use the full colour; Color.parseColor throws IllegalArgumentException if the scheme's colour
   * string cannot be parsed.
   */
  private void populateViews() {
    // Payment requests have a due date instead of shipping details
    if (order.getPlatform().equals("request")) {
      rootView.findViewById(R.id.shippingWrapper).setVisibility(View.GONE);
      rootView.findViewById(R.id.shippingPriceWrapper).setVisibility(View.GONE);
      rootView.findViewById(R.id.dueDateWrapper).setVisibility(View.VISIBLE);
    }

    TextView label = rootView.findViewById(R.id.txtMainLabel);
    label.setText(getResources().getString(R.string.menu_label_402));
    label.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

    TextView dateLabel = rootView.findViewById(R.id.txtDateLabel);
    dateLabel.setText(getResources().getString(R.string.menu_label_358));
    dateLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

    TextView date = rootView.findViewById(R.id.txtDate);
    date.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

    if (order.getStoreState() != null) {
      String dateString = order.getStoreState().trim();

      // The same trimmed string is passed to both formatDate and formatTime, so the text shows its
      // date part, a space, then its time part; when getStoreState is null the field keeps its
      // layout text.
      date.setText(String.format("%s %s", AppUtils.formatDate(dateString), AppUtils.formatTime(dateString)));
    }

    TextView dueDateLabel = rootView.findViewById(R.id.txtDueDateLabel);
    dueDateLabel.setText(getResources().getString(R.string.due_date));
    dueDateLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

    TextView dueDate = rootView.findViewById(R.id.txtDueDate);
    dueDate.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

    if (order.getStoreCountry() != null) {
      // The value is treated as a bare date, so " 00:00:00" is appended to give formatDate the
      // same date-time shape as the order date before only the date is shown.
      dueDate.setText(String.format("%s", AppUtils.formatDate(String.format("%s 00:00:00", order.getStoreCountry().trim()))));
    }

    TextView idlabel = rootView.findViewById(R.id.txtIDLabel);
    idlabel.setText(getResources().getString(R.string.menu_label_359));
    idlabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

    TextView id = rootView.findViewById(R.id.txtID);
    id.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    // The ID field shows getStoreCity as it is, without formatting.
    id.setText(order.getStoreCity());

    TextView methodlabel = rootView.findViewById(R.id.txtMethodLabel);
    methodlabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_264)));
    methodlabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

    TextView method = rootView.findViewById(R.id.txtMethod);
    method.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    method.setText(order.getSiteUrl());

    TextView statusLabel = rootView.findViewById(R.id.txtStatusLabel);
    statusLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_403)));
    statusLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

    TextView status = rootView.findViewById(R.id.txtStatus);
    status.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    status.setText(order.getTimeZone());

    LinearLayout saparator1 = rootView.findViewById(R.id.saparator1);
    saparator1.setBackgroundColor(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "99"));

    TextView shippingLabel = rootView.findViewById(R.id.txtShippingLabel);
    shippingLabel.setText(getResources().getString(R.string.menu_label_405));
    shippingLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

    TextView nameLabel = rootView.findViewById(R.id.txtNameLabel);
    nameLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_247)));
    nameLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

    TextView fullName = rootView.findViewById(R.id.txtName);
    fullName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    fullName.setText(order.getFooterText());

    TextView commentText = rootView.findViewById(R.id.commentText);
    commentText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    commentText.setText(order.getYoutubeId());

    TextView shipLabel = rootView.findViewById(R.id.txtShipLabel);
    shipLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_308)));
    shipLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

    TextView shipText = rootView.findViewById(R.id.txtShip);
    shipText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    shipText.setText(order.getHeaderText());

    // Each address line is hidden when its value is the empty string, so blank parts leave no gap
    // in the address block.
    if (order.getHeaderText().equals("")) {
      shipText.setVisibility(View.GONE);
    }

    TextView shipText2 = rootView.findViewById(R.id.txtShip2);
    shipText2.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    shipText2.setText(order.getMetaTitle());

    if (order.getMetaTitle().equals("")) {
      shipText2.setVisibility(View.GONE);
    }

    TextView shipCity = rootView.findViewById(R.id.txtCity);
    shipCity.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    shipCity.setText(order.getMetaDescription());

    if (order.getMetaDescription().equals("")) {
      shipCity.setVisibility(View.GONE);
    }

    TextView shipCountry = rootView.findViewById(R.id.txtCountry);
    shipCountry.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    // The stored value is passed to getCountryName to get the text shown; the visibility test
    // below uses the raw value, not the looked-up name.
    shipCountry.setText(AppUtils.getCountryName(order.getTwitterId(), getContext()));

    if (order.getTwitterId().equals("")) {
      shipCountry.setVisibility(View.GONE);
    }

    TextView shipZip = rootView.findViewById(R.id.txtzip);
    shipZip.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    // The ", " separator is added only when the country value is non-empty; for example, country
    // "X" and zip "12345" show ", 12345", while an empty country shows just "12345".
    shipZip.setText(String.format("%s%s", order.getTwitterId().equals("") ? "" : ", ", order.getAnalyticsId()));

    if (order.getAnalyticsId().equals("")) {
      shipZip.setVisibility(View.GONE);
    }

    TextView shipStatusLabel = rootView.findViewById(R.id.txtShipStatusLabel);
    shipStatusLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_360)));
    shipStatusLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

    TextView shipStatus = rootView.findViewById(R.id.txtShipStatus);
    shipStatus.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    shipStatus.setText(order.getStoreAddress());

    LinearLayout saparator2 = rootView.findViewById(R.id.saparator2);
    saparator2.setBackgroundColor(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "99"));

    LinearLayout saparator3 = rootView.findViewById(R.id.saparator3);
    saparator3.setBackgroundColor(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "99"));

    TextView summeryLabel = rootView.findViewById(R.id.txtSummeryLabel);
    summeryLabel.setText(getResources().getString(R.string.menu_label_406));
    summeryLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

    TextView commentLabel = rootView.findViewById(R.id.txtCommentLabel);
    commentLabel.setText(getResources().getString(R.string.comments));
    commentLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

    LinearLayout productsWrapper = rootView.findViewById(R.id.productsWrapper);

    // A new loader is created on every populateViews call and kept in the inherited field for the
    // product images below.
    imageLoader = new ImageLoader(activity);

    // One row is inflated per product, filled, and appended to productsWrapper in list order; an
    // empty product list leaves the wrapper with no rows.
    for (int i = 0; i < order.getProductList().size(); i++) {
      View view = inflater.inflate(R.layout.layout_order_product, container, false);

      ProductItem product = (ProductItem) order.getProductList().get(i);

      TextView productName = view.findViewById(R.id.txtProductName);
      productName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
      productName.setText(product.getDescription());

      TextView variations = view.findViewById(R.id.txtVariations);
      variations.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
      variations.setText(product.getSubcategory());

      ImageView image = view.findViewById(R.id.productsImage);

      // Payment requests show neither an image nor the variations line; for orders the image
      // source depends on the stored value.
      if (order.getPlatform().equals("request")) {
        image.setVisibility(View.GONE);
        variations.setVisibility(View.GONE);
      } else {
        // Values starting with "http" are loaded as full URLs and the URL is set as the view's
        // tag; anything else is loaded relative to the "bizImages/" folder named in the app
        // settings.
        if (product.getVolume().startsWith("http")) {
          image.setTag(product.getVolume());
          imageLoader.loadImage(product.getVolume(), activity, image);
        } else {
          String url = String.format("bizImages/%s", AppState.Session.appSettings.getImageFolder());

          imageLoader.loadImage(product.getVolume(), activity, image, url, 43, 27, true);
        }
      }

      TextView quantity = view.findViewById(R.id.txtQuantity);
      quantity.setText(String.format("%s:", getResources().getString(R.string.menu_label_307)));
      quantity.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

      TextView quantityValue = view.findViewById(R.id.txtQuantityValue);
      quantityValue.setText(product.getShortDescription());
      quantityValue.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

      TextView totalUnitLabel = view.findViewById(R.id.totalUnitLabel);
      totalUnitLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_241)));
      totalUnitLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

      TextView totalUnitPrice = view.findViewById(R.id.totalUnitPrice);
      // Line total is getShortDescription (quantity) times getUnit (unit price), formatted with
      // Locale.ENGLISH so the decimal mark is always a dot; for example quantity "3" and price
      // "2.5" give "7.50" followed by getStatus. A non-numeric value makes Float.parseFloat throw
      // NumberFormatException.
      totalUnitPrice.setText(String
          .format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(product.getShortDescription()) * Float.parseFloat(product.getUnit()), order.getStatus()));
      totalUnitPrice.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

      // Show the changed price and strike through the original one
      if (!product.getUnit().equals(product.getModel())) {
        View newPriceLayout = view.findViewById(R.id.newPriceLayout);
        newPriceLayout.setVisibility(View.VISIBLE);

        TextView newPriceLabel = view.findViewById(R.id.newPriceLabel);
        newPriceLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

        TextView newPriceValue = view.findViewById(R.id.newPriceValue);
        newPriceValue.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        // New total uses the same quantity times getModel; for example quantity "2" and getModel
        // "4" give "8.00" followed by getStatus.
        newPriceValue.setText(String
            .format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(product.getShortDescription()) * Float.parseFloat(product.getModel()),
                order.getStatus()));

        // Sets the strike-through flag on the old total.
        totalUnitPrice.setPaintFlags(totalUnitLabel.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        totalUnitLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
      }

      LinearLayout saparator4 = view.findViewById(R.id.saparatorProduct);
      saparator4.setBackgroundColor(AppUtils.colorWithAlpha(AppState.Session.ColorScheme.getTextColor(), "99"));

      productsWrapper.addView(view);
    }

    TextView subTotalLabel = rootView.findViewById(R.id.txtSubTotalLabel);
    subTotalLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_315)));
    subTotalLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

    TextView subTotal = rootView.findViewById(R.id.txtSubTotal);
    subTotal.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    // Subtotal, VAT, shipping and final amount each parse their getter's string as a float and
    // show two decimals followed by getStatus, so each of these getters must hold a numeric
    // string.
    subTotal.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getMerchantKey()), order.getStatus()));

    TextView vatLabel = rootView.findViewById(R.id.txtVatLabel);
    vatLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_242)));
    vatLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

    TextView vat = rootView.findViewById(R.id.txtVat);
    vat.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    vat.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getMerchantSecret()), order.getStatus()));

    TextView shippingPriceLabel = rootView.findViewById(R.id.txtShippingPriceLabel);
    shippingPriceLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_364)));
    shippingPriceLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

    TextView shippingPrice = rootView.findViewById(R.id.txtShippingPrice);
    shippingPrice.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
    shippingPrice.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getSortOrder()), order.getStatus()));

    // The discount row is shown only when getKeyword is non-null and non-empty.
    if (order.getKeyword() == null || order.getKeyword().equals("")) {
      rootView.findViewById(R.id.membershipDiscountLayout).setVisibility(View.GONE);
    } else {
      TextView discountText = rootView.findViewById(R.id.discountText);
      discountText.setText(String.format("%s", getResources().getString(R.string.membership_discount)));
      discountText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

      TextView discountAmount = rootView.findViewById(R.id.txtDiscountAmount);
      discountAmount.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
      // A minus sign is written before the number, so a stored "5" shows as "-5.00" followed by
      // getStatus; the stored value itself is expected to be positive.
      discountAmount.setText(String.format(Locale.ENGLISH, "-%.2f %s", Float.parseFloat(order.getKeyword()), order.getStatus()));
    }

    TextView amountLable = rootView.findViewById(R.id.txtAmountLabel);
    amountLable.setText(String.format("%s:", getResources().getString(R.string.menu_label_243)));
    amountLable.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

    TextView amount = rootView.findViewById(R.id.txtAmount);
    // The final amount is the only value coloured with the accent colour rather than the text
    // colour.
    amount.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
    amount.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getLogoUrl()), order.getStatus()));

    // Unpaid orders get a purchase button in the activity's coupon bar
    if (paymentStatus != null && !paymentStatus.equals("1")) {
      // Looked up through getActivity rather than rootView because the bar lives in the activity
      // layout; onDetach must undo these visibility changes.
      couponLayout = getActivity().findViewById(R.id.cuponCodeLayout);

      couponLayout.setVisibility(View.VISIBLE);
      couponLayout.findViewById(R.id.purchaseBtn).setVisibility(View.VISIBLE);
      couponLayout.findViewById(R.id.couponWrapper).setVisibility(View.GONE);

      rootView.findViewById(R.id.spaceOrder).setVisibility(View.VISIBLE);

      // If the customer is not signed in, a dialog is shown instead of opening the purchase popup.
      couponLayout.findViewById(R.id.purchaseBtn).setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (!AppState.Session.isLoggedIn()) {
            AppUtils.showAlertDialog(activity, false, getResources().getString(R.string.menu_label_330), getResources().getString(R.string.menu_label_9), "", "askForMerchant");
          } else {
            // Request code 1 is passed, but onActivityResult does not check it; the popup's result
            // is judged by the result code and a stored setting.
            Intent intent = new Intent(activity, ActionPopUp.class);
            Bundle b = new Bundle();
            b.putString("Label", getResources().getString(R.string.menu_label_240));
            b.putString("Layout", "purchase");
            b.putString("express", "1");
            b.putSerializable("orderData", order);

            intent.putExtras(b);

            startActivityForResult(intent, 1);
            // The popup slides up from the bottom while the current screen stays in place.
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
          }
        }
      });
    }

    // Runs after the labels were set above, so these texts replace the order wording for payment
    // requests.
    if (hasPaymentRequest) {
      rootView.findViewById(R.id.commentsWrapper).setVisibility(View.GONE);
      dateLabel.setText(getResources().getString(R.string.payment_date));
      idlabel.setText(getResources().getString(R.string.payment_id));
    }

    ((BizActivity) getActivity()).dismissProgress();
  }

  /**
   * Reverses the screen mode set in onResume and the top bar closed in onCreateView, before the
   * couponLayout cleanup.
   */
  @Override public void onDetach() {
    showListMode();
    openTopBar();

    // This uses the same test as populateViews. couponLayout is set only when that test
    // passed, so this block must stay in step with it or couponLayout may still be null here.
    if (paymentStatus != null && !paymentStatus.equals("1")) {
      // Restores the activity bar to its default: hidden, purchase button hidden, coupon entry
      // shown, the inverse of what populateViews set.
      couponLayout.setVisibility(View.GONE);
      couponLayout.findViewById(R.id.purchaseBtn).setVisibility(View.GONE);
      couponLayout.findViewById(R.id.couponWrapper).setVisibility(View.VISIBLE);
    }

    super.onDetach();
  }

  /**
   * The back mode is reapplied each time the fragment resumes; onDetach switches to list mode
   * again.
   */
  @Override public void onResume() {
    super.onResume();
    showBackMode();
  }

  @Override public void onPause() {
    super.onPause();
  }

  /**
   * Handles the result of the purchase popup started in populateViews; requestCode is not checked,
   * so any child result with these values triggers it.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The result code 626 and the "requestPayd" preference must both match. Only then is the
    // selected payment request marked paid and the screen popped. Other results leave the screen open.
    if (resultCode == 626 && AppUtils.getSetting("requestPayd", getActivity()).equals("1")) {
      // The fragment is looked up by the tag "PersonalZone". If no such fragment is attached, the
      // request is not marked paid, but the screen still navigates back.
      PersonalZoneFragment personalZoneFragment = (PersonalZoneFragment) getActivity().getSupportFragmentManager().findFragmentByTag("PersonalZone");

      if (personalZoneFragment != null) {
        personalZoneFragment.markSelectedRequestPaid();
      }

      ((BizActivity) getActivity()).navigateBack(true);
    }
  }
}
