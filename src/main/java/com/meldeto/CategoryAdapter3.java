/*
 * Shows a list of AppTheme items in a RecyclerView, one row inflated from layoutRes per item. Each
 * row shows the image at tag index 2, loaded with Picasso. Its border is dark when the item's app
 * name equals defaultSelection and white otherwise. onCreateViewHolder and onBindViewHolder hand
 * off to inflateHolder and bindHolder, and bind routes taps and long presses on a row to the two
 * listener interfaces given to the constructor. The adapter keeps the caller's list itself, not a
 * copy, so replaceCategories empties and refills that same list before asking the view to redraw.
 */
package com.meldeto;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.model.AppTheme;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import devTools.ImageLoader;

import java.util.ArrayList;

public class CategoryAdapter3 extends RecyclerView.Adapter {

    private ArrayList<AppTheme> categories;
    private Activity activity;
    private int layoutRes;
    public String selectedId = "0";
    /**
     * Compared with each item's getAppName() in bind. A match gets the dark border and any other
     * item the white one. A change takes effect only when rows are bound again, for example after
     * notifyDataSetChanged.
     */
    public String defaultSelection = "";
    public ImageLoader tools;
    private final CategoryClickListener clickListener;
    private final CategoryLongClickListener longClickListener;

    public CategoryAdapter3(Activity activity, ArrayList<AppTheme> categories, int layoutRes, CategoryClickListener clickListener, CategoryLongClickListener longClickListener) {
        this.categories = categories;
        this.activity = activity;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.layoutRes = layoutRes;
        this.tools = new ImageLoader(this.activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from inflateHolder, so this cast to CategoryHolder holds for every
        // bound row.
        CategoryHolder categoryHolder = (CategoryHolder) holder;
        this.bindHolder(categoryHolder, position);
    }

    public CategoryHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.activity).inflate(this.layoutRes, parent, false);
        return new CategoryHolder(v);
    }

    public void bindHolder(CategoryHolder holder, int position) {
        AppTheme category = categories.get(position);
        holder.bind(category, position, clickListener, longClickListener);

    }

    @Override
    public int getItemCount() {
        return this.categories.size();
    }

    class CategoryHolder extends RecyclerView.ViewHolder {

        ImageView image;
        View itemRoot;
        LinearLayout themeBorder;

        CategoryHolder(View itemView) {
            super(itemView);
            this.itemRoot = itemView;
            image = (ImageView) itemView.findViewById(R.id.image);
            themeBorder = (LinearLayout) itemView.findViewById(R.id.themeBorder);
        }

        void bind(final AppTheme category, int position, final CategoryClickListener clickListener, final CategoryLongClickListener longClickListener) {
            // Positions 0 and 1 get 170 pixels of top padding. Every other position is set back to
            // zero, because a recycled holder would otherwise keep the padding it got while
            // showing position 0 or 1.
            if (position == 0 || position == 1) {
                itemRoot.setPadding(0, 170, 0, 0);
            } else {
                itemRoot.setPadding(0, 0, 0, 0);
            }
            // Tag index 2 is cast to String and used as the image path. An item with fewer than
            // three tags throws here. The same value is also stored as the ImageView's tag.
            String categoryImagePath = (String) category.getTags().get(2);
            image.setTag(category.getTags().get(2));
            // resize(262, 466) makes Picasso decode the image to that size in pixels before it is
            // shown.
            Picasso.with(CategoryAdapter3.this.activity).load(categoryImagePath).resize(262, 466).into(image);

            if (category.getAppName().equals(CategoryAdapter3.this.defaultSelection)) {
                themeBorder.setBackgroundColor(CategoryAdapter3.this.activity.getResources().getColor(R.color.adminBlueDark));
            } else {
                themeBorder.setBackgroundColor(CategoryAdapter3.this.activity.getResources().getColor(R.color.white));
            }

            // Listeners are set again on every bind so that a recycled row reports the item it now
            // shows, not the one it was first bound to.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onCategorySelected(category);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    longClickListener.onCategoryLongPressed(category);
                    return true;
                }
            });
        }
    }

    public interface CategoryClickListener {
        void onCategorySelected(AppTheme category);
    }

    public interface CategoryLongClickListener {
        void onCategoryLongPressed(AppTheme category);
    }

    /**
     * categories is the caller's own list, so clearing it also clears theirs. If themes is that
     * same list, clear() empties it before addAll and the adapter ends up with no items.
     */
    public void replaceCategories(ArrayList<AppTheme> themes) {
        categories.clear();
        categories.addAll(themes);
        notifyDataSetChanged();
    }
}
