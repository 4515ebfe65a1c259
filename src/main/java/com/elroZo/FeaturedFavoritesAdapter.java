/*
 * Renders CalendarEvent entries as featured-app cards in an AdapterView, reusing recycled rows
 * through a view holder kept in each row's tag. The constructor takes the layout by resource name
 * and resolves it to an id once. Each getView call fills an app name, a category and a deal title
 * from decoded event text. It shows a discount badge only when the country field is non-empty, and
 * loads an icon and a deal image with Picasso.
 */
package com.elroZo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.CalendarEvent;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import devTools.AppUtils;
import ui.objects.CornerRadiusTransform;

import java.util.ArrayList;

class FeaturedFavoritesAdapter extends BaseAdapter {

    private ArrayList<CalendarEvent> items;
    /**
     * Static, so all instances share one inflater; each constructor call replaces it with the
     * application context's inflater.
     */
    private static LayoutInflater inflater = null;
    private int layoutRes = 0;

    public FeaturedFavoritesAdapter(ArrayList<CalendarEvent> items, String layout) {
        this.items = items;
        inflater = (LayoutInflater) PaptapApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final String PACKAGE_NAME = PaptapApplication.getAppContext().getPackageName();
        // getIdentifier turns a layout name into its R.layout id and returns 0 for a name that
        // does not exist, which inflate cannot use.
        layoutRes = PaptapApplication.getAppContext().getResources().getIdentifier(layout, "layout", PACKAGE_NAME);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the event, so getItem yields an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FavoriteViewHolder _FavoriteViewHolder;

        if(convertView == null) {
            // Inflated with a null parent, so the root's layout parameters from XML are not
            // applied.
            convertView = inflater.inflate(layoutRes, null);

            _FavoriteViewHolder = new FavoriteViewHolder();
            _FavoriteViewHolder.icon = (ImageView) convertView.findViewById(R.id.featuredFavIcon);
            _FavoriteViewHolder.appName = (TextView) convertView.findViewById(R.id.featuredFavAppName);
            _FavoriteViewHolder.appCategory = (TextView) convertView.findViewById(R.id.featuredFavAppCategory);
            _FavoriteViewHolder.dealImage = (ImageView) convertView.findViewById(R.id.dealImage);
            _FavoriteViewHolder.dealTitle = (TextView) convertView.findViewById(R.id.dealTitle);
            _FavoriteViewHolder.discountText = (TextView) convertView.findViewById(R.id.discountText);
            _FavoriteViewHolder.discountWrapper = (RelativeLayout) convertView.findViewById(R.id.discaountWrapper);

            // Storing the holder on the view lets a recycled convertView skip the findViewById
            // lookups in the else branch.
            convertView.setTag(_FavoriteViewHolder);
        } else {
            _FavoriteViewHolder = (FavoriteViewHolder) convertView.getTag();
        }

        _FavoriteViewHolder.appName.setText(AppUtils.decodeText(items.get(position).getEventTitle()));
        _FavoriteViewHolder.appCategory.setText(AppUtils.decodeText(items.get(position).getLocation()));
        _FavoriteViewHolder.dealTitle.setText(AppUtils.decodeText(items.get(position).getCity()));
        // Visibility is set in both branches because a recycled row may still show the previous
        // item's badge; getCountry() must not return null here.
        if(items.get(position).getCountry().equals("")) {
            _FavoriteViewHolder.discountWrapper.setVisibility(View.GONE);
        }else{
            _FavoriteViewHolder.discountWrapper.setVisibility(View.VISIBLE);
            _FavoriteViewHolder.discountText.setText(items.get(position).getCountry());
        }

        // The icon URL comes from getEventDate(), and the deal image below from getState().
        Picasso.with(PaptapApplication.getAppContext())
                .load(items.get(position).getEventDate())
                .transform(new CornerRadiusTransform(0.25f))
                .into(_FavoriteViewHolder.icon);

        Picasso.with(PaptapApplication.getAppContext())
                .load(items.get(position).getState())
                .into(_FavoriteViewHolder.dealImage);

        return convertView;
    }

    public static class FavoriteViewHolder {
        public ImageView icon;
        public TextView appName;
        public TextView appCategory;
        public ImageView dealImage;
        public TextView dealTitle;
        public TextView discountText;
        public RelativeLayout discountWrapper;
    }
}
