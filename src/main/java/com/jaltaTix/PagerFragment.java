/*
 * Shows a horizontal pager of product or service cards with a rounded, themed action button that
 * acts on the card currently shown. onCreateView checks connectivity and then calls loadData.
 * loadData fetches the top-level items with request mode 607, or reads the session cache when
 * offline. getJSON parses the reply and calls populateViews, which configures the pager, adapter
 * and button. onClick then reads items at the pager's current index, so both must be set by then.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

import java.util.ArrayList;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;
import devTools.RoundRectOutlineProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class PagerFragment extends BaseFragment implements View.OnClickListener, DealPagerAdapter.OnItemClickListener, HttpRequestTask.JsonCallback {

    DealPagerAdapter adapter;
    /**
     * Null until a fetch succeeds or the offline cache is read; loadData fetches only while it is
     * null.
     */
    ArrayList<ProfileData> items;
    ViewGroup container;
    int position = 0;
    /**
     * Assigned only in populateViews, and onClick reads its current page, so a click must not come
     * before that.
     */
    ViewPager pager;
    boolean actionPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_layout116, container, false);

        this.container = container;
        activity = (Activity)rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);
        setBackdropTheme(false);

        // A connectivity result of 0 navigates back (when attached); any other value reads the
        // arguments and loads.
        if (checkConnectivity() != 0) {
            readArguments();
            loadData();
        } else {
            if (getActivity() != null) {
                ((BizActivity) getActivity()).navigateBack(true);
            }
        }

        return rootView;
    }

    private void loadData() {

        setHeaderText(AppState.Session.getHeaderText());
        // A list already held is shown again without a new request; otherwise the reply arrives in
        // getJSON.
        if (AppUtils.isNetworkAvailable(getContext())) {
            if (items == null) {
                HttpRequestTask t = new HttpRequestTask(607, this, getContext());
                String url = String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0",
                        AppUtils.getSetting("paptapUrl", getContext()), AppState.Session.appSettings.getBizId());
                t.execute(url, AppState.Session.appSettings.getBizId());
            } else {
                populateViews();
            }
        } else {
            // Offline, the list is read from the session cache keyed by modId, levelNo and
            // parentId.
            items =  AppState.Session.getCachedItems(modId, levelNo, parentId);
            populateViews();
        }
    }

    private void populateViews() {

        int moduleIconId = 0;

        pager = ((ViewPager) rootView.findViewById(R.id.pager));
        // The swipe guard is installed only when the host's layoutType is not "1". The cast also
        // requires an attached BizActivity host at this point.
        if (!((BizActivity) getActivity()).layoutType.equals("1")) {
            // Keep the parent from intercepting the pager's swipes.
            pager.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
        }

        // There is no gap between pages, and turning off child clipping lets the pages draw
        // outside their own bounds.
        pager.setPageMargin(0);
        adapter = new DealPagerAdapter(getActivity(), items, R.layout.main_layout_116, this);
        adapter.viewMode = 116;
        pager.setAdapter(adapter);
        pager.setClipChildren(false);

        TextView tb = (rootView.findViewById(R.id.actionButtonText));
        RelativeLayout ab = (rootView.findViewById(R.id.actionButton));
        ImageView icon = (rootView.findViewById(R.id.actionButtonIcon));
        ImageView back = (rootView.findViewById(R.id.actionButtonBack));

        ab.setOnClickListener(this);
        tb.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        ab.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));

        // From API 21 on, the button gets a clipped rounded outline and 5dp elevation; older
        // versions keep the plain rectangle.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            ab.setOutlineProvider(new RoundRectOutlineProvider(3, 0.5f, 2, 2, 2));
            ab.setClipToOutline(true);
            ab.setElevation(AppUtils.dpToPx(5));
        }

        // The label and icon follow the first item only. product and product_light give icon 9 and
        // the buy-now text, service gives icon 17, and any other label keeps icon 0.
        if (items != null && items.size() > 0) {
            String l = items.get(0).getSortLabel();
            switch (l) {
                case "product_light":
                case "product":
                    moduleIconId = 9;
                    tb.setText(getResources().getString(R.string.buy_now));
                    break;

                case "service":
                    moduleIconId = 17;
                    tb.setText(getResources().getString(R.string.menu_label_152));
                    break;
            }

            imageLoader = new ImageLoader(getActivity());
            String themeId = AppState.Session.ColorScheme.getThemeName();
            // With themeUrl T and theme name blue, a service list requests
            // T/templates/blue/mod17.svg.
            String iconUrl = String.format("%s/templates/%s/mod%s.svg", AppUtils.getSetting("themeUrl", activity), themeId, moduleIconId);

            imageLoader.loadSvg(iconUrl,
                    String.format("mod%s.svg", moduleIconId),
                    icon,
                    String.format("theme/%s", themeId),
                    AppState.Session.ColorScheme.getPrimaryColor(), 100, 100, true);

            AppUtils.tintImage(back, Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        }

        // Dismisses the progress on every path through populateViews, whether it came from
        // loadData or getJSON.
        if (getActivity() != null)
            ((BizActivity) getActivity()).dismissProgress();
    }


    @Override
    public void getJSON(int mode, String json) {
        // Replies with any other mode are dropped; a parse failure with no items held only
        // dismisses the progress.
        if (mode == 607) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                // Items are replaced only while the fragment is attached.
                if (getActivity() != null)
                    items = BizLoader.parseModules(jsonObject.getJSONArray("rows"), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // populateViews casts getActivity to BizActivity, so a detached fragment skips it and
            // dismisses nothing.
            if (getActivity() != null && items != null)
                populateViews();
            else if (getActivity() != null)
                ((BizActivity) getActivity()).dismissProgress();
        }
    }

    @Override
    public void onItemClick(ProfileData item, int position) {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.actionButton) {
            // Returns when nothing is loaded or the current page is past the end of items, which
            // keeps the get below in range.
            if (items == null || pager.getCurrentItem() >= items.size())
                return;
            ProfileData item = items.get(pager.getCurrentItem());

            // Labels other than service and product_light, including product, take no action here
            // and only clear actionPending.
            switch (item.getSortLabel()) {
                case "service":
                    // The meeting-booking screen for module 17 receives the item's page count as
                    // emp_id, its page index as meet_id and its address as emp_name.
                    Bundle args = new Bundle();
                    args.putString("Label", item.getPhone());
                    args.putString("Layout", "class");
                    args.putString("ms_view_type", "Class_Set_Meeting");
                    args.putString("modID", "17");
                    args.putString("biz_id", AppState.Session.appSettings.getBizId());
                    args.putString("biz_num_mod", "0");
                    args.putString("biz_mod_mod_name", "");
                    args.putString("emp_id", String.valueOf(item.getPageCount()));
                    args.putString("meet_id", String.valueOf(item.getPageIndex()));
                    args.putString("emp_name", item.getAddress());
                    args.putString("meet_name", item.getPhone());
                    args.putString("emp_pic", item.getEmail());
                    args.putString("selected_dates", "");

                    if (getActivity() != null)
                        ((BizActivity) getActivity()).openScreen(args);
                    break;

                case "product_light":
                    // For example, with X2 of 0 and page index 7, levelNo becomes "1" and parentId
                    // "7" before module 9 is opened.
                    modName = item.getPhone();
                    parentId = String.format("%s", item.getPageIndex());
                    levelNo = String.valueOf(item.getX2() + 1);
                    viewType = item.getBanner();
                    AppState.Session.setSelectedItem(item);
                    handleModuleClick("9");
                    break;
            }

            actionPending = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


}
