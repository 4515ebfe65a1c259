/*
 * Binds a list of AppSettings entries to grid cells that show a name, two counters and an icon,
 * with manage and preview areas. The adapter keeps the list and forwards each bind to
 * PageViewHolder. The holder stores the bound item so its click handler can report it, with an
 * action code, through the shared PageActionListener. Items can be swapped either by copying into
 * the current list or by replacing the reference.
 */
package com.lormeDex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.model.AppSettings;
import com.biz.BizHelper;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

class PageGridAdapter extends RecyclerView.Adapter {

    /**
     * Either the caller's list, from the constructor or setItems, or that same list refilled by
     * replaceItems; in both cases it is the caller's reference.
     */
    private ArrayList<AppSettings> items;
    /**
     * Receives action 1 for a tap on the manage area and 2 for a tap on the preview area.
     */
    private final PageActionListener listener;
    private Context context;
    /**
     * One loader serves every cell; bind asks it for 110 by 110 icons.
     */
    public ImageLoader imageLoader;

    public Typeface regularTypeface;
    public Typeface boldTypeface;


    public interface PageActionListener {
        void onPageAction(AppSettings item, short action);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
        // Every holder here comes from inflateViewHolder, so the cast holds.
        bindItem((PageViewHolder) viewHolder, pos);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    PageGridAdapter(Context context, ArrayList<AppSettings> items, PageActionListener listener) {

        this.items = items;
        this.context = context;
        this.listener = listener;

        // bind later casts this same context to Activity, so the adapter must be created with an
        // Activity context.
        imageLoader = new ImageLoader(context);
    }


    /**
     * Clears and refills the current list in place, so a list passed to the constructor or
     * setItems changes too. Passing that same list as newItems clears it before copying and leaves
     * it empty.
     */
    public void replaceItems(ArrayList<AppSettings> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public PageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View viewItem = LayoutInflater.from(context).inflate(R.layout.biz_grid_adapter_cell, parent, false);

        return new PageViewHolder(viewItem);
    }

    public void bindItem(PageViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }


    /**
     * Replaces the reference rather than copying, so later edits to the caller's list appear after
     * the next change notification.
     */
    public void setItems(ArrayList<AppSettings> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    class PageViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView nameText;
        private TextView installsText;
        private TextView pushLeftText;
        private TextView manageText;
        private ImageView appImage;
        private ImageView editIcon;
        private LinearLayout manageWrapper;
        private LinearLayout previewWrapper;

        private AppSettings page;

        PageViewHolder(View itemView) {
            super(itemView);
            nameText = (TextView) itemView.findViewById(R.id.appNameText);
            installsText = (TextView) itemView.findViewById(R.id.txtInstalls);
            pushLeftText = (TextView) itemView.findViewById(R.id.txtPushLeft);
            manageText = (TextView) itemView.findViewById(R.id.manageApp);
            appImage = (ImageView) itemView.findViewById(R.id.appImageView);
            editIcon = (ImageView) itemView.findViewById(R.id.ic_pencil);
            manageWrapper = (LinearLayout) itemView.findViewById(R.id.manageWrapper);
            previewWrapper = (LinearLayout) itemView.findViewById(R.id.previewWrapper);

        }


        /**
         * Stores the item for onClick, then fills the texts and icon and sets counter visibility
         * from the item's flags. The installs counter follows isEnabled through
         * applyOwnerVisibility. The push counter and its image are hidden outright when
         * getPosition is not zero, and follow isEnabled only at position 0.
         */
        void bind(AppSettings item, PageActionListener listener) {
            page = item;

            nameText.setText(item.getBizName());
            installsText.setText(item.getMenuIcon());
            pushLeftText.setText(item.getMenuLink());

            // The icon path is resolved from the paptapUrl setting and getMenuTitle, and the same
            // path is set as the image view's tag before loading.
            final String imagePath = AppUtils.resolveImageUrl(String.format("%s/icon/%s", AppUtils.getSetting("paptapUrl", context), item.getMenuTitle()), item.getMenuTitle());
            appImage.setTag(imagePath);
            imageLoader.loadImage(imagePath, (Activity)context, appImage, 110, 110);

            BizHelper.applyOwnerVisibility(installsText, item.isEnabled());
            BizHelper.applyOwnerVisibility(itemView.findViewById(R.id.imgInstalls), item.isEnabled());

            if (item.getPosition() != 0) {
                pushLeftText.setVisibility(View.GONE);
                itemView.findViewById(R.id.imgPushLeft).setVisibility(View.GONE);
            } else {
                BizHelper.applyOwnerVisibility(pushLeftText, item.isEnabled());
                BizHelper.applyOwnerVisibility(itemView.findViewById(R.id.imgPushLeft), item.isEnabled());
            }

            manageWrapper.setOnClickListener(this);
            previewWrapper.setOnClickListener(this);
            AppUtils.tintImage(editIcon, ContextCompat.getColor(context, R.color.adminBlueDark));
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.manageWrapper:
                    listener.onPageAction(page, (short) 1);
                    break;
                case R.id.previewWrapper:
                    // The preview action has no break, so it reaches the default case, which only
                    // breaks.
                    listener.onPageAction(page, (short) 2);
                default:
                    break;
            }
        }
    }

}
