/*
 * Binds a list of BusinessProfile entries to grid cells whose layout is looked up by resource name
 * when the adapter is built. Each cell shows a decoded name and category text and a rounded icon
 * that Picasso loads from the profile's getCategory value. If the layout has a rating bar, the
 * cell also shows a star rating tinted with the highlight colour. The layout name also decides,
 * once, which profile field the rating is read from.
 */
package com.elroZo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.app.model.BusinessProfile;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;
import ui.objects.CornerRadiusTransform;

import java.util.ArrayList;

class AppGridAdapter extends BaseAdapter {

    /**
     * Static, so every instance shares one inflater, and each constructor call replaces it with
     * the one from the application context.
     */
    private static LayoutInflater inflater=null;
    private ArrayList<BusinessProfile> items;
    private int layoutId = 0;
    private String highlightColor;
    private boolean ranked;
    public AppGridAdapter(ArrayList<BusinessProfile> apps, String layout, String highlightColor) {
        items = apps;
        inflater = (LayoutInflater) PaptapApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // getIdentifier returns 0 when no layout resource has that name, and inflating id 0 in
        // getView then throws.
        layoutId = PaptapApplication.getAppContext().getResources().getIdentifier(layout, "layout", PaptapApplication.getAppContext().getPackageName());
        this.highlightColor = highlightColor;
        // Only the exact name market_ranked_layout switches getView to the halved getEmail rating.
        ranked = layout.equals("market_ranked_layout");

    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position itself, not the BusinessProfile, so callers that need the profile
        // must index their own list.
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(layoutId, null);
            holder = new ViewHolder();
            holder.icon = (ImageView) view.findViewById(R.id.featuredFavIcon);

            holder.name = (TextView) view.findViewById(R.id.featuredFavAppName);
            holder.category = (TextView) view.findViewById(R.id.featuredFavAppCategory);
            holder.rating = (RatingBar)view.findViewById(R.id.bizinfoRating);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();

        }
        // Layouts without a bizinfoRating view leave holder.rating null, so those cells skip the
        // rating entirely.
        if(holder.rating!=null){
            if(ranked){
                // The string is parsed and halved, so "7" gives 3.5 stars; a non-numeric string
                // throws NumberFormatException.
                holder.rating.setRating(Float.parseFloat(items.get(position).getEmail())/2);
            }else{
                holder.rating.setRating(Float.parseFloat(items.get(position).getWebsite()));
            }
            LayerDrawable stars = (LayerDrawable) holder.rating.getProgressDrawable();
            // Layer index 2 of a RatingBar's progress LayerDrawable is the filled-star layer, and
            // SRC_ATOP tints only its drawn pixels; a malformed highlightColor makes
            // Color.parseColor throw IllegalArgumentException.
            stars.getDrawable(2).setColorFilter(Color.parseColor(this.highlightColor), PorterDuff.Mode.SRC_ATOP);

        }

        holder.name.setText(AppUtils.decodeText(items.get(position).getDescription()));
        holder.category.setText(AppUtils.decodeText(items.get(position).getPhone()));
        // The icon URL comes from getCategory, and the 0.25f transform rounds the image corners.
        Picasso.with(PaptapApplication.getAppContext())
                .load(items.get(position).getCategory())
                .transform(new CornerRadiusTransform(0.25f))
                .into(holder.icon);

        return view;
    }

    public static class ViewHolder
    {
        public ImageView icon;
        public TextView name;
        public TextView category;
        public RatingBar rating;

    }

}
