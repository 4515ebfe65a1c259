/*
 * Shows a list of MenuItem2 categories in a RecyclerView, one row per category with an active
 * icon, its label, a count line and an options menu. Row taps go straight to the listener, while
 * the edit and connect menu entries open fragments through MyApp. Delete (after a confirm dialog)
 * and the active-icon toggle send OrderApi requests with this adapter as their callback. Before
 * each request the click handler stores the category, its position and, for the toggle, the row's
 * views in the pending fields, and onResult reads them when the reply arrives, so only one
 * request's context is held at a time.
 */
package com.meldeto;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormeDex.MyApp;
import com.app.model.MenuItem2;
import com.biz.OrderApi;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"ParserError", "ParserError"})
public class CategoryAdapter2 extends RecyclerView.Adapter<CategoryAdapter2.CategoryViewHolder> implements OrderApi.ResultCallback {
    // Used as the context for inflating, resources and dialogs, and cast to MyApp for the progress
    // dialog and fragment opening, so it must be a MyApp or the cast throws ClassCastException.
    private Activity activity;
    // Replaced by the caller's list in the constructor, so a successful delete removes the entry
    // from that same list object.
    private ArrayList<MenuItem2> categories = new ArrayList<>();
    private int layoutId;
    private final CategoryActionListener listener;
    public boolean loading = false;
    // Pending fields are written by a click handler just before a request is sent and read in
    // onResult; pendingImage and pendingLayout are only set by the active toggle.
    private MenuItem2 pendingCategory;
    private int pendingPosition;
    private ImageView pendingImage;
    private LinearLayout pendingLayout;


    public CategoryAdapter2(Activity activity, ArrayList<MenuItem2> categories, int layoutId, CategoryActionListener listener) {
        this.activity = activity;
        this.categories = categories;
        this.layoutId = layoutId;
        this.listener = listener;

    }


    // Called from onCreateViewHolder; viewType is not used, so every row inflates the same
    // layoutId, and attachToRoot is false because RecyclerView attaches rows itself.
    public CategoryViewHolder inflateHolder(ViewGroup parent, int viewType) {
        // Inflate the layout for each list item
        View v = LayoutInflater.from(activity).inflate(layoutId, parent, false);
        return new CategoryViewHolder(v);
    }

