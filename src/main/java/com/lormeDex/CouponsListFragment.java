/*
 * Shows the admin list of coupons and opens the coupon editor to add or edit one. onCreateView
 * sets up the host toolbar and the add menu item. It then either rebuilds the list from the
 * coupons already held, when the host's dataChanged flag is false, or shows a progress dialog and
 * asks CouponManager to load them. CouponManager answers through onResult, which passes the parsed
 * JSON array to loadCoupons. loadCoupons builds the adapter and hides the dialog. onDetach reverts
 * the toolbar, admin mode and add item.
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

import com.paptap.pt390037.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import com.meldeto.CouponAdapter;
import com.app.model.ContentBlock;
import com.biz.CouponManager;
import devTools.AppUtils;

public class CouponsListFragment extends BaseFragment implements View.OnClickListener, CouponManager.ResultListener {

    RecyclerView recyclerView;
    /**
     * Parsed coupon list, kept so a rebuilt view can reuse it; null until the first load reply.
     */
    ArrayList<ContentBlock> coupons;
    CouponAdapter couponAdapter=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView=inflater.inflate(R.layout.admin_preview_list_fragment, container,false);
        super.onCreateView(inflater, container, savedInstanceState);

        ( (MyApp)getActivity()).configureToolbar(false,true);
        ( (MyApp)getActivity()).setTitle(getResources().getString(R.string.coupons));
        ( (MyApp)getActivity()).enterAdminMode();
        ( (MyApp)getActivity()).enterAdminMode();
        setupToolbar();
        MenuItem addItem=((MyApp)getActivity()).addMenuItem;
        addItem.setVisible(true);
        Drawable drawable=addItem.getIcon();
        if(drawable!=null){
            // mutate() gives this icon its own state, so the tint does not reach other users of
            // the same drawable.
            drawable = drawable.mutate();
            drawable.setColorFilter(ContextCompat.getColor(getActivity(),R.color.adminBlueDark), PorterDuff.Mode.MULTIPLY);
            ((MyApp)getActivity()).addMenuItem.setIcon(drawable);
        }


        ( (MyApp)getActivity()).addMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // A new coupon starts with padding "0" and the default notes and CSS class from
                // appSettings, and newCoupon is set so the editor rejects a start date in the
                // past.
                ContentBlock staff = new ContentBlock();
                staff.setPadding("0");
                staff.setNotes(((MyApp)getActivity()).appSettings.getDefaultNotes());
                staff.setCssClass(((MyApp)getActivity()).appSettings.getDefaultCssClass());

                Bundle bundle = new Bundle();
                bundle.putString("title", getActivity().getResources().getString(R.string.add_coupon));
                bundle.putSerializable("coupon_data", staff);
                bundle.putBoolean("newCoupon", true);

                ((MyApp)getActivity()).openFragment("CouponFragment", true, bundle);

                // Returning false leaves the click unconsumed for the activity's own menu
                // handling.
                return false;
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.listBtnList);

        // The held coupons are reused only when present and the host has not flagged changed data;
        // otherwise a fresh load is requested.
        if (coupons != null && !((MyApp)getActivity()).dataChanged) {
            loadCoupons(null);
        } else {
            ((MyApp)getActivity()).showProgressDialog("");
            CouponManager manager = new CouponManager(getActivity(), this);
            manager.loadCoupons();
        }

        return rootView;
    }

    /**
     * With null the held coupons are rebuilt as they are; a non-null array replaces them with the
     * parsed result.
     */
    private void loadCoupons(JSONArray data) {

        if (data != null) {
            coupons = CouponManager.parseCoupons(data);
        }

        // Result codes from the adapter: -1 deleted, -2 error with a message key, and any other
        // value means open the coupon for editing.
        couponAdapter = new CouponAdapter(getActivity(), coupons, R.layout.coupons_admin_selector, new CouponAdapter.CouponClickListener() {
            @Override
            public void onCouponAction(ContentBlock coupon, int resultCode, String message) {

                // -1: deleted, -2: error message key, otherwise open for editing
                if (resultCode == -1) {

                    updateEmptyState();

                    AppUtils.showSnackbar(rootView, getResources().getString(R.string.coupon_deleted));

                } else if (resultCode == -2) {

                    // The message is used as a string resource name; when getIdentifier finds none
                    // it returns 0 and the raw message is shown.
                    int stringRes = getActivity().getResources().getIdentifier(
                            message,
                            "string",
                            getActivity().getPackageName()
                    );
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                            stringRes != 0 ? getResources().getString(stringRes) : message,"error", false);


                } else {

                    // Editing passes the edit title but no newCoupon flag, so the editor treats
                    // the coupon as existing and allows a past start date.
                    Bundle bundle = new Bundle();
                    bundle.putString("title", getResources().getString(R.string.edit_coupon));
                    bundle.putSerializable("coupon_data", coupon);
                    ((MyApp) getActivity()).openFragment("CouponFragment", true, bundle);


                }
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setAdapter(couponAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // An offset of 0 means the list's top edge is showing; any other position calls
                // onScrolledAway.
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    onScrolledToTop();
                } else {
                    onScrolledAway();
                }
            }
        });

        updateEmptyState();
        ((MyApp) getActivity()).hideProgressDialog();
    }



    /**
     * Shows the empty-list message when there are no coupons and hides it otherwise; any
     * exception, including coupons being null, is caught and leaves the view unchanged.
     */
    private void updateEmptyState() {
        try {
            if(coupons.size()==0){
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.noSearchResult)).setText(getResources().getString(R.string.menu_label_111));
            }else{
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.GONE);
            }
        }catch (Exception e){}
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Undoes the toolbar, admin mode and add item changes made in onCreateView.
        super.onDetach();

        ( (MyApp)getActivity()).restoreToolbar();
        ( (MyApp)getActivity()).exitAdminMode();
        ( (MyApp)getActivity()).addMenuItem.setVisible(false);
    }



    /**
     * Hides the progress dialog for every result, and rebuilds the list only for code 71, the code
     * these lines treat as coupons loaded.
     */
    @Override
    public void onResult(int resultCode, Object data) {

        ((MyApp)getActivity()).hideProgressDialog();

        // coupons loaded
        if (resultCode == 71) {
            try {
                // The reply text must parse as a JSON array; a parse failure is only logged.
                loadCoupons(new JSONArray(data.toString()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }
}
