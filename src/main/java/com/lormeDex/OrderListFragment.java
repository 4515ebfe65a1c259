/*
 * Lists shop orders for the admin and lets each order's status or payment status be changed in a
 * popup. onCreateView asks OrderApi for the first page unless orders are already held and the
 * activity's dataChanged flag is false. OrderApi answers through onResult with a request code,
 * which routes to showOrders, appendOrders or one of the two update handlers. showOrders builds an
 * OrderAdapter whose action listener opens a popup or the details screen. Its load-more listener
 * adds a placeholder row and requests the next page. The selected order, its position and the
 * pending value and label are fields written when OK is pressed and read when the reply arrives.
 */
package com.lormeDex;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.meldeto.OrderAdapter;
import com.app.model.ShopConfig;
import com.biz.OrderApi;
import com.paptap.pt390037.R;

import devTools.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListFragment extends BaseFragment implements View.OnClickListener, OrderApi.ResultCallback {

    /**
     * onResult compares each reply's code with these constants to decide whether to replace the
     * list or extend it.
     */
    static int REQUEST_ORDERS = 13;
    static int REQUEST_MORE_ORDERS = 15;
    RecyclerView recyclerView;
    /**
     * Null until the first reply arrives. It is kept on the fragment, so a recreated view can
     * redraw the list without a new request.
     */
    ArrayList<ShopConfig> orders;
    /**
     * Holds the latest parsed page. appendOrders copies it into orders.
     */
    ArrayList<ShopConfig> moreOrders;
    ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
    OrderAdapter adapter = null;
    /**
     * Set when a popup opens. onResult writes the confirmed value into it.
     */
    private ShopConfig selectedOrder;
    /**
     * Holds the value sent to the server. It is applied to the order only after onResult reports
     * success.
     */
    private String pendingStatus;
    /**
     * Holds the text of the chosen radio button. It is stored next to the value so the list can
     * show it without another request.
     */
    private String pendingStatusLabel;
    /**
     * The index in orders of the row being edited. onResult updates the entry at this index.
     */
    private int selectedPosition = 0;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        rootView = inflater.inflate(R.layout.admin_preview_list_fragment, container, false);
        super.onCreateView(inflater, container, bundle);
        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(getResources().getString(R.string.shop_orders));
        ((MyApp) getActivity()).enterAdminMode();
        ((MyApp) getActivity()).enterAdminMode();
        setupToolbar();
        recyclerView = (RecyclerView) rootView.findViewById(R.id.listBtnList);


        // Loads from the server on first show or when the activity reports changed data. Otherwise
        // it redraws the held list with no request. showOrders hides the progress dialog in both
        // paths.
        if (orders == null || ((MyApp) getActivity()).dataChanged) {
            ((MyApp) getActivity()).showProgressDialog("");
            new OrderApi(getActivity(), this).loadOrders(0);
        } else {
            showOrders(null);
        }

        return rootView;
    }

    /**
     * A null array redraws orders as they are held. A non-null array is saved through OrderApi and
     * replaces orders with the parsed list.
     */
    private void showOrders(JSONArray jSONArray) {
        if (jSONArray != null) {
            OrderApi.saveOrders(jSONArray);
            orders = OrderApi.parseOrders(jSONArray);
        }

        // A new adapter is built on every call rather than refreshing the old one. Its three
        // listeners handle row actions, row clicks and load-more.
        adapter = new OrderAdapter(getActivity(), orders, R.layout.admin_preview_order_element, new OrderAdapter.OnOrderActionListener() {
            @Override
            public void onOrderAction(ShopConfig order, int position, String action) {
                if (action.equals("edit")) {
                    selectedPosition = position;
                    selectedOrder = order;
                    ((MyApp) getActivity()).showPopup("", true);
                    LinearLayout view = (LinearLayout) getActivity().findViewById(R.id.popupData);
                    LinearLayout popupView;
                    popupView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.admin_popup_edit_order, view, true);
                    TextView textView;
                    textView = (TextView) popupView.findViewById(R.id.header);
                    // The "#order_number#" placeholder is replaced with the getStoreCity value,
                    // which the details screen shows as the order ID.
                    textView.setText(getResources().getString(R.string.edit_status_header)
                            .replace("#order_number#", order.getStoreCity()));
                    final RadioGroup radioGroup = (RadioGroup) popupView.findViewById(R.id.radioGroupBox);
                    // The order status is stored 1-based and the radio children are 0-based. A
                    // stored "3" checks the third button, child index 2.
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(Integer.parseInt(order.getStoreZip()) - 1);
                    radioButton.setChecked(true);

                    final LinearLayout finalPopupView = popupView;
                    // The OK button lives in the activity's popup frame. Each opened popup sets a
                    // new click listener, so the latest popup handles OK.
                    ImageView onOkClick = (ImageView) getActivity().findViewById(R.id.btnOkPopUp);
                    onOkClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AppUtils.isNetworkAvailable(getContext())) {
                                // Takes the checked button's position among the group's children
                                // and converts it back to 1-based, so child 2 sends "3".
                                int selectedId = radioGroup.indexOfChild(finalPopupView.findViewById(radioGroup.getCheckedRadioButtonId()));
                                String status = String.valueOf(selectedId + 1);
                                pendingStatus = status;
                                pendingStatusLabel = ((RadioButton) radioGroup.getChildAt(selectedId)).getText().toString();
                                ((MyApp) getActivity()).showProgressDialog("");
                                OrderApi api = new OrderApi(OrderListFragment.this);
                                // The reply arrives in onResult under REQUEST_UPDATE_STATUS.
                                // Nothing in the list changes before then.
                                api.setOrderStatus(((MyApp) getActivity()).appSettings.getBizId(), order.getStoreName(), status);
                            } else {
                                AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                            }
                        }
                    });
                }

                if (action.equals("payment_edit")) {
                    selectedPosition = position;
                    selectedOrder = order;
                    ((MyApp) getActivity()).showPopup("", true);
                    LinearLayout view = (LinearLayout) getActivity().findViewById(R.id.popupData);
                    LinearLayout popupView;
                    popupView = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.admin_popup_edit_paid, view, true);
                    TextView textView;
                    textView = (TextView) popupView.findViewById(R.id.header);
                    textView.setText(getResources().getString(R.string.edit_payment_status_header).replace("#order_number#", order.getStoreCity()));
                    final RadioGroup radioGroup = (RadioGroup) popupView.findViewById(R.id.radioGroupBox);
                    // The payment status is 0-based and matches the children directly. "0" checks
                    // the first button, and OK sends the child index unchanged.
                    RadioButton radioButton = (RadioButton) radioGroup.getChildAt(Integer.parseInt(order.getVersionCode()));
                    radioButton.setChecked(true);

                    final LinearLayout finalPopupView = popupView;
                    ImageView onOkClick = (ImageView) getActivity().findViewById(R.id.btnOkPopUp);
                    onOkClick.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AppUtils.isNetworkAvailable(getContext())) {
                                int selectedId = radioGroup.indexOfChild(finalPopupView.findViewById(radioGroup.getCheckedRadioButtonId()));
                                String status = String.valueOf(selectedId);
                                pendingStatus = status;
                                pendingStatusLabel = ((RadioButton) radioGroup.getChildAt(selectedId)).getText().toString();
                                ((MyApp) getActivity()).showProgressDialog("");
                                new OrderApi(OrderListFragment.this).setOrderPaymentStatus(((MyApp) getActivity()).appSettings.getBizId(), order.getStoreName(), status);
                            } else {
                                AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                            }
                        }
                    });
                }

                if (action.equals("details")) {
                    ((MyApp) getActivity()).setTitle(String.format("%s %s", getResources().getString(R.string.menu_label_375), order.getStoreCity()));
                    // The bundle carries the whole order under "order_data" for the details
                    // screen, along with the module and business values the activity's
                    // openFragment receives.
                    Bundle bundle = new Bundle();
                    bundle.putString("Label", "");
                    bundle.putString("Layout", "order");
                    bundle.putString("ms_view_type", "Order_info");
                    bundle.putString("modID", "9");
                    bundle.putString("biz_id", ((MyApp) getActivity()).appSettings.getBizId());
                    bundle.putString("biz_num_mod", ((MyApp) getActivity()).appSettings.getBizNumMod());
                    bundle.putString("biz_mod_mod_name", String.format("%s %s", getResources().getString(R.string.menu_label_375), order.getStoreCity()));
                    bundle.putSerializable("order_data", order);
                    bundle.putString("payment_status", "1");
                    ((MyApp) getActivity()).openFragment("AdminOrderInfoFragment", true, bundle);
                }

            }
        }, new OrderAdapter.OnOrderClickListener() {
            @Override
            public void onOrderClick(ShopConfig order) {
            }
        }, recyclerView, new OrderAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry marks the loading row. Its index equals the count of real orders,
                // and that count is sent as the next start. For example, 20 orders plus the
                // placeholder send 20.
                orders.add(null);
                adapter.notifyItemInserted(orders.size() - 1);
                new OrderApi(getActivity(), OrderListFragment.this).loadOrdersList(orders.size() - 1, REQUEST_MORE_ORDERS);
            }
        });


        adapter.loadMoreEnabled = true;

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // An offset of 0 means the list is at its top.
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

    private void appendOrders(JSONArray jSONArray) {
        // Removes the placeholder added by onLoadMore, which must still be the last item.
        // notifyItemRemoved gets the new size, which equals the placeholder's old index.
        orders.remove(orders.size() - 1);
        adapter.notifyItemRemoved(orders.size());
        if (jSONArray != null) {
            moreOrders = OrderApi.parseOrders(jSONArray);
            for (ShopConfig order : moreOrders) {
                orders.add(order);
            }
            adapter.notifyDataSetChanged();
            // Setting loading back to false lets the adapter ask for another page. It is reset
            // only when a page was parsed.
            adapter.loading = false;
        }
    }

    private void updateEmptyState() {
        // Any exception while updating the no-results view is ignored, so the list display carries
        // on.
        try {
            if (orders.size() == 0) {
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.VISIBLE);
                ((TextView) getActivity().findViewById(R.id.noSearchResult)).setText(getResources().getString(R.string.menu_label_376));
            } else {
                getActivity().findViewById(R.id.noSearchResult).setVisibility(View.GONE);
            }
        } catch (Exception ue) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        ((MyApp) getActivity()).exitAdminMode();
        ((MyApp) getActivity()).exitAdminMode();
    }

    @Override
    public void onResult(int code, Object result) {
        // Each reply is checked against every request code in turn. A reply that fails to parse as
        // JSON is only printed, leaving the list as it was.
        if (code == REQUEST_ORDERS) {
            try {
                JSONArray jSONArray = new JSONArray(result.toString());
                showOrders(jSONArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (code == REQUEST_MORE_ORDERS) {
            try {
                JSONArray jSONArray = new JSONArray(result.toString());
                appendOrders(jSONArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (code == REQUEST_UPDATE_STATUS) {

            ((MyApp) getActivity()).closePopup();
            ((MyApp) getActivity()).hideProgressDialog();
            try {
                JSONObject jsonObject = new JSONObject(result.toString());
                // a refusal answers code "0" or result "0"; the status reply carries no "result" key
                if (!jsonObject.optString("code").equals("0") && !jsonObject.optString("result").equals("0")) {
                    // On success, the pending value goes into the zip field and the label into the
                    // address field. This happens on the selected order and on the list entry at
                    // selectedPosition. The details screen shows that address field as the
                    // shipping status.
                    selectedOrder.setStoreZip(pendingStatus);
                    selectedOrder.setStoreAddress(pendingStatusLabel);
                    orders.get(selectedPosition).setStoreZip(pendingStatus);
                    orders.get(selectedPosition).setStoreAddress(pendingStatusLabel);
                    adapter.notifyDataSetChanged();
                    AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved));
                } else {
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.comunication_error), "error", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Handles the payment status reply. Here the "result" key is required: without it
        // getString throws and the catch only prints.
        if (code == REQUEST_UPDATE_ORDER) {
            ((MyApp) getActivity()).closePopup();
            ((MyApp) getActivity()).hideProgressDialog();
            try {
                JSONObject jsonObject = new JSONObject(result.toString());
                String resultStr = jsonObject.getString("result");
                // Only "1" counts as success. The pending value goes into versionCode and the
                // label into timeZone, which the details screen shows as the status.
                if (resultStr.equals("1")) {
                    selectedOrder.setVersionCode(pendingStatus);
                    selectedOrder.setTimeZone(pendingStatusLabel);
                    orders.get(selectedPosition).setVersionCode(pendingStatus);
                    orders.get(selectedPosition).setTimeZone(pendingStatusLabel);
                    adapter.notifyDataSetChanged();
                    AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved));
                } else {
                    // On failure, the server's "message" is used as a string resource name. An
                    // unknown name gives id 0, and the message text is shown as it is.
                    int id = getActivity().getResources().getIdentifier(jsonObject.getString("message"), "string", getActivity().getPackageName());
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), id != 0 ? getResources().getString(id) : jsonObject.getString("message"), "error", false);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
