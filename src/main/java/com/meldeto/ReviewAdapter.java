/*
 * Lists Review objects as RecyclerView rows showing the reviewer's name, the comment, a formatted
 * date, an image and a star rating, coloured from the session colour scheme. onCreateViewHolder
 * and onBindViewHolder hand off to inflateHolder and bindHolder. Each bind attaches click and
 * long-press handlers that pass the row's review to the listeners given to the constructor.
 */
package com.meldeto;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.app.model.Review;
import com.app.model.AppState;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

public class ReviewAdapter extends RecyclerView.Adapter {

    private ArrayList<Review> reviews;
    private Activity activity;
    private final ReviewClickListener clickListener;
    private final ReviewLongClickListener longClickListener;
    private int layoutRes;
    public ImageLoader tools;

    public ReviewAdapter(Activity activity, ArrayList<Review> reviews, int layoutRes, ReviewClickListener clickListener, ReviewLongClickListener longClickListener) {
        this.reviews = reviews;
        this.activity = activity;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.layoutRes = layoutRes;
        this.tools = new ImageLoader(this.activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from inflateHolder, so this cast to ReviewHolder holds for every
        // bound row.
        ReviewAdapter.ReviewHolder reviewHolder = (ReviewAdapter.ReviewHolder) holder;
        this.bindHolder(reviewHolder, position);
    }

    public ReviewHolder inflateHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(this.activity).inflate(this.layoutRes, parent, false);
        return new ReviewHolder(v);
    }

    public void bindHolder(ReviewHolder holder, int position) {
        Review review = reviews.get(position);
        holder.bind(review, clickListener, longClickListener);
    }

    @Override
    public int getItemCount() {
        return this.reviews.size();
    }

    class ReviewHolder extends RecyclerView.ViewHolder {

        TextView reviewDate, customerName, reviewText;
        ImageView customerImage;
        RatingBar reviewScore;

        ReviewHolder(View itemView) {
            super(itemView);
            reviewDate = (TextView) itemView.findViewById(R.id.reviewDate);
            customerName = (TextView) itemView.findViewById(R.id.customerName);
            reviewText = (TextView) itemView.findViewById(R.id.reviewText);
            customerImage = (ImageView) itemView.findViewById(R.id.customerImage);
            reviewScore = (RatingBar) itemView.findViewById(R.id.reviewScore);
        }

        void bind(final Review review, final ReviewClickListener clickListener, final ReviewLongClickListener listener) {

            customerName.setText(review.getReviewerName());
            reviewText.setText(review.getComment());
            reviewDate.setText(AppUtils.formatDate(review.getReviewDate()));

            customerName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            reviewText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
            // The date uses a faded form of the same text colour that the name and comment use.
            reviewDate.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

            // getReviewStatus supplies the image address here. An empty value shows the bundled
            // avatar; anything else is loaded with Picasso.
            if (review.getReviewStatus().isEmpty()) {
                customerImage.setImageResource(R.drawable.avatar);
            } else {
                Picasso.with(activity).load(review.getReviewStatus()).into(customerImage);
            }

            // The rating string is parsed as a float, so text that is not a number throws
            // NumberFormatException and this bind stops here.
            reviewScore.setRating(Float.parseFloat(review.getRating()));

            // The progress drawable is cast to LayerDrawable. Layer 0, the empty-star background,
            // takes the text colour. Layer 2, the filled stars, takes the accent colour. Layer 1
            // is left unchanged.
            LayerDrawable drawable = (LayerDrawable) reviewScore.getProgressDrawable();
            drawable.getDrawable(0).setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getTextColor()), android.graphics.PorterDuff.Mode.SRC_ATOP);
            drawable.getDrawable(2).setColorFilter(Color.parseColor(AppState.Session.ColorScheme.getAccentColor()), android.graphics.PorterDuff.Mode.SRC_ATOP);

            // Handlers are set again on every bind so a recycled row passes on the review it now
            // shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    clickListener.onReviewSelected(review);
                }
            });

            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    listener.onReviewLongPressed(review);
                    // Returning true consumes the long press.
                    return true;
                }
            });
        }
    }

    public interface ReviewClickListener {
        void onReviewSelected(Review review);
    }

    public interface ReviewLongClickListener {
        void onReviewLongPressed(Review review);
    }
}
