/*
 * Takes the business from the host activity's appData, fills the header from its fields and loads
 * its icon with Picasso. It then requests the bizInfo endpoint, tagged 21, for the reviews. When
 * getJSON receives type 21, the "reviews" array is parsed and appended to the list that the
 * ReviewAdapter shares, and the list is redrawn. The open button hands the business to the host's
 * openApp, while review taps and long taps do nothing here.
 */
package com.elroZo;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.app.model.BusinessProfile;
import com.app.model.Review;
import com.biz.ResponseParser;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A business's reviews under its icon, name, rating and the button that opens it.
 */
public class ReviewsFragment extends AppLoadingFragment implements View.OnClickListener,
        ReviewAdapter.OnReviewClickListener, ReviewAdapter.OnReviewLongClickListener {
    ArrayList<Review> reviews = new ArrayList<Review>();
    ReviewAdapter adapter;
    BusinessProfile business;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadingView = inflater.inflate(R.layout.market_reviews_frame, container, false);
        // appData must be set on the host before this view is created. The header reads its fields
        // as they stand: getPhone goes in the category line, getWebsite is parsed as the float
        // rating (text that is not a number throws NumberFormatException) and getCategory is the
        // icon's image address.
        business = ((MarketBaseActivity) getActivity()).appData;

        ((TextView) loadingView.findViewById(R.id.bizName)).setText(business.getDescription());
        ((TextView) loadingView.findViewById(R.id.bizCategory)).setText(business.getPhone());
        ((RatingBar) loadingView.findViewById(R.id.reviewRating)).setRating(Float.parseFloat(business.getWebsite()));
        Picasso.with(getContext()).load(business.getCategory()).into((ImageView) loadingView.findViewById(R.id.bizIcon));
        loadingView.findViewById(R.id.btnOpenApp).setOnClickListener(this);

        RecyclerView list = (RecyclerView) loadingView.findViewById(R.id.reviewsList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter holds the same reviews list, so adding to that list and notifying the
        // adapter is enough to show new rows. This fragment is both its click and its long-click
        // listener.
        adapter = new ReviewAdapter(getActivity(), reviews, R.layout.market_review_item, this, this, list, null);
        adapter.marketData = ((MarketBaseActivity) getActivity()).marketData;
        list.setAdapter(adapter);

        loadReviews();
        return loadingView;
    }

    private void loadReviews() {
        if (AppUtils.isNetworkAvailable(getActivity())) {
            ((MarketBaseActivity) getActivity()).showLoading();
            // getName supplies the bizid value of the query.
            String endpoint = String.format("%s/api/app_market.php?action=%s&bizid=%s",
                    AppUtils.getSetting("paptapUrl", getActivity()), "bizInfo", business.getName());
            new HttpRequestTask(21, this, getActivity()).execute(endpoint, null);
        } else {
            showNoInternet(false);
        }
    }

    @Override
    public void getJSON(int type, String rawData) {
        if (type == 21) {
            try {
                // Appends to the list rather than replacing it. A reply without a "reviews" array
                // throws JSONException, which is only logged, and the list is left unchanged.
                reviews.addAll(ResponseParser.parseRatings(new JSONObject(rawData).getJSONArray("reviews")));
                adapter.notifyDataSetChanged();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        super.getJSON(type, rawData);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOpenApp) {
            ((MarketBaseActivity) getActivity()).openApp(business);
        }
    }

    @Override
    public void onItemClick(Review review, int position, String action) {
    }

    @Override
    public void onItemLongClick(Review review) {
    }
}
