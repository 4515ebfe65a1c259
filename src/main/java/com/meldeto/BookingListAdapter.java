/*
 * Binds a list of Voucher objects to list rows, one card per booking, showing a date, a title, a
 * terms line and a photo, all colored from the session color scheme in AppState. The constructor
 * stores the list, the row layout and the selection listener, and builds the inflater and an
 * ImageLoader. getCount reports the list size, and getView inflates or recycles a row, caches its
 * subviews in a BookingViewHolder and fills them from the voucher at that position. Pressing a
 * row's choose button hands that row's voucher to the OnBookingSelectedListener.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.Voucher;
import com.paptap.pt390037.R;

import devTools.ImageLoader;

import java.util.ArrayList;

@SuppressLint("ParserError")
public class BookingListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Voucher> bookings;
    private int layoutId;
    private OnBookingSelectedListener listener;
    /**
     * Static, so every adapter instance shares it, and each constructor call replaces it with one
     * from the latest activity.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    /**
     * Holds the row most recently returned by getView and is overwritten on each call, so it only
     * means something within one getView run.
     */
    View currentView;

    public BookingListAdapter(Activity act, ArrayList<Voucher> vouchers, int layout, OnBookingSelectedListener eventListener) {
        activity = act;
        bookings = vouchers;
        layoutId = layout;
        listener = eventListener;
        inflater = (LayoutInflater)activity.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity);
    }

    @Override
    public int getCount() {
        return bookings.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself, boxed as an Integer, rather than the voucher at it; callers
        // who need the voucher must index the list they passed in.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookingViewHolder holder;
        currentView = convertView;
        if (convertView == null) {
            // Inflated with a null parent, so the layout's root params are not resolved against
            // the list; the subviews are looked up once and kept in the holder so that recycled
            // rows skip findViewById.
            currentView = inflater.inflate(layoutId, null);
            holder = new BookingViewHolder();

            holder.dateView = (TextView) currentView.findViewById(R.id.txtDateFrom);
            holder.eventNameView = (TextView) currentView.findViewById(R.id.txtEventName);
            holder.withLabelView = (TextView) currentView.findViewById(R.id.txtWith);
            holder.withContentView = (TextView) currentView.findViewById(R.id.txtWithContent);
            holder.nameView = (TextView) currentView.findViewById(R.id.txtName);
            holder.addressView = (TextView) currentView.findViewById(R.id.txtAddress);
            holder.addressContentView = (TextView) currentView.findViewById(R.id.txtAddressContent);
            holder.photoView = (ImageView) currentView.findViewById(R.id.employeePic);
            holder.chooseButton = (TextView) currentView.findViewById(R.id.btn_choose);
            holder.dateLabelView = (TextView) currentView.findViewById(R.id.txtDateLabel);
            holder.borderLayout = (LinearLayout) currentView.findViewById(R.id.employeBorder);
            holder.cardView = (CardView) currentView.findViewById(R.id.card_view);

            // set holder position
            holder.position = position;
            currentView.setTag(holder);
        } else {
            holder = (BookingViewHolder) currentView.getTag();
        }

        // set date label text
        String dateLabel = activity.getResources().getString(R.string.menu_label_398);
        holder.dateLabelView.setText(String.format("%s:", dateLabel));
        holder.dateLabelView.setTextColor(devTools.AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

        // set with label text
        String withLabel = activity.getResources().getString(R.string.menu_label_209);
        holder.withLabelView.setText(String.format("%s:", withLabel));
        holder.withLabelView.setTextColor(devTools.AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        // get with contents
        String withContent = this.bookings.get(position).getTerms().trim();
        holder.withContentView.setText(withContent);
        holder.withContentView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        // set name label text
        String nameLabel = activity.getResources().getString(R.string.menu_label_400);
        holder.nameView.setText(String.format("%s:",nameLabel));
        holder.nameView.setTextColor(devTools.AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

        // get date string
        String week_day = devTools.AppUtils.formatWeekDay( Long.valueOf(this.bookings.get(position).getCategory()));
        String month = devTools.AppUtils.formatMonth(Long.valueOf(this.bookings.get(position).getCategory()));
        holder.dateView.setText(String.format("%s, %s", month, week_day));
        holder.dateView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        // set card color
        holder.cardView.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));

        // get event name
        String eventName = this.bookings.get(position).getBarcode().replaceAll("\\\\'", "'").replaceAll("\\\\\"","\"");
        holder.eventNameView.setText(eventName);
        holder.eventNameView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        // Any exception from reading the code or loading the image, such as a NullPointerException
        // if getCode returns null, is caught and logged only when it has a message, leaving the
        // photo view as a previous binding set it.
        try {
            if (!this.bookings.get(position).getCode().isEmpty()){
                // A non-empty code is loaded at 100 by 100 from the bizImages folder of the
                // current business id; an empty code falls back to the bundled avatar below.
                imageLoader.loadImage(this.bookings.get(position).getCode(), activity, holder.photoView, String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 100, 100,false);
            } else {
                holder.photoView.setImageResource(R.drawable.avatar);
            }

        } catch (Exception e){
            if(e.getMessage()!=null) {
                Log.e("error", e.getMessage());
            }
        }

        // SRC_IN keeps the background drawable's shape but replaces its color with the faded text
        // color, so the border matches the labels.
        holder.borderLayout.getBackground().setColorFilter(devTools.AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()), PorterDuff.Mode.SRC_IN);

        holder.chooseButton.setText(activity.getResources().getString(R.string.menu_label_152));
        holder.chooseButton.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
        // The tag is reset on every bind, so a recycled button reports the position it now shows,
        // not the one it was inflated for.
        holder.chooseButton.setTag(Integer.valueOf(position));
        // A new listener replaces the previous one on each bind, and it reads the position back
        // from the tag only at click time.
        holder.chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tag = (Integer) view.getTag();
                listener.onBookingSelected(bookings.get(tag));
            }
        });

        return currentView;
    }

    /**
     * Caches a row's subviews; position is written only when the row is first inflated.
     */
    public static class BookingViewHolder {
        public TextView dateView;
        public TextView eventNameView;
        public TextView withLabelView;
        public TextView withContentView;
        public TextView nameView;
        public TextView addressView;
        public TextView addressContentView;
        public ImageView photoView;
        public TextView chooseButton;
        public TextView dateLabelView;
        public LinearLayout borderLayout;
        public CardView cardView;
        public int position;
    }

    // interface for on booking selected listener
    public interface OnBookingSelectedListener {
        /**
         * Receives the voucher whose choose button was pressed.
         */
        void onBookingSelected(Voucher voucher);
    }
}
