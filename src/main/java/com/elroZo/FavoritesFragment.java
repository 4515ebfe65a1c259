/*
 * Shows the user's saved favourite businesses in a RecyclerView and handles three row actions:
 * opening a business, restoring its home-screen shortcut, and uninstalling it. The list is read
 * from the object stored under "Favorites" when the view is created, and it is written back after
 * an uninstall. Uninstalling asks for confirmation and then runs the server call on a worker
 * thread. The worker passes its outcome to ResultHandler through the shared fields errorMessage
 * and pendingPackage. onUninstalled then removes the shortcut, the database row and the list
 * entry, and refreshes the view.
 */
package com.elroZo;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.biz.CustomerApi;
import com.app.model.AppState;
import com.app.model.BusinessProfile;
import com.paptap.pt390037.R;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ShortcutHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public class FavoritesFragment  extends AppLoadingFragment  {

    /**
     * Stays an empty list when nothing is stored, which makes setupList show the no-result view.
     */
    ArrayList<BusinessProfile> favorites = new ArrayList<BusinessProfile>();
    BizListAdapter adapter;
    /**
     * Name of the business just uninstalled; the worker sets it before sending message 1, and
     * onUninstalled reads it and clears it on its first match.
     */
    String pendingPackage="";
    /**
     * Written by the worker thread just before message 0 is sent, then read by handleMessage.
     */
    private String errorMessage;
    private final ResultHandler handler = new ResultHandler(this);
    /**
     * Delivers worker results on the Looper of the thread that built the fragment, because the
     * field initializer creates the handler there; the weak reference stops a pending message from
     * holding a discarded fragment.
     */
    private static class ResultHandler extends Handler {

        private final WeakReference<FavoritesFragment> fragmentRef;

        public ResultHandler(FavoritesFragment fragment) {
            this.fragmentRef = new WeakReference<FavoritesFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            FavoritesFragment fragment = fragmentRef.get();
            // A fragment that has been collected or detached gets no UI work, so a late result is
            // dropped.
            if (fragment != null && fragment.isAdded()) {
                ((MarketBaseActivity)fragment.getActivity()).hideLoading();
                // A what of 0 means failure, reported with errorMessage; 1 means the server
                // answered ok.
                if(msg.what == 0){
                    AppUtils.showToast(fragment.getActivity(), (ViewGroup) (fragment.getActivity()).findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                }
                if (msg.what == 1)
                    fragment.onUninstalled();
            }
            super.handleMessage(msg);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadingView = inflater.inflate(R.layout.market_search_frame, container, false);
        Toolbar tb = (Toolbar) getActivity().findViewById(R.id.toolbar);
        ((MarketSimple)getActivity()).setSupportActionBar(tb);
        if(((MarketSimple)getActivity()).getSupportActionBar()!=null)
            ((MarketSimple)getActivity()).getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Replaces the default empty list only when a stored object exists; the unchecked cast
        // assumes a list of BusinessProfile was stored under that key.
        Object aux = AppUtils.loadObject("Favorites");
        if(aux!=null){
            favorites = (ArrayList<BusinessProfile>) aux;
        }

        setupList();
        return loadingView;
    }

    private void setupList(){
        RecyclerView recycler = (RecyclerView) loadingView.findViewById(R.id.appsList);
        if(favorites.size()>0){
            // Action strings come from BizListAdapter; any other string falls through the switch
            // with no effect.
            adapter = new BizListAdapter(getActivity(), favorites, R.layout.market_favorites_layout, new BizListAdapter.OnBizActionListener() {
                @Override
                public void onBizAction(BusinessProfile business, int position, String action) {
                    switch (action){
                        case "open":
                            if (AppUtils.isNetworkAvailable(getActivity())) {

                                // Registers the customer with the business name as its id before
                                // loading starts.
                                CustomerApi.registerCustomer(String.valueOf(business.getName()), "", true);

                                // Only name, description, category, zip code and state are copied
                                // into the profile handed to showLoading.
                                BusinessProfile tb = new BusinessProfile();
                                tb.setName(String.valueOf(business.getName()));
                                tb.setDescription(business.getDescription());
                                tb.setCategory(business.getCategory());
                                tb.setZipCode(business.getZipCode());
                                tb.setState(business.getState());
                                showLoading(tb);

                            } else {
                                showNoInternet(false);
                            }
                            break;
                        case "uninstall":
                            uninstall(business);
                            break;
                        case "restore":
                            // Here the name serves as the package name, the description as the
                            // shortcut label and the category as the icon source.
                            String packageName = business.getName();
                            String appName = business.getDescription();
                            String icon = business.getCategory();


                            new ShortcutHelper(getContext())
                                    .addShortcut(appName, packageName, icon);
                            break;
                    }
                }
            });
            // Passes the activity's market data to the adapter; the cast throws unless the
            // activity is a MarketBaseActivity.
            adapter.theme = ((MarketBaseActivity)getActivity()).marketData;
            recycler.setLayoutManager(new LinearLayoutManager(getContext()));
            recycler.setAdapter(adapter);

            recycler.setVisibility(View.VISIBLE);
            loadingView.findViewById(R.id.noSearchResult).setVisibility(View.GONE);

        }else{
            loadingView.findViewById(R.id.appsList).setVisibility(View.GONE);
            loadingView.findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);

        }
    }

    /**
     * Checks for a network first; without one, only the no-internet view appears and no dialog
     * opens.
     */
    private void uninstall(final BusinessProfile business){

        if(!AppUtils.isNetworkAvailable(getContext())){
            showNoInternet(false);
            return;
        }

        LayoutInflater af = getActivity().getLayoutInflater();
        View dialoglayout = af.inflate(R.layout.custom_alert, null);


        // The buttons get null listeners here and real ones after show, because getButton returns
        // null until the dialog is shown. The replacement listeners also stop the automatic
        // dismiss, which is why they call dismiss themselves.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setPositiveButton(getResources().getString(R.string.menu_label_40), null)
                .setNegativeButton(getResources().getString(R.string.menu_label_41), null)
                .create();

        dialog.setView(dialoglayout, 0, 0, 0, 0);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // Clearing these flags after show lets views in the custom layout take focus and raise the
        // soft keyboard.
        dialog.getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        ((TextView)dialoglayout.findViewById(R.id.text)).setText(getResources().getString(R.string.menu_label_42) );
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MarketBaseActivity)getActivity()).showLoading();
                dialog.dismiss();
                // Read on the UI thread while the fragment is attached, so the worker only uses a
                // final string for the error text.
                final String communicationError = getResources().getString(R.string.comunication_error);

                new Thread(new Runnable() {

                    @Override
                    public void run() {

                        try {
                            // Loads and attaches the business state before the server call; an
                            // exception at any of these steps ends in the catch branch.
                            AppState state = new AppState(business.getName(), getContext());
                            state.load(business.getName(), getContext());
                            state.attach(getActivity());

                            String result = ApiClient.uninstallApp(business.getName(), getContext());

                            // Only the exact reply ok counts as success; any other reply is shown
                            // to the user as the error text.
                            if(result.equals("ok")){
                                pendingPackage = business.getName();
                                handler.sendEmptyMessage(1);
                            }
                            else{
                                errorMessage = result;
                                handler.sendEmptyMessage(0);
                            }

                        } catch (Exception e) {
                            // On an exception the session is marked inactive and the generic
                            // communication error is reported.
                            AppState.Session.setActive(false);
                            errorMessage = communicationError;
                            handler.sendEmptyMessage(0);

                        }
                    }
                }).start();
            }
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


    }

    /**
     * Runs on the UI thread from ResultHandler after a successful uninstall. It removes the
     * shortcut using the name and id from the current AppState.Session settings, then deactivates
     * the session.
     */
    private void onUninstalled(){
        ShortcutHelper helper = new ShortcutHelper(getActivity());
        String appName = AppState.Session.appSettings.getBizName();
        helper.removeShortcut(appName ,AppState.Session.appSettings.getBizId() );
        AppUtils.showToast(getActivity(), (ViewGroup) (getActivity()).findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_45), "ok", 0, true);
        AppState.Session.setActive(false);

        // The device's favourite goes too, or the market's start would fetch the business again.
        new DatabaseHelper(getActivity()).getWritableDatabase().execSQL("delete from tbl_favorites where biz_id = ?", new Object[] { pendingPackage });
        // The in-memory list is filtered only when something is stored under Favorites.
        // pendingPackage is emptied on the first match, so later entries are compared with an
        // empty string.
        if(AppUtils.loadObject("Favorites")!=null){
            Iterator<BusinessProfile> iterator = favorites.iterator();
            while (iterator.hasNext()) {
                if(iterator.next().getName().equals(pendingPackage)) {
                    iterator.remove();
                    pendingPackage = "";
                }
            }
        }
        // Saved even when nothing matched, which overwrites the stored list with the in-memory
        // one.
        AppUtils.saveObject("Favorites",favorites);

        // An empty list swaps in the no-result view; adapter is non-null here because uninstall
        // can only be reached from its rows.
        if(favorites.size()==0){
            loadingView.findViewById(R.id.appsList).setVisibility(View.GONE);
            loadingView.findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);

        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

}
