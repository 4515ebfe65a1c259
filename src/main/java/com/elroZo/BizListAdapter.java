/*
 * Binds a list of BusinessProfile entries to RecyclerView rows and turns each row's overflow-menu
 * choice into a callback. The adapter inflates the layout the caller supplies for each row. Each
 * BizViewHolder fills its texts and icon from the item at its position. Tapping a row's menu
 * button shows a popup whose open, restore and uninstall entries each call the one
 * OnBizActionListener with the item, its position and a matching action string. The public theme
 * field is read in every bind to tint the menu button, so it has to be set before rows are bound.
 */
package com.elroZo;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.BusinessProfile;
import com.app.model.ThemeConfig;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import devTools.AppUtils;

import java.util.ArrayList;

public class BizListAdapter extends RecyclerView.Adapter<BizListAdapter.BizViewHolder> {
    private int layoutRes;
    /**
     * The constructor replaces this with the caller's list, which the adapter keeps and reads
     * directly; the caller must notify the adapter before changes to that list show in the rows.
     */
    private ArrayList<BusinessProfile> items = new ArrayList<>();
    public boolean enabled = false;
    private Activity activity;
    public ThemeConfig theme;
    private final OnBizActionListener listener;

    public BizListAdapter(Activity activity, ArrayList<BusinessProfile> items, int layoutRes, OnBizActionListener listener) {
        this.activity = activity;
        this.items = items;
        this.layoutRes = layoutRes;
        this.listener = listener;
    }

    @Override
    public BizViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses the activity's inflater with attachToRoot false, because the RecyclerView adds the
        // row view itself.
        View v = LayoutInflater.from(activity).inflate(layoutRes, parent, false);
        return new BizViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final BizViewHolder holder, int i) {
        // Every row gets the same listener; the index passed here is captured by that row's menu
        // handlers.
        holder.bind(items.get(i), listener, i);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Non-static inner class, so bind can reach the adapter's activity and theme.
     */
    class BizViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView bizIcon;
        TextView bizName;
        TextView bizCategory;
        ImageView menuButton;

        BizViewHolder(View itemView) {
            super(itemView);
            bizIcon = (ImageView) itemView.findViewById(R.id.bizIcon);
            bizName = (TextView) itemView.findViewById(R.id.bizName);
            bizCategory = (TextView) itemView.findViewById(R.id.bizCategory);
            menuButton = (ImageView) itemView.findViewById(R.id.textViewOptions);
            root = itemView;
        }

        void bind(final BusinessProfile business, final OnBizActionListener listener, final int position) {
            bizName.setText(business.getDescription());
            bizCategory.setText(business.getPhone());
            // getCategory() supplies the image address that Picasso loads into the icon, and
            // getPhone() fills the second text line above.
            Picasso.with(activity)
                    .load(business.getCategory())
                    .into(bizIcon);
            // Needs theme to be set and its accent color to be a string Color.parseColor accepts,
            // such as "#FF5722"; otherwise this line throws.
            AppUtils.tintImage(menuButton, Color.parseColor(theme.getAccentColor()));
            // Each bind sets a fresh listener, replacing the one from the row's previous item, so
            // a recycled row reports only its current business.
            menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu popup = new PopupMenu(activity, menuButton, Gravity.END);
                    popup.inflate(R.menu.favorites_actions);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.menuOpen:
                                    // position is the index captured at bind time, not one looked
                                    // up when the menu is clicked.
                                    listener.onBizAction(business, position, "open");
                                    break;
                                case R.id.menuRestoreIcon:
                                    listener.onBizAction(business, position, "restore");
                                    break;
                                case R.id.menuUninstall:
                                    listener.onBizAction(business, position, "uninstall");
                                    break;
                            }
                            // Returning false reports the click as not consumed.
                            return false;
                        }
                    });
                    // Shows the menu through MenuPopupHelper anchored to the button rather than
                    // calling popup.show(); the cast expects the support PopupMenu's menu to be a
                    // MenuBuilder.
                    MenuPopupHelper menu = new MenuPopupHelper(activity, (MenuBuilder) popup.getMenu(), menuButton);
                    menu.show();
                }
            });
        }
    }

    /**
     * extra is one of "open", "restore" or "uninstall".
     */
    public interface OnBizActionListener {
        void onBizAction(BusinessProfile item, int position, String extra);
    }
}
