/*
 * Shows reviews in a RecyclerView, using the caller's row layout for each review and a shared
 * spinner row for each null entry. A scroll listener added in the constructor calls the load-more
 * listener when the last visible row nears the end. It then sets isLoading so later calls wait
 * until isLoading is cleared outside the class. Each row shows a tinted star rating, a reviewer
 * name with a fallback label, two date texts and an avatar, and passes the review to the listeners
 * on click or long press. marketData must be set before the first bind, because the star tint
 * reads it.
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

import com.app.model.Review;
import com.app.model.ThemeConfig;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;

import java.util.ArrayList;

@SuppressLint("ParserError")
public class ReviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public boolean isLoading;
  public ThemeConfig marketData;
  /**
   * The constructor replaces this with the caller's own list, so changes the caller makes show
   * after a notify call.
   */
  private ArrayList<Review> items = new ArrayList<Review>();
  public boolean loadMoreEnabled = false;
  private Activity activity;
  private int itemLayoutId;
  private final OnReviewClickListener clickListener;
  private final OnReviewLongClickListener longClickListener;
  /**
   * The scroll listener stores the item count in lastVisibleItem and the last visible position in
   * firstVisibleItem.
   */
  private int lastVisibleItem, firstVisibleItem;
  private int loadMoreThreshold = 2;

  private OnLoadMoreListener loadMoreListener;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;

  public ReviewAdapter(Activity activity, ArrayList<Review> items, int itemLayoutId,
                       final OnReviewClickListener clickListener,
                       final OnReviewLongClickListener longClickListener,
                       RecyclerView recyclerView, OnLoadMoreListener loadMoreListener) {
    this.activity = activity;
    this.items = items;
    this.itemLayoutId = itemLayoutId;
    this.clickListener = clickListener;
    this.longClickListener = longClickListener;
    this.loadMoreListener = loadMoreListener;

    // recyclerView must be non-null since the listener is added at once; the layout manager is
    // read only on scroll.
    this.recyclerView = recyclerView;
    this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        // The first scroll event only caches the layout manager, which must be a
        // LinearLayoutManager, so checks start on the following event.
        if (layoutManager != null) {

          lastVisibleItem = layoutManager.getItemCount();
          firstVisibleItem = layoutManager.findLastVisibleItemPosition();

          // Example: with 5 items and position 2 last visible, 5 <= 4 makes no call; once position
          // 3 is visible, 5 <= 5 fires.
          if (!isLoading) {
            // Load more fires when the item count is within 2 of the last visible position.
            if (lastVisibleItem <= firstVisibleItem + loadMoreThreshold) {

              if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
              }
              // Set even when no listener exists, which halts all later checks until isLoading is
              // cleared.
              isLoading = true;
            }
          }
        } else {
          layoutManager = (LinearLayoutManager) ReviewAdapter.this.recyclerView.getLayoutManager();
        }

      }
    });

  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // VIEW_ITEM inflates the caller's layout; the other type, used for null entries, inflates the
    // loading row.
    if (viewType == VIEW_ITEM) {
      View view = LayoutInflater.from(activity).inflate(itemLayoutId, parent, false);
      return new ReviewViewHolder(view);
    } else {
      View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
      return new LoadingViewHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    if (holder instanceof ReviewViewHolder) {
      // Reached only for non-null reviews, because null entries map to the loading row.
      final Review review = items.get(position);
      ((ReviewViewHolder) holder).bind(review, clickListener, longClickListener, position);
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
    // A null entry marks where the loading spinner row goes.
    return items.get(position) == null ? VIEW_PROG : VIEW_ITEM;
  }

  class ReviewViewHolder extends RecyclerView.ViewHolder {
    ImageView avatarView;
    TextView nameView;
    TextView dateView;
    TextView textView;
    RatingBar ratingBar;
    View rootView;

    ReviewViewHolder(View view) {
      super(view);
      avatarView = ((ImageView) view.findViewById(R.id.reviewPic));
      nameView = ((TextView) view.findViewById(R.id.reviewName));
      // dateView is bound to reviewText and textView to reviewDate, so the review date appears in
      // reviewText and the formatted comment in reviewDate.
      dateView = ((TextView) view.findViewById(R.id.reviewText));
      textView = ((TextView) view.findViewById(R.id.reviewDate));
      ratingBar = ((RatingBar) view.findViewById(R.id.reviewRating));
      rootView = view;
    }

    void bind(final Review review, final OnReviewClickListener listener, final OnReviewLongClickListener longListener, final int position) {

      // getRating is parsed as a float, so "4" shows four stars; a null or non-numeric value
      // throws before the rest of the row is filled.
      ratingBar.setRating(Float.parseFloat(review.getRating()));
      LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
      // Layer 2 of the star drawable gets the accent tint; marketData must be set and hold a
      // colour string Color.parseColor accepts.
      stars.getDrawable(2).setColorFilter(Color.parseColor(marketData.getAccentColor()), PorterDuff.Mode.SRC_ATOP);

      // An empty reviewer name falls back to the menu_label_224 string; a null name throws on
      // isEmpty.
      nameView.setText(review.getReviewerName().isEmpty()
          ? activity.getString(R.string.menu_label_224) : review.getReviewerName());

      dateView.setText(review.getReviewDate());
      // A non-empty comment is parsed as a long timestamp and formatted for display. When it is
      // empty, the date is cleared so a recycled view does not keep its old text.
      if (!review.getComment().isEmpty()) {
        String timeLocal = AppUtils.formatDate(Long.parseLong(review.getComment()));
        textView.setText(timeLocal);
      } else {
        textView.setText("");
      }
      // A non-empty getReviewStatus is loaded as the avatar URL; otherwise the default avatar
      // drawable is set, replacing any image a recycled row still shows.
      if (!review.getReviewStatus().isEmpty()) {
        Picasso.with(activity)
            .load(review.getReviewStatus())
            .into(avatarView);
      } else {
        avatarView.setImageResource(R.drawable.avatar);
      }
      // rootView and itemView are the same view, and position is fixed when the row is bound.
      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onItemClick(review, position, "details");
        }
      });

      itemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          longListener.onItemLongClick(review);
          // Returning true consumes the long press, so the normal click does not also fire.
          return true;
        }
      });


    }
  }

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


  public interface OnReviewClickListener {
    void onItemClick(Review review, int position, String action);
  }

  public interface OnReviewLongClickListener {
    void onItemLongClick(Review review);
  }
}
