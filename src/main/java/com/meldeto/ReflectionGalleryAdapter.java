package com.meldeto;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.app.model.AppState;
import com.app.model.Module;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.HashMap;

/**
 * Cover-flow adapter for the menu's modules, keyed by position ("0", "1", ...): each module's
 * picture with its mirror image fading out below it. loadModules() fetches the pictures and runs
 * off the main thread; the caller then notifies the adapter.
 */
public class ReflectionGalleryAdapter extends BaseAdapter {

    /** Each cover's width: 200 dp, the size that MenuCoverFlowFragment's spacing by screen density is set for. */
    private final int imageSize = AppUtils.dpToPx(200);
    private Activity activity;
    private HashMap<String, Module> modules;
    private Bitmap[] images;
    private ImageLoader imageLoader;

    public ReflectionGalleryAdapter(Activity activity, HashMap<String, Module> modules) {
        this.activity = activity;
        this.modules = modules;
        this.images = new Bitmap[modules.size()];
        this.imageLoader = new ImageLoader(activity);
    }

    public void loadModules() {
        for (int i = 0; i < images.length; i++) {
            String icon = modules.get(String.valueOf(i)).getIconPath();
            Bitmap original = imageLoader.loadBitmap(AppUtils.resolveImageUrl(String.format("%s/modimg/%s", AppUtils.getSetting("paptapUrl", activity), icon), icon),
                    String.format("modimg/%s", AppState.Session.appSettings.getCacheFolder()), imageSize, imageSize);
            if (original != null) images[i] = reflect(original);
        }
    }

    /**
     * The picture over its upside-down lower half, which fades from 70% to nothing.
     */
    private Bitmap reflect(Bitmap original) {
        int width = original.getWidth();
        int height = original.getHeight();
        Matrix flip = new Matrix();
        flip.preScale(1, -1);
        Bitmap reflection = Bitmap.createBitmap(original, 0, height / 2, width, height / 2, flip, false);
        Bitmap result = Bitmap.createBitmap(width, height + height / 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(original, 0, 0, null);
        canvas.drawBitmap(reflection, 0, height, null);
        Paint paint = new Paint();
        paint.setShader(new LinearGradient(0, height, 0, result.getHeight(), 0xb3ffffff, 0x00ffffff, Shader.TileMode.CLAMP));
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, height, width, result.getHeight(), paint);
        return result;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public Object getItem(int position) {
        return modules.get(String.valueOf(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
        view.setLayoutParams(new Gallery.LayoutParams(imageSize, imageSize + imageSize / 2));
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageBitmap(images[position]);
        return view;
    }
}
