package devTools;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.PreserveAspectRatio;
import com.caverock.androidsvg.SVG;
import com.images.ImageCache;

import imaging.loader.core.aware.ImageViewTarget;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads the server's images into views and bitmaps. Each image is kept as a file under the
 * app's cache folder (cacheDir/&lt;folder&gt;/&lt;file name&gt;), so it is fetched once, and
 * decoded images are kept in the memory ImageCache. Sizes are in dp; an image is decoded no
 * larger than it is shown, or scaled to exactly that size where exactSize is true.
 * A name that is not a URL is fetched from the server's &lt;folder&gt;/&lt;name&gt;.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final String DEFAULT_FOLDER = "images";
    /**
     * Shared by every ImageLoader: at most three fetches or decodes run at once. The threads are
     * never shut down.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ImageLoader(Context context) {
        // Keeping the application context means a loader that outlives an activity does not hold
        // on to it.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void loadImage(String url, Activity activity, ImageView view) {
        loadImage(url, activity, view, DEFAULT_FOLDER, 0, 0, false);
    }

    public void loadImage(String url, Activity activity, ImageView view, int width, int height) {
        loadImage(url, activity, view, DEFAULT_FOLDER, width, height, false);
    }

    public void loadImage(String url, Activity activity, ImageView view, String folder, int width, int height) {
        loadImage(url, activity, view, folder, width, height, false);
    }

    public void loadImage(String url, ImageView view, String folder, int width, int height) {
        loadImage(url, null, view, folder, width, height, false);
    }

    public void loadImage(String url, Activity activity, ImageView view, ImageViewTarget target) {
        // Width and height 0 mean no limit: the image is decoded at full size.
        show(url, target, DEFAULT_FOLDER, fileName(url), 0, 0, false, 0);
    }

    public void loadImage(String url, Activity activity, ImageView view, String folder, int width, int height, boolean exactSize) {
        show(url, new ImageViewTarget(view), folder, fileName(url), width, height, exactSize, 0);
    }

    /**
     * Shows the placeholder drawable until the image is there, and keeps it if it fails.
     */
    public void loadImageWithPlaceholder(String url, Activity activity, ImageView view, String folder, int width, int height, int placeholderId) {
        loadThumbnail(url, activity, view, folder, width, height, fileName(url), false, placeholderId);
    }

    /**
     * Like loadImageWithPlaceholder, with the name the image is cached under given.
     */
    public void loadThumbnail(String url, Activity activity, ImageView view, String folder, int width, int height, String cacheName, boolean exactSize, int placeholderId) {
        // Runs on the calling thread, so this must be called on the main thread.
        view.setImageResource(placeholderId);
        show(url, new ImageViewTarget(view), folder, cacheName, width, height, exactSize, placeholderId);
    }

    /**
     * Shows the image as the view's background.
     */
    public void loadBackground(final String url, Activity activity, final View view, final String folder, final int width, final int height) {
        executor.execute(() -> {
            try {
                // Unlike show, this neither reads nor fills the memory cache, so each call decodes
                // the file again.
                Bitmap bitmap = decode(fetch(url, folder, fileName(url)), width, height, false);
                if (bitmap != null) {
                    mainHandler.post(() -> view.setBackground(new BitmapDrawable(context.getResources(), bitmap)));
                }
            } catch (IOException e) {
                Log.e(TAG, url, e);
            }
        });
    }

    /**
     * Shows a picture that the user picked, at once (the caller reads it back from the view).
     */
    public void loadFromUri(Uri uri, Activity activity, ImageView view, boolean exactSize, int width, int height) throws IOException {
        // The copy is needed because decode reads its file twice (bounds, then pixels), and a
        // content stream can be read only once.
        File file = File.createTempFile("picked", ".img", context.getCacheDir());
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            copy(in, out);
        }
        view.setImageBitmap(decode(file, width, height, exactSize));
        file.delete();
    }

    /**
     * Shows a picture file at once, turned upright by its EXIF orientation where readOrientation
     * is true, and then by rotation degrees more.
     */
    public void loadFromPath(String path, ImageView view, boolean exactSize, boolean readOrientation, int width, int height, int rotation) throws IOException {
        Bitmap bitmap = decode(new File(path), width, height, exactSize);
        if (readOrientation) {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations are handled. Mirrored orientations add 0.
            rotation += orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                    : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
        }
        // "% 360" lets 360 or -360 skip the copy. Other negative angles rotate the other way.
        if (bitmap != null && rotation % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        view.setImageBitmap(bitmap);
    }

    /**
     * Keeps the bitmap as a PNG in the cache, where isCached and getCachedBitmap find it.
     */
    public void saveBitmap(Bitmap bitmap, String folder, String fileName) throws IOException {
        File file = cacheFile(folder, fileName);
        // The folder may not exist yet on first save.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Shows a drawable resource decoded no larger than width x height.
     */
    public void loadDrawable(ImageView view, int drawableId, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), drawableId, options);
        // outWidth stays -1 when the resource cannot be decoded as a bitmap.
        if (options.outWidth <= 0) {
            // Not a bitmap (a shape or colour drawable): shown as it is
            view.setImageResource(drawableId);
            return;
        }
        options.inSampleSize = sampleSize(options, px(width), px(height));
        options.inJustDecodeBounds = false;
        view.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), drawableId, options));
    }

    public void loadSvg(String url, String fileName, ImageView view, String folder, String color, int width, int height) {
        loadSvg(url, fileName, view, folder, color, width, height, false);
    }

    /**
     * Shows an SVG drawn at width x height in the given colour.
     */
    public void loadSvg(final String url, final String fileName, ImageView view, final String folder, final String color, final int width, final int height, final boolean exactSize) {
        final ImageViewTarget target = new ImageViewTarget(view);
        executor.execute(() -> {
            try {
                File file = fetch(url, folder, fileName);
                SVG svg;
                try (InputStream in = new FileInputStream(file)) {
                    svg = SVG.getFromInputStream(in);
                }
                // Without STRETCH the SVG keeps its own aspect ratio inside width x height.
                if (exactSize) {
                    svg.setDocumentPreserveAspectRatio(PreserveAspectRatio.STRETCH);
                }
                svg.setDocumentWidth(px(width));
                svg.setDocumentHeight(px(height));
                // A width or height of 0 makes createBitmap throw. The catch below only logs it,
                // and the view keeps what it showed.
                Bitmap bitmap = Bitmap.createBitmap(px(width), px(height), Bitmap.Config.ARGB_8888);
                svg.renderToCanvas(new Canvas(bitmap));
                mainHandler.post(() -> {
                    // The colour is applied only when the view still exists. parseColor takes
                    // forms such as "#RRGGBB".
                    if (target.setImageBitmap(bitmap) && color != null && !color.isEmpty()) {
                        view.setColorFilter(Color.parseColor(color));
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, url, e);
            }
        });
    }

    public boolean isCached(String fileName, String folder) {
        return cacheFile(folder, fileName).exists();
    }

    /**
     * The cached image, or null when it is not cached.
     */
    public Bitmap getCachedBitmap(String fileName, String folder, int width, int height) {
        // The key has the same shape show and downloadBitmap use, e.g. "images/a.png@100x80". The
        // same file at two sizes is two entries.
        String key = folder + "/" + fileName + "@" + width + "x" + height;
        Bitmap bitmap = ImageCache.get(key);
        if (bitmap == null && isCached(fileName, folder)) {
            bitmap = decode(cacheFile(folder, fileName), width, height, false);
            ImageCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * The cached image, fetched first when it is not cached yet. Runs on the calling thread.
     */
    public Bitmap loadBitmap(String url, String folder, int width, int height) {
        // The cache name is the URL's last path segment without its query, as in fetch.
        Bitmap bitmap = getCachedBitmap(fileName(url), folder, width, height);
        return bitmap != null ? bitmap : downloadBitmap(url, folder, width, height);
    }

    /**
     * Fetches the image again, caches it and returns it; null when it cannot be fetched.
     * Runs on the calling thread.
     */
    public Bitmap downloadBitmap(String url, String folder, int width, int height) {
        if (!downloadImage(url, folder)) {
            return null;
        }
        String name = fileName(url);
        Bitmap bitmap = decode(cacheFile(folder, name), width, height, false);
        // Only the entry for this size is replaced. Entries for other sizes keep the old bitmap.
        ImageCache.put(folder + "/" + name + "@" + width + "x" + height, bitmap);
        return bitmap;
    }

    /**
     * Fetches the image into the cache, replacing a copy that is there. Runs on the calling
     * thread; false when it cannot be fetched.
     */
    public boolean downloadImage(String url, String folder) {
        File file = cacheFile(folder, fileName(url));
        try {
            // Deleted first because fetch returns any file already there without downloading.
            file.delete();
            fetch(url, folder, fileName(url));
            return true;
        } catch (IOException e) {
            Log.e(TAG, url, e);
            return false;
        }
    }

    private void show(final String url, final ImageViewTarget target, final String folder, final String cacheName,
                      final int width, final int height, final boolean exactSize, final int placeholderId) {
        // With no URL nothing is loaded and the placeholder, if any, stays.
        if (url == null || url.isEmpty()) {
            return;
        }
        executor.execute(() -> {
            try {
                String key = folder + "/" + cacheName + "@" + width + "x" + height;
                Bitmap bitmap = ImageCache.get(key);
                if (bitmap == null) {
                    bitmap = decode(fetch(url, folder, cacheName), width, height, exactSize);
                    ImageCache.put(key, bitmap);
                }
                final Bitmap result = bitmap;
                // A file that does not decode leaves the view as it is.
                if (result != null) {
                    mainHandler.post(() -> target.setImageBitmap(result));
                }
            } catch (IOException e) {
                Log.e(TAG, url, e);
            }
        });
    }

    /**
     * The cached file of the image, fetched first when it is not there.
     */
    private File fetch(String url, String folder, String cacheName) throws IOException {
        File file = cacheFile(folder, cacheName);
        if (file.exists()) {
            return file;
        }
        // A bare name is joined to the server setting: "a.png" in folder "images" becomes
        // <paptapUrl>/images/a.png.
        if (!url.startsWith("http")) {
            url = String.format("%s/%s/%s", AppUtils.getSetting("paptapUrl", context), folder, url);
        }
        file.getParentFile().mkdirs();
        // The download goes to a temporary file in the same folder and is renamed at the end. An
        // interrupted download therefore never leaves a partial file that the exists check above
        // would take as cached.
        File partial = File.createTempFile("img", ".part", file.getParentFile());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
            copy(in, out);
        } catch (IOException e) {
            partial.delete();
            throw e;
        } finally {
            connection.disconnect();
        }
        // On failure the partial file is removed, so only complete files ever carry the cache
        // name.
        if (!partial.renameTo(file)) {
            partial.delete();
            throw new IOException("cannot write " + file);
        }
        return file;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private Bitmap decode(File file, int width, int height, boolean exactSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = sampleSize(options, px(width), px(height));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // The size is applied only when both sizes are given. It ignores the aspect ratio.
        if (bitmap != null && exactSize && width > 0 && height > 0) {
            bitmap = Bitmap.createScaledBitmap(bitmap, px(width), px(height), true);
        }
        return bitmap;
    }

    private static int sampleSize(BitmapFactory.Options options, int width, int height) {
        int sampleSize = 1;
        if (width > 0 && height > 0) {
            // Halves while both sides stay at least the target. For example, 4000x3000 into
            // 500x400 px gives 4, decoding 1000x750. The result is never smaller than asked on
            // either side.
            while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    private int px(int dp) {
        // For example, 100 dp at density 2.0 is 200 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    private File cacheFile(String folder, String fileName) {
        return new File(new File(context.getCacheDir(), folder), fileName);
    }

    private static String fileName(String url) {
        // For example, "a/b.png?v=2" gives "b.png". A null URL gives "".
        String path = url == null ? "" : url.split("\\?")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
