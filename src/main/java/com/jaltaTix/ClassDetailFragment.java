/*
 * Shows one class from a schedule card: its title, its duration, a collapsible description and a
 * row for each bookable date with the seats left. setupViews fills in the fixed parts and asks
 * ScheduleApi for the dates. getJSON receives results by code: 625 builds the date rows, and 612,
 * 608 and 611 handle booking replies. Choosing a date stores that row's date and views in fields
 * that handleBookingResponse, onActivityResult and onSetMeeting later read, so a date must be
 * chosen before those run. A successful booking updates the seat count in the chosen row and can
 * add an event to the device calendar.
 */
package com.jaltaTix;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.biz.LoyaltyPopups;
import com.biz.OrderApi;
import com.biz.ScheduleApi;
import com.app.model.AppState;
import com.paptap.pt390037.R;
import com.squareup.picasso.Picasso;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClassDetailFragment extends
        BaseFragment implements LoyaltyPopups.DetailsListener,
        ScheduleApi.Callback, HttpRequestTask.JsonCallback {

    /**
     * Read from the "card_data" argument. Its items per page act as the class capacity, and its
     * scale decides whether booking needs a registered user.
     */
    com.app.model.Form cardData;
    /**
     * Starts true so the first layout pass can collapse the description; after that, true means
     * the description is fully shown.
     */
    boolean expanded = true;
    private View.OnClickListener dateClickListener;
    /**
     * selectedView, seatsLeftText, warningText and selectedDate are all set together from the
     * chosen date button's tag.
     */
    private TextView selectedView;
    private TextView seatsLeftText;
    private TextView warningText;
    private com.app.model.FormField selectedDate;
    /**
     * Set by onActivityResult or onSetMeeting and read when a booking succeeds.
     */
    private boolean addToCalendar;
    private String comment;
    private com.app.model.Voucher pendingBooking = null;
    /**
     * Seats taken on the chosen date. It is copied from the date's sort order and increased by one
     * on each successful booking.
     */
    private int bookedCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.frame_class_full, container, false);
        this.rootView = rootView;
        this.inflater = inflater;
        activity = (Activity) rootView.getContext();
        databaseHelper = new DatabaseHelper(getContext());

        setBackdropTheme(false);
        showBackMode();
        closeTopBar();

        // Must be a Serializable Form under "card_data"; setupViews needs it non-null.
        cardData = (com.app.model.Form) getArguments().getSerializable("card_data");

        dateClickListener = view -> {
            // The tag is the three-item list built in showDates: the date, its seats text and its
            // warning text, in that order.
            final ArrayList<Object> item = (ArrayList<Object>) view.getTag();

            selectedDate = (com.app.model.FormField) item.get(0);
            seatsLeftText = (TextView) item.get(1);
            warningText = (TextView) item.get(2);

            selectedView = (TextView) view;
            // A class date's sort order holds its booked count: capacity 10 with sort order 7
            // leaves 3 seats.
            bookedCount = selectedDate.getSortOrder();

            if (AppUtils.isNetworkAvailable(activity)) {
                // Classes with a positive scale use request 612 and need a registered user,
                // otherwise an alert is shown; all others use 608. getJSON branches on these same
                // codes.
                if (cardData.getScale() > 0) {
                    if (!AppState.Session.isRegistered()) {
                        AppUtils.showAlertDialog(getContext(), false, getActivity().getResources().getString(R.string.menu_label_330), getActivity().getResources().getString(R.string.menu_label_9), "", "askForMerchant");
                        return;
                    }

                    ScheduleApi.checkClassDates(selectedDate, 612, this);
                } else {
                    ScheduleApi.checkClassDates(selectedDate, 608, this);
                }

            } else {
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
            }
        };

        setupViews();
        return rootView;
    }

    public void setupViews() {
        // Turns backslash-escaped quotes back into plain quotes, so a stored title Yoga \'Flow\'
        // is shown as Yoga 'Flow'. The same is done for \" and for the card header and description
        // below.
        String headerString = cardData.getTitle().replaceAll("\\\\\'", "'").replaceAll("\\\\\"", "\"");
        setHeaderText(headerString);

        TextView cardheader = (TextView) rootView.findViewById(R.id.cardHeader);
        TextView durationLabel = (TextView) rootView.findViewById(R.id.durationLabel);
        TextView durationText = (TextView) rootView.findViewById(R.id.durationText);
        TextView descriptionLabel = (TextView) rootView.findViewById(R.id.descriptionLabel);
        TextView descriptionText = (TextView) rootView.findViewById(R.id.descriptionText);
        TextView see_more_btn = (TextView) rootView.findViewById(R.id.btnSeeMore);
        TextView datesHeader = (TextView) rootView.findViewById(R.id.datesHeader);
        LinearLayout mainTransparent = (LinearLayout) rootView.findViewById(R.id.main_transparent);
        ScrollView mainScroll = (ScrollView) rootView.findViewById(R.id.main_scroll);

        cardheader.setText(cardData.getTitle().replaceAll("\\\\\'", "'").replaceAll("\\\\\"", "\""));
        cardheader.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        durationLabel.setText(getResources().getString(R.string.menu_label_444));
        durationLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

        // The duration is stored as "hours:minutes:seconds"; zero parts are left out
        String[] startTime = cardData.getStartTime().split(":");
        // Needs at least three colon-separated parts. Each part is compared with "0" as text, so
        // "1:30:0" shows the hour and minute parts with their labels and no seconds, and only the
        // exact text 0 is dropped.
        String hoursValue = startTime[0].equals("0") ? "" : String.format("%s %s ", startTime[0], getResources().getString(R.string.menu_label_381));
        String minutesValue = startTime[1].equals("0") ? "" : String.format("%s %s ", startTime[1], getResources().getString(R.string.menu_label_446));
        String secondsValue = startTime[2].equals("0") ? "" : String.format("%s %s", startTime[2], getResources().getString(R.string.menu_label_447));

        durationText.setText(String.format("%s%s%s", hoursValue, minutesValue, secondsValue));
        durationText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        descriptionLabel.setText(getResources().getString(R.string.menu_label_120));
        descriptionLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
        String descriptionHtml = cardData.getDescription().replaceAll("\\\\\'", "'").replaceAll("\\\\\"", "\"");
        descriptionText.setText(descriptionHtml);
        descriptionText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        see_more_btn.setText(getResources().getString(R.string.menu_label_325));
        see_more_btn.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));

        final TextView seeMoreBtn = see_more_btn;
        // Runs after the first layout, when the real line count is known. More than 4 lines shows
        // the see-more button and clamps the text to 4 lines with a zero-length animation;
        // expanded becomes false in either case.
        descriptionText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (expanded) {
                    expanded = false;
                    if (descriptionText.getLineCount() > 4) {
                        seeMoreBtn.setVisibility(View.VISIBLE);
                        ObjectAnimator animation = ObjectAnimator.ofInt(descriptionText, "maxLines", 4);
                        animation.setDuration(0).start();
                    }
                }

                // Removed after its first call, so later layouts do not collapse the text again.
                descriptionText.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        see_more_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between 999 lines, which in effect means no limit, and 4 lines,
                // animating over 100 ms and swapping the button label to match.
                if (!expanded) {
                    expanded = true;
                    ObjectAnimator animation = ObjectAnimator.ofInt(descriptionText, "maxLines", 999);
                    animation.setDuration(100).start();
                    seeMoreBtn.setText(getResources().getString(R.string.menu_label_380));
                } else {
                    expanded = false;
                    ObjectAnimator animation = ObjectAnimator.ofInt(descriptionText, "maxLines", 4);
                    animation.setDuration(100).start();
                    seeMoreBtn.setText(getResources().getString(R.string.menu_label_325));
                }
            }
        });

        datesHeader.setText(getResources().getString(R.string.menu_label_448));
        datesHeader.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        // The progress shown here is dismissed by showDates, which getJSON reaches on code 625.
        if(AppUtils.isNetworkAvailable(getContext())) {
            ((BizActivity) getActivity()).showProgress(getResources().getString(R.string.menu_label_234));
            ScheduleApi.fetchClassDates(cardData.getParentId(), this);
        } else {
            ((BizActivity) getActivity()).dismissProgress();
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
        }
    }

    private void showDates(JSONArray jOpt) {
        // Rows are appended to datesWrapper; rows already there are not removed.
        ArrayList<com.app.model.FormField> dates = ScheduleApi.parseClassDates(jOpt, cardData);
        LinearLayout activeContainer = (LinearLayout) rootView.findViewById(R.id.datesWrapper);

        if (dates.size() > 0) {
            for (int i = 0, l = dates.size(); i < l; i++) {
                com.app.model.FormField date = dates.get(i);
                View subContainer;
                subContainer = inflater.inflate(R.layout.class_date_selector, activeContainer, false);
                TextView txtDateFrom = (TextView) subContainer.findViewById(R.id.txtDateFrom);
                TextView txtPlacesName = (TextView) subContainer.findViewById(R.id.txtPlacesName);
                TextView txtWith = (TextView) subContainer.findViewById(R.id.txtWith);
                TextView txtWithContent = (TextView) subContainer.findViewById(R.id.txtWithContent);
                TextView txtName = (TextView) subContainer.findViewById(R.id.txtName);
                TextView txtAddress = (TextView) subContainer.findViewById(R.id.txtAddress);
                TextView txtAddressContent = (TextView) subContainer.findViewById(R.id.txtAddressContent);
                ImageView imageButton = (ImageView) subContainer.findViewById(R.id.employeePic);
                TextView btnChoose = (TextView) subContainer.findViewById(R.id.btn_choose);
                TextView lastLeft = (TextView) subContainer.findViewById(R.id.LastLeft);
                TextView txtDateLabel = (TextView) subContainer.findViewById(R.id.txtDateLabel);
                LinearLayout employeBorder = (LinearLayout) subContainer.findViewById(R.id.employeBorder);
                CardView fragment_container = (CardView) subContainer.findViewById(R.id.card_view);
                txtDateLabel.setText(String.format("%s:", getResources().getString(R.string.menu_label_210)));
                txtDateLabel.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
                txtWith.setText(String.format("%s:", getResources().getString(R.string.menu_label_209)));
                txtWith.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));
                txtWithContent.setText(date.getFormat());
                txtWithContent.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                txtName.setText(String.format("%s:", getResources().getString(R.string.menu_label_449)));
                txtName.setTextColor(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()));

                // Help text, title and subtitle hold numeric strings for the date, the start time
                // and the end time; Long.valueOf throws NumberFormatException on anything else,
                // and that is not caught here.
                String dateFrom = AppUtils.formatDate(Long.valueOf(date.getHelpText()));
                String timeFrom = AppUtils.formatTime(Long.valueOf(date.getTitle()));
                String timeTo = AppUtils.formatTime(Long.valueOf(date.getSubtitle()));
                txtDateFrom.setText(String.format("%s, %s-%s", dateFrom, timeFrom, timeTo));
                txtDateFrom.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                fragment_container.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getCardColor()));
                txtPlacesName.setText(String.format("%s %s", date.getMaxLength(), getResources().getString(R.string.menu_label_450)));
                txtPlacesName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

                // Seats left = card capacity minus the date's booked count. For example, 12 - 9 =
                // 3 shows the warning with #number# replaced by 3.
                int left = cardData.getItemsPerPage() - date.getSortOrder();

                if (left <= 5) {
                    lastLeft.setVisibility(View.VISIBLE);
                    lastLeft.setText(getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(left)));
                }


                // At zero or fewer seats the warning and the choose button are hidden and the
                // places text is replaced, so a full date cannot be chosen.
                if (left <= 0) {
                    lastLeft.setVisibility(View.GONE);
                    btnChoose.setVisibility(View.GONE);
                    txtPlacesName.setText(getResources().getString(R.string.menu_label_454));
                }

                try {
                    // An empty unit falls back to the avatar; otherwise Picasso loads the URL into
                    // an 18 dp square. Any exception here is only logged.
                    if (!date.getUnit().isEmpty()) {
                        int refSize = AppUtils.dpToPx(18);
                        Picasso.with(activity).load(date.getUnit()).resize(refSize, refSize).into(imageButton);
                    } else {
                        imageButton.setImageResource(R.drawable.avatar);
                    }
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e("error", e.getMessage());
                    }
                }

                employeBorder.getBackground().setColorFilter(AppUtils.fadedColor(AppState.Session.ColorScheme.getTextColor()), PorterDuff.Mode.SRC_IN);

                btnChoose.setText(getResources().getString(R.string.menu_label_152));
                btnChoose.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));

                // The click listener reads the date and the views to update from the tag
                ArrayList data = new ArrayList();
                data.add(date);
                data.add(txtPlacesName);
                data.add(lastLeft);

                // The order matters, because dateClickListener reads index 0, 1 and 2.
                btnChoose.setTag(data);
                btnChoose.setOnClickListener(dateClickListener);

                activeContainer.addView(subContainer);
            }
        }

        ((BizActivity) getActivity()).dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // On leaving, switches back from the back mode set in onCreateView and closes the top bar.
        showListMode();
        closeTopBar();
    }

    @Override
    public void getJSON(int result, String resp) {
        // A JSON parse failure for 625 leaves jOpt null, and showDates is still called with it.
        if (result == 625) {
            JSONArray jOpt = null;

            try {
                jOpt = new JSONArray(resp);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            showDates(jOpt);
        }

        if (result == 612) {
            try {
                JSONObject LoyaltyInitcardU = new JSONObject(resp);
                // The reply goes to handleBookingResponse with the chosen date, and what it
                // returns becomes pendingBooking. A parse error only hides the keyboard and logs,
                // as it does for 608 and 611.
                pendingBooking = handleBookingResponse(LoyaltyInitcardU, selectedDate);
            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }

        if (result == 608) {
            try {
                JSONObject booking = new JSONObject(resp);
                // The order reply is handled together with selectedDate and this fragment, and the
                // result replaces pendingBooking.
                pendingBooking = handleOrderResponse(booking, selectedDate, this);
            } catch (JSONException e) {
                hideKeyboard();

                e.printStackTrace();
            }
        }

        if (result == 611) {
            try {
                JSONObject comePayLaterBooking = new JSONObject(resp);
                // Uses the one-argument handleBookingResponse below, which updates the chosen row.
                handleBookingResponse(comePayLaterBooking);
            } catch (JSONException e) {
                hideKeyboard();

                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResult(int requestCode, Object data) {
        // Request 610 only hides the soft keyboard; other codes are ignored.
        if (requestCode == 610) {
            InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imgr.hideSoftInputFromWindow(rootView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * On code "1" counts one more seat for the chosen date and refreshes that row through the
     * fields set by dateClickListener. For example, capacity 10 with 5 booked becomes 6 booked and
     * 4 left, which shows the warning. At exactly 0 left the warning and the choose button are
     * hidden.
     */
    public void handleBookingResponse(JSONObject bookingResponse) {
        try {
            if (bookingResponse.getString("code").equals("1")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_225), Toast.LENGTH_LONG).show();
                bookedCount++;
                int left = cardData.getItemsPerPage() - bookedCount;
                seatsLeftText.setText(String.format("%s %s", left, getResources().getString(R.string.menu_label_450)));

                if (left <= 5) {
                    warningText.setVisibility(View.VISIBLE);
                    warningText.setText(getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(left)));
                }


                if (left == 0) {
                    warningText.setVisibility(View.GONE);
                    selectedView.setVisibility(View.GONE);
                    seatsLeftText.setText(getResources().getString(R.string.menu_label_454));
                }

                // The optional event is stored on a separate thread, and storeDateEventIfRequested
                // checks addToCalendar itself.
                new Thread(() -> storeDateEventIfRequested()).start();

                // Needs the user's choice and write permission; pendingBooking may still be null
                // at this point.
                if (addToCalendar && android.support.v4.content.ContextCompat.checkSelfPermission(activity,
                                android.Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    // Add the booking to the device calendar when requested and write access is granted
                    ContentResolver cr = activity.getContentResolver();
                    ScheduleApi.addMeetingToCalendar(cr, pendingBooking, comment);
                }

                ((BizActivity) getActivity()).dismissProgress();
            } else {
                ((BizActivity) getActivity()).dismissProgress();
                // The progress is closed first, then the error key picks the toast; any other
                // error value shows none. A reply with no error key throws JSONException, which is
                // caught below, so it shows no toast either.
                if (bookingResponse.getString("error").equals("no_place")) {
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                }

                if (bookingResponse.getString("error").equals("already_exist")) {
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the thread started in handleBookingResponse and reads selectedDate and
     * addToCalendar, which are set on the main thread.
     */
    private void storeDateEventIfRequested() {
        if (addToCalendar) {
            ScheduleApi.storeClassDateEvent(selectedDate);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 623 clears the booking cart table and refreshes its badge.
        if (resultCode == 623) {
            OrderApi.deleteCartItem("tbl_cart_booking", "");
            ((BizActivity) getActivity()).updateCartBadge("tbl_cart_booking");
        }

        // Result 620 needs data carrying order_id. The pattern takes the id and the default value
        // becomes order, or none for an empty id, before the dates are saved with an empty
        // comment. The calendar flag and the comment are read from the extras only after the save
        // call is made.
        if (resultCode == 620) {
            ((BizActivity) getActivity()).updateCartBadge("tbl_cart_booking");
            String orderId = data.getStringExtra("order_id");
            selectedDate.setPattern(orderId);
            selectedDate.setDefaultValue(orderId.equals("") ? "none" : "order");
            ScheduleApi.saveClassDates(selectedDate, "", this);

            addToCalendar = data.getBooleanExtra("addToCalender", false);
            comment = data.getStringExtra("comment");
        }
    }

    @Override
    public void onSetMeeting(com.app.model.Voucher reservation, boolean addToCalendar, String comment) {
        // Hides the popup if it is shown, shows progress and saves the chosen date with the user's
        // comment. The pattern and default value are reset to no order after the save call is
        // made, and the reservation and calendar choice are kept for handleBookingResponse.
        if (AppUtils.isNetworkAvailable(activity)) {
            if (((BizActivity) getActivity()).isPopupVisible) {
                ((BizActivity) getActivity()).hidePopup();
            }

            ((BizActivity) getActivity()).showProgress("");

            ScheduleApi.saveClassDates(selectedDate, comment, this);
            selectedDate.setPattern("");
            selectedDate.setDefaultValue("none");
            pendingBooking = reservation;
            // this. is needed because the parameters shadow the fields of the same name.
            this.addToCalendar = addToCalendar;
            this.comment = comment;
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    @Override
    public void onDetailsClosed(boolean orderPlaced) {
        // Closing the details popup always hides it; only a placed order also leaves this screen
        // and clears isPopupVisible.
        if (((BizActivity) getActivity()).isPopupVisible) {
            ((BizActivity) getActivity()).hidePopup();
        }

        if (orderPlaced) {
            ((BizActivity) getActivity()).navigateBack(true);
            ((BizActivity) getActivity()).isPopupVisible = false;
        }
    }

}
