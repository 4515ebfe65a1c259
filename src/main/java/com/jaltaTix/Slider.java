/*
 * Shows a swipeable gallery of the image URLs passed in the "galleryImages" extra, opening at
 * "galleryPosition" (default 0). Each page inflates layout_slider_image and hands its ImageView to
 * ImageLoader. On a configuration change handled by the activity, the adapter is rebuilt and the
 * page that was showing is restored.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.app.model.AppState;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.ImageLoader;
import imaging.loader.core.aware.ImageViewTarget;

public class Slider extends Activity {
    
    private String bizId;
    ViewPager pager;
    String[] galleryImages = null;
    /**
     * Page index carried across the adapter rebuild in onConfigurationChanged.
     */
    int currentPage = 0;
    boolean configChanged = false;
    protected ImageLoader imageLoader;
 	ImageViewTarget viewAware;
 	Activity activity;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.slider);
        // The full-screen flag is kept only when the "isAppetize" setting is "1".
        if (!AppUtils.getSetting("isAppetize",this).equals("1"))
        	this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        activity=this;
        imageLoader = new ImageLoader(this);
        Bundle bundle = getIntent().getExtras();
        galleryImages = bundle.getStringArray("galleryImages");
        int galleryPosition = bundle.getInt("galleryPosition",0);
        bizId = AppState.Session.appSettings.getBizId();
        pager = (ViewPager) findViewById(R.id.pager);
        // galleryImages must be non-null, since getCount reads its length.
        pager.setAdapter(new ImagePagerAdapter(galleryImages));
        pager.setCurrentItem(galleryPosition);
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	boolean ch = configChanged;
        configChanged = false;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	configChanged = true;
        super.onConfigurationChanged(newConfig);
        // The current page is read before the adapter is replaced, because setting a new adapter
        // resets the pager's position.
        currentPage = pager.getCurrentItem();
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ImagePagerAdapter(galleryImages));
        pager.setCurrentItem(currentPage);
    }
    
    
    
    private class ImagePagerAdapter extends PagerAdapter {

        private String[] images;
        private LayoutInflater inflater;

        ImagePagerAdapter(String[] images) {
            this.images = images;
            inflater = getLayoutInflater();
        }
        
        @Override
  	  	public void destroyItem(ViewGroup container, int position, Object object) {
            // The page object is the inflated layout returned by instantiateItem, so it is removed
            // directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.length;
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            View imageLayout = inflater.inflate(R.layout.layout_slider_image, view, false);
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            // viewAware is overwritten for each page, so it refers only to the most recently
            // created page.
            viewAware = new ImageViewTarget(imageView);
			imageLoader.loadImage(images[position].replaceAll(String.format("/%s/", bizId), String.format("/%s/", bizId)),activity, imageView,viewAware);
            view.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Matches because instantiateItem returns the page view itself as its key.
            return view.equals(object);
        }

		@Override
		public Parcelable saveState() {
			// Returning null means the pager saves no adapter state, and restoreState ignores any
			// it is given.
			return null;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

    }
}
