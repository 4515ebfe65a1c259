/*
 * Adapter that shows CalendarEvent entries as deal rows in a RecyclerView and asks for another
 * page as the user scrolls near the end. A null entry in the list is drawn as a spinning loading
 * row instead of a deal. The constructor adds a scroll listener that reads the view's
 * LinearLayoutManager, calls onLoadMore once when the last visible position nears the item count,
 * and then sets loadRequested. The owner has to clear loadRequested before another page can be
 * requested. Taps and long presses on a deal row go to the listeners passed in.
 */
package com.elroZo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.CalendarEvent;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;
import devTools.ImageLoader;
import ui.objects.CornerRadiusTransform;

import java.util.ArrayList;

@SuppressLint({"ParserError", "ParserError"})
public class MarketListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // While true, scrolling triggers no further onLoadMore calls; nothing in the adapter sets it
    // back to false.
    public boolean loadRequested;
    private Activity context;
    // Holds the caller's list as passed in, so changes the caller makes appear after a notify
    // call.
    private ArrayList<CalendarEvent> items = new ArrayList<>();
    private int itemLayoutRes;



    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    public ImageLoader utils;
    private int totalItemCount;
    // Holds the last visible position, taken from findLastVisibleItemPosition.
    private int firstVisibleItem;
    // A new page is requested when the total count is within 2 of the last visible position. For
    // example, with 20 items and the last visible at 18, 20 <= 18 + 2 triggers a load.
    private int loadThreshold = 2;

    public boolean loadingMore = false;
    private OnLoadMoreListener loadMoreListener;
    // Fetched on the first scroll event rather than in the constructor, and must be a
    // LinearLayoutManager or a subclass of it.
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;


    public MarketListAdapter(final Activity context, ArrayList<CalendarEvent> items, int itemLayoutRes, OnItemClickListener clickListener, OnItemLongClickListener longClickListener, final RecyclerView recyclerView, OnLoadMoreListener onLoadMoreListener) {
        this.context = context;
        this.items = items;
        this.itemLayoutRes = itemLayoutRes;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.utils = new ImageLoader(this.context);
        this.loadMoreListener = onLoadMoreListener;
        this.recyclerView = recyclerView;

        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);
                // The first scroll event only fetches the layout manager, so the end-of-list check
                // starts from the next event.
                if(layoutManager!=null){
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Request the next page once when the end of the list comes close
                    if (!loadRequested) {
                        if (totalItemCount <= (firstVisibleItem + loadThreshold)) {
                            if (loadMoreListener != null) {
                                loadMoreListener.onLoadMore();
                            }
                            // Set even when no listener is given, so the check fires at most once
                            // until loadRequested is cleared.
                            loadRequested = true;
                        }
                    }
                }
                else
                {
                    layoutManager = (LinearLayoutManager) MarketListAdapter.this.recyclerView.getLayoutManager();
                }
            }
        });
    }
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 0 uses the layout passed to the constructor; type 1, from a null entry, uses the
        // loading row layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);
            return new DealViewHolder(view);
        } else {
            View loadingItem = LayoutInflater.from(context).inflate(R.layout.layout_loading_item, parent, false);
            return new LoadingViewHolder(loadingItem);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof DealViewHolder) {
            final CalendarEvent singleItem = (CalendarEvent) items.get(position);

            ((DealViewHolder) holder).bind(singleItem, clickListener, longClickListener, position);

        } else if (holder instanceof LoadingViewHolder) {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }


    }

    @Override
    public int getItemCount() {
        // The count includes a null loading entry when one is present.
        return items.size();
    }

    // A null entry stands for the loading row
    @Override
    public int getItemViewType(int position) {
        return items.get(position) == null ? 1 : 0;
    }



    // Declared as an inner class so bind can read the adapter's items list.
    class DealViewHolder extends RecyclerView.ViewHolder {
        TextView appName, appCategory, dealTitle,discountText;
        ImageView appIcon,dealImage;
        RelativeLayout discountWrapper;
        View itemRoot;
        DealViewHolder(View v) {
            super(v);
            appIcon = (ImageView) v.findViewById(R.id.featuredFavIcon);
            appName = (TextView) v.findViewById(R.id.featuredFavAppName);
            appCategory = (TextView) v.findViewById(R.id.featuredFavAppCategory);
            dealImage = (ImageView) v.findViewById(R.id.dealImage);
            dealTitle = (TextView) v.findViewById(R.id.dealTitle);
            discountText = (TextView) v.findViewById(R.id.discountText);
            discountWrapper = (RelativeLayout) v.findViewById(R.id.discaountWrapper);
            itemRoot = v;
        }

        /**
         * Reads each field through items.get(position), the same entry passed in as item; the
         * event title, location and city are run through decodeText.
         */
        void bind(final CalendarEvent item, final OnItemClickListener clickListener, final OnItemLongClickListener longClickListener, final int position) {

            String name=AppUtils.decodeText(items.get(position).getEventTitle());
            appName.setText(name);
            appCategory.setText(AppUtils.decodeText(items.get(position).getLocation()));
            dealTitle.setText(AppUtils.decodeText(items.get(position).getCity()));
            // getCountry must not be null; an empty string hides the discount badge, any other
            // text is shown in it.
            if (items.get(position).getCountry().equals("")) {
                discountWrapper.setVisibility(View.GONE);
            }else{
                discountWrapper.setVisibility(View.VISIBLE);
                discountText.setText(items.get(position).getCountry());
            }
            // The event date value is loaded as the rounded icon URL and the state value as the
            // deal image URL.
            Picasso.with(PaptapApplication.getAppContext()).load(items.get(position).getEventDate()).transform((new CornerRadiusTransform(0.25f))).into(appIcon);
            Picasso.with(PaptapApplication.getAppContext()).load(items.get(position).getState()).into(dealImage);


            // The position is captured when the row is bound and is sent with the "details"
            // action.
            itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    clickListener.onItemClick(item, position, "details");
                }
            });
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View v) {
                    longClickListener.onItemLongClick(item);
                    // Returning true consumes the long press, so the normal click does not also fire.
                    return true;
                }
            });
        }

    }


    // Shows only an indeterminate progress bar for the null entry.
    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    // Receives the tapped event, its bound position and an action name.
    public interface OnItemClickListener {
        void onItemClick(CalendarEvent item, int position, String action);

    }
    // Receives the long-pressed event.
    public interface OnItemLongClickListener {
        void onItemLongClick(CalendarEvent item);
    }
    // Called at most once per reset of loadRequested.
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
