/*
 * Hosts a single market fragment, named by the intent's "fragment" extra, under a themed header
 * with a back arrow that finishes the activity. onCreate copies the business, theme, subcategory
 * and title from the extras into fields before the base class's onCreate runs, then applies the
 * theme and opens the fragment. getJSON hides the loading indicator on every reply and shows an
 * error toast only for key 0.
 */
package com.elroZo;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.app.model.BusinessProfile;
import com.app.model.MenuItem2;
import com.app.model.ThemeConfig;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;

/**
 * Market screen showing a single fragment with a back arrow
 */
public class MarketSimple extends MarketBaseActivity implements View.OnClickListener, HttpRequestTask.JsonCallback
{
    /**
     * Used in reloading parameters
     */
    String fragmentName;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {

        setContentView(R.layout.market_simple);
        // The launching intent must carry extras; getExtras() returns null without them, and the
        // reads below would throw.
        Bundle params = this.getIntent().getExtras();
        appData = (BusinessProfile) params.get("app_data");
        marketData = (ThemeConfig) params.get("market_data");
        dataHelper = (MenuItem2) params.get("subCategory");
        fragmentName = params.getString("fragment");
        String title = params.getString("label");
        // Runs after the extras are copied, so the base class's onCreate already sees appData,
        // marketData and dataHelper.
        super.onCreate(savedInstanceState);

        this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        applyTheme(title);

        findViewById(R.id.arrowBack).setOnClickListener(this);
        // The stored fragmentName is the one used again when parameters are reloaded.
        openFragment(fragmentName,false);
    }

    /**
     * Deals with click events
     *
     * @param v Implementation for click events
     */
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        if (v.getId() == R.id.arrowBack)
        {
            finish();
        }

    }


    /**
     * Handles the server response; key 0 means a communication error
     */
    @Override
    public void getJSON(int key, String json)
    {
        // Runs for every key, so a successful reply also clears the loading indicator.
        hideLoading();
        if (key == 0)
        {
            AppUtils.showToast(this, (ViewGroup) this.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error");
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

}
