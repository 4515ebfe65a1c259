/*
 * Lists products on an admin screen and lets the user add, edit, search, filter by category and
 * page through them. Every load goes through an OrderApi built with this fragment as its callback,
 * and onResult sends each result code to one handler: setupList builds the list, appendProducts
 * adds a page, refreshProducts replaces the list after a search or filter, and populateFilters
 * fills the category popup. The fields searchQuery and filterId hold the current query and
 * category, so search, the filter popup and paging all request the same view of the data. Paging
 * first appends a null placeholder row, which appendProducts then removes before adding the new
 * page.
 */
package com.lormeDex;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meldeto.ProductAdapter;
import com.app.model.MediaItem;
import com.app.model.MenuItem2;
import com.app.model.ProductItem;
import com.biz.OrderApi;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.RadioButtonGroup;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Acts as its own click listener and as the OrderApi callback, so every request made here comes
 * back through onResult.
 */
public class ProductListFragment extends BaseFragment implements  View.OnClickListener, OrderApi.ResultCallback  {

     // Result codes passed back to onResult
     static int REQUEST_INITIAL = 1;
     static int REQUEST_FILTERS = 8;
     /**
      * Sent by the load-more listener; its results are appended to the existing list instead of
      * replacing it.
      */
     static int REQUEST_NEXT_PAGE = 14;
     /**
      * Used by every requestProducts call, whether it comes from search, the filter popup or
      * clearing, so all three go through refreshProducts.
      */
     static int REQUEST_SEARCH = 15;

