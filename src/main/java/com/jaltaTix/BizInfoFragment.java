/*
 * Shows one information page. onCreateView reads the module arguments and, when a network is
 * available, asks user_api.php (action getLevel) for this business, module, level and parent;
 * without a network only an error toast appears and the page stays blank. The reply comes back
 * through getJSON under request code 1, and the first parsed row goes to showInfo. showInfo takes
 * the heading from getPhone, the image address from getEmail and the HTML body from getMobile.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.ProfileData;
import com.biz.BizLoader;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;
import devTools.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An information page: the first item of the module's level (getLevel), shown as its image, its
 * heading and its text.
 */
public class BizInfoFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.biz_info_fragment, container, false);
        activity = (Activity) rootView.getContext();
        imageLoader = new ImageLoader(activity);
        // Runs before the header and the URL are built, since both read modName, modId, levelNo
        // and parentId.
        readArguments();
        setHeaderText(modName);

        if (AppUtils.isNetworkAvailable(activity)) {
            ((BizActivity) activity).showProgress("");
            // Request code 1 is what getJSON checks for. For example, with paptapUrl U, business
            // 5, module 12, level 1 and parent 0, the URL is
            // U/api/user_api.php?action=getLevel&bizid=5&mod_id=12&level_no=1&parent=0.
            new HttpRequestTask(1, this, activity).execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=%s&level_no=%s&parent=%s",
                    AppUtils.getSetting("paptapUrl", activity), AppState.Session.appSettings.getBizId(), modId, levelNo, parentId), AppState.Session.appSettings.getBizId());
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }
        return rootView;
    }

    private void showInfo(ProfileData info) {
        TextView header = (TextView) rootView.findViewById(R.id.infoHeader);
        header.setText(info.getPhone());
        header.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        // An image is loaded only when an address is present; otherwise infoImage keeps whatever
        // the layout gives it.
        if (!AppUtils.isNullOrEmpty(info.getEmail())) {
            imageLoader.loadImage(info.getEmail(), activity, (ImageView) rootView.findViewById(R.id.infoImage));
        }
        WebView text = (WebView) rootView.findViewById(R.id.infoText);
        // A transparent background lets the fragment's own background show behind the HTML text.
        text.setBackgroundColor(Color.TRANSPARENT);
        text.loadDataWithBaseURL(null, info.getMobile(), "text/html", "UTF-8", null);
    }

    @Override
    public void getJSON(int code, String json) {
        super.getJSON(code, json);
        // The null check drops replies that arrive after the fragment has left its activity,
        // because the views would no longer be usable.
        if (code == 1 && getActivity() != null) {
            try {
                ArrayList<ProfileData> rows = BizLoader.parseModules(new JSONObject(json).getJSONArray("rows"));
                // Only the first row is used; an empty rows array, or a JSON error caught below,
                // leaves the page without content.
                if (rows.size() > 0) showInfo(rows.get(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
