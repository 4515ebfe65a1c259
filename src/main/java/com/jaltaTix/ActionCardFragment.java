/*
 * Shows a swipeable pager of cards and one action button that opens whatever the selected item
 * points to. onCreateView checks connectivity, reads arguments and calls loadData. loadData either
 * starts request 607, whose reply getJSON parses, or reads the session cache. Both paths fill
 * items (module 46 rows) and selectedItem (the first module 48 row) before populateViews builds
 * the pager and styles the button. Later taps on the button reach onClick, which routes on
 * selectedItem's sort label.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.DealPagerAdapter;
import com.app.model.AppState;
import com.app.model.ProfileData;
import com.biz.BizLoader;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;
import devTools.RoundRectOutlineProvider;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionCardFragment extends BaseFragment implements View.OnClickListener, DealPagerAdapter.OnItemClickListener, HttpRequestTask.JsonCallback {
    ViewGroup container;
    int position = 0;
    ViewPager pager;
    DealPagerAdapter adapter;
    ArrayList<ProfileData> items;
    /**
     * The first module 48 row, or null when there is none. It drives the button label and icon in
     * populateViews and the routing in onClick.
     */
    ProfileData selectedItem;
    boolean clicked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_layout114, container, false);
        this.container = container;
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);

        setBackdropTheme(false);
        // A result of 0 counts as offline: the screen is closed at once and no data is loaded.
        if (checkConnectivity() != 0) {
            // readArguments runs before loadData, whose offline branch reads modId, levelNo and
            // parentId.
            readArguments();
            loadData();
        } else {
            if (getActivity() != null)
                ((BizActivity) getActivity()).navigateBack(true);
        }

        return rootView;

    }

    private void loadData() {
        // onCreateView first sets the backdrop off, and this call switches it to the session
        // setting.
        setBackdropTheme(AppState.Session.isBackdropEnabled());

        if (AppUtils.isNetworkAvailable(getContext())) {
            // A null list means nothing has been fetched yet. Once items is held, a later call
            // rebuilds the views from it without another request.
            if (items == null) {
                // The URL is built from the paptapUrl setting and the business id, which is also
                // passed as a second argument. The reply returns to getJSON with task code 607.
                new HttpRequestTask(607, this, getContext()).execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0", AppUtils.getSetting("paptapUrl", getContext()), AppState.Session.appSettings.getBizId()), AppState.Session.appSettings.getBizId());
            } else {
                populateViews();
            }

        } else {
            // The cache lookup uses module 46 here, the same module getJSON parses from an online
            // reply, so the pager gets the same kind of rows either way.
            items = AppState.Session.getCachedItems(modId, levelNo, parentId, 46);
            // With no module 48 item cached, no item is selected.
            ArrayList<ProfileData> module48 = AppState.Session.getCachedItems(modId, levelNo, parentId, 48);
            selectedItem = module48.isEmpty() ? null : module48.get(0);
            populateViews();
        }

    }

    private void populateViews() {
        // The network reply can arrive after the fragment is detached, and everything below needs
        // the activity.
        if (getActivity() == null)
            return;

        pager = (ViewPager) rootView.findViewById(R.id.pager);
        // When layoutType is "1", no touch listener is added and the parent may still take the
        // swipes.
        if (!((BizActivity) getActivity()).layoutType.equals("1")) {
            // keep the parent from intercepting the pager's swipes
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning false lets the pager go on handling the event itself.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }
        pager.setPageMargin(0);
        // This fragment is the card click listener, but onItemClick is empty, so card taps do
        // nothing here.
        adapter = new DealPagerAdapter(getActivity(), items, R.layout.main_layout_114, this);
        adapter.viewMode = 114;
        pager.setAdapter(adapter);
        pager.setClipChildren(false);

        TextView actionButtonText = (TextView) rootView.findViewById(R.id.actionButtonText);
        RelativeLayout actionButton = (RelativeLayout) rootView.findViewById(R.id.actionButton);
        ImageView actionButtonIcon = (ImageView) rootView.findViewById(R.id.actionButtonIcon);
        ImageView actionButtonBack = (ImageView) rootView.findViewById(R.id.actionButtonBack);
        actionButton.setOnClickListener(this);
        // Color.parseColor throws IllegalArgumentException if the scheme's color string cannot be
        // parsed.
        actionButtonText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getButtonTextColor()));
        actionButton.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
        // The button label is only set when an item is present.
        if (selectedItem != null)
            actionButtonText.setText(selectedItem.getAddress());

        // setOutlineProvider, setClipToOutline and setElevation exist only from API 21, so older
        // devices keep a flat, square button.
        if (Build.VERSION.SDK_INT >= 21) {
            actionButton.setOutlineProvider(new RoundRectOutlineProvider(3, .5f, 2, 2, 2));
            actionButton.setClipToOutline(true);
            actionButton.setElevation(AppUtils.dpToPx(5));
        }

        if (selectedItem != null) {
            int mod = 0;

            // module icon: fixed ids for product and service, otherwise the item's own module
            switch (selectedItem.getSortLabel()) {
                case "product":
                    mod = 9;
                    break;
                case "service":
                    mod = 17;
                    break;
                default:
                    mod = selectedItem.getPageIndex();
                    break;
            }
            imageLoader = new ImageLoader(getActivity());
            String theme = AppState.Session.ColorScheme.getThemeId();
            // The icon is drawn at 100 by 100 in the button text color, so it matches the label.
            imageLoader.loadSvg(String.format("%s/templates/%s/mod%s.svg", AppUtils.getSetting("themeUrl", activity), theme, mod), String.format("mod%s.svg", mod), actionButtonIcon, String.format("theme/%s", theme), AppState.Session.ColorScheme.getButtonTextColor(), 100, 100, true);
            AppUtils.tintImage(actionButtonBack, Color.parseColor(AppState.Session.ColorScheme.getButtonTextColor()));
        }

        // Both the online and offline paths end here, so the progress shown while loading is
        // dismissed.
        if (getActivity() != null)
            ((BizActivity) getActivity()).dismissProgress();
    }

    @Override
    public void getJSON(int taskCode, String jsonResponse) {
        // Other task codes are ignored.
        if (taskCode == 607) {
            try {
                JSONObject json = new JSONObject(jsonResponse);
                // When the fragment is detached, the reply is dropped and items keeps its previous
                // value.
                if (getActivity() != null) {
                    items = BizLoader.parseModules(json.getJSONArray("rows"), false, 46);
                    // The same rows are parsed twice, once filtered to module 46 for the pager and
                    // once to module 48 for the button.
                    ArrayList<ProfileData> module48 = BizLoader.parseModules(json.getJSONArray("rows"), false, 48);
                    selectedItem = module48.isEmpty() ? null : module48.get(0);
                    if (selectedItem != null) {
                        // The extra_data values are stored in city, email and zip, and onClick's
                        // service case sends them as emp_name, emp_pic and meet_name. If a key is
                        // missing, the JSONException skips the rest, but items and selectedItem
                        // are already set, so populateViews still runs.
                        JSONObject extraData = json.getJSONObject("extra_data");
                        selectedItem.setCity(extraData.getString("be_name"));
                        selectedItem.setEmail(extraData.getString("be_pic"));
                        selectedItem.setZip(extraData.getString("bmt_name"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // After a JSONException with no items held, only the progress is dismissed.
            if (items != null)
                populateViews();
            else if (getActivity() != null)
                ((BizActivity) getActivity()).dismissProgress();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Card taps are ignored; only the action button navigates.
     */
    @Override
    public void onItemClick(ProfileData item, int subItemId) {

    }


    @Override
    public void onClick(View v) {

        // With no selected item, taps on the button are ignored.
        if (v.getId() == R.id.actionButton && selectedItem != null) {
            switch (selectedItem.getSortLabel()) {
                case "product":
                    // Before opening module 9, the inherited navigation fields are set from the
                    // item. For example, X2 = 2 gives levelNo "3", one level below the item.
                    modName = selectedItem.getPhone();
                    parentId = String.format("%s", selectedItem.getPageIndex());
                    levelNo = String.valueOf(selectedItem.getX2() + 1);
                    viewType = selectedItem.getBanner();
                    AppState.Session.setSelectedItem(selectedItem);
                    handleModuleClick("9");
                    break;

                case "service":
                    // Builds the arguments for the class meeting screen of module 17. emp_id comes
                    // from the page count and meet_id from the page index.
                    if (AppUtils.isNetworkAvailable(getContext())) {
                        Bundle data = new Bundle();
                        data.putString("Label", selectedItem.getPhone());
                        data.putString("Layout", "class");
                        data.putString("ms_view_type", "Class_Set_Meeting");

                        data.putString("modID", "17");
                        data.putString("biz_id", AppState.Session.appSettings.getBizId());
                        data.putString("biz_num_mod", "0");
                        data.putString("biz_mod_mod_name", "");

                        data.putString("emp_id", String.valueOf(selectedItem.getPageCount()));
                        data.putString("meet_id", String.valueOf(selectedItem.getPageIndex()));
                        data.putString("selected_dates", "");

                        data.putString("emp_name",selectedItem.getCity());
                        data.putString("meet_name",selectedItem.getZip());
                        data.putString("emp_pic",selectedItem.getEmail());
                        if (getActivity() != null)
                            ((BizActivity) getActivity()).openScreen(data);
                    } else {
                        // Offline, the booking screen is not opened and an error toast is shown
                        // instead.
                        AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
                    }
                    break;
                default:

                    // Page index 35 or 32 opens through openModule with the page count as
                    // externalId. For example, index 35 with count 12 gives openModule("35",
                    // false, {externalId: "12"}). Any other index goes to handleModuleClick.
                    if (selectedItem.getPageIndex() == 35 || selectedItem.getPageIndex() == 32) {
                        HashMap map = new HashMap();
                        map.put("externalId", "" + selectedItem.getPageCount());
                        openModule("" + selectedItem.getPageIndex(), false, map);
                    } else
                        handleModuleClick(String.valueOf(selectedItem.getPageIndex()));
                    break;

            }
            clicked = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
