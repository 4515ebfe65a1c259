package com.meldeto;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.AppState;
import com.app.model.ContentBlock;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

/**
 * RecyclerView adapter for the business's coupons in the admin app: each coupon's picture and
 * heading. A tap hands the coupon, its position and its record id to the listener.
 */
public class CouponAdapter extends RecyclerView.Adapter<CouponAdapter.CouponViewHolder> {

    private ArrayList<ContentBlock> coupons;
    private Activity activity;
    private int layoutId;
    private ImageLoader imageLoader;
    private final CouponClickListener listener;

    public CouponAdapter(Activity activity, ArrayList<ContentBlock> coupons, int layoutId, CouponClickListener listener) {
        this.activity = activity;
        this.coupons = coupons;
        this.layoutId = layoutId;
        this.listener = listener;
        this.imageLoader = new ImageLoader(activity);
    }

    @Override
    public CouponViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CouponViewHolder(LayoutInflater.from(activity).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(CouponViewHolder holder, int position) {
        holder.bind(coupons.get(position), position);
    }

    @Override
    public int getItemCount() {
        return coupons.size();
    }

    class CouponViewHolder extends RecyclerView.ViewHolder {
        TextView headerText;
        ImageView couponImage;

        CouponViewHolder(View v) {
            super(v);
            headerText = (TextView) v.findViewById(R.id.couponText);
            couponImage = (ImageView) v.findViewById(R.id.couponImage);
        }

        void bind(final ContentBlock coupon, final int position) {
            headerText.setText(AppUtils.decodeText(coupon.getPlaceholder().trim()));
            String image = coupon.getRowId().trim();
            imageLoader.loadImage(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), image), image), activity, couponImage,
                    String.format("bizImages/%s", AppState.Session.appSettings.getBizId()), 100, 100, false);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCouponAction(coupon, position, coupon.getPadding());
                }
            });
        }
    }

    public interface CouponClickListener {
        /**
         * position is the tapped row; the coupon lists also take -1 (deleted) and -2 (message is
         * the error's string name).
         */
        void onCouponAction(ContentBlock coupon, int position, String message);
    }
}
