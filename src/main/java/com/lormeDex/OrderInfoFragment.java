/*
 * Shows one order as a read-only page. onCreateView inflates the admin order layout and reads the
 * order stored as a Serializable under "order_data" in the arguments. It then calls populateViews
 * to fill every label and value from that object, and only after that attaches the scroll
 * listener. populateViews sets the label texts and colours, hides address lines whose source
 * string is empty, and inflates one row per product with its image, attributes, quantity and line
 * total. It ends with the four money figures. The inflater and container that onCreateView stores
 * are reused by populateViews to inflate those rows.
 */
package com.lormeDex;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.ProductItem;
import com.app.model.ShopConfig;
import com.global.ScrollViewListener;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.Locale;

import ui.objects.ScrollViewExt;

/**
 * Keeps the inflated view, the order and the parent container as fields, so that populateViews,
 * which takes no arguments, can reach them.
 */
public class OrderInfoFragment extends BaseFragment  implements ScrollViewListener {

    /**
     * Points to the same view as super.rootView. populateViews finds every child through this
     * field.
     */
    View rootView;
    /**
     * Comes from the fragment arguments. It must be non-null before populateViews runs, because
     * every value shown is read from it.
     */
    public ShopConfig order;
    /**
     * Passed to inflate for the product and attribute rows so their layout params resolve against
     * it. The rows are attached by hand with addView, not by inflate.
     */
    public ViewGroup container;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        super.rootView = inflater.inflate(R.layout.admin_order_full, container, false);
        this.container = container;
        rootView = super.rootView;
        this.inflater = inflater;
        // The details action in OrderListFragment puts the order in its bundle under this key. The
        // cast requires a ShopConfig.
        order = (ShopConfig) getArguments().getSerializable("order_data");


        // Must run after rootView, inflater and container are set above, since it uses all three.
        populateViews();

