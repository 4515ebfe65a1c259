/*
 * Serializable record of one review: comment, rating, date, status, reviewer name and id, all
 * strings read and written through accessors.
 */
package com.app.model;

import java.io.Serializable;

public class Review implements Serializable {

    /**
     * Every field starts as "", so a review built without data reads as empty strings, never null.
     */
    private String comment = "";
    /**
     * Rating and date stay text, so "4.5" or a formatted date passes through with no parsing,
     * rounding or time-zone handling.
     */
    private String rating = "";
    private String reviewDate = "";
    private String reviewStatus = "";
    private String reviewerName = "";
    private String reviewId = "";

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getReviewDate() {
        return reviewDate;
    }

    public void setReviewDate(String reviewDate) {
        this.reviewDate = reviewDate;
    }

    public String getReviewStatus() {
        return reviewStatus;
    }

    public void setReviewStatus(String reviewStatus) {
        this.reviewStatus = reviewStatus;
    }

    public String getReviewerName() {
        return reviewerName;
    }

    public void setReviewerName(String reviewerName) {
        this.reviewerName = reviewerName;
    }

    public void setReviewId(String reviewId) {
        this.reviewId = reviewId;
    }
}
