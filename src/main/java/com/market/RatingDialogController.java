/*
 * Shows a dialog where the user rates a business, pre-filled from the local tbl_rating table, and
 * sends the score to the server. showRatingDialog opens the database, reads any stored score for
 * the id, builds the dialog with the business icon and a rating bar, and overrides the positive
 * button so the dialog stays open while sending. The send runs on a new thread that calls
 * ApiClient.submitRating, stores the rating locally and updates an optional external bar. It then
 * posts messages to RatingHandler, which shows an error toast or dismisses the dialog on the
 * handler's thread.
 */
package com.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RatingBar;

import com.paptap.pt390037.R;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.io.IOException;
import java.lang.ref.WeakReference;

import ui.objects.RoundedImageView;

public class RatingDialogController {

    private Activity activity;

    public RatingDialogController(Activity val)
    {
        activity = val;
    }

    /**
     * The database, dialog and rating bar fields are replaced on every showRatingDialog call and
     * are read later by the worker thread and the handler.
     */
    private DatabaseHelper database = null;

    private AlertDialog dialog = null;
    /**
     * Message shown when sending the rating fails
     */
    private String errorMessage;

    private RatingBar ratingBar = null;

    /**
     * A Handler built with no arguments binds to the looper of the thread creating the controller,
     * so it must be constructed on a thread with a looper, normally the UI thread.
     */
    private final RatingHandler handler = new RatingHandler(this);

    /**
     * Shows the error toast (0) and dismisses the dialog (3) on the UI thread
     */
    private static class RatingHandler extends Handler
    {
        /**
         * Held weakly so queued messages do not keep the controller alive; messages arriving after
         * it has been collected do nothing.
         */
        private final WeakReference<RatingDialogController> activityRef;

        public RatingHandler(RatingDialogController adapt)
        {
            activityRef = new WeakReference<RatingDialogController>(adapt);
        }
        @Override
        public void handleMessage(final Message msg)
        {
            RatingDialogController activity = activityRef.get();
            if(activity != null)
            {
                if(msg.what == 0)
                {
                    // errorMessage is written by the worker thread before it sends this message.
                    AppUtils.showToast(activity.activity,(ViewGroup)activity.activity.findViewById(R.id.custom_toast_layout_id), activity.errorMessage,"error");
                }
                if(msg.what == 3)
                {
                    // Closes the dialog created by the latest showRatingDialog call.
                    activity.dialog.dismiss();
                }
            }
            super.handleMessage(msg);
        }
    }
    private ImageLoader imageLoader;
    /**
     * Shows the rating form for a business and sends the chosen score.
     * @param id business id
     * @param icon icon file name
     * @param externalBar rating bar updated with the server result, may be null
     */
    public void showRatingDialog(final String  id,String icon, final RatingBar externalBar)
    {


        //open database connection
        database = new DatabaseHelper(activity);
        imageLoader=new ImageLoader(activity);
        // Stays "0" when no row exists for the business, so the bar starts empty.
        String score = "0";
        // sqlEscapeString wraps the id in quotes and escapes embedded quotes before it goes into
        // the query.
        Cursor cursor = database.rawQuery(String.format("SELECT * FROM tbl_rating where rate_biz_id=%s",DatabaseUtils.sqlEscapeString(String.valueOf(id))));
        if(cursor.getCount()>0)
        {
            score =cursor.getString(cursor.getColumnIndex("rate_score"));
        }
        View mainView  = activity.getLayoutInflater().inflate(R.layout.rate_form, null);

        dialog = new AlertDialog.Builder(
                activity)
                .setPositiveButton(activity.getResources().getString(R.string.menu_label_8),null)
                .setNegativeButton(activity.getResources().getString(R.string.menu_label_60),null)
                .create();
        // The four zeros remove the dialog's default spacing around the form view.
        dialog.setView(mainView, 0, 0, 0, 0);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // show must come before getButton below, because an AlertDialog has no button views until
        // it is shown.
        dialog.show();
        // These window flags are cleared after showing so the form's views can take focus and
        // bring up the soft keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        RoundedImageView img = (RoundedImageView) mainView.findViewById(R.id.rateIcon);
        String iconUrl = String.format("%s/icon/%s",AppUtils.getSetting("paptapUrl", activity),icon);
        iconUrl = AppUtils.resolveImageUrl(iconUrl,icon);
        img.setTag(iconUrl);
        imageLoader.loadImage(iconUrl,activity,img, 80,80);
        ratingBar =(RatingBar) mainView.findViewById(R.id.rateRating);
        // The stored score is text, e.g. "3.5" becomes 3.5 stars; a value that is not a number
        // would throw NumberFormatException.
        ratingBar.setRating(Float.parseFloat(score));
        // Replacing the positive button's click listener stops its automatic dismiss, so the
        // dialog stays open while offline or sending and closes only on message 3.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!AppUtils.isNetworkAvailable(activity))
                {
                    AppUtils.showToast(activity,(ViewGroup)activity.findViewById(R.id.custom_toast_layout_id),activity.getResources().getString(R.string.no_internet),"error");
                }
                else {
                    // Read on the UI thread before the worker starts, so the thread sends the
                    // rating as it was at the tap.
                    final float rating = ratingBar.getRating();
                    new Thread(new Runnable() {
                        public void run() {
                            String res = "0";
                            try
                            {
                                // On IOException, res keeps "0", the error toast is queued, and
                                // the thread goes on to save locally and close the dialog.
                                res = ApiClient.submitRating(id,rating,activity);
                            }
                            catch (IOException ex)
                            {
                                errorMessage = activity.getResources().getString(R.string.comunication_error);
                                handler.sendEmptyMessage(0);
                            }
                            //save rating in database for further references
                            database.executeSql(String.format("REPLACE INTO tbl_rating (rate_biz_id, rate_score) VALUES (%s, %s)", DatabaseUtils.sqlEscapeString(String.valueOf(id)), rating));
                            // Receives the server's reply parsed as a float, or 0 after a failed
                            // send.
                            if(externalBar!=null)
                            {
                                externalBar.setRating(Float.parseFloat(res));
                            }
                            // Sent on success and after a failure alike. Messages run in order, so
                            // after an error the toast appears and then the dialog closes.
                            handler.sendEmptyMessage(3);
                        }
                    }).start();
                }
            }
        });
    }
}
