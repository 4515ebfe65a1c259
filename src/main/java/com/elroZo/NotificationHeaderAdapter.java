/*
 * Shows a list of MenuItem2 rows that can be led by a header view with a parallax scroll.
 * attachHeader wraps the header in a clipping HeaderLayout and installs a scroll listener on the
 * RecyclerView. On each scroll the listener works out an offset and hands it to updateHeader,
 * which moves the header by half that offset, widens its clip and reports progress to a
 * ScrollCallback if one is set. While a header is attached, position 0 is the header and each item
 * sits one position later, so getItemCount, getItemViewType and bindItem all shift by one.
 */
package com.elroZo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.MenuItem2;
import com.app.model.ThemeConfig;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

public class NotificationHeaderAdapter extends RecyclerView.Adapter<NotificationHeaderAdapter.ItemViewHolder> {

    /**
     * Holds the caller's list itself, so changes made to that list show up here after a notify
     * call.
     */
    private ArrayList<MenuItem2> items;
    private int layoutId;
    private ScrollCallback scrollCallback;
    private final ItemClickListener clickListener;
    private RecyclerView recyclerView;
    /**
     * Stays null until attachHeader runs, and whether it is null decides how positions map to
     * items.
     */
    private HeaderLayout headerView;
    /**
     * Every bound row reads its text and arrow color from this, so it must be set before any row
     * is bound.
     */
    public ThemeConfig theme;

    public NotificationHeaderAdapter(ArrayList<MenuItem2> items, int layoutId, ItemClickListener listener) {
        this.items = items;
        this.layoutId = layoutId;
        this.clickListener = listener;
    }

    public interface ItemClickListener {
        void onItemClick(MenuItem2 item);
    }

    /**
     * Example: with a header 400 tall and scrollOffset 200, translation is 100, the clip grows by
     * 100 and progress is min(1, 100 / 200) = 0.5. At scrollOffset 400 the progress reaches 1.
     */
    private void updateHeader(float scrollOffset) {
        float translation = scrollOffset * 0.5f;
        // The header only moves while the offset is less than its height, but the clip offset
        // below is still updated every time.
        if (scrollOffset < headerView.getHeight()) {
            headerView.setTranslationY(translation);
        }
        headerView.setOffset(Math.round(translation));
        if (scrollCallback != null) {
            // 50% scrolling factor.
            float progress = 1;
            // If position 0 has no view holder, progress stays at 1.
            if (recyclerView.findViewHolderForAdapterPosition(0) != null) {
                progress = Math.min(1, translation / (headerView.getHeight() * 0.5f));
            }
            scrollCallback.onScroll(progress, scrollOffset, headerView);
        }
    }

    public void attachHeader(View header, RecyclerView listview) {
        recyclerView = listview;
        headerView = new HeaderLayout(header.getContext(), true);
        headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        headerView.addView(header, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        listview.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (headerView != null) {
                    RecyclerView list = NotificationHeaderAdapter.this.recyclerView;
                    // When the header is the first child, the real scroll offset is used.
                    // Otherwise its height is used as the offset.
                    float offset = list.getLayoutManager().getChildAt(0) == headerView
                            ? list.computeVerticalScrollOffset()
                            : headerView.getHeight();
                    updateHeader(offset);
                }
            }
        });
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(ItemViewHolder holder, int position) {
        MenuItem2 item;
        if (headerView != null) {
            // The header row gets no item, and its content is whatever view was passed to
            // attachHeader.
            if (position == 0) return;
            item = items.get(position - 1);
        } else {
            item = items.get(position);
        }
        holder.bind(item, clickListener);
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View v;
        ItemViewHolder holder = null;
        // The header type always reuses the single headerView instead of inflating a new row.
        if (viewType == 2 && headerView != null) return new ItemViewHolder(headerView);
        // When the row at position 1 is created, the header is synced with the top of the first
        // row. For example, a top of -120 gives updateHeader(120) and a translation of 60.
        if (viewType == 3 && headerView != null && recyclerView != null) {
            RecyclerView.ViewHolder first = recyclerView.findViewHolderForAdapterPosition(0);
            if (first != null) updateHeader(-first.itemView.getTop());
        }
        v = LayoutInflater.from(PaptapApplication.getAppContext()).inflate(layoutId, parent, false);
        holder = new ItemViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        // The header, when attached, is one more row.
        return headerView != null ? items.size() + 1 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With a header, position 0 maps to 2, 1 to 3 and 2 onward to 1. Without one, position 0
        // maps to 1 and position 1 still maps to 3, which then inflates a normal row.
        return position == 1 ? 3 : position == 0 && headerView != null ? 2 : 1;
    }

    /**
     * Lets the header's children draw past its bottom edge by the current offset, so the part
     * pushed down by the parallax move stays visible.
     */
    static class HeaderLayout extends RelativeLayout {
        private boolean clipEnabled;
        private int offset;

        public HeaderLayout(Context context, boolean clipEnabled) {
            super(context);
            this.clipEnabled = clipEnabled;
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            if (clipEnabled) {
                // The clip rectangle's bottom is pushed down by offset, the value last passed to
                // setOffset.
                canvas.clipRect(new Rect(getLeft(), getTop(), getRight(), getBottom() + offset));
            }
            super.dispatchDraw(canvas);
        }

        public void setOffset(int offset) {
            this.offset = offset;
            // Invalidating redraws the view so the new clip is applied.
            invalidate();
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        ImageView arrowView;

        /**
         * For the header holder these lookups may find nothing, but bind is never called on it,
         * because bindItem returns at position 0.
         */
        ItemViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.textView);
            this.arrowView = (ImageView) itemView.findViewById(R.id.right_arrow);

        }

        void bind(final MenuItem2 item, final ItemClickListener listener) {

            // Trims the label and turns escaped quotes back into plain ones, so the label  Mom\'s
            // (with its spaces) becomes Mom's.
            String label = item.getLabel().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            titleView.setText(label);
            titleView.setTextColor(Color.parseColor(theme.getAccentColor()));
            AppUtils.tintImage(arrowView, Color.parseColor(theme.getAccentColor()));
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { listener.onItemClick(item); }
            });
        }
    }

    /**
     * The progress passed here runs from 0 up to 1.
     */
    public interface ScrollCallback {
        void onScroll(float progress, float scrollOffset, View headerView);
    }
}
