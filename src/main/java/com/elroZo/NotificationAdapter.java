/*
 * Shows notification receipts in a RecyclerView, using the caller's row layout for each receipt
 * and a shared spinner row for each null entry. A scroll listener added in the constructor calls
 * the load-more listener when the last visible row nears the end. It then sets isLoading so no
 * further calls happen until isLoading is cleared from outside the class. Each bound row shows the
 * receipt's texts, an optional formatted time and an icon, and reports clicks and long presses
 * with that receipt.
 */
package com.elroZo;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.model.Receipt;
import com.app.model.ThemeConfig;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;

import java.util.ArrayList;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  public boolean isLoading;
  public ThemeConfig marketData;
  /**
   * The constructor replaces this with the caller's own list, so changes the caller makes show
   * after a notify call.
   */
  private ArrayList<Receipt> items = new ArrayList<Receipt>();
  public boolean loadMoreEnabled = false;
  private Activity activity;
  private int itemLayoutId;
  private final OnNotificationClickListener clickListener;
  private final OnNotificationLongClickListener longClickListener;
  /**
   * The scroll listener stores the item count in lastVisibleItem and the last visible position in
   * firstVisibleItem.
   */
  private int lastVisibleItem, firstVisibleItem;
  private int loadMoreThreshold = 2;

  private OnLoadMoreListener loadMoreListener;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;

  public NotificationAdapter(Activity activity, ArrayList<Receipt> items, int itemLayoutId,
                             final OnNotificationClickListener clickListener,
                             final OnNotificationLongClickListener longClickListener,
                             RecyclerView recyclerView, OnLoadMoreListener loadMoreListener) {
    // recyclerView must be non-null because the scroll listener is added at once; the layout
    // manager is only read on scroll.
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

        // The first scroll event only caches the layout manager, which must be a
        // LinearLayoutManager, so checks begin on the next event.
        if (layoutManager != null) {

          lastVisibleItem = layoutManager.getItemCount();
          firstVisibleItem = layoutManager.findLastVisibleItemPosition();

          // Example: with 10 items and position 7 last visible, 10 <= 9 makes no call; at position
          // 8, 10 <= 10 fires once and isLoading blocks repeats.
          if (!isLoading) {
            // Load more fires when the item count is within 2 of the last visible position.
            if (lastVisibleItem <= firstVisibleItem + loadMoreThreshold) {

              if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
              }
              // Set even without a listener, which stops all later checks until isLoading is
              // cleared.
              isLoading = true;
            }
          }
        } else {
          layoutManager = (LinearLayoutManager) NotificationAdapter.this.recyclerView.getLayoutManager();
        }

      }
    });

  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

    // VIEW_ITEM inflates the caller's layout; any other type, which getItemViewType gives only for
    // null entries, inflates the loading row.
    if (viewType == VIEW_ITEM) {
      View view = LayoutInflater.from(activity).inflate(itemLayoutId, parent, false);
      return new NotificationViewHolder(view);
    } else {
      View view = LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false);
      return new LoadingViewHolder(view);
    }
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    if (holder instanceof NotificationViewHolder) {
      // Reached only for non-null receipts, because null entries are mapped to the loading row.
      final Receipt notification = items.get(position);
      ((NotificationViewHolder) holder).bind(notification, clickListener, longClickListener, position);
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

  class NotificationViewHolder extends RecyclerView.ViewHolder {
    ImageView iconView;
    TextView titleView;
    TextView messageView;
    TextView timeView;
    TextView categoryView;
    View rootView;

    NotificationViewHolder(View view) {
      super(view);
      iconView = ((ImageView) view.findViewById(R.id.bizIcon));
      // Reuses the business row ids: bizName holds the title, bizCategory the message, pushTitle
      // the category text and pushTime the time.
      titleView = ((TextView) view.findViewById(R.id.bizName));
      messageView = ((TextView) view.findViewById(R.id.bizCategory));

      timeView = ((TextView) view.findViewById(R.id.pushTime));
      categoryView = ((TextView) view.findViewById(R.id.pushTitle));
      rootView = view;
    }

    void bind(final Receipt push, final OnNotificationClickListener listener, final OnNotificationLongClickListener longListener, final int position) {

      titleView.setText(push.getCurrency());
      messageView.setText(push.getPaymentMethod());
      categoryView.setText(push.getAmount());

      // The time is filled only when a reference exists. Otherwise the time is cleared, so a
      // recycled row does not keep the time from its previous item.
      if (push.getReference() != null && !push.getReference().isEmpty()) {
        // Surrounding whitespace is trimmed, then the same string feeds both formatDate and
        // formatTime, and their results are joined by one space.
        String pushDate = push.getReference().trim();
        String timeLocal = String.format("%s %s", AppUtils.formatDate(pushDate), AppUtils.formatTime(pushDate));
        timeView.setText(timeLocal);
      } else {
        timeView.setText("");
      }

      // The icon URL comes from getTax; Picasso cancels any pending load on this recycled
      // ImageView before starting the new one.
      Picasso.with(activity)
          .load(push.getTax())
          .into(iconView);


      // rootView and itemView are the same view, and the reported position is the index at bind
      // time.
      rootView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          listener.onItemClick(push, position, "details");
        }
      });

      itemView.setOnLongClickListener(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
          longListener.onItemLongClick(push);
          // Returning true consumes the long press, so the click handler does not also fire.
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


  public interface OnNotificationClickListener {
    void onItemClick(Receipt notification, int position, String action);
  }

  public interface OnNotificationLongClickListener {
    void onItemLongClick(Receipt notification);
  }
}
