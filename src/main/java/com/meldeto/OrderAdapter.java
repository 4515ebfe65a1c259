package com.meldeto;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.model.ShopConfig;
import com.paptap.pt390037.R;

import java.util.ArrayList;

/**
 * RecyclerView adapter for the business's orders in the admin app: number, date, buyer, total,
 * status and payment status of each. Its buttons report "edit" (status), "payment_edit" and, for
 * the row, "details".
 * A null order is the loading row; with loadMoreEnabled, scrolling near the end asks for the next
 * page until the caller clears loading.
 */
public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public boolean loadMoreEnabled = false;
    public boolean loading = false;
    private ArrayList<ShopConfig> orders;
    private Activity activity;
    private int layoutId;
    private final OnOrderActionListener actionListener;
    private final OnOrderClickListener clickListener;
    private final OnLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private static final int VIEW_ITEM = 0;
    private static final int VIEW_PROG = 1;

    public OrderAdapter(Activity activity, ArrayList<ShopConfig> orders, int layoutId, OnOrderActionListener actionListener,
                        OnOrderClickListener clickListener, RecyclerView recyclerView, OnLoadMoreListener loadMoreListener) {
        this.activity = activity;
        this.orders = orders;
        this.layoutId = layoutId;
        this.actionListener = actionListener;
        this.clickListener = clickListener;
        this.loadMoreListener = loadMoreListener;
        this.recyclerView = recyclerView;
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                if (layoutManager == null) {
                    layoutManager = (LinearLayoutManager) OrderAdapter.this.recyclerView.getLayoutManager();
                    return;
                }
                if (loadMoreEnabled && !loading && layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + 2) {
                    loading = true;
                    OrderAdapter.this.loadMoreListener.onLoadMore();
                }
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        return orders.get(position) == null ? VIEW_PROG : VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_ITEM)
            return new OrderViewHolder(LayoutInflater.from(activity).inflate(layoutId, parent, false));
        return new LoadingViewHolder(LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof OrderViewHolder) {
            ((OrderViewHolder) holder).bind(orders.get(position), position);
        } else {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    class OrderViewHolder extends RecyclerView.ViewHolder {
        TextView numberText;
        TextView dateText;
        TextView buyerText;
        TextView totalText;
        TextView statusText;
        TextView paymentText;
        View editStatusButton;
        View editPaymentButton;

        OrderViewHolder(View v) {
            super(v);
            numberText = (TextView) v.findViewById(R.id.orderNumber);
            dateText = (TextView) v.findViewById(R.id.orderDate);
            buyerText = (TextView) v.findViewById(R.id.orderBuyer);
            totalText = (TextView) v.findViewById(R.id.orderTotal);
            statusText = (TextView) v.findViewById(R.id.orderStatus);
            paymentText = (TextView) v.findViewById(R.id.orderPaymentStatus);
            editStatusButton = v.findViewById(R.id.btnEditStatus);
            editPaymentButton = v.findViewById(R.id.btnEditPayment);
        }

        /**
         * The order's number is getStoreCity, its date getStoreState, buyer getFooterText, total
         * getLogoUrl in the currency getStatus, the status name getStoreAddress and the payment status
         * getTimeZone.
         */
        void bind(final ShopConfig order, final int position) {
            numberText.setText(order.getStoreCity());
            dateText.setText(order.getStoreState());
            buyerText.setText(order.getFooterText());
            totalText.setText(String.format("%s %s", order.getLogoUrl(), order.getStatus()));
            statusText.setText(order.getStoreAddress());
            paymentText.setText(order.getTimeZone());
            editStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onOrderAction(order, position, "edit");
                }
            });
            editPaymentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onOrderAction(order, position, "payment_edit");
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onOrderAction(order, position, "details");
                    clickListener.onOrderClick(order);
                }
            });
        }
    }

    private class LoadingViewHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);
        }
    }

    public interface OnOrderActionListener {
        void onOrderAction(ShopConfig order, int position, String action);
    }

    public interface OnOrderClickListener {
        void onOrderClick(ShopConfig order);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
