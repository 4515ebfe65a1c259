/*
 * Shows the edit form for a single module passed in as JSON under element_data, and keeps the
 * app's cached module in step after a successful save. onCreateView decodes the module, builds its
 * form with loadForm and loads the module icon. The restore button reloads the stock icon and
 * writes its URL into form row 2. onClick sets row 4 from row 2 before the base click handling
 * runs, and getJSON copies the saved values into the module held by app settings.
 */
package com.lormeDex;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.model.Module;
import com.app.model.RowModel;
import com.biz.BizStatusChecker;
import com.global.ScrollViewListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.ScrollViewExt;

public class ModuleDetailsPreviewFragment extends BaseFragment  implements View.OnClickListener, ScrollViewListener{
    static int requestId = 3;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle bundle) {
        rootView = inflater.inflate(R.layout.admin_preview_form_fragment, container, false);
        super.onCreateView(inflater,container, bundle);
        Bundle args = getArguments();
        // The arguments must hold element_data, or the decoding and the title call below fail;
        // module is an inherited field that is also passed to loadForm.
        module = new Gson().fromJson(args.getString("element_data"),new TypeToken<Module>(){}.getType());
        ((MyApp)getActivity()).configureToolbar(false,true);
        ((MyApp)getActivity()).setTitle(module.getModuleName());
        ((MyApp)getActivity()).showAdminMenu();
        setupToolbar();
        ScrollViewExt scrollViewExt = (ScrollViewExt) rootView.findViewById(R.id.mainScroll);
        scrollViewExt.setScrollViewListener(this);
        loadForm("moduleDetails","setModuleDetails",true,module);

        // Looked up by tag, so the form built by loadForm must contain a view tagged mod_icon.
        final ImageView modIcon = (ImageView)rootView.findViewWithTag("mod_icon");


        // Only an icon path containing "mod" gets the stock image from storage; other paths keep
        // what the form shows. For key 12 the URL is <storageUrl>/images/mobile_modules/mod12.png.
        if(module.getIconPath().contains("mod")) {
            Picasso.with(getContext()).load(String.format("%s/images/mobile_modules/mod%s.png", AppUtils.getSetting("storageUrl", getContext()), module.getKey())).into(modIcon);

        }
        ImageView restoreImg = (ImageView)rootView.findViewById(R.id.restoreImage);
        restoreImg.setVisibility(View.VISIBLE);
        restoreImg.setOnClickListener(new View.OnClickListener() {
            @SuppressWarnings("ConstantConditions")
   @Override
            public void onClick(View v) {
                Picasso.with(getContext()).load(String.format("%s/images/mobile_modules/mod%s.png", AppUtils.getSetting("storageUrl", getContext()), module.getKey())).into(modIcon);

                // Writing the stock URL into row 2 of the shared rows means the next onClick finds
                // "mod" in it and sets row 4 to "1".
                BizStatusChecker.rows.get(2).setExtra(String.format("%s/images/mobile_modules/mod%s.png", AppUtils.getSetting("storageUrl", getContext()), module.getKey()));
            }
        });

        return rootView;
    }


    @Override
    public void onDetach() {
        super.onDetach();

        ((MyApp)getActivity()).restoreToolbar();
        ((MyApp)getActivity()).hideAdminMenu();
    }


    @SuppressWarnings("ConstantConditions")
   @Override
    public void onClick(View v)
    {

        // Row 4 is set before super.onClick runs: "1" when row 2 holds a path containing "mod",
        // such as a restored stock icon URL, and "0" otherwise.
        if(BizStatusChecker.rows.get(2).getExtra().contains("mod")) {
            BizStatusChecker.rows.get(4).setExtra("1");
        }
        else {
            BizStatusChecker.rows.get(4).setExtra("0");
        }

        super.onClick(v);
    }

    @SuppressWarnings("ConstantConditions")
   @Override
    public void getJSON(int requestId, String json)
    {
        // The base class handles the reply first; the module cache is updated only for
        // saveRequestId and only while the fragment is attached.
        super.getJSON(requestId,json);
        if(requestId == saveRequestId && getActivity() != null) {
            try {
                JSONObject jobj = new JSONObject(json);
                // A code of "1" marks a successful save, and only then is the module in app
                // settings changed. The settings-saved callback and the snackbar below run for
                // every save reply.
                if(jobj.getString("code").equals("1")) {
                    Module modifiedModule = ((MyApp) getActivity()).appSettings.findModule(module.getKey());
                    // Each row's label picks what to copy. A mod_name row sets the name, the
                    // mobile name and the icon path, while a mod_mobile_name row sets the last
                    // two. The icon path always comes from mod_pic in the reply, not from the row.
                    for (RowModel row : BizStatusChecker.rows) {
                        switch (row.getLabel()) {
                            // each case falls through to the ones below it
                            case "mod_name":
                                modifiedModule.setModuleName(row.getExtra());
                            case "mod_mobile_name":
                                modifiedModule.setMobileName(row.getExtra());
                            case "mod_icon":
                                modifiedModule.setIconPath(jobj.getString("mod_pic"));
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            ((MyApp)getActivity()).onSettingsSaved();

            AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved),R.color.white, Color.BLUE);
        }
    }


    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y,
                                int oldX, int oldY) {
        Log.i("Scroll view: ", String.format("%s, %s, %s, %s", x, y, oldX, oldY));
        if(y == 0) {
            onScrolledToTop();
        }
        else {
            onScrolledAway();
        }
    }
}
