/*
 * Shows business profiles in a RecyclerView, using the caller's row layout for each profile and a
 * shared spinner row for each null entry. A scroll listener added in the constructor calls the
 * load-more listener when the last visible row nears the end of the list. It then sets isLoading
 * so that no further calls happen until isLoading is cleared from outside. Binding reads the
 * public marketData for the star tint, so it must be assigned before the first row is bound. Each
 * row reports clicks and long presses to the two listeners, passing the profile it was bound to.
 */
package com.elroZo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.app.model.BusinessProfile;
import com.app.model.ThemeConfig;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

@SuppressLint("ParserError")
public class AppListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  /**
   * Only the scroll listener sets this, and only to true; nothing in this class sets it back to
   * false, so load-more requests stop until code outside clears it.
   */
  public boolean isLoading;
  public ThemeConfig marketData;
  /**
   * The constructor replaces this with the caller's own list, not a copy, so changes the caller
   * makes appear after the matching notify call.
   */
  private ArrayList<BusinessProfile> items = new ArrayList<>();
  public boolean loadMoreEnabled = false;
  private Activity activity;
  private int itemLayoutId;
  private final OnAppClickListener clickListener;
  private final OnAppLongClickListener longClickListener;
  /**
   * The scroll listener stores the adapter's item count in lastVisibleItem and the last visible
   * position in firstVisibleItem.
   */
  private int lastVisibleItem, firstVisibleItem;
  private int loadMoreThreshold = 2;

  private OnLoadMoreListener loadMoreListener;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;

  /**
   * The scroll listener is added at once, so recyclerView must be non-null here; the layout
   * manager is read later, on scroll.
   */
  public AppListAdapter(Activity activity, ArrayList<BusinessProfile> items, int itemLayoutId,
                        final AppListAdapter.OnAppClickListener clickListener,
                        final OnAppLongClickListener longClickListener,
                        RecyclerView recyclerView, OnLoadMoreListener loadMoreListener) {
    this.activity = activity;
    this.items = items;
    this.itemLayoutId = itemLayoutId;
    this.clickListener = clickListener;
    this.longClickListener = longClickListener;
    this.loadMoreListener = loadMoreListener;

    this.recyclerView = recyclerView;
    this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

      // The first scroll event only caches the layout manager, so the load-more check starts on
      // the next event; the cast requires a LinearLayoutManager or a subclass.
      if (layoutManager != null) {

          lastVisibleItem = layoutManager.getItemCount();
          firstVisibleItem = layoutManager.findLastVisibleItemPosition();

          // Example: with 20 items and position 18 last visible, 20 <= 18 + 2 fires; with position
          // 17 last visible, 20 <= 19 does not.
          if (!isLoading) {
            // Load more fires when the item count is within 2 of the last visible position.
            if (lastVisibleItem <= firstVisibleItem + loadMoreThreshold) {

              if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
              }
              // Set even when no listener was given, which also stops all later checks until
              // isLoading is cleared.
              isLoading = true;
            }
          }
        } else {
          layoutManager = (LinearLayoutManager) AppListAdapter.this.recyclerView.getLayoutManager();
      }

    }
    });

  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // viewType comes from getItemViewType: VIEW_ITEM inflates the caller's layout, and any other
    // value inflates the shared loading row.
    if (viewType == VIEW_ITEM) {
      View view = LayoutInflater.from(activity).inflate(itemLayoutId, parent, false);
      return new AppViewHolder(view);
    } else {
      View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
      return new LoadingViewHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    if (holder instanceof AppViewHolder) {
      // Reached only for non-null entries, because getItemViewType maps a null entry to VIEW_PROG
      // and so to a LoadingViewHolder.
      final BusinessProfile app = items.get(position);
      ((AppViewHolder) holder).bind(app, clickListener, longClickListener, position);
    } else if (holder instanceof LoadingViewHolder) {
      LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
      loadingViewHolder.progressBar.setIndeterminate(true);
    }

  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public int getItemViewType(int position) {
    // A null entry in the list marks where the loading spinner row goes.
    return items.get(position) == null ? VIEW_PROG : VIEW_ITEM;
  }

  class AppViewHolder extends RecyclerView.ViewHolder {
    ImageView iconView;
    TextView nameView;
    TextView categoryView;
    RatingBar ratingBar;
    View rootView;

    AppViewHolder(View view) {
      super(view);
      iconView = ((ImageView) view.findViewById(R.id.bizIcon));
      nameView = ((TextView) view.findViewById(R.id.bizName));
      categoryView = ((TextView) view.findViewById(R.id.bizCategory));
      ratingBar = ((RatingBar) view.findViewById(R.id.reviewRating));
      rootView = view;
    }

    void bind(final BusinessProfile app, final OnAppClickListener listener, final OnAppLongClickListener longListener, final int position) {

      // The rating is parsed from getWebsite, so "3.5" shows three and a half stars; a null or
      // non-numeric value throws before the rest of the row is filled.
      ratingBar.setRating(Float.parseFloat(app.getWebsite()));
      LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
      // Layer 2 of the RatingBar drawable gets the accent tint; marketData must be set and hold a
      // colour string Color.parseColor accepts, such as "#FF8800".
      stars.getDrawable(2).setColorFilter(Color.parseColor(marketData.getAccentColor()), PorterDuff.Mode.SRC_ATOP);

      nameView.setText(app.getDescription());
      categoryView.setText(app.getPhone());


      // The icon URL comes from getCategory; Picasso cancels any pending load on this recycled
      // ImageView before starting the new one.
      Picasso.with(activity)
          .load(app.getCategory())
          .into(iconView);


      // rootView and itemView are the same view, so both handlers sit on one view; position is the
      // index at bind time.
      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onItemClick(app, position, "details");
        }
      });

      itemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          longListener.onItemLongClick(app);
          // Returning true consumes the long press, so the normal click does not also fire.
          return true;
        }
      });


    }
  }

  /**
   * Row for null entries; onBindViewHolder sets its progress bar to indeterminate on each bind.
   */
  private class LoadingViewHolder extends RecyclerView.ViewHolder {

    ProgressBar progressBar;

    LoadingViewHolder(View view) {
      super(view);
      progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
    }

  }

  public interface OnLoadMoreListener {
    void onLoadMore();
  }

  /**
   * View-type codes returned by getItemViewType and checked in onCreateViewHolder.
   */
  private static final int VIEW_ITEM = 0;
  private static final int VIEW_PROG = 1;


  public interface OnAppClickListener {
    void onItemClick(BusinessProfile app, int position, String action);
  }

  public interface OnAppLongClickListener {
    void onItemLongClick(BusinessProfile app);
  }
}
