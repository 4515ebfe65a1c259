/*
 * Spinner adapter backed by a JSONArray of objects. Each row shows the object's textKey string,
 * with escaped quotes restored, in a font from assets. The row's text color depends on whether its
 * flagKey value is "0", and that value is stored as the row layout's tag. JSON errors are logged;
 * getItem then returns null, or the row keeps its earlier text and color.
 */
package devTools;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.paptap.pt390037.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinnerJsonAdapter extends BaseAdapter implements SpinnerAdapter {
    private JSONArray items;
    private Context context;
    private Typeface typeface;
    private String flagKey;
    private String textKey;

    public SpinnerJsonAdapter(Context context, JSONArray objects, String flagKey, String textKey) {
        this.items = objects;
        this.context = context;
        // Loaded once per adapter rather than for every row.
        typeface = Typeface.createFromAsset(this.context.getAssets(), "fonts/avantgargotitctregular.ttf");
        this.flagKey = flagKey;
        this.textKey = textKey;
    }

    @Override
    public int getCount() {
        return items.length();
    }

    @Override
    public Object getItem(int position) {
        JSONObject jo = null;
        try {
            jo = items.getJSONObject(position);
        } catch (JSONException e) {
            Log.e("error", e.getMessage());
        }
        return jo;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the array order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is refilled below; only a missing one is inflated.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.custom_spinner_item_text, parent, false);
        }

        TextView tv = (TextView) convertView.findViewById(R.id.text1);
        tv.setTypeface(typeface);
        LinearLayout spLayout = (LinearLayout) convertView.findViewById(R.id.spinnerElement);

        try {
            // The regexes match a backslash before a quote, so It\'s shows as It's and \" shows as
            // ".
            tv.setText(items.getJSONObject(position).getString(textKey).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
            // A flag of "0" gives subMenuGray; any other value gives paptapGray. A missing key
            // throws JSONException, which is caught and logged.
            if (items.getJSONObject(position).getString(flagKey).equals("0")) {
                tv.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.subMenuGray));
            } else {
                tv.setTextColor(android.support.v4.content.ContextCompat.getColor(context, R.color.paptapGray));
            }
            spLayout.setTag(items.getJSONObject(position).getString(flagKey));
        } catch (JSONException e) {
            Log.e("error", e.getMessage());
        }
        return convertView;
    }
}
