/*
 * Supplies list rows for market coupons built from ContentBlock items. Each row layout is inflated
 * once and its views are cached in a ViewHolder kept in the row's tag. getView fills the type,
 * claimed and header text, applies one shared font and gray color, and starts a spinning animation
 * on the row's progress bar. It then loads the banner and the business icon through ImageLoader.
 * displayMode decides whether the claimed line gets text, and each row's position is written into
 * its main layout's tag.
 */
package com.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.ContentBlock;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

/**
 * Adapter for the market coupon list
 */
@SuppressLint({"ParserError","ParserError"})
public class CouponAdapter extends BaseAdapter
{
    /**
     * Items shown in the list
     */
    private ArrayList<ContentBlock> items        = new ArrayList<ContentBlock>();
    /**
     * Application main context
     */
    private Activity                                  activity;
    // Static, so all instances share one inflater, and each constructor call replaces it with one
    // from its own activity.
    private static LayoutInflater                     inflater;

    public boolean claimedOnly =false;

    /**
     * Display mode
     * 0 - the claimed line is shown
     */
    public int displayMode = 0;

    public int sortMode = 0;

    public Typeface typeface;

    public ImageLoader imageLoader;


    /**
     * Creates the adapter for the given items
     */
    public CouponAdapter(Activity act, ArrayList<ContentBlock> val)
    {
        activity = act;
        // The caller's list is kept by reference, so later changes to it show up once the adapter
        // is refreshed.
        items = val;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Loaded once per adapter from the app's assets; createFromAsset throws if the font file
        // is absent.
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/avantgargotitctregular.ttf");
        imageLoader=new ImageLoader(activity);
    }

    public int getCount()
    {
        return items.size();
    }

    public Object getItem(int position)
    {
        // Returns the position itself as an Integer, not the ContentBlock; callers read items by
        // index.
        return position;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {

        View vi=convertView;
        ViewHolder holder;
        // Rows are recycled: a fresh view is inflated only when there is none to reuse. A reused
        // view keeps its holder in its tag, so every field below must be set on every call.
        if(convertView==null)
        {
            vi = inflater.inflate(R.layout.cupon_layout_market, null);
            holder = new ViewHolder();
            holder.typeView = (TextView) vi.findViewById(R.id.cuponType); // title
            holder.claimedView = (TextView) vi.findViewById(R.id.cuponClaimed); // title
            holder.headerView = (TextView) vi.findViewById(R.id.cuponHeader); // title
            holder.imageView = (ImageView) vi.findViewById(R.id.cuponImage); // image
            holder.iconView = (ImageView) vi.findViewById(R.id.bizIconRound); // image
            holder.mainLayout = (RelativeLayout) vi.findViewById(R.id.mainLayout); // main wrapper
            holder.actionsLayout = (LinearLayout) vi.findViewById(R.id.cuponActions); //actions
            holder.leftLayout = (LinearLayout) vi.findViewById(R.id.leftSide);
            holder.progressBar = (ProgressBar)vi.findViewById(R.id.progressBarLoading);
            vi.setTag(holder);
        }
        else
        {
            holder=(ViewHolder)convertView.getTag();
        }
        // getDefaultValue must not be null here, since trim would throw.
        holder.typeView.setText(String.format("%s",items.get(position).getDefaultValue().trim()));
        if (displayMode == 0) {
            // The hint is shown before the label with two spaces between. The replaceAll calls
            // turn an escaped quote back into a plain one, e.g. Bob\'s becomes Bob's and \"
            // becomes ".
            holder.claimedView.setText(String.format("%s  %s "
                    ,items.get(position).getHint().trim().replaceAll("\\\\'","'").replaceAll("\\\\\"","\"")
                    ,activity.getResources().getString(R.string.menu_label_116)));
        } else {
            // Cleared explicitly so a recycled row does not keep the text from a previous item.
            holder.claimedView.setText("");
         }
        holder.headerView.setText(String.format("%s",items.get(position).getPlaceholder().trim().replaceAll("\\\\'","'").replaceAll("\\\\\"","\"")));
        holder.headerView.setTextColor(ContextCompat.getColor(activity, R.color.paptapGray));
        holder.headerView.setTypeface(typeface);
        holder.typeView.setTextColor(ContextCompat.getColor(activity, R.color.paptapGray));
        holder.typeView.setTypeface(typeface);
        holder.claimedView.setTextColor(ContextCompat.getColor(activity, R.color.paptapGray));
        holder.claimedView.setTypeface(typeface);
        // An item whose default value is blank after trimming hides the type line; the else branch
        // restores it on recycled rows.
        if(String.format("%s",items.get(position).getDefaultValue().trim()).equals(""))
        {
            holder.typeView.setVisibility(View.GONE);
        }
        else
        {
            holder.typeView.setVisibility(View.VISIBLE);
        }
        // Rotate four turns every 4 seconds
        Animation anim = new RotateAnimation(0.0f, 360.0f*4, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(4000);
        anim.setRepeatMode(RotateAnimation.INFINITE);
        anim.setRepeatCount(RotateAnimation.INFINITE);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);
        holder.progressBar.startAnimation(anim);
        try
        {
            // The banner URL is the server base URL setting plus "/bizImages/" and the item's row
            // id, then passed through resolveImageUrl. Any failure is logged when it has a
            // message, and the row is still returned.
            String bnnrUrl = String.format("%s/bizImages/%s",AppUtils.getSetting("paptapUrl",activity),items.get(position).getRowId().trim());
            bnnrUrl = AppUtils.resolveImageUrl(bnnrUrl,items.get(position).getRowId().trim());
            imageLoader.loadImage(bnnrUrl,activity,holder.imageView,320,200);
        }
        catch(Exception ex)
        {
            if(ex.getMessage()!=null)
            {
                Log.e("error",ex.getMessage());
            }
        }
        // The icon URL is built outside the try below, so a failure while building it is not
        // caught here and leaves getView.
        String iconUrl = String.format("%s/icon/%s",AppUtils.getSetting("paptapUrl",activity),items.get(position).getDataSource().trim());
        iconUrl = AppUtils.resolveImageUrl(iconUrl,items.get(position).getDataSource().trim());
        try
        {
            imageLoader.loadImage(iconUrl,activity,holder.iconView,60,60);
        }
        catch(Exception ex)
        {
            if(ex.getMessage()!=null)
            {
                Log.e("error",ex.getMessage());
            }
        }
        // Records which item the row now shows; recycling overwrites it on the next bind.
        holder.mainLayout.setTag(position);
        return vi;
    }

    public static class ViewHolder
    {
        public TextView typeView;
        public TextView claimedView;
        public TextView headerView;
        public ImageView imageView;
        public ImageView iconView;
        public RelativeLayout mainLayout;
        public LinearLayout actionsLayout;
        public LinearLayout leftLayout;
        public ProgressBar progressBar;

    }
}
