/*
 * Shows the feature units loaded for page "3" as a menu with themed icons, plus an underlined
 * privacy policy link. onCreateView loads menuData once and adds its entries as rows in index
 * order. onMenuItemClick looks the tapped entry up again in menuData by position. Depending on its
 * fu_id, it either builds a Module for MenuActionHandler to open, or configures the handler from
 * the fu_* fields and dispatches on fuselector. Because both the rows and menuData use the same
 * index keys, a row position and its menuData key always agree.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import com.app.model.AppState;
import com.app.model.Module;
import com.app.model.Receipt;
import com.biz.BizStatusChecker;
import com.global.MenuActionHandler;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

public class PackMenuFragment extends BaseFragment {

    ArrayList<Receipt> items = new ArrayList<Receipt>();

    public boolean ready = false;
    /**
     * Feature units keyed by the index strings "0", "1", and so on; filled in onCreateView and
     * read again on every click.
     */
    private HashMap<String, Object> menuData;
    private ListView listView;
    private String text = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View mainView = inflater.inflate(R.layout.pack_menu,container, false);
        rootView = mainView;
        activity = (Activity) mainView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);
        readArguments();
        setHeaderText(modName);
        ((BizActivity) getActivity()).dismissProgress();
        listView = (ListView) rootView.findViewById(R.id.pack_menu_list);
        ready = true;
        rootView.findViewById(R.id.privacyPolicyLayout).setOnClickListener(this::onPrivacyClick);
        TextView privacyTextView = (TextView) rootView.findViewById(R.id.privacyPolicyBtn);
        privacyTextView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        privacyTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        // Assumes loadFeatureUnits returns consecutive index keys starting at "0"; a missing key
        // adds a null row, which makes getView throw.
        ArrayList<JSONObject> jsonItems = new ArrayList<JSONObject>() {{
            ArrayList<String> pageNameList = new ArrayList<>();
            pageNameList.add("3");
            menuData = AppState.Session.loadFeatureUnits(pageNameList, activity);
            int size = menuData.size();
            for (int i = 0; i < size; i++) {
                add((JSONObject) menuData.get(String.valueOf(i)));
            }
        }};

        imageLoader = new ImageLoader(activity);
        ArrayAdapter<JSONObject> itemsAdapter = new ArrayAdapter<JSONObject>(activity, R.layout.pack_menu_item, android.R.id.text1, jsonItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject json = jsonItems.get(position);


                // super.getView fills text1 with the JSONObject's toString, which the label below
                // then replaces. If a key is missing, the JSONException is only logged and that
                // raw text stays in the row.
                View v = super.getView(position, convertView, parent);

                TextView text1 = (TextView) v.findViewById(android.R.id.text1);
                text1.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                try {
                    text1.setText(json.getString("fu_label").trim());
                    ImageView actionIcon = (ImageView) v.findViewById(R.id.actionImage);
                    // The icon name is fu_id plus .svg: fu_id "9" loads 9.svg from
                    // <themeUrl>/templates/<theme>/9.svg, tinted with the text color at 27 by 27.
                    String img_url=String.format("%s.svg",json.getString("fu_id"));
                    imageLoader.loadSvg(String.format("%s/templates/%s/%s",AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName(),img_url), img_url, actionIcon,"theme/"+AppState.Session.ColorScheme.getThemeName() , AppState.Session.ColorScheme.getTextColor(), 27, 27);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return v;
            }
        };

        com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter listAnimator = new com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter(itemsAdapter);
        listAnimator.setAbsListView(listView);
        if (listAnimator.getViewAnimator() != null) {
            listAnimator.getViewAnimator().setAnimationDelayMillis(80);
        }
        listView.setAdapter(itemsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PackMenuFragment.this.onMenuItemClick(position);
            }
        });
        return mainView;
    }

    /**
     * Needs the host activity to be a BizActivity; otherwise the cast throws ClassCastException.
     */
    private void onPrivacyClick(View view){
        ((BizActivity)activity).openPrivacyPolicy(view);
    }

    public void onMenuItemClick(int position) {
        // The position is used directly as the menuData key, matching the order in which rows were
        // added in onCreateView.
        JSONObject menuOption = (JSONObject) menuData.get( String.valueOf(position) );
        MenuActionHandler handler = new MenuActionHandler(activity,this);
        try {
            String menuId = menuOption.getString("fu_id");
            // fu_id "10" and "9" build the same key-35 module, "11" builds a key-32 module without
            // a row id, and any other id is handed to MenuActionHandler as an action.
            switch(menuId){
                case "10":
                    Module moduleOrder = new Module();
                    // fu_info must be an integer string: "7" gives sort index and row id 7. A
                    // non-numeric value throws NumberFormatException, and the tap does nothing
                    // beyond the logged stack trace.
                    moduleOrder.setSortIndex(Integer.parseInt(menuOption.getString("fu_info")));
                    moduleOrder.setKey("35");
                    moduleOrder.setModuleName(menuOption.getString("fu_label"));
                    moduleOrder.setEnabledModule(true);
                    moduleOrder.setNote(menuOption.getString("fuselector"));
                    moduleOrder.setRowId(Integer.parseInt(menuOption.getString("fu_info")));
                    handler.openModule(moduleOrder,"0");
                    break;
                case "9":
                    Module module = new Module();
                    module.setSortIndex(Integer.parseInt(menuOption.getString("fu_info")));
                    module.setKey("35");
                    module.setModuleName(menuOption.getString("fu_label"));
                    module.setEnabledModule(true);
                    module.setNote(menuOption.getString("fuselector"));
                    module.setRowId(Integer.parseInt(menuOption.getString("fu_info")));
                    handler.openModule(module,"0");
                    break;
                case "11":
                    Module aptModule = new Module();
                    aptModule.setSortIndex(Integer.parseInt(menuOption.getString("fu_info")));
                    aptModule.setKey("32");
                    aptModule.setModuleName(menuOption.getString("fu_label"));
                    aptModule.setEnabledModule(true);
                    aptModule.setNote(menuOption.getString("fuselector"));
                    handler.openModule(aptModule,"0");
                    break;
                default:
                    // Every field is set on the handler before handleAction runs with fuselector
                    // as the action. The fu_bool values are trimmed, fu_info is passed unchanged
                    // as the share message, and the request comes from
                    // BizStatusChecker.parseEngagement.
                    handler.setModuleName(menuOption.getString("fu_label"));
                    handler.setExtraTag( menuOption.getString("fu_bool1").trim() );
                    handler.setExtraLayout( menuOption.getString("fu_bool2").trim() );
                    handler.setExtraSubtitle( menuOption.getString("fu_bool3").trim() );
                    handler.setExtraValue( menuOption.getString("fu_bool4").trim() );
                    handler.setShareMessage( menuOption.getString("fu_info") );
                    handler.setRequest(BizStatusChecker.parseEngagement(menuOption));
                    handler.handleAction( menuOption.getString("fuselector") );
            }
        } catch (Exception e){
            // A missing key or parse failure ends here, so a malformed entry leaves the screen
            // unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // The backdrop theme is applied before super.onResume runs.
        setBackdropTheme(false);
        super.onResume();
    }

}
