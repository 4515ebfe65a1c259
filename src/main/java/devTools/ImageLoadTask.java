package devTools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Loads a bitmap from a URL, or from a URL found inside a JSON reply, and sets it on the view when
 * done.
 */
public class ImageLoadTask extends AsyncTask {
    boolean isJsonUrl;
    ImageView imageView;
    int cornerRadius = 0;
    public ImageLoadTask(ImageView imageView, boolean isJsonUrl, int cornerRadius){
        this.imageView = imageView;
        this.isJsonUrl = isJsonUrl;
        this.cornerRadius = cornerRadius;
    }

    @Override
    protected Object doInBackground(Object[] urls) {
        return downloadBitmap((String[]) urls);
    }

    @Override
    protected void onPostExecute(Object o) {
        showBitmap((Bitmap) o);
    }


    protected Bitmap downloadBitmap(String... urls){
        String imageUrl = urls[0];
        Bitmap imageResult = null;
        try{
            if (isJsonUrl){
                // The URL returns JSON that holds the real image URL
                URL _imageUrl = new URL(imageUrl);
                URLConnection urlConnection = _imageUrl.openConnection();
                InputStream _inputStream = urlConnection.getInputStream();

                String urlJSON = AppUtils.readStream(_inputStream);
                JSONObject resultJSON = new JSONObject(urlJSON);
                // The JSON reply must hold a "data" object with a "url" string; a missing key
                // throws and leaves the result null.
                imageUrl = resultJSON.getJSONObject("data").getString("url");
            }

            URL url = new URL(imageUrl);
            InputStream inputStream = url.openStream();

            imageResult = BitmapFactory.decodeStream(inputStream);
        }
        catch (Exception ex) {
            // Log.e needs a non-null message, so a missing one is logged as the text "null".
            Log.e("Error", String.valueOf(ex.getMessage()));
            ex.printStackTrace();
        }

        // Rounding is skipped when the download failed, so a null bitmap is returned as it is.
        if (cornerRadius != 0 && imageResult != null) return AppUtils.roundCorners(imageResult, cornerRadius);

        return imageResult;
    }

    protected void showBitmap(Bitmap bitmap){
        imageView.setImageBitmap(bitmap);
    }
}
