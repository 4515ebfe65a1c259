/*
 * Wraps an app's Resources so the color named adminBlueDark can be overridden. When the
 * reseller_id string is anything but "0", that color comes from the appManagerColor setting via
 * Color.parseColor. Otherwise, and for all other colors, the normal lookup runs, using the
 * theme-aware call on API 23 and above.
 */
package com.global;

import android.content.res.Resources;
import android.graphics.Color;

import com.paptap.pt390037.R;

import devTools.AppUtils;

public class ResourcesWrapper extends Resources {
    public ResourcesWrapper(Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
    }

    @Override
    public int getColor(int id) throws NotFoundException {
        // Passes a null theme so both overloads share the override.
        return getColor(id, null);
    }

    @Override
    public int getColor(int id, Resources.Theme theme)
            throws NotFoundException {
        switch (getResourceEntryName(id)) {
            case "adminBlueDark":

                if (!getString(R.string.reseller_id).equals("0")) {
                    String mainColor = AppUtils.getSetting("appManagerColor");
                    return Color.parseColor(mainColor);
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= 23)
                        return super.getColor(id, theme);
                    else
                        return super.getColor(id);
                }

            default:
                if (android.os.Build.VERSION.SDK_INT >= 23)
                    return super.getColor(id, theme);
                else
                    return super.getColor(id);
        }
    }
}
