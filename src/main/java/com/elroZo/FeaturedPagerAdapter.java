package com.elroZo;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.BusinessProfile;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;
import devTools.ImageLoader;
import ui.objects.CornerRadiusTransform;

import java.util.ArrayList;

/**
 * Builds one ViewPager page per business profile. Each instantiateItem call inflates the given
 * layout fresh, fills a banner, a rounded icon and two labels, and adds the page to the container.
 * The inflated view is itself the page key, matched by identity in isViewFromObject and removed
 * again in destroyItem. Tapping a page reports the profile at that index to the listener.
 */
public class FeaturedPagerAdapter extends PagerAdapter {

  LayoutInflater inflater;
  int layoutResId;
  ImageLoader imageHelper;
  private ArrayList<BusinessProfile> items;
  private final OnCategoryClickListener listener;

  /**
   * Keeps the caller's list, not a copy; getCount reads its size each time, so the caller must
   * notify the pager after changing it.
   */
  public FeaturedPagerAdapter(final ArrayList<BusinessProfile> items, final int layoutResId, final OnCategoryClickListener listener) {
    this.items = items;
    imageHelper = new ImageLoader(PaptapApplication.getAppContext());
    this.layoutResId = layoutResId;
    this.listener = listener;


  }

  @Override
  public int getCount() {
    return items.size();
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view == object;
  }

  @Override
  public float getPageWidth(int position) {
    return super.getPageWidth(position);
  }

  @Override
  public Object instantiateItem(ViewGroup container, final int position) {

    // Fetched on every call; the application context serves both for inflation and for the two
    // image loads below.
    inflater = (LayoutInflater) PaptapApplication.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View itemView = inflater.inflate(layoutResId, container, false);

    ImageView categoryImageView = ((ImageView) itemView.findViewById(R.id.categoryImage));
    ImageView categoryImageIcon = ((ImageView) itemView.findViewById(R.id.appIcon));
    TextView subCatNameView = ((TextView) itemView.findViewById(R.id.appName));
    TextView catNameView = ((TextView) itemView.findViewById(R.id.subCatName));
    View gradiantWrapper = itemView.findViewById(R.id.gradiantMarketWrapper);




    // The banner comes from getAddress and the icon from getCategory with rounded corners.
    Picasso.with(PaptapApplication.getAppContext())
        .load(items.get(position).getAddress())
        .into(categoryImageView);

    Picasso.with(PaptapApplication.getAppContext())
        .load(items.get(position).getCategory())
        .transform(new CornerRadiusTransform(0.25f))
        .into(categoryImageIcon);




    // The labels are swapped relative to their names: appName shows the decoded description and
    // subCatName the decoded phone value.
    subCatNameView.setText(AppUtils.decodeText(items.get(position).getDescription()));
    catNameView.setText(AppUtils.decodeText(items.get(position).getPhone()));

    // The gradient wrapper is optional in the layout; when present it gets a top-to-bottom
    // gradient from translucent white to the accent text colour, with square corners.
    if (gradiantWrapper != null) {
      GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
          new int[]{0xd9ffffff, ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.market_accent_text_color)});
      gd.setCornerRadius(0f);

      AppUtils.setBackground(gradiantWrapper, gd);
    }

    itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The item is read when tapped, so it is whatever the list holds at this index at that
        // moment, not when the page was built.
        listener.onCategoryClick(items.get(position), position);
      }
    });

    container.addView(itemView);

    return itemView;
  }

  @Override
  public void destroyItem(ViewGroup parent, int position, Object object) {
    // The cast requires the layout's root view to be a CardView; any other root throws
    // ClassCastException when the page is destroyed.
    parent.removeView((CardView) object);
  }

  public interface OnCategoryClickListener {
    void onCategoryClick(BusinessProfile event, int position);
  }
}
