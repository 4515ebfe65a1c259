/*
 * Shows a vertically cycling pager of product or service cards, with a themed action button that
 * acts on the card in front. onCreateView checks connectivity and then either leaves the screen or
 * calls loadData. loadData fetches the top-level items over HTTP when the network is up and no
 * list is held, or reads cached session items when offline. The HTTP reply arrives in getJSON,
 * which parses the rows into items and calls populateViews. populateViews wires up the pager, its
 * card highlighting and the action button, and onClick later needs both items and the pager to be
 * set.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.DealPagerAdapter;
import com.app.model.AppState;
import com.app.model.ProfileData;
import com.biz.BizLoader;
import com.gigamole.infinitecycleviewpager.VerticalInfiniteCycleViewPager;
import com.paptap.pt390037.R;

import java.util.ArrayList;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;
import devTools.RoundRectOutlineProvider;

import org.json.JSONException;
import org.json.JSONObject;

public class CyclePagerFragment extends BaseFragment implements View.OnClickListener, DealPagerAdapter.OnItemClickListener, HttpRequestTask.JsonCallback {

    DealPagerAdapter adapter;
    /**
     * Null until a fetch succeeds or the offline branch reads the cache. loadData treats null as
     * the signal to fetch, and onClick returns early while it is null or empty.
     */
    ArrayList<ProfileData> items;
    ViewGroup container;
    int position = 0;
    /**
     * Assigned only in populateViews. highlightCard, clearCardHighlight and onClick all
     * dereference it, so they must not run before that.
     */
    VerticalInfiniteCycleViewPager pager;
    boolean actionPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_layout115, container, false);

        this.container = container;
        activity = (Activity)rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);
        setBackdropTheme(false);

        // A connectivity result of 0 leaves the screen at once; any other value reads the
        // arguments and starts loading.
        if (checkConnectivity() != 0) {
            readArguments();
            loadData();
        } else {
            // getActivity returns null once the fragment is detached, so the back navigation is
            // skipped in that case.
            if (getActivity() != null) {
                ((BizActivity) getActivity()).navigateBack(true);
            }
        }

        // Runs in both branches, whether the load was started or the screen is being left.
        updateSpacer();
        return rootView;
    }

    private void loadData() {

        setHeaderText(AppState.Session.getHeaderText());
        // With the network up, a list already held is shown again without refetching; otherwise a
        // request is sent and answered through getJSON.
        if (AppUtils.isNetworkAvailable(getContext())) {
            if (items == null) {
                // 607 is the mode that getJSON checks for. The URL asks for level 1 with mod_id
                // and parent 0, so with bizId 12 the query ends
                // bizid=12&mod_id=0&level_no=1&parent=0.
                HttpRequestTask t = new HttpRequestTask(607, this, getContext());
                String url = String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0",
                        AppUtils.getSetting("paptapUrl", getContext()), AppState.Session.appSettings.getBizId());
                t.execute(url, AppState.Session.appSettings.getBizId());
            } else {
                populateViews();
            }
        } else {
            // Offline, items come from the session cache keyed by modId, levelNo and parentId,
            // with no network request.
            items = AppState.Session.getCachedItems(modId, levelNo, parentId);
            populateViews();
        }


    }

    /**
     * Raises the card whose tag equals index (boxed to Integer) by showing both side markers and,
     * from Lollipop on, giving it a clipped rounded outline and 20dp elevation. A card not
     * currently in the pager's view tree is skipped.
     */
    private void highlightCard(int index) {
        View card = pager.findViewWithTag(index);
        if (card != null) {
            CardView cv = card.findViewById(R.id.card_view);
            card.findViewById(R.id.markerLeft).setVisibility(View.VISIBLE);
            card.findViewById(R.id.markerRight).setVisibility(View.VISIBLE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                cv.setOutlineProvider(new RoundRectOutlineProvider(2, 0.9f, 0, 20, 0));
                cv.setClipToOutline(true);
                cv.setElevation(AppUtils.dpToPx(20));
            }
        }
    }

    /**
     * Undoes highlightCard for one index by hiding the markers and dropping the elevation back to
     * 2dp. Negative indexes return at once, and an index with no card view is skipped.
     */
    private void clearCardHighlight(final int index) {
        if (index < 0)
            return;

        View card = pager.findViewWithTag(index);
        if (card != null) {
            CardView cv = card.findViewById(R.id.card_view);
            card.findViewById(R.id.markerLeft).setVisibility(View.GONE);
            card.findViewById(R.id.markerRight).setVisibility(View.GONE);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                cv.setOutlineProvider(new RoundRectOutlineProvider(2, 0.9f, 0, 0, 0));
                cv.setClipToOutline(true);
                cv.setElevation(AppUtils.dpToPx(2));
            }
        }
    }

    /**
     * Builds the pager, the adapter and the action button from the current items. It runs both
     * after a fetch and without one, and only once items is set.
     */
    private void populateViews() {

        pager = ((VerticalInfiniteCycleViewPager) rootView.findViewById(R.id.pager));
        // Keep the parent from intercepting the pager's swipes.
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the pager still receive and handle the touch itself.
                return false;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int i) {
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // items is never null here: populateViews runs only once a list is held.
                for (int x = 0; x < items.size(); x++) {
                    clearCardHighlight(x);
                }

                // Clearing every index from 0 to size-1 before highlighting the real item leaves
                // one raised card. For example, with 5 items a swipe to the third card clears 0 to
                // 4, then highlights 2.
                highlightCard(pager.getRealItem());
            }
        });

        pager.setMinPageScaleOffset(-300);
        pager.setMinPageScale(0.85f);
        pager.setMaxPageScale(0.99f);
        adapter = new DealPagerAdapter(getActivity(), items, R.layout.main_layout_115_product, this);
        adapter.viewMode = 115;
        pager.setAdapter(adapter);
        // The cards are not laid out yet right after setAdapter, so the first highlight waits for
        // the first global layout. The listener then removes itself so that later layouts do not
        // re-highlight.
        pager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                highlightCard(pager.getRealItem());
                pager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        TextView tb = (rootView.findViewById(R.id.actionButtonText));
        RelativeLayout ab = (rootView.findViewById(R.id.actionButton));
        ImageView icon = (rootView.findViewById(R.id.actionButtonIcon));
        ImageView back = (rootView.findViewById(R.id.actionButtonBack));

        ab.setOnClickListener(this);
        tb.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        ab.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));

        // The button label and icon follow the first item's sort label only. product gives icon 9
        // and the buy-now text, service gives icon 17, and any other label keeps icon 0 and the
        // layout's own text.
        if (items != null && items.size() > 0) {
            int moduleIconId = 0;
            String l = items.get(0).getSortLabel();
            switch (l) {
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
            // With themeUrl T and theme name blue, a product list loads T/templates/blue/mod9.svg,
            // passing mod9.svg and theme/blue alongside it.
            String iconUrl = String.format("%s/templates/%s/mod%s.svg", AppUtils.getSetting("themeUrl", activity), themeId, moduleIconId);

            imageLoader.loadSvg(iconUrl,
                    String.format("mod%s.svg", moduleIconId),
                    icon,
                    String.format("theme/%s", themeId),
                    AppState.Session.ColorScheme.getPrimaryColor(), 100, 100, true);

            AppUtils.tintImage(back, Color.parseColor(AppState.Session.ColorScheme.getPrimaryColor()));
        }

        // Dismissed on every populateViews call, whether the call came from getJSON or directly
        // from loadData.
        if (getActivity() != null)
            ((BizActivity) getActivity()).dismissProgress();

    }


    @Override
    public void getJSON(int mode, String json) {
        // A JSON parse error leaves items as they were; with no items held, only the progress
        // indicator is dismissed.
        if (mode == 607) {
            try {
                // A reply with no rows array also throws JSONException and is handled the same way
                // as unparsable text.
                JSONObject jsonObject = new JSONObject(json);
                // Items are not set when the fragment is no longer attached.
                if (getActivity() != null)
                    items = BizLoader.parseModules(jsonObject.getJSONArray("rows"), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (items != null)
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
            if (items == null || items.isEmpty()) return;
            // getRealItem is used directly as an index into items, so it must lie between 0 and
            // size-1.
            ProfileData item = items.get(pager.getRealItem());

            // Only the service and product labels act here; any other label just clears
            // actionPending.
            switch (item.getSortLabel()) {
                case "service":
                    // Service items open the meeting-booking screen for module 17. The item's page
                    // count becomes emp_id, its page index meet_id, its address emp_name, and its
                    // phone both meet_name and Label.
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

                case "product":
                    // Product items set the base level fields first and then open module 9. For
                    // example, with X2 of 2 and page index 41, levelNo becomes "3" and parentId
                    // "41".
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
