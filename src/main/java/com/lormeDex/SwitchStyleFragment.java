package com.lormeDex;

import com.paptap.pt390037.R;

/**
 * The colour styles the app can take, switched like the layouts.
 */
public class SwitchStyleFragment extends SwitchLayoutFragment {

    /**
     * Set in the constructor so the values are in place before onCreateView builds the action
     * names and the title.
     */
    public SwitchStyleFragment() {
        kind = "Style";
        titleId = R.string.admin_style;
    }
}
