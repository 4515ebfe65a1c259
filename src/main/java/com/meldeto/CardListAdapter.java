/*
 * Feeds a RecyclerView with loyalty cards, one inflated layout_loyalty_card row per card.
 * onBindViewHolder hands each card and the two listeners to CardViewHolder.bind. bind fills the
 * reward label, stamp progress and header, colours them from the session ColorScheme and sets the
 * card picture. The picture comes from the disk cache when present; otherwise a background thread
 * downloads it and posts a masked bitmap back to the UI thread. Taps and long presses go straight
 * to the listeners with the bound card.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.LoyaltyCard;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

@SuppressLint({"ParserError", "ParserError"})
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.CardViewHolder> {

    // One loader, created from the activity in the constructor, is shared by every holder of this
    // adapter.
    public ImageLoader imageLoader;
    // Holds the caller's list reference rather than a copy, so edits to that list appear once the
    // adapter is notified; getItemCount and onBindViewHolder both read it.
    private ArrayList<LoyaltyCard> cards = new ArrayList<>();
    private Activity activity;
    private final CardClickListener clickListener;
    private final CardLongClickListener longClickListener;

    public boolean showLoading =  false;
    public int selectedPosition = 0;

    public CardListAdapter(Activity a, ArrayList<LoyaltyCard> data, CardClickListener _clickListener, CardLongClickListener _longClickListener) {
        activity = a;
        cards = data;
        clickListener = _clickListener;
        longClickListener = _longClickListener;
        imageLoader =  new ImageLoader(activity);
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false, so the row takes the RecyclerView's layout params but the
        // RecyclerView attaches it itself.
        View v = LayoutInflater.from(activity).inflate(R.layout.layout_loyalty_card, parent, false);
        CardViewHolder holder = new CardViewHolder(v);
        return  holder;
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        final LoyaltyCard card = cards.get(position);
        holder.bind(card, clickListener, longClickListener);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    // Looks up the row's child views once at creation so bind only sets content; one holder is
    // reused for many cards as rows scroll.
    class CardViewHolder extends RecyclerView.ViewHolder {


        private TextView cardTypeText;
        private TextView claimedText;
        private TextView headerText;
        private ImageView cardImage;
        private ImageView presentIcon;
        public RelativeLayout mainLayout;
        LinearLayout cardTypeWrapper;

        CardViewHolder(View v) {
            super(v);
            cardTypeText = (TextView) v.findViewById(R.id.cardType);
            claimedText = (TextView) v.findViewById(R.id.cardClaimed);
            headerText = (TextView) v.findViewById(R.id.cardHeader);
            cardImage = (ImageView) v.findViewById(R.id.cardImage);
            presentIcon = (ImageView) v.findViewById(R.id.presentIcon);
            mainLayout = (RelativeLayout) v.findViewById(R.id.mainLayout);
            cardTypeWrapper = (LinearLayout) v.findViewById(R.id.cardTypeWrapper);
        }

        /**
         * Every visible field is rewritten on each call because the holder may still show the
         * previous card it was bound to.
         */
        void bind(final LoyaltyCard card, final CardClickListener cardClickListener, final CardLongClickListener cardLongClickListener) {
            String cardLabel = "";

            // Any program type other than these three leaves the label empty; presentIcon is
            // hidden first and only shown for gift cards.
            presentIcon.setVisibility(View.GONE);
            switch (card.getProgramType()){
                case "plus":
                    // With stampNumber 10 and rewardNumber 1 the label reads "10 + 1".
                    cardLabel = String.format("%s + %s", card.getStampNumber(), card.getRewardNumber());
                    break;

                case "discount":
                    // %% prints a literal percent sign, so 10 and 15 give "10 + 15%".
                    cardLabel = String.format("%s + %s%%", card.getStampNumber(), card.getRewardNumber());
                    break;

                case "gift":
                    cardLabel = String.format("%s + ", card.getStampNumber());
                    presentIcon.setVisibility(View.VISIBLE);
                    // Loads prize.svg from the theme's templates folder under the themeUrl
                    // setting, caches it under theme/<theme name> and tints it with the contrast
                    // of the primary colour at 36 by 36.
                    imageLoader.loadSvg(String.format("%s/templates/%s/prize.svg", AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName()), "prize.svg", presentIcon, String.format("theme/%s", AppState.Session.ColorScheme.getThemeName()), AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor()), 36, 36);
                    break;
            }

            cardTypeText.setText(cardLabel);
            // Shows stamps over required stamps followed by a string resource, so 3 of 10 gives
            // "3/10 " and then the label.
            claimedText.setText(String.format("%s/%s %s",card.getStamps(), card.getStampNumber(), activity.getResources().getString(R.string.menu_label_386)));

            // After trimming, the regexes match a backslash before a quote, so a stored Joe\'s
            // becomes Joe's and \" becomes ".
            String header = String.format("%s", card.getHeader().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
            headerText.setText(header);

            // Color.parseColor throws IllegalArgumentException on an unparseable string, so the
            // scheme values must be valid colour strings.
            headerText.setTextColor(Color.parseColor( AppState.Session.ColorScheme.getTextColor()));
            cardTypeText.setTextColor(Color.parseColor(AppUtils.contrastColor(AppState.Session.ColorScheme.getPrimaryColor())));
            cardTypeWrapper.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()));
            claimedText.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));


            // Builds the remote URL from the base URL setting and the trimmed image name, passing
            // a cup_-prefixed name as the second argument to resolveImageUrl.
            String imagePath = AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), card.getImageUrl().trim()), String.format("cup_%s", card.getImageUrl().trim()));
            // Combines the theme id with the last path segment, e.g. theme 5 and
            // .../bizImages/a.png give card_5_a.png; a path without a slash keeps the whole string
            // since lastIndexOf returns -1.
            final String cacheKey = String.format("card_%s_%s", AppState.Session.ColorScheme.getThemeId(), imagePath.substring(imagePath.lastIndexOf('/') + 1, imagePath.length()));

            // Tagging the view with the card lets the download branch check afterwards that this
            // view has not been rebound to another card.
            cardImage.setTag(card);
            if(imageLoader.isCached(cacheKey, String.format("bizImages/%s", AppState.Session.appSettings.getCacheFolder()))){
                try {
                    // Decoded at 300 by 188; any failure is swallowed and the view keeps whatever
                    // bitmap it already had.
                    cardImage.setImageBitmap(imageLoader.getCachedBitmap(cacheKey, String.format("bizImages/%s", AppState.Session.appSettings.getCacheFolder()), 300, 188));
                } catch (Exception e) {
                }
            } else {

                // A new thread starts for each bind that misses the cache, so fast scrolling can
                // run several downloads at once; this download passes the plain trimmed image name
                // to resolveImageUrl rather than the cup_ form.
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        final Bitmap bitmap = imageLoader.downloadBitmap(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), card.getImageUrl().trim()), card.getImageUrl().trim()), String.format("bizImages/%s", AppState.Session.appSettings.getCacheFolder()), 300, 188);

                        try {
                            Thread.sleep(500);
                        } catch (Exception e) {
                        }
                        // Views may only be touched on the UI thread, so masking and
                        // setImageBitmap are posted there.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (bitmap != null) {
                                    // The mask step receives the cache folder and cacheKey along
                                    // with the loyalty_mask_full drawable; a null download leaves
                                    // the image unchanged.
                                    Bitmap masked = AppUtils.applyMask(bitmap, String.format("bizImages/%s", AppState.Session.appSettings.getCacheFolder()), cacheKey, R.drawable.loyalty_mask_full, activity);
                                    // Reference comparison: if the holder was recycled for another
                                    // card during the download, its tag differs and the stale
                                    // bitmap is dropped.
                                    if (cardImage.getTag() == card) {
                                        cardImage.setImageBitmap(masked);
                                    }
                                }
                            }
                        });
                    }
                });
                thread.start();
            }

            // Listeners are replaced on each bind so the closure always carries the card currently
            // shown.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cardClickListener.onCardClick(card);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    cardLongClickListener.onCardLongClick(card);
                    // Returning true consumes the long-press so no click follows the callback.
                    return true;
                }
            });
        }
    }


    // Callback for a plain tap on a row, given the card bound to it at that moment.
    public interface CardClickListener {

        void onCardClick(LoyaltyCard card);
    }

    public interface CardLongClickListener {

        void onCardLongClick(LoyaltyCard card);
    }


}
