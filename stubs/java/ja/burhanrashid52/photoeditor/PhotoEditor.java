// Stand-in for Burhanuddin Rashid's PhotoEditor: applies a filter to the source picture and puts
// texts over it.
package ja.burhanrashid52.photoeditor;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PhotoEditor {

    private final Context context;
    private final PhotoEditorView editorView;
    // opacity of the brush, in percent; this app draws no brush strokes
    private int opacity = 100;

    private PhotoEditor(Builder builder) {
        context = builder.context;
        editorView = builder.editorView;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public void setFilterEffect(PhotoFilter filter) {
        ColorMatrix matrix = new ColorMatrix();
        if (filter == PhotoFilter.BRIGHTNESS) {
            float shift = 51f;
            matrix.set(new float[]{
                    1, 0, 0, 0, shift,
                    0, 1, 0, 0, shift,
                    0, 0, 1, 0, shift,
                    0, 0, 0, 1, 0});
        }
        editorView.getSource().setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    public void addText(String text, int colorCodeTextView) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(colorCodeTextView);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // In this stub each text is a plain view fixed at the centre, while the library's added
        // texts can be dragged, scaled and rotated by touch.
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        editorView.addView(textView, params);
    }

    public static class Builder {
        private final Context context;
        private final PhotoEditorView editorView;

        public Builder(Context context, PhotoEditorView editorView) {
            this.context = context;
            this.editorView = editorView;
        }

        public PhotoEditor build() {
            return new PhotoEditor(this);
        }
    }
}
