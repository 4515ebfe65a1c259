/*
 * Shows a form for editing one category passed in the fragment arguments, and reports how saving
 * it went. onCreateView inflates the layout before calling the base onCreateView. It then reads
 * the serialized category, sets up the toolbar and scroll listener, clears the activity's
 * dataChanged flag and calls loadForm. The server reply later reaches getJSON, which acts on
 * saveAction: a code of "1" marks data as changed and shows a saved notice, and "-1" shows an
 * error toast.
 */
package com.lormeDex;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.global.ScrollViewListener;
import com.paptap.pt390037.R;

import org.json.JSONException;
import org.json.JSONObject;

import devTools.AppUtils;
import ui.objects.ScrollViewExt;

public class CategoryFormFragment extends BaseFragment implements View.OnClickListener, ScrollViewListener {

    com.app.model.MenuItem2 category;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.admin_preview_form_fragment, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        Bundle bundle =  this.getArguments();
        // The arguments must hold a "category_data" entry; if getArguments returns null, this line
        // throws.
        category = (com.app.model.MenuItem2) bundle.getSerializable("category_data");

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(bundle.getString("title"));
        setupToolbar();
        ((MyApp) getActivity()).addMenuItem.setVisible(false);
        ((ScrollViewExt)rootView.findViewById(R.id.mainScroll)).setScrollViewListener(this);
        ((MyApp) getActivity()).dataChanged = false;

        loadForm("editCategory", "editCategory", true, category);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp)getActivity()).restoreToolbar();
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
        Log.i("Scroll view: ", String.format("%s, %s, %s, %s", x, y, oldx, oldy));
        // Only an offset of exactly 0 counts as the top; any other y, even 1, counts as scrolled
        // away.
        if(y==0){
            onScrolledToTop();
        }else{
            onScrolledAway();
        }
    }

    @Override
    public void getJSON(int tag, String output) {
        super.getJSON(tag, output);
        try {
            JSONObject result = new JSONObject(output);
            // Only the "editCategory" action is handled. Replies for other actions are parsed but
            // ignored, and codes other than "1" and "-1" show nothing.
            switch (saveAction) {
                case "editCategory":
                    if (result.getString("code").equals("1")) {
                        ((MyApp) getActivity()).dataChanged = true;
                        ((MyApp) getActivity()).hideProgressDialog();
                        AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved));
                    }else if (result.getString("code").equals("-1")) {
                        // A "-1" message is a string resource name; an unknown name is
                        // shown as it is.
                        int resId = getActivity().getResources().getIdentifier(result.getString("message"), "string", getActivity().getPackageName());
                        AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), resId != 0 ? getResources().getString(resId) : result.getString("message"), "error", false);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

}
