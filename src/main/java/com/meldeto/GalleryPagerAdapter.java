/*
 * Pages through a JSON array of image names or addresses in a ViewPager, inflating layoutRes for
 * each page. When cacheDir counts as an external source, the entry is loaded directly with
 * Picasso. Otherwise it is resolved to a server URL and loaded through ImageLoader. Tapping a
 * page's image opens the Slider activity with every entry resolved to a URL and the tapped index.
 * Saved pager state is neither produced nor restored.
 */
package com.meldeto;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jaltaTix.Slider;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import devTools.AppUtils;
import devTools.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;

public class GalleryPagerAdapter extends PagerAdapter implements View.OnClickListener {
    Activity activity;
    public JSONArray urls = new JSONArray();
    devTools.ImageLoader tools;
    /**
     * Reassigned on every instantiateItem, so it refers only to the most recently created page;
     * onClick works from the view it is given instead.
     */
    ImageView imageView;
    LayoutInflater inflater;
    int layoutRes;
    String cacheDir;

    public GalleryPagerAdapter(Activity activity, JSONArray urls, int layoutRes, String cacheDir) {
        super();
        this.activity = activity;
        this.urls = urls;
        this.tools = new devTools.ImageLoader(this.activity);
        this.layoutRes = layoutRes;
        this.cacheDir = cacheDir;
    }

    @Override
    public int getCount() {
        return this.urls.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        View imageLayout = inflater.inflate(this.layoutRes, container, false);
        try {
            imageView = (ImageView) imageLayout.findViewById(R.id.categoryImage);
            // This position is what onClick later sends as the starting gallery index.
            imageView.setTag(position);

            String imageUrl = (String) urls.getString(position);
            // External entries are loaded as given. Other entries are resolved against a base URL
            // setting under /bizImages/ and cached in cacheDir at 320 by 176.
            if (AppUtils.isExternalSource(this.cacheDir)) {
                Picasso.with(this.activity).load(imageUrl).into(imageView);
            } else {
                String file = AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), imageUrl), imageUrl);
                try {
                    this.tools.loadImage(file, this.activity, imageView, this.cacheDir, 320, 176, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        imageView.setOnClickListener(this);
        container.addView(imageLayout);

        return imageLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // instantiateItem returns the root of layoutRes as the page key, and this cast expects
        // that root to be a RelativeLayout.
        container.removeView((RelativeLayout) object);
    }

    @Override
    public float getPageWidth(int position) {
        // Pages from an external source take 0.9 of the pager width, leaving part of the next page
        // visible. Others use the default width.
        if (AppUtils.isExternalSource(this.cacheDir)) {
            return 0.9f;
        } else {
            return super.getPageWidth(position);
        }
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable arg0, ClassLoader arg1) {

    }

    public void refreshItems() {
        notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // view image
        if (v.getId() == R.id.categoryImage) {
            String[] imagesUrl;
            try {
                // Every entry is resolved through the /bizImages/ URL form here, whatever cacheDir
                // is, and the whole array is passed so Slider can page through all of it.
                imagesUrl = new String[this.urls.length()];
                for (int i = 0; i < imagesUrl.length; i++) {
                    String url = (String) this.urls.getString(i);
                    imagesUrl[i] = AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), url), url);
                }

                Intent intent = new Intent(activity, Slider.class);
                intent.putExtra("galleryImages", imagesUrl);
                intent.putExtra("galleryPosition", ((Integer) v.getTag()).intValue());
                activity.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