    RecyclerView recyclerView;
    ProductAdapter adapter = null;
    /**
     * Kept on the fragment instance, so it outlives a rebuilt view and lets onCreateView reuse it
     * without reloading.
     */
    ArrayList<ProductItem> products;
    ArrayList<ProductItem> newProducts;
    /**
     * Remembered so that next-page requests keep the query that produced the current list.
     */
    String searchQuery = "";
    /**
     * Set on submit and cleared on close; onCreateView reads it to show the search view again when
     * the view is rebuilt.
     */
    boolean searchActive = false;
    ScrollView filterScroll;
    LinearLayout filterLayout;
    RadioButtonGroup filterController;
    /**
     * Category id taken from the chosen MediaItem's media URL, stored as a string; an empty string
     * means no category filter.
     */
    String filterId = "";
    /**
     * Taken from the first tag value of the chosen radio button; populateFilters always sets that
     * value to "3".
     */
    String filterType = "";
    String filterName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_preview_list_fragment, container, false);


        super.onCreateView(inflater, container, savedInstanceState);


        ((MyApp)getActivity()).configureToolbar(false, true);
        ((MyApp)getActivity()).setTitle(getResources().getString(R.string.products));
        ((MyApp)getActivity()).showAdminMenu();
        ((MyApp)getActivity()).tintMenuItem(((MyApp)getActivity()).searchMenuItem,R.color.adminBlueDark);
        ((MyApp)getActivity()).tintMenuItem(((MyApp)getActivity()).filterMenuItem,R.color.adminBlueDark);

        ((MyApp)getActivity()).showAdminMenu();

        setupToolbar();
        if (((MyApp)getActivity()).addMenuItem != null) {
            ((MyApp) getActivity()).addMenuItem.setVisible(true);
            Drawable icon = ((MyApp)getActivity()).addMenuItem.getIcon();
            if (icon != null) {
                // mutate() gives this drawable its own state, so the colour filter does not tint
                // other drawables that share the same icon resource.
                Drawable drawable = icon.mutate();
                drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.adminBlueDark), PorterDuff.Mode.MULTIPLY);
                ((MyApp)getActivity()).addMenuItem.setIcon(drawable);
            }
            ((MyApp)getActivity()).addMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    // Opens ProductFragment with a new product whose currency and model fields are
                    // preset, under the "add" title. Returning false lets the menu handling carry
                    // on as usual.
                    ProductItem product = new ProductItem();
                    product.setCurrency("currency");
                    product.setModel("0");

                    Bundle bundle = new Bundle();
                    bundle.putString("title", getActivity().getResources().getString(R.string.add_product));
                    bundle.putSerializable("product_data", product);
                    ((MyApp)getActivity()).openFragment("ProductFragment", true, bundle);


                    return false;
                }
            });
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.listBtnList);

        // Reloads from the server on the first creation or when the activity's dataChanged flag is
        // set. Otherwise it rebuilds the adapter from the list it already holds, which is why
        // setupList accepts null.
        if(products == null || ((MyApp)getActivity()).dataChanged) {
            ((MyApp) getActivity()).showProgressDialog("");
            OrderApi orderApi = new OrderApi(getActivity(), this);
            orderApi.loadProducts(0, "", "");
        }
        else{
            setupList(null);
        }

        ((MyApp)getActivity()).searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                  // A new search always starts again at offset 0 and keeps the current category
                  // filter.
                  requestProducts(query,filterId);
                searchActive = true;
                ((MyApp)getActivity()).searchView.clearFocus();
                return true;
            }

            public boolean onQueryTextChange(String newText) {
                return true;
            }
        });

        ((MyApp)getActivity()).searchView.findViewById(R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ((MyApp)getActivity()).searchField.setText("");
                ((MyApp)getActivity()).searchView.setIconified(true);
                ((MyApp)getActivity()).searchView.setVisibility(View.GONE);

                // Closing the search clears both the query and the category, then reloads the
                // whole list. filterType and filterName keep their old values.
                searchActive = false;
                filterId = "";
                requestProducts("","");
            }
        });

        if(searchActive == true){
            ((MyApp)getActivity()).searchView.setVisibility(View.VISIBLE);
        }

        ((MyApp)getActivity()).filterMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {

                ((MyApp)getActivity()).showPopup("");
                LayoutInflater inflater = LayoutInflater.from(getContext());

                // A new group is made each time the popup opens and is preset from the last
                // confirmed choice. Its buttons are bound later, in populateFilters, once the
                // categories arrive. That is why filterController and filterLayout must be
                // assigned before loadCategories is called.
                filterController = new RadioButtonGroup();
                filterController.tagKey = filterType;
                filterController.selectedValue = filterId;

                LinearLayout popupDataLayout = (LinearLayout) getActivity().findViewById(R.id.popupData);
                LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.admin_popup_category_filter, popupDataLayout, true);
                LinearLayout mainLayout = (LinearLayout) layout.findViewById(R.id.mainWrapper);

                LinearLayout spaceLayout = (LinearLayout) layout.findViewById(R.id.space);

                layout.findViewById(R.id.categoryHeaderLayout).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.adminBlueDark));
                TextView clearButton = (TextView)layout.findViewById(R.id.clearAllButton);
                clearButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        filterController.clearChecks();
                    }
                });
                filterLayout = (LinearLayout) layout.findViewById(R.id.categoryData);
                filterScroll = (ScrollView) layout.findViewById(R.id.filterCtegoryScroll);
                ((MyApp)getActivity()).showProgressDialog("");
                OrderApi orderApi = new OrderApi(getActivity(),ProductListFragment.this);
                orderApi.loadCategories();

                final ImageView btnOk = (ImageView) getActivity().findViewById(R.id.btnOkPopUp);



                btnOk.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        RadioButton selected = filterController.getChecked();

                        if(selected != null) {
                            // The tag is the two-element list built in populateFilters: index 0 is
                            // the type string and index 1 is the MediaItem holding the category id
                            // and name.
                            ArrayList<Object> tagValues = (ArrayList<Object>)selected.getTag();
                            filterType = tagValues.get(0).toString();

                            MediaItem mediaItem = (MediaItem) tagValues.get(1);
                            filterId = mediaItem.getMediaUrl();
                            filterName = mediaItem.getThumbnailUrl();
                            requestProducts("",filterId);
                            ((MyApp)getActivity()).closePopup();
                        }
                        else{
                            // Confirming with nothing checked, for example after Clear All,
                            // removes the filter and also drops any search query.
                            filterId = "";

                            requestProducts("","");
                            ((MyApp)getActivity()).closePopup();
                        }

                    }
                });
                return false;
            }
        });
        return rootView;
    }

    /**
     * Saves the query for later paging, then asks for the first page under REQUEST_SEARCH so the
     * result replaces the list rather than being appended.
     */
    private void requestProducts(String query,String filter){
        ((MyApp)getActivity()).showProgressDialog("");
        OrderApi orderApi = new OrderApi(getActivity(),ProductListFragment.this);
        searchQuery = query;
        orderApi.loadProductsPage(0,query,REQUEST_SEARCH,filter);

    }
    /**
     * With a response, parses it into a new list. With null, it reuses the products already held.
     * Either way it builds a fresh adapter and scroll listener on the new view.
     */
    private void setupList(JSONArray response){

        if(response != null) {
            products = OrderApi.parseProducts(response);

        }
        adapter = new ProductAdapter(getActivity(), products,R.layout.products_admin_selector, new ProductAdapter.OnProductActionListener() {
            @Override
            public void onProductAction(ProductItem product,int action,String actionParam) {
                // Action codes: -1 means the adapter reported a deletion, -2 means actionParam
                // names a string resource holding an error message, and any other value opens the
                // product for editing.
                if(action == -1) {
                    showNoProductsMessage();
                    AppUtils.showSnackbar(rootView,getResources().getString(R.string.product_deleted));
                }
                else if(action == -2) {
                    // The resource is looked up by name at runtime, so actionParam must match a
                    // string resource in this package.
                    int customID = getActivity().getResources().getIdentifier(actionParam, "string", getActivity().getPackageName());
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),getResources().getString(customID),"error",false);
                }
                else{
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getResources().getString(R.string.edit_product));
                    bundle.putSerializable("product_data", product);
                    ((MyApp)getActivity()).openFragment("ProductFragment",true, bundle);
                }



            }
        }, recyclerView ,new ProductAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // The null entry is a placeholder row. The offset passed is the number of real
                // items before it: with 20 loaded, the placeholder sits at index 20 and the next
                // page is requested from offset 20.
                products.add(null);
                adapter.notifyItemInserted(products.size() - 1);

                OrderApi orderApi = new OrderApi(getActivity(),ProductListFragment.this);
                orderApi.loadProductsPage(products.size() - 1,searchQuery,REQUEST_NEXT_PAGE,filterId);
                //Load more data for reyclerview
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // An offset of exactly 0 means the list is at its top; any other offset counts as
                // scrolled away.
                if(recyclerView.computeVerticalScrollOffset() == 0){
                    onScrolledToTop();
                }
                else{
                    onScrolledAway();
                }

            }
        });

        showNoProductsMessage();
        ((MyApp)getActivity()).hideProgressDialog();
    }

    /**
     * Assumes the last element is the placeholder added by onLoadMore and removes it before
     * anything else. notifyItemRemoved(size) after removal gives its old index, for example 20.
     */
    private void appendProducts(JSONArray response){

        products.remove(products.size() - 1);
        adapter.notifyItemRemoved(products.size());

        if(response != null ) {
            newProducts = OrderApi.parseProducts(response);
            for (ProductItem item : newProducts) {

                products.add(item);
            }

            adapter.notifyDataSetChanged();
            // Loading is re-enabled only when a response arrives. With a null response the adapter
            // stays in its loading state.
            adapter.isLoading = false;
        }
    }

    private void refreshProducts(JSONArray response){

        if(response != null) {
            // Replaces the list object itself and hands it to the adapter. Later load-more
            // placeholders and appends then go into this new list.
            products = OrderApi.parseProducts(response);
            adapter.setProducts(products);
        }
        showNoResultsMessage();
    }

    private void populateFilters(JSONArray response) {
        ArrayList<MediaItem> menuItems = new ArrayList<>();
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        if (response != null) {

            // Each category's name is stored in the thumbnail URL and its numeric id, as a string,
            // in the media URL. The OK button reads them back from there.
            ArrayList<MenuItem2> items  = OrderApi.parseCategories(response);
            for (MenuItem2 item : items) {
                MediaItem mediaItem = new MediaItem();
                mediaItem.setThumbnailUrl(item.getName());
                mediaItem.setMediaUrl("" + item.getId());
                menuItems.add(mediaItem);

            }
        }

        for (MediaItem item: menuItems) {

          LinearLayout filterElementLayout = (LinearLayout) layoutInflater.inflate(R.layout.admin_popup_theme_filter_element, filterLayout, false);
            ((TextView) filterElementLayout.findViewById(R.id.filterText)).setText(item.getThumbnailUrl());

            RadioButton radioButton = (RadioButton) filterElementLayout.findViewById(R.id.radioFilter);

            ArrayList<Object> tagValues = new ArrayList<>();
            tagValues.add("3");
            tagValues.add(item);

            radioButton.setTag(tagValues);
            // Binding through the group makes the buttons mutually exclusive and lets the preset
            // selectedValue check the matching category.
            filterController.bind(radioButton);

            filterLayout.addView(filterElementLayout);
        }
        showNoResultsMessage();
        ((MyApp)getActivity()).hideProgressDialog();
    }

    /**
     * Shows the "no products" text when the list is empty. Any exception, for example the view not
     * being in the activity, is swallowed, and the message is left as it was.
     */
    private void showNoProductsMessage(){
        try{
            if(products.size() == 0){
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
                ((TextView)getActivity().findViewById(R.id.noSearchResult)).setText(getResources().getString(R.string.no_products));

            }
            else{
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.GONE);
            }
        }
        catch (Exception e){

        }
    }

    /**
     * Same check as showNoProductsMessage, but with the "no results" text used after a search or
     * filter.
     */
    private void showNoResultsMessage(){
        try{
            if(products.size() == 0){
                ((TextView)getActivity().findViewById(R.id.noSearchResult)).setText(getResources().getString(R.string.menu_label_49));
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
            }
            else{
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.GONE);
            }
        }
        catch (Exception e){

        }
    }


    @Override
    public void onPause() {
        ((MyApp) getActivity()).searchView.setVisibility(View.GONE);

        ((MyApp)getActivity()).filterMenuItem.setVisible(false);
        ((MyApp)getActivity()).searchMenuItem.setVisible(false);
        super.onPause();
    }

    @Override
    public void onResume() {
        ((MyApp)getActivity()).filterMenuItem.setVisible(true);
        ((MyApp)getActivity()).searchMenuItem.setVisible(true);
        super.onResume();
    }

    @Override
    public void onDetach() {
        // Returns the activity's toolbar and admin menu to their state outside this screen.
        super.onDetach();
        ((MyApp)getActivity()).hideAdminMenu();
        ((MyApp)getActivity()).hideAdminMenu();
        ((MyApp)getActivity()).addMenuItem.setVisible(false);
        ((MyApp)getActivity()).filterMenuItem.setVisible(false);
        ((MyApp)getActivity()).searchMenuItem.setVisible(false);
        ((MyApp)getActivity()).restoreToolbar();
    }

    @Override
    public void onResult(int idx,  Object result) {

        ((MyApp)getActivity()).hideProgressDialog();
        // The progress dialog is hidden before dispatch for every code. A result that is not a
        // valid JSON array is printed and skips its handler, so the list stays as it was.
        if(idx == REQUEST_INITIAL) {
            try {
                setupList(new JSONArray(result.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(idx == REQUEST_NEXT_PAGE) {
            try {

                appendProducts(new JSONArray(result.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(idx == REQUEST_SEARCH) {
            try {

                refreshProducts(new JSONArray(result.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(idx == REQUEST_FILTERS) {
            try {

                JSONArray response = new JSONArray(result.toString());
                // An empty category list adds no rows, so the popup shows only its header and
                // buttons.
                if (response.length() == 0) {

                    ((MyApp) getActivity()).hideProgressDialog();
                }
                else {
                    populateFilters(response);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



    }

}
