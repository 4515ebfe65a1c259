/*
 * Binds each MenuItem2 of the categories list to one inflated row whose textView shows the item's
 * label. A row is bold and in the theme's accent colour when the item's position equals
 * selectedId, and black and normal otherwise. Row taps go straight to the OnCategoryClickListener
 * with the item. The adapter never changes selectedId itself, so the owner must set it and bind
 * the rows again for the highlight to move.
 */
package com.elroZo;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.model.MenuItem2;
import com.app.model.ThemeConfig;

import com.paptap.pt390037.R;

import java.util.ArrayList;

/**
 * List of market categories to filter by; the one whose id is selectedId is drawn in the accent
 * colour.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    private Activity activity;
    private ArrayList<MenuItem2> categories;
    private int layoutId;
    private final OnCategoryClickListener listener;
    /**
     * Compared with MenuItem2.getPosition, not with the list index. The default 0 highlights an
     * item whose position is 0. A change shows only after the rows are bound again.
     */
    public int selectedId = 0;
    /**
     * Must be set before the first bind in which an item can match selectedId, because its accent
     * colour string is then parsed with Color.parseColor.
     */
    public ThemeConfig appTheme;

    public CategoryAdapter(Activity activity, ArrayList<MenuItem2> categories, int layoutId, OnCategoryClickListener listener) {
        this.activity = activity;
        this.categories = categories;
        this.layoutId = layoutId;
        this.listener = listener;
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(layoutId, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        holder.bind(categories.get(position));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;

        CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.textView);
        }

        void bind(final MenuItem2 item) {
            titleView.setText(item.getLabel());
            boolean selected = item.getPosition() == selectedId;
            titleView.setTextColor(selected ? Color.parseColor(appTheme.getAccentColor()) : Color.BLACK);
            titleView.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCategoryClick(item);
                }
            });
        }
    }

    public interface OnCategoryClickListener {
        void onCategoryClick(MenuItem2 item);
    }
}