    public void bindHolder(CategoryViewHolder holder, int position) {
        holder.bind(categories.get(position), listener, position);
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    // Each handled reply first hides the progress dialog, then parses obj.toString() as JSON; a
    // missing "code" field or non-JSON text throws JSONException, which is only printed, so the
    // listener is not told.
    @Override
    public void onResult(int callbackCode, Object obj) {
        switch ( callbackCode ) {

            // delete category request
            case 10:
                ((MyApp) activity).hideProgressDialog();
                try {
                    JSONObject o = new JSONObject(obj.toString());
                    String code = o.getString("code");
                    if (code.equals("1")) {
                        // Removes by the stored position; notifyDataSetChanged rebinds every row,
                        // so the positions captured in each row's click handlers are refreshed
                        // after the shift.
                        categories.remove(pendingPosition);
                        notifyDataSetChanged();
                        // A position of -1 tells the listener a delete succeeded; -2 with the
                        // server's message reports a refused request.
                        listener.onResult(pendingCategory, -1, "");
                    } else {
                        listener.onResult(pendingCategory, -2, o.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            // category status change request
            case 9:
                ((MyApp) activity).hideProgressDialog();
                try {
                    JSONObject o = new JSONObject(obj.toString());
                    String code = o.getString("code");
                    if (code.equals("1")) {
                        // The expanded flag is used as the active state and flipped only after the
                        // server accepts; the stored views are updated directly, e.g. an active
                        // row gets ic_no_active, the border tint and alpha 0.3.
                        if (pendingCategory.getExpanded()) {
                            pendingImage.setImageResource(R.drawable.ic_no_active);
                            AppUtils.tintImage(pendingImage, ContextCompat.getColor(activity, R.color.adminFormBorder));
                            pendingLayout.setAlpha(0.3f);
                            pendingCategory.setExpanded(false);
                        } else {
                            pendingImage.setImageResource(R.drawable.ic_active);
                            AppUtils.tintImage(pendingImage, ContextCompat.getColor(activity, R.color.adminBlueDark));
                            pendingLayout.setAlpha(1f);
                            pendingCategory.setExpanded(true);
                        }
                    } else {
                        // On a refused toggle the row keeps its old look and flag.
                        listener.onResult(pendingCategory, -2, o.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }

    }


    /**
     * Findable items within the view for each item in the list
     */
    class CategoryViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView positionText;
        ImageView optionsButton;
        ImageView activeIcon;
        ImageView contentButton;
        LinearLayout contentLayout;

        CategoryViewHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.txtName);
            positionText = (TextView) v.findViewById(R.id.txtPosition);
            optionsButton = (ImageView) v.findViewById(R.id.textViewOptions);
            activeIcon = (ImageView) v.findViewById(R.id.ic_active);
            contentButton = (ImageView) v.findViewById(R.id.imgButton);
            contentLayout = (LinearLayout) v.findViewById(R.id.contentLayout);


        }

        /**
         * Sets the row's look from the category's expanded flag and installs click handlers that
         * capture this category and position.
         */
        void bind(final MenuItem2 category, final CategoryActionListener listener, final int position) {

            // Active rows are fully opaque with a blue icon; inactive rows fade to 0.3 alpha with
            // the border-colored icon.
            if (category.getExpanded()) {
                activeIcon.setImageResource(R.drawable.ic_active);
                AppUtils.tintImage(activeIcon, ContextCompat.getColor(activity, R.color.adminBlueDark));
                contentLayout.setAlpha(1f);
            }else{
                activeIcon.setImageResource(R.drawable.ic_no_active);
                AppUtils.tintImage(activeIcon, ContextCompat.getColor(activity, R.color.adminFormBorder));
                contentLayout.setAlpha(0.3f);
            }

            nameText.setText(AppUtils.decodeText(category.getLabel().trim()));
            // Shows the level followed by the lowercased products string, e.g. level "5" with
            // "Products" gives "5 products".
            positionText.setText(String.format("%s %s", category.getLevel(), activity.getResources().getString(R.string.products).toLowerCase()));

            contentLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Row taps pass the real position, which is never negative, so the listener
                    // can tell them apart from the -1 and -2 results.
                    listener.onResult(category, position, "");
                }
            });


            contentButton.setVisibility(View.GONE);

            optionsButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The PopupMenu only inflates the menu and dispatches clicks; it is shown
                    // through the MenuPopupHelper below so its icons appear.
                    PopupMenu popup = new PopupMenu(activity, optionsButton, Gravity.END);
                    popup.inflate(R.menu.category_actions);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item) {


                            // Edit and connect both pass the category under "category_data"
                            // together with a title string.
                            switch (item.getItemId()) {
                                case R.id.menuEdit:
                                    Bundle b = new Bundle();
                                    b.putString("title", activity.getResources().getString(R.string.edit_category));
                                    b.putSerializable("category_data", category);
                                    ((MyApp)activity).openFragment("EditCategoryFragment", true, b);
                                    break;


                                case R.id.menuConnect:
                                    Bundle b2 = new Bundle();
                                    b2.putString("title", activity.getResources().getString(R.string.connect_products));
                                    b2.putSerializable("category_data", category);
                                    ((MyApp)activity).openFragment("ConnectProdToCategoryFragment", true, b2);
                                    break;

                                case R.id.menuDelete:
                                    new AlertDialog.Builder(activity)
                                            .setTitle(activity.getResources().getString(R.string.delete_category))
                                            .setMessage(activity.getResources().getString(R.string.confirm_delete_category))
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Pending fields are set only once the user
                                                    // confirms, so cancelling leaves them untouched.
                                                    pendingCategory = category;
                                                    pendingPosition = position;
                                                    ((MyApp) activity).showProgressDialog("");
                                                    OrderApi orderApi = new OrderApi(activity, CategoryAdapter2.this);
                                                    // The id sent is the category's getPosition() value,
                                                    // not its adapter position.
                                                    orderApi.deleteCategory(category.getPosition());
                                                }})
                                            .setNegativeButton(android.R.string.no, null).show();
                                    break;
                            }
                            return false;
                        }
                    });


                    // show the popup with its menu icons
                    MenuPopupHelper m = new MenuPopupHelper(
                            activity, (MenuBuilder) popup.getMenu(),optionsButton);
                    // Icons in this popup are displayed only because they are forced on here.
                    m.setForceShowIcon(true);
                    m.setGravity(Gravity.END);
                    m.show();
                }
            });




                // Stores this row's icon and layout so onResult can restyle them, then requests
                // "off" for an active category and "on" for an inactive one.
                activeIcon.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        pendingCategory = category;
                        pendingPosition = position;
                        pendingImage = activeIcon;
                        pendingLayout = contentLayout;
                        ((MyApp)activity).showProgressDialog("");
                        String status = (category.getExpanded()? "off": "on");
                        OrderApi orderApi = new OrderApi(activity, CategoryAdapter2.this);
                        orderApi.setCategoryStatus(category.getPosition(), status);

                    }
                });

        }
    }

    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    /**
     * Receives row clicks and the results of delete and status requests
     */
    public interface CategoryActionListener {
        /**
         * pos is the row index for a tap, -1 after a successful delete and -2 when the server
         * refused, with msg holding its message.
         */
        public void onResult(MenuItem2 category, int pos, String msg);
    }
}
