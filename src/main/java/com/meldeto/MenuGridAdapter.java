/*
 * Supplies a GridView with one tile per Module and reuses inflated tiles through GridViewHolder
 * objects stored as view tags. getView sets a chat badge for module key "7". It loads the icon as
 * a themed SVG when the icon path contains "mod", and as a remote image otherwise. It then writes
 * the unescaped module name in the scheme's text colour. The activity must be a BizActivity
 * whenever a key "7" module is shown while badge counts are present, since it is cast for
 * setChatLabel.
 */
package com.meldeto;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.Module;
import com.jaltaTix.BizActivity;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

public class MenuGridAdapter extends BaseAdapter {
    ArrayList<Module> menuItems = new ArrayList<Module>();
    private Activity activity;
    /**
     * Static, so each new adapter replaces the inflater that all instances use.
     */
    private static LayoutInflater inflater = null;
    /**
     * Overwritten on every getView call with the tile being returned.
     */
    View currentView;
    public boolean showBadge =  false;
    public ImageLoader imageLoader;

    public MenuGridAdapter(Activity a, ArrayList<Module> data) {
        activity = a;
        menuItems = data;
        inflater = (LayoutInflater) activity
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        imageLoader =  new ImageLoader(activity);

    }

    public static class GridViewHolder {
        public LinearLayout buttonLayout;
        public ImageView icon;
        public TextView label;
        public RelativeLayout shadowLayout;
        public TextView notificationText;

    }

    public int getCount() {
        return menuItems.size();

    }

    /**
     * Returns the position itself rather than the Module at it.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder;
        currentView = convertView;

        if (convertView == null) {
            // With a null parent the tile's root layout params are not taken from the grid.
            currentView = inflater.inflate(R.layout.layout_menu_grid, null);
            holder = new GridViewHolder();

            holder.buttonLayout = (LinearLayout) currentView.findViewById(R.id.layoutGridbtn);
            holder.icon = (ImageView) currentView.findViewById(R.id.imgGridInflater);
            holder.label = (TextView) currentView.findViewById(R.id.griditemtext);
            holder.shadowLayout = (RelativeLayout) currentView.findViewById(R.id.image_shadow);
            holder.notificationText = (TextView) currentView.findViewById(R.id.notificationText);
            currentView.setTag(holder);

        } else {
            // A recycled tile already carries its holder, so its children are not looked up again.
            holder = (GridViewHolder) currentView.getTag();
        }

        final Module module = menuItems.get(position);

        // Hidden first because a recycled tile may still show a previous module's badge.
        holder.notificationText.setVisibility(View.GONE);
        if (module.getKey().equals("7") && AppState.Session.badgeCounts != null) {
            // badgeCounts must contain "chat"; a missing entry yields null and the equals call
            // below throws.
            String chat = AppState.Session.badgeCounts.get("chat");
            ((BizActivity) activity).setChatLabel(holder.notificationText);
            // The badge is hidden above and only made visible here for a non-zero count.
            if (!chat.equals("0")) {
                holder.notificationText.setVisibility(View.VISIBLE);
                holder.notificationText.setText(chat);
            }
        }


        if (module.getIconPath().contains("mod")) {
            String themeName = AppState.Session.ColorScheme.getThemeName();
            // Fetches mod<key>.svg from the theme templates, caches it under the module key in
            // theme/<theme name> and tints it with the accent colour at 33 by 33.
            imageLoader.loadSvg(String.format("%s/templates/%s/mod%s.svg", AppUtils.getSetting("themeUrl", activity), themeName, module.getKey()), module.getKey(), holder.icon, String.format("theme/%s", themeName), AppState.Session.ColorScheme.getAccentColor(), 33, 33, true);
        } else {
            String imgPath = AppUtils.resolveImageUrl(String.format("%s/modimg/%s", AppUtils.getSetting("paptapUrl", activity), module.getIconPath()), module.getIconPath());
            // loadImage fills the icon at 100 by 100, and downloadImage is then called for the
            // same URL and folder; its exceptions are printed and otherwise ignored.
            imageLoader.loadImage(imgPath, holder.icon, String.format("modimg/%s", AppState.Session.appSettings.getCacheFolder()), 100, 100);
            try {
                imageLoader.downloadImage(AppUtils.resolveImageUrl(String.format("%s/modimg/%s", AppUtils.getSetting("paptapUrl", activity), module.getIconPath()), module.getIconPath()), String.format("modimg/%s", AppState.Session.appSettings.getCacheFolder()));
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        holder.icon.setTag(module.getKey());

        // Trims, then turns \' into ' and \" into ", as the other adapters do for their texts.
        String modName = module.getModuleName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

        holder.label.setText(modName);
        holder.label.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        return currentView;
    }


}
