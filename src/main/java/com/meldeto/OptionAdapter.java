/*
 * Supplies spinner rows built from MediaItem objects. The label comes from getThumbnailUrl. In
 * image mode, a thumbnail named by getMediaType is loaded, and the image area is shown only when
 * getMediaUrl is not empty. getView draws the closed spinner and getDropDownView the open list.
 * Both inflate spinner_form_element and keep a SpinnerHolder in the view's tag. In the drop-down,
 * the entry at selectedPosition is highlighted with the manager colour unless it is entry 0.
 */
package com.meldeto;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.MediaItem;
import com.lormeDex.MyApp;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

public class OptionAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<MediaItem> items;
    public devTools.ImageLoader tools;
    /**
     * Static, so every instance shares it and each constructor overwrites it with its own
     * activity's inflater.
     */
    private static LayoutInflater inflater = null;
    public boolean selectable = false;
    /**
     * Index of the drop-down entry to highlight; the adapter only reads it, so callers change it
     * and then refresh.
     */
    public int selectedPosition;
    private boolean withImages = false;

    public OptionAdapter(Activity activity, ArrayList<MediaItem> items, int selectedPosition) {
        this.activity = activity;
        this.items = items;
        this.selectedPosition = selectedPosition;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tools = new devTools.ImageLoader(this.activity);
    }

    /**
     * This constructor switches image mode on; the three-argument one leaves it off.
     */
    public OptionAdapter(Activity activity, ArrayList<MediaItem> items, int selectedPosition, boolean withImages) {
        this.activity = activity;
        this.items = items;
        this.selectedPosition = selectedPosition;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tools = new devTools.ImageLoader(this.activity);
        this.withImages = true;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public static class SpinnerHolder {
        public TextView label;
        public LinearLayout spinnerElement;
        public LinearLayout imageBorder;
        public ImageView comboImage;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        SpinnerHolder holder;
        if (view == null) {
            holder = new SpinnerHolder();
            // Inflated against viewGroup without attaching it, so the root takes layout params
            // suited to that parent.
            view = inflater.inflate(R.layout.spinner_form_element, viewGroup, false);

            holder.label = (TextView) view.findViewById(R.id.coboValue);
            holder.imageBorder = (LinearLayout) view.findViewById(R.id.picBorder);
            holder.comboImage = (ImageView) view.findViewById(R.id.comboImg);

            view.setTag(holder);
        } else {
            holder = (SpinnerHolder) view.getTag();
        }

        // The border is first made visible, then hidden again below when the item has no media
        // URL. So the image area follows getMediaUrl, not whether a thumbnail name exists.
        if (this.withImages) {
            holder.imageBorder.setVisibility(View.VISIBLE);

            String imageUrl = ((MediaItem) getItem(position)).getMediaType();
            // An empty name falls back to the avatar drawable. A non-empty one is resolved against
            // a base URL setting under /bizImages/ and cached in a folder built from the app's
            // image folder setting, which requires the activity to be a MyApp.
            if (!imageUrl.isEmpty()) {
                tools.loadImage(
                        AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", this.activity), imageUrl), imageUrl),
                        this.activity,
                        holder.comboImage,
                        String.format("bizImages/%s", ((MyApp) this.activity).appSettings.getImageFolder()),
                        100,
                        100,
                        false
                );
            } else {
                holder.comboImage.setImageResource(R.drawable.avatar);
            }

            if (!((MediaItem) getItem(position)).getMediaUrl().isEmpty()) {
                holder.comboImage.setVisibility(View.VISIBLE);
                holder.imageBorder.setVisibility(View.VISIBLE);
            } else {
                holder.comboImage.setVisibility(View.GONE);
                holder.imageBorder.setVisibility(View.GONE);
            }
        }

        holder.label.setText(((MediaItem) getItem(position)).getThumbnailUrl());
        // The text colour is set on every call so a reused view never keeps a colour from an
        // earlier entry.
        holder.label.setTextColor(android.support.v4.content.ContextCompat.getColor(this.activity, R.color.adminBlack));
        return view;
    }

    @Override
    public View getDropDownView(int i, View view, ViewGroup viewGroup) {

        SpinnerHolder holder;
        if (view == null) {
            holder = new SpinnerHolder();
            view = inflater.inflate(R.layout.spinner_form_element, viewGroup, false);

            holder.label = (TextView) view.findViewById(R.id.coboValue);
            holder.spinnerElement = (LinearLayout) view.findViewById(R.id.spinnerElement);
            holder.imageBorder = (LinearLayout) view.findViewById(R.id.picBorder);
            holder.comboImage = (ImageView) view.findViewById(R.id.comboImg);

            view.setTag(holder);
        } else {
            holder = (SpinnerHolder) view.getTag();
        }

        holder.label.setText(((MediaItem) getItem(i)).getThumbnailUrl());

        if (this.withImages) {
            holder.imageBorder.setVisibility(View.VISIBLE);

            String image = ((MediaItem) getItem(i)).getMediaType();
            if (!image.isEmpty()) {
                tools.loadImage(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", this.activity), image), image),
                        this.activity,
                        holder.comboImage,
                        String.format("bizImages/%s", ((MyApp) this.activity).appSettings.getImageFolder()),
                        100,
                        100,
                        false
                );
            } else {
                holder.comboImage.setImageResource(R.drawable.avatar);
            }

            if (!((MediaItem) getItem(i)).getMediaUrl().isEmpty()) {
                holder.comboImage.setVisibility(View.VISIBLE);
                holder.imageBorder.setVisibility(View.VISIBLE);
            } else {
                holder.comboImage.setVisibility(View.GONE);
                holder.imageBorder.setVisibility(View.GONE);
            }
        }

        // Example: with selectedPosition 3, entry 3 gets the manager colour and white text. With
        // selectedPosition 0, no entry is highlighted. Every other entry is reset to background 0
        // and dark text because views are reused.
        if (this.selectedPosition == i && i != 0) {
            holder.spinnerElement.setBackgroundColor(Color.parseColor(AppUtils.getSetting("appManagerColor")));
            holder.label.setTextColor(android.support.v4.content.ContextCompat.getColor(this.activity, R.color.white));
        } else {
            holder.label.setTextColor(android.support.v4.content.ContextCompat.getColor(this.activity, R.color.adminBlack));
            holder.spinnerElement.setBackgroundColor(0);
        }

        return view;
    }
}
