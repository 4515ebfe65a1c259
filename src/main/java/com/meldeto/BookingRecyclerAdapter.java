/*
 * Shows Voucher records as colored cards in a RecyclerView. Voucher fields are shown in fixed
 * places: terms as the "with" text, barcode as the event name, code as the key of the photo to
 * load, category as a number formatted into a month and weekday, and discount as the price. Colors
 * are read from AppState.Session.ColorScheme on each bind, so a scheme change shows as rows are
 * rebound. A tap on the card or its choose button goes to the click listener, and a long press
 * goes to the long-click listener. The hide flags from setHideFlags are read when a row is bound,
 * so rows already bound keep their look until they are bound again.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.Voucher;
import com.paptap.pt390037.R;

import devTools.ImageLoader;

import java.util.ArrayList;
import java.util.Locale;

@SuppressLint("ParserError")
public class BookingRecyclerAdapter extends RecyclerView.Adapter {
    private Activity activity;
    /**
     * Holds the caller's list by reference after construction, so the item count follows changes
     * the caller makes to it.
     */
    ArrayList<Voucher> bookings = new ArrayList<Voucher>();
    private int layoutId;
    private final OnBookingClickListener clickListener;
    private final OnBookingLongClickListener longClickListener;
    /**
     * Both hide flags start false, so every section is shown until setHideFlags is called.
     */
    private boolean hideWith;
    private boolean hideName;
    /**
     * Static, so every adapter instance shares it and each new adapter overwrites it.
     */
    private static LayoutInflater inflater=null;
    /**
     * One loader per adapter, shared by every row's photo load.
     */
    public ImageLoader imageLoader;
    public boolean enabled = false;

    /**
     * Both listeners are called without a null check on taps and long presses, so both must be
     * non-null.
     */
    public BookingRecyclerAdapter(Activity act, ArrayList<Voucher> vouchers, int layout, OnBookingClickListener eventListener,
                                    OnBookingLongClickListener longClickEventListener) {
        activity = act;
        bookings = vouchers;
        layoutId = layout;
        clickListener = eventListener;
        longClickListener = longClickEventListener;
        // getSystemService is called on the activity here, so act must not be null.
        inflater = (LayoutInflater)activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity);
    }

    /**
     * Rows are inflated from layoutId without being attached to parent, which RecyclerView does
     * itself.
     */
    public BookingItemViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.
                from(activity).
                inflate(layoutId, parent, false);
        return new BookingItemViewHolder(itemView);
    }

    public void bindViewHolder(BookingItemViewHolder holder, int position) {
        // The flags are passed by value, so a later setHideFlags call only affects rows bound
        // after it.
        holder.bind(bookings.get(position), clickListener, longClickListener, hideWith, hideName);
    }

    @Override
    public int getItemCount() {
        return bookings.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindViewHolder((BookingItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Pass true/false to hide a field in list.
     *
     * @param with true - will hide field; false - field still visible
     * @param name true - will hide field; false - field still visible
     */
    public void setHideFlags(boolean with, boolean name) {
        // Rows already on screen keep their current visibility until RecyclerView binds them
        // again.
        hideWith = with;
        hideName = name;
    }

    /**
     * Looks up the card's views once; the row layout must contain every id below, including
     * withWrapper and nameWrapper inside the card view.
     */
    class BookingItemViewHolder extends RecyclerView.ViewHolder {
        public TextView dateView;
        public TextView eventNameView;
        public TextView withLabelView;
        public TextView withContentView;
        public TextView nameLabelView;
        public TextView addressView;
        public TextView addressContentView;
        public TextView chooseButton;
        public TextView dateLabelView;
        public TextView priceLabelView;
        public TextView currencyView;
        public TextView priceView;
        public ImageView photoView;
        public LinearLayout borderLayout;
        public CardView cardView;
        public LinearLayout priceWrapper;

        BookingItemViewHolder(View v) {
            super(v);
            dateView = (TextView) v.findViewById(R.id.txtDateFrom);
            eventNameView = (TextView) v.findViewById(R.id.txtEventName);
            withLabelView = (TextView) v.findViewById(R.id.txtWith);
            withContentView = (TextView) v.findViewById(R.id.txtWithContent);
            nameLabelView = (TextView) v.findViewById(R.id.txtName);
            addressView = (TextView) v.findViewById(R.id.txtAddress);
            addressContentView = (TextView) v.findViewById(R.id.txtAddressContent);
            photoView = (ImageView) v.findViewById(R.id.employeePic);
            chooseButton = (TextView) v.findViewById(R.id.btn_choose);
            dateLabelView = (TextView) v.findViewById(R.id.txtDateLabel);
            borderLayout = (LinearLayout) v.findViewById(R.id.employeBorder);
            cardView = (CardView) v.findViewById(R.id.card_view);

            priceWrapper = (LinearLayout) v.findViewById(R.id.priceWrapper);
            priceLabelView = (TextView) v.findViewById(R.id.txtPriceLabel);
            currencyView = (TextView) v.findViewById(R.id.txtCurrency);
            priceView = (TextView) v.findViewById(R.id.txtPrice);

        }

        /**
         * Sets text, colors and handlers from scratch on each call, so a recycled card shows only
         * this voucher's data. Color.parseColor throws IllegalArgumentException on a color string
         * it cannot parse, which stops the bind.
         */
        void bind(final Voucher voucher, final OnBookingClickListener clickListener,
                  final OnBookingLongClickListener longClickListener, boolean hideWithFlag, boolean hideNameFlag) {
            // set date label text
            String dateLabel = activity.getResources().getString(R.string.menu_label_398);
            dateLabelView.setText(String.format("%s:", dateLabel));
            // Labels use the faded form of the scheme's text color, while content fields use the
            // text color itself.
            dateLabelView.setTextColor(devTools.AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
            // get with label text
            String withLabel = activity.getResources().getString(R.string.menu_label_209);
            withLabelView.setText(String.format("%s:", withLabel));
            withLabelView.setTextColor(devTools.AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
            // get with contents

            withContentView.setText(voucher.getTerms().trim());
            // Terms are trimmed before display, so getTerms must not return null.
            withContentView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

            // Only the image step is guarded: a failure is logged under the tag "error" when it
            // has a message, and the rest of the card is still filled in.
            try {
                // An empty code shows the bundled avatar. Otherwise the image named by the code is
                // loaded from "bizImages/<bizId>" at 100 by 100.
                if (!voucher.getCode().isEmpty()){
                    imageLoader.loadImage(voucher.getCode(), activity, photoView,
                            String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 100,100,false);
                } else {
                    photoView.setImageResource(R.drawable.avatar);
                }

            } catch (Exception e){
                if(e.getMessage()!=null) {
                    Log.e("error", e.getMessage());
                }
            }

            // hide with section if it's needed
            if (hideWithFlag) {
                // Visibility is only ever set to GONE here; bind never sets withWrapper back to
                // visible.
                cardView.findViewById(R.id.withWrapper).setVisibility(View.GONE);
            }

            // set name label text
            String nameLabel = activity.getResources().getString(R.string.menu_label_400);
            nameLabelView.setText(String.format("%s:", nameLabel));
            nameLabelView.setTextColor(devTools.AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
            // set event name
            String eventName = voucher.getBarcode().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            eventNameView.setText(eventName);
            eventNameView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

            // hide name section if it's needed
            if (hideNameFlag) {
                // Like the with section, nameWrapper is only hidden here and never shown again by
                // bind.
                cardView.findViewById(R.id.nameWrapper).setVisibility(View.GONE);
            }

            // get date string
            String week_day = devTools.AppUtils.formatWeekDay(Long.valueOf(voucher.getCategory()));
            String month = devTools.AppUtils.formatMonth(Long.valueOf(voucher.getCategory()));
            // set date string
            dateView.setText(String.format("%s, %s", month, week_day));
            dateView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            // set card bg color
            cardView.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));

            // SRC_IN keeps the drawable's shape and replaces its colors with the faded text color.
            borderLayout.getBackground().setColorFilter(devTools.AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()), PorterDuff.Mode.SRC_IN);

            chooseButton.setText(activity.getResources().getString(R.string.menu_label_152));
            chooseButton.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));

            // show price if it's needed
            if (voucher.getDiscount() > 0) {
                // set price label
                String priceLabel = activity.getResources().getString(R.string.menu_label_241);
                // The price block appears only when the discount is above zero; zero or less hides
                // it. A discount of 12.5 shows as " 12.50", and Locale.ENGLISH keeps the decimal
                // point regardless of device locale.
                priceLabelView.setText(String.format("%s:", priceLabel));
                priceLabelView.setTextColor(devTools.AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
                // set currency
                currencyView.setText(AppState.Session.getCurrency());
                currencyView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                // set price
                priceView.setText(String.format(Locale.ENGLISH, " %.2f", voucher.getDiscount()));
                priceView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                // make price section visible
                priceWrapper.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly so a recycled card that showed a price does not keep it.
                priceWrapper.setVisibility(View.GONE);
            }
            // The choose button and the whole card send the same event with the same voucher.
            chooseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(voucher);
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickListener.onItemClick(voucher);
                }
            });

            // Returning true consumes the long press, so a normal click does not also fire when
            // the finger lifts.
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    longClickListener.onItemLongClick(voucher);
                    return true;
                }
            });
        }
    }



    /**
     * Receives the voucher of the tapped card or choose button.
     */
    public interface OnBookingClickListener {
        void onItemClick(Voucher item);
    }

    /**
     * Receives the voucher of the long-pressed card.
     */
    public interface OnBookingLongClickListener {
        void onItemLongClick(Voucher item);
    }
}
