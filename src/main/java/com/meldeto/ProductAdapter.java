package com.meldeto;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.model.ProductItem;
import com.paptap.pt390037.R;
import devTools.ImageLoader;

import java.util.ArrayList;

/**
 * RecyclerView adapter for the business's products in the admin app: picture, name and price of
 * each; a tap reports the product and its position. A null product is the loading row; scrolling
 * near the end asks for the next page until the caller clears isLoading.
 */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public boolean isLoading = false;
    private ArrayList<ProductItem> products;
    private Activity activity;
    private int layoutId;
    private ImageLoader imageLoader;
    private final OnProductActionListener listener;
    private final OnLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private static final int VIEW_ITEM = 0;
    private static final int VIEW_PROG = 1;

    public ProductAdapter(Activity activity, ArrayList<ProductItem> products, int layoutId, OnProductActionListener listener,
                          RecyclerView recyclerView, OnLoadMoreListener loadMoreListener) {
        this.activity = activity;
        this.products = products;
        this.layoutId = layoutId;
        this.listener = listener;
        this.loadMoreListener = loadMoreListener;
        this.imageLoader = new ImageLoader(activity);
        this.recyclerView = recyclerView;
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                super.onScrolled(view, dx, dy);
                if (layoutManager == null) {
                    layoutManager = (LinearLayoutManager) ProductAdapter.this.recyclerView.getLayoutManager();
                    return;
                }
                if (!isLoading && layoutManager.getItemCount() <= layoutManager.findLastVisibleItemPosition() + 2) {
                    isLoading = true;
                    ProductAdapter.this.loadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setProducts(ArrayList<ProductItem> products) {
        this.products = products;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return products.get(position) == null ? VIEW_PROG : VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_ITEM)
            return new ProductViewHolder(LayoutInflater.from(activity).inflate(layoutId, parent, false));
        return new LoadingViewHolder(LayoutInflater.from(activity).inflate(R.layout.layout_loading_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProductViewHolder) {
            ((ProductViewHolder) holder).bind(products.get(position), position);
        } else {
            ((LoadingViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    @Override
    public int getItemCount() {
        return products.size();
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {
        ImageView productImage;
        TextView productName;
        TextView productPrice;

        ProductViewHolder(View v) {
            super(v);
            productImage = (ImageView) v.findViewById(R.id.productImage);
            productName = (TextView) v.findViewById(R.id.productName);
            productPrice = (TextView) v.findViewById(R.id.productPrice);
        }

        /**
         * The product's name is getDescription, its price getModel and its picture getVolume.
         */
        void bind(final ProductItem product, final int position) {
            productName.setText(product.getDescription());
            productPrice.setText(product.getModel());
            imageLoader.loadImage(product.getVolume(), activity, productImage);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onProductAction(product, position, "");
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

    public interface OnProductActionListener {
        /**
         * action is the tapped row's position; the product list also takes -1 (deleted) and -2
         * (actionParam is the error's string name).
         */
        void onProductAction(ProductItem product, int action, String actionParam);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