        ((ScrollViewExt) super.rootView.findViewById(R.id.mainScroll)).setScrollViewListener(this);
        return super.rootView;
    }

    /**
     * Labels get adminFormLabel as their colour and values get adminBlack. Label texts come from
     * string resources.
     */
    private void populateViews() {

        TextView txtMainLabel = (TextView) rootView.findViewById(R.id.txtMainLabel);
        txtMainLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));

        TextView txtDateLabel = (TextView) rootView.findViewById(R.id.txtDateLabel);
        txtDateLabel.setText(getResources().getString(R.string.menu_label_358));
        txtDateLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminFormLabel));

        TextView txtDate = (TextView) rootView.findViewById(R.id.txtDate);
        txtDate.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The date is set only when present. The raw string is trimmed, then shown as the
        // formatted date, one space, and the formatted time, both from AppUtils.
        if(order.getStoreState() != null) {
            String date = order.getStoreState().trim();
            txtDate.setText(String.format("%s %s", AppUtils.formatDate(date), AppUtils.formatTime(date)));
        }
        TextView txtIDLabel = (TextView) rootView.findViewById(R.id.txtIDLabel);
        txtIDLabel.setText(getResources().getString(R.string.menu_label_359));
        txtIDLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminFormLabel));

        TextView txtID = (TextView) rootView.findViewById(R.id.txtID);
        txtID.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The getStoreCity value is shown as the order ID. The list screen puts the same value in
        // its popup headers and in the details title.
        txtID.setText(order.getStoreCity());

        TextView txtMethodLabel = (TextView) rootView.findViewById(R.id.txtMethodLabel);
        // Most labels get a trailing colon through "%s:". The date and ID labels use their
        // resource text as it is.
        txtMethodLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_264)));
        txtMethodLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminFormLabel));

        TextView txtMethod = (TextView) rootView.findViewById(R.id.txtMethod);
        txtMethod.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The getSiteUrl value fills the method field, whose label comes from menu_label_264.
        txtMethod.setText(order.getSiteUrl());

        TextView txtStatusLabel = (TextView) rootView.findViewById(R.id.txtStatusLabel);
        txtStatusLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_403)));
        txtStatusLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminFormLabel));

        TextView txtStatus = (TextView) rootView.findViewById(R.id.txtStatus);
        txtStatus.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The getTimeZone value fills the status field. OrderListFragment writes the payment
        // status label into this same property after a successful payment update.
        txtStatus.setText(order.getTimeZone());


        TextView txtShipping = (TextView) rootView.findViewById(R.id.txtShippingLabel);
        txtShipping.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));

        TextView txtNameLabel = (TextView) rootView.findViewById(R.id.txtNameLabel);
        txtNameLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_247)));
        txtNameLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminFormLabel));

        TextView txtName = (TextView) rootView.findViewById(R.id.txtName);
        txtName.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        txtName.setText(order.getFooterText());

        TextView txtShipLabel = (TextView) rootView.findViewById(R.id.txtShipLabel);
        txtShipLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_308)));
        txtShipLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminFormLabel));

        TextView txtShip = (TextView) rootView.findViewById(R.id.txtShip);
        txtShip.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The address block is built from several order strings. Each line is hidden when its
        // string is empty, so no blank rows appear. These equals calls need non-null strings.
        txtShip.setText(order.getHeaderText());
        if(order.getHeaderText().equals("")){
            txtShip.setVisibility(View.GONE);
        }

        TextView txtShip2 = (TextView) rootView.findViewById(R.id.txtShip2);
        txtShip2.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        txtShip2.setText(order.getMetaTitle());
        if(order.getMetaTitle().equals("")){
            txtShip2.setVisibility(View.GONE);
        }

        TextView txtCity= (TextView) rootView.findViewById(R.id.txtCity);
        txtCity.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        txtCity.setText(order.getMetaDescription());
        if(order.getMetaDescription().equals("")){
            txtCity.setVisibility(View.GONE);
        }

        TextView txtCountry= (TextView) rootView.findViewById(R.id.txtCountry);
        txtCountry.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The country code from getTwitterId is turned into a display name by
        // AppUtils.getCountryName. An empty code hides the line.
        txtCountry.setText(AppUtils.getCountryName(order.getTwitterId(), getContext()));
        if(order.getTwitterId().equals("")){
            txtCountry.setVisibility(View.GONE);
        }
        TextView txtzip= (TextView) rootView.findViewById(R.id.txtzip);
        txtzip.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The ", " prefix is added only when a country code is present, so the zip line follows
        // the country. For example, code "X" and zip "12345" give ", 12345", while an empty code
        // gives "12345".
        txtzip.setText(String.format("%s%s", (!order.getTwitterId().equals("")) ?  ", " : "", order.getAnalyticsId()));
        if(order.getAnalyticsId().equals("")){
            txtzip.setVisibility(View.GONE);
        }

        TextView txtShipStatusLabel = (TextView) rootView.findViewById(R.id.txtShipStatusLabel);
        txtShipStatusLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_360)));
        txtShipStatusLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminFormLabel));

        TextView txtShipStatus = (TextView) rootView.findViewById(R.id.txtShipStatus);
        txtShipStatus.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The getStoreAddress value shows the shipping status. OrderListFragment writes the chosen
        // status label into it after a successful status update.
        txtShipStatus.setText(order.getStoreAddress());

        TextView txtNotes = (TextView) rootView.findViewById(R.id.txtNotes);
        // The notes text keeps the layout's own colour, unlike the other values here.
        txtNotes.setText(order.getYoutubeId());

        TextView txtSummeryLabel = (TextView) rootView.findViewById(R.id.txtSummeryLabel);
        txtSummeryLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));



        LinearLayout productsWrapper = (LinearLayout) rootView.findViewById(R.id.productsWrapper);

        // A new loader is created on every call and stored in the inherited imageLoader field.
        imageLoader = new ImageLoader(getActivity());

        // Adds one inflated row per entry in the product list. Each entry is cast to ProductItem
        // and read directly, so it must be a non-null ProductItem.
        for (int i = 0; i < order.getProductList().size(); i++) {
            View item = inflater.inflate(R.layout.admin_layout_order_product, container, false);
            ProductItem product = (ProductItem) order.getProductList().get(i);
            ImageView imageView = (ImageView) item.findViewById(R.id.productsImage);

            // A getVolume value starting with "http" is loaded as a URL and also stored as the
            // view's tag. Any other value is passed with a folder made from "bizImages/" plus the
            // session's image folder.
            if (product.getVolume().startsWith("http")) {
                imageView.setTag(product.getVolume());
                imageLoader.loadImage(product.getVolume(), getActivity(), imageView);
            } else {
                imageLoader.loadImage(product.getVolume(), getActivity(), imageView, String.format("%s%s", "bizImages/", AppState.Session.appSettings.getImageFolder()), 43, 27, true);
            }

            TextView txtProductName = (TextView) item.findViewById(R.id.txtProductName);
            txtProductName.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
            txtProductName.setText(product.getDescription());

            LinearLayout attributeLayout = (LinearLayout) item.findViewById(R.id.attributeLayout);
            // getSubcategory holds comma-separated key:value pairs. For example, "color:
            // red,size:M" gives the rows "Color:" "red" and "Size:" "M". A part that does not
            // split into exactly two pieces on ':', such as "a:b:c" or an empty string, adds no
            // row.
            String[] parts = product.getSubcategory().split(",");
            for (String part : parts) {
                String[] keyVal = part.split(":");
                if (keyVal.length == 2) {
                    View attr = inflater.inflate(R.layout.admin_attribute_element, container, false);
                    TextView labelText = (TextView) attr.findViewById(R.id.txtLabel);
                    TextView valueText = (TextView) attr.findViewById(R.id.txtValue);
                    // Attribute label with its first letter in upper case
                    labelText.setText(String.format("%s:", keyVal[0].trim().substring(0, 1).toUpperCase() + keyVal[0].trim().substring(1)));
                    valueText.setText(keyVal[1].trim());
                    attributeLayout.addView(attr);
                }

            }


            TextView txtQuaatityLabel = (TextView) item.findViewById(R.id.txtQuantity);

            TextView txtQuantity = (TextView) item.findViewById(R.id.txtQuantityValue);
            // The quantity is shown as its raw string. The same string is parsed as a float for
            // the line total below.
            txtQuantity.setText(product.getShortDescription());

            TextView txtTotalLabel = (TextView) item.findViewById(R.id.totalUnitLabel);
            txtTotalLabel.setText(String.format("%s:",getResources().getString(R.string.menu_label_241)));

            TextView txtTotalValue = (TextView) item.findViewById(R.id.totalUnitPrice);
            // The line total is quantity times the getModel value, both parsed as floats. It is
            // printed with two decimals in the English locale, so the decimal mark is always ".",
            // followed by the getStatus string. For example, "2" and "4.5" give "9.00" plus that
            // suffix. A non-numeric string throws NumberFormatException.
            txtTotalValue.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(product.getShortDescription()) *Float.parseFloat(product.getModel()), order.getStatus()));

            LinearLayout separatorLayout = (LinearLayout) item.findViewById(R.id.saparatorProduct);
            // Each product row has its own separator, coloured with adminFormBorder.
            separatorLayout.setBackgroundColor(ContextCompat.getColor(getContext(),R.color.adminFormBorder));

            productsWrapper.addView(item);
        }

        TextView txtSubTotalLabel = (TextView) rootView.findViewById(R.id.txtSubTotalLabel);
        txtSubTotalLabel.setText(String.format("%s:",getResources().getString(R.string.menu_label_315)));
        txtSubTotalLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));

        TextView txtSubTotal = (TextView) rootView.findViewById(R.id.txtSubTotal);
        txtSubTotal.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // None of the four totals is summed from the rows. Each is parsed from its own order
        // string and printed with two decimals and the getStatus suffix.
        txtSubTotal.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getMerchantKey()), order.getStatus()));

        TextView txtVatLabel = (TextView) rootView.findViewById(R.id.txtVatLabel);
        txtVatLabel.setText(String.format("%s:",getResources().getString(R.string.menu_label_242)));
        txtVatLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));

        TextView txtVat = (TextView) rootView.findViewById(R.id.txtVat);
        txtVat.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The tax amount is read from getMerchantSecret.
        txtVat.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getMerchantSecret()),order.getStatus()));


        TextView txtShippingPriceLabel = (TextView) rootView.findViewById(R.id.txtShippingPriceLabel);
        txtShippingPriceLabel.setText(String.format("%s:",getResources().getString(R.string.menu_label_364)));
        txtShippingPriceLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));

        TextView txtShippingPrice = (TextView) rootView.findViewById(R.id.txtShippingPrice);
        txtShippingPrice.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The shipping amount is read from getSortOrder.
        txtShippingPrice.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getSortOrder()), order.getStatus()));

        TextView txtAmountLabel = (TextView) rootView.findViewById(R.id.txtAmountLabel);
        txtAmountLabel.setText(String.format("%s:",getResources().getString(R.string.menu_label_243)));
        txtAmountLabel.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));

        TextView txtAmount = (TextView) rootView.findViewById(R.id.txtAmount);
        txtAmount.setTextColor(ContextCompat.getColor(getContext(),R.color.adminBlack));
        // The final amount is read from getLogoUrl. Any of these four strings that is not numeric
        // throws here.
        txtAmount.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(order.getLogoUrl()), order.getStatus()));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Logs every scroll event and tells the base class whether the view sits at the top (y is 0)
     * or has moved away.
     */
    @Override
    public void onScrollChanged(ScrollViewExt scrollViewExt, int x, int y, int oldX, int oldY) {
        Log.i("Scroll view: ", String.format("%s, %s, %s, %s", x, y, oldX, oldY));
        if (y == 0) {
            onScrolledToTop();
        } else {
            onScrolledAway();
        }

        // The bottom of the scroll view's last child, minus the visible bottom edge, gives the
        // distance left to scroll. For example, a bottom at 2000, a view height of 800 and scrollY
        // 1000 give 200.
        int totalHeight = scrollViewExt.getChildAt(scrollViewExt.getChildCount() - 1).getBottom();
        int delta = totalHeight - (scrollViewExt.getHeight() + scrollViewExt.getScrollY());
    }
}
