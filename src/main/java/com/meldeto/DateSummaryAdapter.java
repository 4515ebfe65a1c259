/*
 * Backs a list with one row per FormField summarising a date. Each row shows the day and month
 * taken from a formatted timestamp, a connected-customer count with an "out of" total, up to three
 * customer images and a separator line. getView reuses a recycled row through the
 * DateSummaryHolder kept in its tag, or inflates layoutRes and builds the holder when no view is
 * given. Any exception while filling a row is logged and the row is returned as far as it was
 * filled.
 */
package com.meldeto;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.FormField;
import com.app.model.Merchant;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

public class DateSummaryAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<FormField> items;
    public devTools.ImageLoader tools;
    private int layoutRes = 0;
    /**
     * Static, so every instance shares it and each constructor overwrites it with its own
     * activity's inflater.
     */
    private static LayoutInflater inflater = null;
    /**
     * Total shown after the "out of" label; the same value appears on every row.
     */
    private int outOfTotal = 0;
    /**
     * The row view being prepared by the latest getView call, which is what that call returns.
     */
    View currentView;

    public DateSummaryAdapter(Activity activity, ArrayList<FormField> items, int layoutRes, int outOfTotal) {
        this.activity = activity;
        this.items = items;
        this.outOfTotal = outOfTotal;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutRes = layoutRes;
        this.tools = new devTools.ImageLoader(this.activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public static class DateSummaryHolder {
        TextView day, month, connectedCustomers, outOf;
        ImageView firstCustomerImage, secondCustomerImage, thirdCustomerImage;
        LinearLayout separator;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        currentView = view;
        try {
            DateSummaryHolder holder;
            if (view == null) {
                // Inflated with a null parent, so layout params declared on the root of layoutRes
                // are not applied.
                currentView = inflater.inflate(layoutRes, null);
                holder = new DateSummaryHolder();
                holder.firstCustomerImage = (ImageView) currentView.findViewById(R.id.cust1);
                holder.secondCustomerImage = (ImageView) currentView.findViewById(R.id.cust2);
                holder.thirdCustomerImage = (ImageView) currentView.findViewById(R.id.cust3);
                holder.separator = (LinearLayout) currentView.findViewById(R.id.seperateLine);
                holder.day = (TextView) currentView.findViewById(R.id.day);
                holder.month = (TextView) currentView.findViewById(R.id.month);
                holder.connectedCustomers = (TextView) currentView.findViewById(R.id.conectedCustomers);
                holder.outOf = (TextView) currentView.findViewById(R.id.outof);
                currentView.setTag(holder);
            } else {
                holder = (DateSummaryHolder) currentView.getTag();
            }

            FormField dateSummary = (FormField) items.get(i);
            // The help text is parsed as a long and formatted, then split at the first slash only.
            // A result shaped dd/MM/yyyy gives day "dd" and month "MM/yyyy". A result with no
            // slash makes date[1] throw, which the outer catch logs.
            String[] date = AppUtils.formatDate(Long.valueOf(dateSummary.getHelpText())).split("/", 2);
            holder.day.setText(date[0]);
            holder.month.setText(date[1]);
            holder.outOf.setText(String.format("%s %s", activity.getResources().getString(R.string.out_of), outOfTotal));
            // The FormField's sort order is what is shown as the connected-customer count.
            holder.connectedCustomers.setText(String.valueOf(dateSummary.getSortOrder()));
            // The last row gets a transparent separator so no line is drawn under the final entry.
            // Other rows get the visible colour, set each time because rows are recycled.
            if (i == this.items.size() - 1) {
                holder.separator.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.transparent));
            } else {
                holder.separator.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.newsUpBotBackground));
            }

            // user images
            try {
                // Each of the three images is filled inside its own try. An options list with
                // fewer entries, a non-Merchant entry or a failing getTown makes the get, cast or
                // call throw, and the catch shows the avatar instead. So a date with one customer
                // shows one photo and two avatars.
                if (!((Merchant) dateSummary.getOptions().get(0)).getTown().isEmpty()) {
                    // The Merchant's town value is used as the image address and is also stored as
                    // the view's tag.
                    holder.firstCustomerImage.setTag(((Merchant) dateSummary.getOptions().get(0)).getTown());
                    tools.loadImage(((Merchant) dateSummary.getOptions().get(0)).getTown(), this.activity, holder.firstCustomerImage, 100, 100);
                } else {
                    tools.loadDrawable(holder.firstCustomerImage, R.drawable.avatar, 100, 100);
                }
            } catch (Exception e) {
                tools.loadDrawable(holder.firstCustomerImage, R.drawable.avatar, 100, 100);
            }

            try {
                if (!((Merchant) dateSummary.getOptions().get(1)).getTown().isEmpty()) {
                    holder.secondCustomerImage.setTag(((Merchant) dateSummary.getOptions().get(1)).getTown());
                    tools.loadImage(((Merchant) dateSummary.getOptions().get(1)).getTown(), this.activity, holder.secondCustomerImage, 100, 100);
                } else {
                    tools.loadDrawable(holder.secondCustomerImage, R.drawable.avatar, 100, 100);
                }
            } catch (Exception e) {
                tools.loadDrawable(holder.secondCustomerImage, R.drawable.avatar, 100, 100);
            }

            try {
                if (!((Merchant) dateSummary.getOptions().get(2)).getTown().isEmpty()) {
                    holder.thirdCustomerImage.setTag(((Merchant) dateSummary.getOptions().get(2)).getTown());
                    tools.loadImage(((Merchant) dateSummary.getOptions().get(2)).getTown(), this.activity, holder.thirdCustomerImage, 100, 100);
                } else {
                    tools.loadDrawable(holder.thirdCustomerImage, R.drawable.avatar, 100, 100);
                }
            } catch (Exception e) {
                tools.loadDrawable(holder.thirdCustomerImage, R.drawable.avatar, 100, 100);
            }
        } catch (Exception e) {
            // After an exception, any fields not yet set keep what they held, which for a recycled
            // row may be the previous row's values.
            Log.e("error", e.getMessage());
        }

        return currentView;
    }
}
