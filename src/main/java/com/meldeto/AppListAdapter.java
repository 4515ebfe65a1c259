/*
 * Displays a list of ProductItem entries in a RecyclerView, each row showing a decoded
 * description, an image and an availability switch. Every row is inflated from the layout id the
 * caller passes in, and bind hands each AppViewHolder its item, both listeners and the row
 * position. Row taps and long presses go to the two listener interfaces with the bound item.
 * Toggling the switch writes the new availability into the items of the caller's list and recolors
 * the switch from the app manager color setting.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.ProductItem;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

@SuppressLint({"ParserError", "ParserError"})
public class AppListAdapter
        extends RecyclerView.Adapter {

    public boolean selectable = false;
    public ImageLoader imageLoader;
    private final OnAppClickListener clickListener;
    private final OnAppLongClickListener longClickListener;
    private Activity activity;
    // After the constructor runs this is the caller's own list reference, so the switch edits the
    // caller's objects and getItemCount sees the caller's size changes.
    private ArrayList<ProductItem> apps = new ArrayList<>();
    // The layout must contain views with ids txtName, imgButton and isActive, because
    // AppViewHolder casts those lookups without null checks.
    private int itemLayoutId;

    public AppListAdapter(Activity activity, ArrayList<ProductItem> apps, int itemLayoutId,
                          OnAppClickListener clickListener, OnAppLongClickListener longClickListener) {
        this.activity = activity;
        this.apps = apps;
        this.itemLayoutId=itemLayoutId;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        imageLoader = new ImageLoader(this.activity);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((AppViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public AppViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        // Passing parent with attachToRoot false applies the parent's layout params while leaving
        // attachment to the RecyclerView.
        View view = LayoutInflater.from(activity).inflate(itemLayoutId, parent, false);
        return new AppViewHolder(view);
    }

    public void bindItemViewHolder(AppViewHolder holder, int position) {
        holder.bind(apps.get(position), clickListener, longClickListener, position);
    }

    public interface OnAppClickListener {
        void onItemClick(ProductItem item);
    }

    public interface OnAppLongClickListener {
        void onItemLongClick(ProductItem item);
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    class AppViewHolder extends RecyclerView.ViewHolder {

        TextView nameText;
        SwitchCompat activeSwitch;
        ImageView actionButton;

        AppViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.txtName);
            actionButton = (ImageView) itemView.findViewById(R.id.imgButton);
            activeSwitch = (SwitchCompat) itemView.findViewById(R.id.isActive);
        }

        void bind(final ProductItem item, final OnAppClickListener clickListener, final OnAppLongClickListener longClickListener, final int position) {
            nameText.setText(AppUtils.decodeText(item.getDescription()));
            // A non-empty volume string is handed to the image loader as the image source at 150
            // by 100. Otherwise the placeholder is set, which also clears an image left from the
            // holder's previous item.
            if (!item.getVolume().isEmpty()) {
                imageLoader.loadImage(item.getVolume(), activity, actionButton, 150, 100);
            } else {
                actionButton.setImageResource(R.drawable.gallery_placeholder);
            }
            // A checked switch gets a thumb tinted with the app manager color passed through
            // adjustColor with 0.10, and a track tinted with that color unchanged. An unchecked
            // switch gets two fixed greys, and every tint uses MULTIPLY.
            if (item.isAvailable()) {
                activeSwitch.setChecked(true);
                activeSwitch.getThumbDrawable().setColorFilter(AppUtils.adjustColor(Color.parseColor(AppUtils.getSetting("appManagerColor")),.10f), PorterDuff.Mode.MULTIPLY);
                activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor(AppUtils.getSetting("appManagerColor")), PorterDuff.Mode.MULTIPLY);
            } else {
                activeSwitch.setChecked(false);
                activeSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
                activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
            }
            // This listener only recolors, using the same colors as above. The setChecked call
            // earlier may fire the listener left from this holder's previous bind, which gives the
            // same colors for the same state.
            activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if (b) {
                        activeSwitch.getThumbDrawable().setColorFilter(AppUtils.adjustColor(Color.parseColor(AppUtils.getSetting("appManagerColor")),.10f), PorterDuff.Mode.MULTIPLY);
                        activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor(AppUtils.getSetting("appManagerColor")), PorterDuff.Mode.MULTIPLY);
                    } else {
                        activeSwitch.getThumbDrawable().setColorFilter(Color.parseColor("#f1f1f1"), PorterDuff.Mode.MULTIPLY);
                        activeSwitch.getTrackDrawable().setColorFilter(Color.parseColor("#b9b8b8"), PorterDuff.Mode.MULTIPLY);
                    }
                }
            });
            // The tag is refreshed on every bind, so the click handler reads the position this
            // view currently shows.
            activeSwitch.setTag(Integer.valueOf(position));
			activeSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A SwitchCompat toggles its checked state before its click listener runs, so
                    // isChecked here is already the new value.
                    int currentPosition = (Integer) view.getTag();
                    ProductItem editableItem = apps.get(currentPosition);
                    SwitchCompat cmp = (SwitchCompat) view;
                    // Both the list entry at the tagged position and the item captured at bind
                    // time receive the new state.
                    editableItem.setAvailable(cmp.isChecked());
                    item.setAvailable(cmp.isChecked());

                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onItemClick(item);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    longClickListener.onItemLongClick(item);
                    // Returning true consumes the long press, so a normal click does not also
                    // follow.
                    return true;
                }
            });
        }
    }
}
