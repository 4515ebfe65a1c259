/*
 * Shows the admin's list of menu categories in a RecyclerView and routes add, edit and delete
 * actions. When the view is created it configures the host toolbar and the add button. It then
 * either asks OrderApi for categories, which are answered through onResult, or reuses the list
 * already held in categories. loadCategories builds a CategoryAdapter2 whose callback handles
 * delete, error and edit results, and updateEmptyView toggles a no-categories message in the
 * activity layout. The host activity must be a MyApp, since every toolbar, menu and dialog call
 * casts to it.
 */
package com.lormeDex;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeto.CategoryAdapter2;
import com.biz.OrderApi;
import com.app.model.MenuItem2;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.util.HashMap;

import devTools.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class CategoryListFragment extends BaseFragment implements View.OnClickListener, OrderApi.ResultCallback {
    RecyclerView listView;

    /**
     * Parsed categories, kept across view re-creation; the field stays null until the first load,
     * and that decides whether onCreateView fetches again.
     */
    ArrayList<MenuItem2> categories;
    ArrayList<HashMap<String, Object>> categoryRows = new ArrayList<>();

    CategoryAdapter2 categoryAdapter = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated into the shared rootView field before the base class setup runs.
        rootView = inflater.inflate(R.layout.admin_preview_list_fragment, container, false);

        super.onCreateView(inflater, container, savedInstanceState);

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getResources().getString(R.string.menu_label_141));

        ((MyApp) getActivity()).showAdminMenu();

        ((MyApp) getActivity()).hideBackButton();

        setupToolbar();


        ((MyApp) getActivity()).addMenuItem.setVisible(true);
        Drawable drawable = ((MyApp) getActivity()).addMenuItem.getIcon();
        if (drawable != null) {
            // mutate() gives this icon its own drawable state, so the color filter does not tint
            // other users of the same resource.
            drawable = drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.adminBlueDark), PorterDuff.Mode.MULTIPLY);
            ((MyApp) getActivity()).addMenuItem.setIcon(drawable);
        }


        ((MyApp) getActivity()).addMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // For a new category the editor gets a fresh, empty MenuItem2 with the
                // add-category title; the adapter's edit path passes the chosen category instead.
                MenuItem2 cat = new MenuItem2();
                Bundle data = new Bundle();
                data.putString("title", getActivity().getResources().getString(R.string.add_category)); //Add Category
                data.putSerializable("category_data", cat);

                ((MyApp) getActivity()).openFragment("EditCategoryFragment", true, data);

                // Returning false leaves the click unconsumed, so the activity's normal menu
                // handling still runs.
                return false;
            }
        });

        listView = (RecyclerView) rootView.findViewById(R.id.listBtnList);

        // A network load happens when nothing is cached or the activity's dataChanged flag is set;
        // otherwise the cached list is rebound without a request.
        if (categories == null || (categories != null && ((MyApp) getActivity()).dataChanged)) {
            ((MyApp) getActivity()).showProgressDialog("");

            // The response arrives in onResult, which also hides the progress dialog shown just
            // above.
            OrderApi api = new OrderApi(getActivity(), this);
            api.loadCategories();
        } else {
            // Passing null keeps the current categories list and only rebuilds the adapter around
            // it.
            loadCategories(null);
        }


        return rootView;
    }

    private void loadCategories(JSONArray data) {
        if (data != null)
            categories = OrderApi.parseCategories(data);

        // The callback's actionType selects the outcome: -1 after a delete refreshes the empty
        // view and shows a snackbar, -2 shows an error toast, and any other value opens the editor
        // for that category.
        categoryAdapter = new CategoryAdapter2(getActivity(), categories, R.layout.employee_selector, new CategoryAdapter2.CategoryActionListener() {
            @Override
            public void onResult(final MenuItem2 cat, int actionType, String result) {
                if (actionType == -1) {
                    updateEmptyView();
                    AppUtils.showSnackbar(rootView, getResources().getString(R.string.category_deleted)); //Category has been deleted.
                } else if (actionType == -2) {
                    // getIdentifier returns 0 when the name is not found, and the name is then
                    // shown as it is.
                    int id = getActivity().getResources().getIdentifier(result, "string", getActivity().getPackageName());
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), id != 0 ? getResources().getString(id) : result, "error", false);
                } else {
                    Bundle data = new Bundle();
                    data.putString("title", getActivity().getResources().getString(R.string.edit_category)); //Edit Category
                    data.putSerializable("category_data", cat);

                    ((MyApp) getActivity()).openFragment("EditCategoryFragment", true, data);
                }
            }
        });

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(categoryAdapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Each scroll reports whether the list sits at vertical offset 0, its very top, or
                // has moved away from it.
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    onScrolledToTop();
                } else {
                    onScrolledAway();
                }
            }
        });

        updateEmptyView();

        ((MyApp) getActivity()).hideProgressDialog();
    }

    /**
     * Shows or hides the activity's noSearchResult text according to list size; any exception,
     * such as a null list or a missing view, is swallowed so the screen still renders.
     */
    private void updateEmptyView() {
        try {
            if (categories.size() == 0) {
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.noSearchResult)).setText(getResources().getString(R.string.no_category)); //No categories.
            } else {
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.GONE);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Leaving the screen hides the add button that onCreateView made visible.
        super.onDetach();

        ((MyApp) getActivity()).hideSearch();
        ((MyApp) getActivity()).showSearch();
        ((MyApp) getActivity()).addMenuItem.setVisible(false);
    }

    @Override
    public void onResult(int requestType, Object result) {

        ((MyApp) getActivity()).hideProgressDialog();

        // Only request type 8 is handled; its result is parsed as a JSON array of categories, and
        // a parse failure is only logged, leaving the list unbuilt.
        if (requestType == 8) {
            try {
                loadCategories(new JSONArray(result.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
