/*
 * Downloads each named font from a fixed storage path on the background thread, turns it into a
 * Typeface and passes the list to a callback. Each name adds one entry, which is null when the
 * name is empty or loading fails, so entries line up with the input names.
 */
package devTools;

import android.graphics.Typeface;

import java.util.ArrayList;

public class FontLoadTask extends FileDownloadTask{
    public interface FontLoadListener {
        void onFontsLoaded(ArrayList<Typeface> fonts);
        void onNoFonts();
    }

    private FontLoadListener callback;
    public FontLoadTask(FontLoadListener callback){
        super();
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadFonts((ArrayList[]) params);
    }

    /**
     * Only the first list in the varargs is used.
     */
    protected ArrayList<Typeface> loadFonts(ArrayList<String>... mediaFiles) {
        ArrayList<String> fileNames = mediaFiles[0];
        ArrayList<Typeface> result = new ArrayList<>();

        try{
            int count = fileNames.size();
            for (int i = 0; i < count; i++){
                String fontName = fileNames.get(i);
                if (!fontName.isEmpty()) {
                    try {
                        String fontLocalPath = downloadFile(String.format("https://storage.googleapis.com/example-bucket/fonts/%s", fontName), fontName, "fonts");
                        result.add(Typeface.createFromFile(fontLocalPath));
                    }
                    catch (Exception ex){
                        result.add(null);
                    }
                }
                else{
                    result.add(null);
                }
            }
        }
        catch (Exception ex){
            // If reading the list itself fails, for example because it is null, the result holds a
            // single null entry, so onFontsLoaded still fires.
            result.add(null);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object typefaces) {
        deliverFonts((ArrayList) typefaces);
    }



    protected void deliverFonts(ArrayList<Typeface> fonts){
        if (callback != null) {
            // Only an empty input list gives size 0: two names that both fail give [null, null],
            // which still goes to onFontsLoaded.
            if (fonts.size() != 0) {
                callback.onFontsLoaded(fonts);
            } else {
                callback.onNoFonts();
            }
        }
    }
}
