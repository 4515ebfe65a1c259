/*
 * Builds the featured market screen from one server response: an editors' pager with a page
 * indicator, plus three horizontal grids for ranked apps, rated apps and deals. On first creation
 * it requests the data over HTTP, and getJSON parses four arrays and builds every section. When
 * the view is recreated while the lists are still held in fields, it builds the sections straight
 * from them. Taps on apps go to openAppActivity. Taps on deals first register the customer, then
 * convert the deal into a BusinessProfile and pass it to showLoading.
 */
package com.elroZo;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.biz.CustomerApi;
import com.biz.ResponseParser;
import com.app.model.BusinessProfile;
import com.app.model.CalendarEvent;
import com.jess.ui.TwoWayAdapterView;
import com.jess.ui.TwoWayGridView;
import com.paptap.pt390037.R;
import com.viewpagerindicator.CirclePageIndicator;

import devTools.AppUtils;
import devTools.HttpRequestTask;
import devTools.AppGlobals;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FeaturedFragment  extends AppLoadingFragment implements FeaturedPagerAdapter.OnCategoryClickListener,
        HttpRequestTask.JsonCallback {

    ArrayList<BusinessProfile> editors;
    ArrayList<BusinessProfile> ranked, rated;
    ArrayList<CalendarEvent> deals;

    AppGridAdapter rankedAdapter, ratedAdapter;
    FeaturedFavoritesAdapter dealsAdapter;
    LinearLayout.LayoutParams pageLayoutParams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadingView = inflater.inflate(R.layout.market_featured_frame, container, false);
        pageLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Pager height is 90% of AppGlobals.screenHeight, truncated; for 1000 it is 900.
        pageLayoutParams.height =  (Double.valueOf((double)(AppGlobals.screenHeight) * 0.9)).intValue();


        // editors acts as the loaded flag: it stays null until a response parses, so a recreated
        // view reuses the lists instead of fetching them again.
        if (editors == null)
            loadFeatured();
        else {
            setupEditorsPager();
            setupRankedGrid();
            setupRatedGrid();
            setupDealsGrid();
        }
        // When the market data is marked not visible, the no-active screen is shown over whatever
        // was built.
        if(!((MarketBaseActivity)getActivity()).marketData.isVisible())
            showNoActiveScreen(true);
        return loadingView;
    }

    private void setupEditorsPager(){
        ViewPager mPager = (ViewPager) loadingView.findViewById(R.id.pager);
        mPager.setPageMargin(0);
        mPager.setAdapter(new FeaturedPagerAdapter(editors, R.layout.market_editors_ch_layout, this));
        mPager.setLayoutParams(pageLayoutParams);
        // With clipping turned off, neighbouring pages can draw outside the pager's bounds.
        mPager.setClipChildren(false);

        CirclePageIndicator mIndicator = (CirclePageIndicator) loadingView.findViewById(R.id.indicator);
        // The filled dot uses the market text colour, while empty dots and their outline use dark
        // gray.
        mIndicator.setFillColor(Color.parseColor(((MarketBaseActivity)getActivity()).marketData.getTextColor()));
        mIndicator.setPageColor(ContextCompat.getColor(getActivity(), R.color.market_dark_gray_color));
        mIndicator.setStrokeColor(ContextCompat.getColor(getActivity(), R.color.market_dark_gray_color));
        mIndicator.setViewPager(mPager);

    }

    private void setupRankedGrid(){
        // This layout name makes AppGridAdapter halve the getEmail value for the star rating.
        this.rankedAdapter = new  AppGridAdapter(ranked, "market_ranked_layout",((MarketBaseActivity)getActivity()).marketData.getTextColor());
        TwoWayGridView gridview = (TwoWayGridView)loadingView.findViewById(R.id.gridviewTopRanked);
        gridview.setAdapter(this.rankedAdapter);

        gridview.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(TwoWayAdapterView parent, View view, int position, long id) {
                // position indexes the same list that was given to the adapter, so a tap opens the
                // matching profile.
                openAppActivity(ranked.get(position));
            }
        });
    }

    private void setupRatedGrid(){
        // Any other layout name makes the adapter use the getWebsite value unchanged as the
        // rating.
        this.ratedAdapter = new  AppGridAdapter(rated, "market_rated_layout", ((MarketBaseActivity)getActivity()).marketData.getTextColor());
        TwoWayGridView gridview = (TwoWayGridView)loadingView.findViewById(R.id.gridviewTopRated);
        gridview.setAdapter(this.ratedAdapter);
        gridview.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(TwoWayAdapterView parent, View view, int position, long id) {
                openAppActivity(rated.get(position));
            }
        });
    }

    private void setupDealsGrid(){
        this.dealsAdapter = new  FeaturedFavoritesAdapter(deals,  "market_deals_layout");
        TwoWayGridView gridview = (TwoWayGridView)loadingView.findViewById(R.id.gridviewTopDeals);
        gridview.setAdapter(this.dealsAdapter);
        gridview.setOnItemClickListener(new TwoWayAdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(TwoWayAdapterView parent, View view, int position, long id) {

                if (AppUtils.isNetworkAvailable(getActivity())) {

                    // The deal's event id serves both as the registration id and as the profile
                    // name below.
                    CustomerApi.registerCustomer(String.valueOf(deals.get(position).getEventId()), "", true);

                    // Each deal field is copied into a profile setter with a different name; the
                    // venue gets a prefix, so a venue of x gives the country open_x.
                    BusinessProfile tb = new BusinessProfile();
                    tb.setName(deals.get(position).getEventId());
                    tb.setDescription(deals.get(position).getEventTitle());
                    tb.setCategory(deals.get(position).getEventDate());
                    tb.setZipCode(deals.get(position).getEventType());
                    tb.setState(deals.get(position). getNotes());
                    tb.setCountry(String.format("open_%s", deals.get(position). getVenue()));
                    tb.setImageUrl(deals.get(position). getAddress());

                    tb.setLogoUrl(deals.get(position).getCity());
                    tb.setLatitude(deals.get(position).getImageUrl());
                    tb.setLongitude(deals.get(position).getUrl());
                    showLoading(tb);

                } else {
                    showNoInternet(false);
                }
            }
        });
    }

    private void loadFeatured() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            ((MarketBaseActivity)getActivity()).showLoading();
            // Type 1 tags this request, and getJSON ignores any other type.
            HttpRequestTask task = new HttpRequestTask(1, this, getActivity());
            // The base URL comes from the paptapUrl setting, so a base of b gives
            // b/api/app_market.php?action=getMarketFeatured.
            String url = String.format("%s/api/app_market.php?action=%s",
                    AppUtils.getSetting("paptapUrl", getActivity()), "getMarketFeatured");
            task.execute(url, null);
        } else {
            showNoInternet(true);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onCategoryClick(BusinessProfile app, int position) {
        openAppActivity(app);
    }


    @Override
    public void getJSON(int type, String json) {
        if(type==1) {

            try {
                JSONObject root = new JSONObject(json);
                // All four arrays must be present. A missing key throws JSONException, no section
                // is built and only the stack trace is printed, while any lists parsed before the
                // failure stay set.
                editors = ResponseParser.parseBizList(root.getJSONArray("editors_app"));
                ranked = ResponseParser.parseBizList(root.getJSONArray("ranked_app"));
                rated  = ResponseParser.parseBizList(root.getJSONArray("rated_app"));

                deals  = ResponseParser.parseDealList(root.getJSONArray("deals"));

                setupEditorsPager();
                setupRankedGrid();
                setupRatedGrid();
                setupDealsGrid();

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The superclass callback runs for every type 1 response, whether or not parsing
            // succeeded.
            super.getJSON(type, json);
        }
    }
}
