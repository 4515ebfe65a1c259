/*
 * Lets the user pick one sub-category from a searchable list and move on to the next setup screen.
 * Shortly after the view is built, a delayed fade-in reveals the question area. When that
 * animation ends, the search box appears and the list is either filtered from cached subCategories
 * or fetched over HTTP, with the reply arriving in getJSON. filterCategories rebuilds the row
 * views for a lowercase search term and resets the selection, while each row's click stores its
 * key in selectedCategoryId and highlights that row. The save button proceeds only when
 * selectedCategoryId is non-empty, and the host activity is cast to AdminPreview there and after
 * each filter.
 */
package com.lormeDex;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.LabelPair;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategorySelectFragment extends BaseFragment implements View.OnClickListener, HttpRequestTask.JsonCallback {
    LinearLayout categoryContainer;
    /**
     * Sub-categories from the server; null until the first reply, after which an animation end
     * reuses them instead of requesting again.
     */
    ArrayList<LabelPair> subCategories;

    EditText searchBox;
    RelativeLayout searchWrapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater and container are kept because filterCategories inflates rows with them
        // later.
        this.inflater = inflater;
        this.container = container;

        rootView = inflater.inflate(R.layout.admin_preview_category_fragment, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        rootView.findViewById(R.id.adminBackArrow).setOnClickListener(this);
        rootView.findViewById(R.id.btn_save_form).setOnClickListener(this);

        rootView.findViewById(R.id.btn_save_form).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.adminBlueDark));
        AppUtils.tintImage(((ImageView) rootView.findViewById(R.id.adminBackArrow)), ContextCompat.getColor(getActivity(), R.color.adminBlueDark));

        searchBox = (EditText) rootView.findViewById(R.id.searchCategory);
        searchWrapper = (RelativeLayout) rootView.findViewById(R.id.searchTextWrapper);

        // Starts with no selection, which the save button treats as nothing chosen.
        selectedCategoryId = "";


        AppUtils.tintImage(((ImageView) rootView.findViewById(R.id.crumb1)), ContextCompat.getColor(getContext(), R.color.market_light_gray_color));

        AppUtils.tintImage(((ImageView) rootView.findViewById(R.id.crumb2)), ContextCompat.getColor(getContext(), R.color.adminBlueDark));

        AppUtils.tintImage(((ImageView) rootView.findViewById(R.id.searchIcon)), ContextCompat.getColor(getContext(), R.color.adminBlueDark));

        searchBox.getBackground().setColorFilter(ContextCompat.getColor(getContext(), R.color.adminBlueDark), PorterDuff.Mode.SRC_IN);

        categoryContainer = (LinearLayout) rootView.findViewById(R.id.containerView);

        final Animation animationFadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        Handler handler = new Handler();
        // The question view appears 400 ms after creation; its fade-in listener, attached just
        // below, is in place well before the runnable starts the animation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rootView.findViewById(R.id.whatTypeCategory).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.whatTypeCategory).startAnimation(animationFadeIn);
            }
        }, 400);

        animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Loading a new Animation here means starting it does not re-enter this listener,
                // which is attached only to animationFadeIn.
                Animation animation1 = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
                searchWrapper.setVisibility(View.VISIBLE);
                searchWrapper.startAnimation(animation1);

                // Cached data is filtered with an empty term, showing every row; otherwise a
                // request is made only when the network is available, and an error toast is shown
                // when it is not.
                if (subCategories != null)
                    filterCategories("");
                else
                if (AppUtils.isNetworkAvailable(getContext())) {

                    new HttpRequestTask(subCategoryRequestCode, CategorySelectFragment.this, getContext()).execute(
                            new String[]{String.format("%s/api/get_subs.php?1=1", AppUtils.getSetting("paptapUrl", getContext())), null});

                } else {
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                }

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        Picasso.
                with(getContext()).
                load("file:///android_asset/graphics/admin_icon.png")
                .into(((ImageView) rootView.findViewById(R.id.adminIcon)));

        ((TextView) rootView.findViewById(R.id.bobileText)).setTypeface(titleTypeface);


        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The term is lowercased here because filterCategories compares it against
                // lowercased names without lowering it itself.
                filterCategories(s.toString().toLowerCase());
            }
        });

        // Pan mode keeps the layout size while the keyboard is open; onDetach and the save path
        // switch back to resize with the keyboard hidden.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        return rootView;
    }

    /**
     * Rebuilds every row on each call, so any previous selection is dropped and selectedCategoryId
     * is cleared, even when the same rows come back.
     */
    private void filterCategories(String term) {
        categoryContainer.removeAllViews();
        selectedCategoryId = "";

        if (subCategories != null) {
            for (int i = 0; i < subCategories.size(); i++) {

                LabelPair category = subCategories.get(i);

                // A name matches when it contains the term after lowercasing, e.g. term "piz"
                // matches "Pizza Shop" via "pizza shop"; an empty term matches all rows.
                if (term.isEmpty() || (!term.isEmpty() && category.getValue().toLowerCase().contains(term))) {
                    View categoryView = inflater.inflate(R.layout.admin_preview_category_element, container, false);
                    // The LabelPair is stored as the tag so the click handler can read its key
                    // from the clicked view.
                    categoryView.setTag(category);
                    ((TextView) categoryView.findViewById(R.id.categoryNameText)).setText(category.getValue());

                    categoryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The key is stored before clearSelection resets all rows, and then
                            // only this row is painted as selected.
                            selectedCategoryId = ((LabelPair) v.getTag()).getKey();

                            clearSelection();

                            v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.adminBlueDark));

                            ((TextView) v.findViewById(R.id.categoryNameText)).setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                        }
                    });

                    categoryContainer.addView(categoryView);
                }
            }
        }

        // The noCategory message shows whenever the filter leaves no rows, which includes an empty
        // or failed load.
        if (categoryContainer.getChildCount() == 0)
            rootView.findViewById(R.id.noCategory).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.noCategory).setVisibility(View.GONE);


        // The host is asked to update after each rebuild; any exception from the cast or the call
        // is ignored.
        try {
            ((AdminPreview) getActivity()).updateViews();
        } catch (Exception e) {

        }
    }

    /**
     * Resets every row to a transparent background and black text; errors are ignored.
     */
    private void clearSelection() {
        try {
            for (int i = 0; i < categoryContainer.getChildCount(); i++) {
                categoryContainer.getChildAt(i).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.transparent));
                ((TextView) categoryContainer.getChildAt(i).findViewById(R.id.categoryNameText)).setTextColor(ContextCompat.getColor(getContext(), R.color.adminBlack));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDetach() {

        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        super.onDetach();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.adminBackArrow) {
            getActivity().getSupportFragmentManager().popBackStack();
        }

        if (v.getId() == R.id.btn_save_form) {
            // saveRequested is set before validation, so it is true even when the empty-selection
            // toast is shown.
            saveRequested = true;
            if (selectedCategoryId.isEmpty())
                AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_165), "error");
            else {
                // The keyboard is hidden and the input mode restored before SelectorFragment is
                // shown with four slide animations.
                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                AppUtils.hideKeyboard(getActivity().getSystemService("input_method"), rootView.getWindowToken());

                AppUtils.trackEvent("business_type_next", "N/A", "User", "Click");

                ((AdminPreview) getActivity()).showFragmentWithAnimations("SelectorFragment", true, R.anim.slide_in_left_animation, R.anim.slide_out_right_animation, R.anim.slide_in_right_animation, R.anim.slide_out_left_animation);

            }
        }

        super.onClick(v);
    }

    @Override
    public void getJSON(int requestCode, String json) {
        if(requestCode==subCategoryRequestCode)
        {
            ArrayList<LabelPair> subCats = new ArrayList<LabelPair>();

            // An empty body, "0" or "Not Found" (the last two compared case-insensitively) yields
            // an empty list without parsing.
            if (!json.equals("") && !json.equalsIgnoreCase("0") && !json.equalsIgnoreCase("Not Found")) {
                try {
                    JSONObject objCategory = new JSONObject(json);
                    JSONArray items = objCategory.getJSONArray("rows");

                    // Each row maps sub_cat_id to the key and sub_cat_name to the shown value; an
                    // error stops the loop but keeps the rows already added.
                    for (int i = 0; i < items.length(); i++) {

                        JSONObject objItem = items.getJSONObject(i);

                        LabelPair category = new LabelPair();
                        category.setKey(objItem.getString("sub_cat_id"));
                        category.setValue(objItem.getString("sub_cat_name"));

                        subCats.add(category);
                    }
                } catch (Exception e) {

                }
            }

            // The list is assigned even when empty, so later animation ends filter it rather than
            // request again.
            subCategories = subCats;

            filterCategories("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.restoreLayout(rootView);
    }

    @Override
    public void onPause() {
        super.onPause();
        AppUtils.pauseView(rootView);
    }
}
