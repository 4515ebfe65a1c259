/*
 * Builds a list whose rows are the children of the MenuItem2 passed in the subCategory_data
 * argument. The category's name and asset image form a header attached to the same adapter.
 * Tapping a child starts a new MarketSimple activity that carries the market data, the child as
 * subCategory, Search_Fragment as the fragment, and the child's label.
 */
package com.elroZo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.MenuItem2;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

/**
 * Sub-category screen: the tapped category as header over its sub-categories; a tap lists the
 * businesses of that sub-category.
 */
public class SubCategoryFragment extends AppLoadingFragment implements NotificationHeaderAdapter.ItemClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadingView = inflater.inflate(R.layout.market_subcategory_frame, container, false);
        // The argument is required: without it category is null and the lines below throw.
        MenuItem2 category = (MenuItem2) getArguments().getSerializable("subCategory_data");

        RecyclerView list = (RecyclerView) loadingView.findViewById(R.id.subCategoryList);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The rows take their theme from the host's marketData.
        NotificationHeaderAdapter adapter = new NotificationHeaderAdapter(category.getChildren(), R.layout.market_subcategory_item, this);
        adapter.theme = ((MarketBaseActivity) getActivity()).marketData;

        // The header is the category's page, as the category pager shows it
        View header = inflater.inflate(R.layout.market_category_layout, list, false);
        ((TextView) header.findViewById(R.id.catName)).setText(category.getLabel());
        Picasso.with(getContext())
                .load(String.format("file:///android_asset/graphics/category/%s.jpg", category.getPosition()))
                .into((ImageView) header.findViewById(R.id.categoryImage));
        adapter.attachHeader(header, list);
        list.setAdapter(adapter);

        return loadingView;
    }

    @Override
    public void onItemClick(MenuItem2 item) {
        // Each tap builds a fresh Bundle, so nothing carries over from an earlier tap, and the
        // market data is read from the host at the time of the tap.
        Bundle extras = new Bundle();
        extras.putSerializable("market_data", ((MarketBaseActivity) getActivity()).marketData);
        extras.putSerializable("subCategory", item);
        extras.putString("fragment", "Search_Fragment");
        extras.putString("label", item.getLabel());
        Intent mIntent = new Intent(getContext(), MarketSimple.class);
        mIntent.putExtras(extras);
        startActivity(mIntent);
    }
}
