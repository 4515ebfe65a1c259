/*
 * Lists the session's modules, except the one whose key is "0", with each row showing the module
 * name and a themed icon, and opens the module that is tapped. onCreateView builds the modules
 * list once from AppState.Session. The adapter and the click handler both index that same list, so
 * a row position maps to the module drawn in that row.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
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

import com.app.model.AppState;
import com.app.model.Module;
import com.app.model.Receipt;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

public class ModMenuFragment extends BaseFragment {

    ArrayList<Receipt> items = new ArrayList<Receipt>();

    public boolean ready = false;
    private ArrayList<Module> modules;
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
        if (getActivity() != null) {
            ((BizActivity) getActivity()).dismissProgress();
        }
        ListView listView = (ListView) rootView.findViewById(R.id.pack_menu_list);
        ready = true;

        // Walks the module map by the index keys "0" to size-1, so it needs an entry for each
        // index; a gap gives a null module and throws. Because key "0" is skipped, positions in
        // this list can differ from the map's index keys.
        modules = new ArrayList<Module>(){{
           for(int i = 0; i< AppState.Session.getModules().size();i++){
               Module module = (Module) AppState.Session.getModuleMap().get(String.valueOf(i));
                String name = module.getModuleName();
               if(!module.getKey().equals("0")) {
                   add(module);
               }
           }
        }};

        imageLoader = new ImageLoader(activity);
        ArrayAdapter<Module> itemsAdapter = new ArrayAdapter<Module>(activity, R.layout.pack_menu_item, android.R.id.text1, modules) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Module json = modules.get(position);


                View v = super.getView(position, convertView, parent);

                TextView text1 = (TextView) v.findViewById(android.R.id.text1);
                text1.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

                    text1.setText(json.getModuleName());
                    ImageView actionIcon = (ImageView) v.findViewById(R.id.actionImage);
                    // The icon name comes from the module key: key "14" gives mod14.svg, fetched
                    // from <themeUrl>/templates/<theme>/mod14.svg and tinted with the text color
                    // at 27 by 27.
                    String img_url=String.format("mod%s.svg",json.getKey());
                    imageLoader.loadSvg(String.format("%s/templates/%s/%s",AppUtils.getSetting("themeUrl", activity), AppState.Session.ColorScheme.getThemeName(),img_url), img_url, actionIcon,"theme/"+AppState.Session.ColorScheme.getThemeName() , AppState.Session.ColorScheme.getTextColor(), 27, 27);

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
                // Uses the filtered modules list rather than the session map, so the position
                // matches the row drawn by getView.
                Module module = modules.get(position);
                openModule(module.getKey(), false, module);
            }
        });
        return mainView;
    }


    @Override
    public void onResume() {
        // The backdrop theme is applied before super.onResume runs.
        setBackdropTheme(false);
        super.onResume();
    }

}
