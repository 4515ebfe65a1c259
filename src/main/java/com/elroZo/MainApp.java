package com.elroZo;

import android.os.Bundle;

import com.app.model.BusinessProfile;

/**
 * A business's page in the market: its reviews and the button that opens it, under its name.
 */
public class MainApp extends MarketSimple
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Requires a BusinessProfile under "app_data"; without it the next lines throw.
        BusinessProfile business = (BusinessProfile) getIntent().getSerializableExtra("app_data");
        // The extras are added before super.onCreate so they are in place when the base activity's
        // onCreate runs.
        getIntent().putExtra("fragment", "Reviews_Fragment");
        getIntent().putExtra("label", business.getDescription());
        super.onCreate(savedInstanceState);
    }
}
