/*
 * Shows the stored search distance and the miles flag from tbl_settings in the layout's two
 * fields. On Save it writes both values back and finishes the activity.
 */
package com.elroZo;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.paptap.pt390037.R;

import devTools.DatabaseHelper;

/**
 * Market settings: the distance that "near me" searches within and whether it counts in miles
 * (USR_DISTANCE and USR_DISTANCE_TYPE of tbl_settings).
 */
public class MarketSettingsFragment extends AppLoadingFragment implements View.OnClickListener {
    EditText distanceField;
    CheckBox milesBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadingView = inflater.inflate(R.layout.market_settings_frame, container, false);
        distanceField = (EditText) loadingView.findViewById(R.id.settingsDistance);
        milesBox = (CheckBox) loadingView.findViewById(R.id.settingsMiles);

        // Reads the two columns by name from the cursor that the helper returns. The checkbox is
        // ticked only when USR_DISTANCE_TYPE is exactly the string "1".
        Cursor usrCursor = new DatabaseHelper(getContext()).rawQuery("select * from tbl_settings");
        distanceField.setText(usrCursor.getString(usrCursor.getColumnIndex("USR_DISTANCE")));
        milesBox.setChecked(usrCursor.getString(usrCursor.getColumnIndex("USR_DISTANCE_TYPE")).equals("1"));
        usrCursor.close();

        loadingView.findViewById(R.id.settingsSave).setOnClickListener(this);
        return loadingView;
    }

    @Override
    public void onClick(View v) {
        // The update has no where clause, so every row of tbl_settings gets the trimmed distance
        // text, plus "1" for miles or "0" otherwise. For example, " 25 " with the box ticked
        // stores "25" and "1".
        new DatabaseHelper(getContext()).getWritableDatabase().execSQL(
                "update tbl_settings set USR_DISTANCE = ?, USR_DISTANCE_TYPE = ?",
                new Object[]{distanceField.getText().toString().trim(), milesBox.isChecked() ? "1" : "0"});
        getActivity().finish();
    }
}
