/*
 * Feeds a ViewPager with one page per MenuItem2 category, each showing an asset image, the
 * category label and a dark bottom gradient. instantiateItem inflates a page from the given
 * layout, adds it to the container and returns the view itself as the page key, which
 * isViewFromObject matches by identity. Tapping a page passes its category and index to the
 * OnCategoryClickListener.
 */
package com.elroZo;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.MenuItem2;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import devTools.AppUtils;

import java.util.ArrayList;

public class CategoryPagerAdapter extends PagerAdapter {
    private ArrayList<MenuItem2> categories;
    private final OnCategoryClickListener listener;
    LayoutInflater inflater;
    int layoutRes;

    public CategoryPagerAdapter(ArrayList<MenuItem2> categories, int layoutRes, OnCategoryClickListener listener) {
        this.categories = categories;
        this.layoutRes = layoutRes;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The inflater is fetched again for every page, from the application context.
        inflater = (LayoutInflater) PaptapApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View categoryView = inflater.inflate(layoutRes, container, false);

        ImageView categoryImage = (ImageView) categoryView.findViewById(R.id.categoryImage);
        TextView categoryName = (TextView) categoryView.findViewById(R.id.catName);
        View gradiantWrapper = categoryView.findViewById(R.id.gradiantMarketWrapper);
        String url = String.format("file:///android_asset/graphics/category/%s.jpg",  categories.get(position).getPosition());
        Picasso.with(PaptapApplication.getAppContext())
                .load(url)
                .into(categoryImage);
        categoryName.setText(categories.get(position).getLabel());
        // The gradient view is optional in the layout; without it the page has no overlay.
        if(gradiantWrapper != null) {
            // Runs from fully transparent at the top to black with alpha 0xE6 (230 of 255, about
            // 90% opaque) at the bottom, darkening the image behind the label.
            GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0, 0xE6000000});
            gradientDrawable.setCornerRadius(0f);
            AppUtils.setBackground(gradiantWrapper, gradientDrawable);
        }
        categoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position is the page index captured when the page was created.
                listener.onCategoryClick(categories.get(position), position);
            }
        });
        container.addView(categoryView);
        return categoryView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of layoutRes to be a RelativeLayout; any other root type
        // throws ClassCastException here.
        container.removeView((RelativeLayout)object);
    }

    @Override
    public float getPageWidth(int position) {
        return super.getPageWidth(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    public interface OnCategoryClickListener {
        void onCategoryClick(MenuItem2 category, int position);
    }
}
