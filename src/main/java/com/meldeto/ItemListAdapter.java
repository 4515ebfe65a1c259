/*
 * Feeds a RecyclerView with ProfileData items using a layout id chosen by the caller, so optional
 * views such as the back layers, share icon, separator or rating bar are null-checked before use.
 * bind branches on the adapter-wide categoryId, where "4" and "24" get gallery-style text, colours
 * and larger images. It also branches on each item's banner, where "YouTube" and "Gallery" mark
 * album-like entries. Header text comes from getPhone, the description from getAddress or item
 * counts, the picture from getEmail or getNickname, and share text from getBio. The public fields
 * categoryId, showRatings and useRemoteImages are read during binding, so they must be set before
 * rows are bound or the adapter is notified.
 */
package com.meldeto;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.ProfileData;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {
    /**
     * Compared only against "4" and "24"; the default "0" takes the plain-list branches
     * everywhere.
     */
    public String categoryId = "0";
    /**
     * The caller's list reference, not a copy; getItemCount and onBindViewHolder read it directly.
     */
    private ArrayList<ProfileData> items;
    public ImageLoader imageLoader;
    private Activity activity;
    private final ItemClickListener clickListener;
    private final ItemLongClickListener longClickListener;
    public boolean showRatings =  false;
    /**
     * Used for every row, since viewType is ignored in onCreateViewHolder.
     */
    private int layoutId;


    public ItemListAdapter(Activity a, ArrayList<ProfileData> data, int _layoutId, ItemClickListener _clickListener, ItemLongClickListener _longClickListener) {
        items = data;
        activity = a;
        clickListener = _clickListener;
        longClickListener = _longClickListener;
        layoutId = _layoutId;
        imageLoader = new ImageLoader(activity);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Using the layout passed to the constructor
        View v = LayoutInflater.from(activity).inflate(layoutId, parent, false);
        ItemViewHolder holder = new ItemViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        final ProfileData item = items.get(position);
        holder.bind(item, clickListener, longClickListener);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }




    /**
     * findViewById returns null for ids the chosen layout lacks, which is why bind checks several
     * of these fields before use.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout cellLayout;
        TextView headerText;
        TextView descriptionText;
        ImageView imageButton;
        ImageView playOnVideoIcon;
        ImageView shareIcon;
        LinearLayout separatorLayout;
        LinearLayout itemSpaceLayout;
        LinearLayout firstBackLayout;
        LinearLayout secondBackLayout;
        LinearLayout flashOnImageLayout;
        RatingBar ratingBar;
        LinearLayout reviewWrapper;
        TextView totalReviewsText;

        ItemViewHolder(View v) {
            super(v);
            cellLayout = (RelativeLayout) v.findViewById(R.id.cellLayout);
            headerText = (TextView) v.findViewById(R.id.txtHeader);
            descriptionText = (TextView) v.findViewById((R.id.txtDescription));
            imageButton = (ImageView) v.findViewById(R.id.imgButton);
            playOnVideoIcon = (ImageView) v.findViewById(R.id.playOnVideo);
            shareIcon = (ImageView) v.findViewById(R.id.shareVideo);
            separatorLayout = (LinearLayout) v.findViewById(R.id.listSaperator);
            itemSpaceLayout = (LinearLayout) v.findViewById(R.id.itemSpace);
            firstBackLayout = (LinearLayout) v.findViewById(R.id.firstBackImage);
            secondBackLayout = (LinearLayout) v.findViewById(R.id.secondBackImage);
            flashOnImageLayout = (LinearLayout) v.findViewById(R.id.flahOnImage);
            ratingBar = (RatingBar) v.findViewById(R.id.reviewScore);
            reviewWrapper =  (LinearLayout) v.findViewById(R.id.reviewWrapper);
            totalReviewsText = (TextView) v.findViewById(R.id.totalReviews);
        }

        void bind(final ProfileData item, final ItemClickListener itemClickListener, final ItemLongClickListener itemLongClickListener) {
            // firstBackLayout stands for the whole stacked-image set: when it is present,
            // secondBackLayout and flashOnImageLayout are used without their own null checks.
            if (firstBackLayout != null) {
                // The back layers show in every case except category "24" with a YouTube banner;
                // category "4" with a YouTube banner still gets the stacked look, while "24" with
                // YouTube shows the play and share icons instead.
                if (!categoryId.equals("24") || !item.getBanner().equals("YouTube")) {
                    firstBackLayout.setVisibility(View.VISIBLE);
                    secondBackLayout.setVisibility(View.VISIBLE);
                    if (playOnVideoIcon != null) {
                        playOnVideoIcon.setVisibility(View.GONE);
                    }
                    if (shareIcon != null) {
                        shareIcon.setVisibility(View.GONE);
                    }

                    String backColor = AppState.Session.ColorScheme.getPrimaryColor();
                    String lineColor = AppState.Session.ColorScheme.getTextColor();

                    // Rotating the two layers by 3 and 6 degrees fans them out behind the image
                    // like a stack of photos.
                    firstBackLayout.setRotation(3f);
                    secondBackLayout.setRotation(6f);

                    // One drawable is shared by both layers; its final fill is white with a
                    // one-pixel stroke in the text colour.
                    GradientDrawable backDrawable = new GradientDrawable();
                    backDrawable.setColor(Color.parseColor(backColor));
                    backDrawable.setStroke(1, AppUtils.colorFromString(lineColor));
                    backDrawable.setColor(Color.WHITE);
                    AppUtils.setBackground(firstBackLayout, backDrawable);
                    AppUtils.setBackground(secondBackLayout, backDrawable);
                } else {
                    firstBackLayout.setVisibility(View.GONE);
                    secondBackLayout.setVisibility(View.GONE);
                    if (playOnVideoIcon != null) {
                        playOnVideoIcon.setVisibility(View.VISIBLE);
                    }
                    if (shareIcon != null) {
                        shareIcon.setVisibility(View.VISIBLE);
                    }
                }

                // The overlay is painted in the text colour at 60% opacity.
                flashOnImageLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                flashOnImageLayout.setAlpha(0.6f);
            }

            // Trimmed and unescaped like the other texts, turning \' into ' and \" into "; it is
            // final because the share listener captures it.
            final String header = item.getPhone().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");


            if (shareIcon != null) {
                String themeName = AppState.Session.ColorScheme.getThemeName();
                // Loads the theme's share.svg, cached under theme/<theme name> and tinted with the
                // primary colour at 36 by 36.
                imageLoader.loadSvg(String.format("%s/templates/%s/share.svg", AppUtils.getSetting("themeUrl", activity), themeName), "share.svg", shareIcon, String.format("theme/%s", themeName), AppState.Session.ColorScheme.getPrimaryColor(), 36, 36);
                // The bio text rides on the view tag, and the click handler reads it back from the
                // clicked view rather than from item.
                shareIcon.setTag(item.getBio());

                shareIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String tag = view.getTag().toString();
                        // The header is passed as both the first and third argument, and the bio
                        // as both the second and fourth.
                        AppUtils.shareContent(activity, header, tag, header, tag);

                    }
                });
            }

            if (separatorLayout != null) {
                separatorLayout.setBackgroundColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
            }

            // An empty header hides the title view instead of leaving a blank line.
            if (!header.equals("")) {
                headerText.setVisibility(View.VISIBLE);
                headerText.setText(header);

                if (categoryId.equals("4") || categoryId.equals("24")) {
                    headerText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
                } else {
                    headerText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                }
            } else {
                headerText.setVisibility(View.GONE);
            }

            // The description starts as the trimmed address and, for a YouTube or Gallery banner,
            // is replaced by counts: "4" shows startIndex photos, and "24" shows startIndex videos
            // unless the banner is YouTube, which keeps the address.
            String txt = item.getAddress().trim();
            if (item.getBanner().equals("YouTube") || item.getBanner().equals("Gallery")) {
                if (categoryId.equals("4")) {
                    txt = String.format("(%s %s)", item.getStartIndex(), activity.getResources().getString(R.string.photos));
                } else if (categoryId.equals("24")) {
                    if (!item.getBanner().equals("YouTube")) {
                        txt = String.format("(%s %s)", item.getStartIndex(), activity.getResources().getString(R.string.videos));
                    }
                }
            } else {
                // Other banners count albums: in "4", rowCount 3 gives "(3" plus the albums string
                // and ")"; in "24", rowCount 3 and startIndex 12 give "(3 albums, 12 videos)" with
                // the localized labels.
                if (categoryId.equals("4")) {
                    txt = String.format("(%s %s)", item.getRowCount(), activity.getResources().getString(R.string.albums));
                }
                if (categoryId.equals("24")) {
                    txt = String.format("(%s %s, %s %s)", item.getRowCount(), activity.getResources().getString(R.string.albums), item.getStartIndex(), activity.getResources().getString(R.string.videos));
                }
            }

            // Unescaping runs after formatting, so it also covers address text kept unchanged
            // above.
            txt = txt.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

            // Same hide-when-empty rule as the header.
            if (!txt.equals("")) {
                descriptionText.setVisibility(View.VISIBLE);
                descriptionText.setText(txt);

                if (categoryId.equals("4") || categoryId.equals("24")) {
                    descriptionText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
                } else {
                    descriptionText.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
                }
            } else {
                descriptionText.setVisibility(View.GONE);
            }

            // Email wins when it has non-blank text, otherwise the nickname is used; the result is
            // trimmed either way.
            String logo = item.getEmail().trim().equals("") ? item.getNickname() : item.getEmail();
            logo = logo.trim();

            // Gallery categories load at 200 by 124 into the bizImages cache folder; an empty logo
            // falls back to gallery_placeholder.
            if (categoryId.equals("4") || categoryId.equals("24")) {
                if (!logo.equals("")) {
                    imageLoader.loadImage(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), logo), logo), activity, imageButton, String.format("bizImages/%s", AppState.Session.appSettings.getCacheFolder()), 200, 124, false);
                } else if (!categoryId.equals("4") && item.getBanner().equals("YouTube")) {
                    imageButton.setImageResource(R.drawable.gallery_placeholder);
                } else {
                    imageButton.setImageResource(R.drawable.gallery_placeholder);
                }
           } else {
                // For other categories, useRemoteImages decides: when true, a 100 by 100 image or
                // list_no_image; when false, the image is hidden and the spacer, if the layout has
                // one, takes its place.
                if (useRemoteImages) {
                    if (!logo.equals("")) {
                        imageLoader.loadImage(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), logo), logo), activity, imageButton, String.format("bizImages/%s", AppState.Session.appSettings.getCacheFolder()), 100, 100, false);
                    } else {
                        imageButton.setImageResource(R.drawable.list_no_image);
                    }
                } else {
                    imageButton.setVisibility(View.GONE);
                    if (itemSpaceLayout != null) {
                        itemSpaceLayout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // Ratings appear only when the layout has a rating bar, showRatings is on and the
            // item's sortIndex is 1; otherwise the review block is hidden if it exists.
            if (ratingBar != null && item.getSortIndex() == 1 && showRatings){
                reviewWrapper.setVisibility(View.VISIBLE);
                // defaultValue must be a numeric string, since Float.parseFloat throws
                // NumberFormatException otherwise.
                ratingBar.setRating(Float.parseFloat(item.getDefaultValue()));
                // The cast relies on the rating bar's progress drawable being a LayerDrawable;
                // layer 0 is tinted with the text colour and layer 2 with the accent colour.
                LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
                stars.getDrawable(0).setColorFilter(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()), PorterDuff.Mode.SRC_ATOP);
                stars.getDrawable(2).setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()), PorterDuff.Mode.SRC_ATOP);
                // A scoreA of 7 reads "(7)"; zero or below shows the no_reviews string and hides
                // the stars.
                if(item.getScoreA() > 0){
                    totalReviewsText.setText(String.format("(%s)", item.getScoreA()));
                    ratingBar.setVisibility(View.VISIBLE);

                }else{
                    totalReviewsText.setText(activity.getResources().getString(R.string.no_reviews));
                    ratingBar.setVisibility(View.GONE);
                }
            }else if(reviewWrapper  != null){
                reviewWrapper.setVisibility(View.GONE);
            }

            // Replaced on each bind so the closure carries the item now displayed.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(item);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    itemLongClickListener.onItemLongClick(item);
                    // Returning true consumes the long press, so the click listener does not
                    // also fire on release.
                    return true;
                }
            });
        }
    }


    /**
     * Defaults to false, so non-gallery rows hide their images unless this is set to true before
     * binding.
     */
    public boolean useRemoteImages;


    /**
     * Callback for a tap on a row, given the item bound to it at that moment.
     */
    public interface ItemClickListener {

        void onItemClick(ProfileData profile);
    }

    public interface ItemLongClickListener {

        void onItemLongClick(ProfileData profile);
    }
}
