/*
 * Lists a business's social posts. onCreateView asks the user API's getLevel action for the
 * module's level, and getJSON reads the reply under request code 1 into posts as one string map
 * per row. showPosts binds those maps to the list, showing each map's "name" and "message". A tap
 * passes the whole tapped map, with the module's ids, to BizActivity.openScreen as a Social_Info
 * screen.
 */
package com.jaltaTix;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.app.model.AppState;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The business's social posts, read from the module's level (getLevel); tapping a post opens it
 * (Social_Info) with its fields as "post_data".
 */
public class SocialFragment extends BaseFragment {

    /**
     * Holds one map per row of the last reply, keyed by the row's JSON keys. getJSON clears and
     * refills it, and a tapped row is read from it by position.
     */
    ArrayList<HashMap<String, String>> posts = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.social_fragment, container, false);
        activity = (Activity) rootView.getContext();
        readArguments();
        setHeaderText(modName);

        // Offline, only a toast is shown: no request is sent and the list is never built.
        if (AppUtils.isNetworkAvailable(activity)) {
            ((BizActivity) activity).showProgress("");
            // Request code 1 is the code getJSON checks before it reads the reply.
            new HttpRequestTask(1, this, activity).execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=%s&level_no=%s&parent=%s",
                    AppUtils.getSetting("paptapUrl", activity), AppState.Session.appSettings.getBizId(), modId, levelNo, parentId), AppState.Session.appSettings.getBizId());
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }
        return rootView;
    }

    private void showPosts() {
        ListView list = (ListView) rootView.findViewById(R.id.postList);
        list.setAdapter(new SimpleAdapter(activity, posts, R.layout.social_post_row, new String[]{"name", "message"}, new int[]{R.id.postName, R.id.postMessage}));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle b = new Bundle();
                b.putString("biz_id", bizId);
                b.putString("biz_num_mod", bizNumMod);
                b.putString("modID", modId);
                b.putString("biz_mod_mod_name", modName);
                b.putString("ms_view_type", "Social_Info");
                b.putString("fromMenu", "0");
                // posts backs the adapter, so position indexes the same map shown in the row. The
                // map carries every key of the row, not just the two shown.
                b.putSerializable("post_data", posts.get(position));
                ((BizActivity) getActivity()).openScreen(b);
            }
        });
    }

    @Override
    public void getJSON(int code, String json) {
        super.getJSON(code, json);
        // A reply with another code, or one that arrives after the fragment has left its activity,
        // is ignored.
        if (code == 1 && getActivity() != null) {
            try {
                JSONArray rows = new JSONObject(json).getJSONArray("rows");
                posts.clear();
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    HashMap<String, String> post = new HashMap<>();
                    for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                        String key = keys.next();
                        // Every value is stored as text, so a row {"name":"A","id":5} becomes
                        // {name=A, id=5}, with "5" a string.
                        post.put(key, row.getString(key));
                    }
                    posts.add(post);
                }
            } catch (JSONException e) {
                // A malformed reply leaves posts with the rows read before the failure, or none if
                // "rows" was missing, and the list is still shown.
                e.printStackTrace();
            }
            showPosts();
        }
    }
}
