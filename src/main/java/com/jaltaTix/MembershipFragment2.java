/*
 * Shows the user's loyalty membership, meaning points balance, level name and next-level hint,
 * above a cycling pager of cards. onCreateView calls setupViews, which styles the views and then
 * either requests task 607 or loads the cached items and stored membership; both end in
 * populateViews. Card taps reach onItemClick, which routes on the sort label to a product module,
 * a coupon screen, a point shop claim or a class booking. The booking fields are shared state:
 * onItemClick fills booking, replies with task codes 608 and 612 set pendingBooking, onSetMeeting
 * and onActivityResult set addToCalendar and bookingComment, and handleRedeemResult reads them for
 * a 611 reply.
 */
package com.jaltaTix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.DealPagerAdapter;
import com.app.model.AppState;
import com.app.model.DeliveryInfo;
import com.app.model.FormField;
import com.app.model.ProfileData;
import com.app.model.Voucher;
import com.app.model.WidgetStyle;
import com.biz.BizLoader;
import com.biz.CustomerApi;
import com.biz.LoyaltyPopups;
import com.biz.OrderApi;
import com.biz.PointsClaimer;
import com.biz.ScheduleApi;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MembershipFragment2 extends BaseFragment implements View.OnClickListener, DealPagerAdapter.OnItemClickListener, LoyaltyPopups.DetailsListener, ScheduleApi.Callback, HttpRequestTask.JsonCallback {
    ViewGroup container;
    HorizontalInfiniteCycleViewPager pager;
    DealPagerAdapter adapter;
    /**
     * Starts as an empty list. setupViews replaces it from the cache, and getJSON replaces it from
     * a 607 reply.
     */
    ArrayList<ProfileData> items = new ArrayList<>();
    /**
     * Null until a 607 reply or AppState.loadMembership sets it.
     */
    WidgetStyle membership;
    TextView membershipPointsLeft, membershipName, pointsTotal, pointsBalance;
    /**
     * The subItemId of the last tapped card. handleRedeemResult uses it as the index into items
     * and as the tag of the card view to update.
     */
    int clickedItemIndex = 0;


    /**
     * Set from the 608 or 612 reply handlers and from onSetMeeting, then passed to the calendar
     * step in handleRedeemResult.
     */
    private Voucher pendingBooking;
    /**
     * Set by onSetMeeting or by a 620 activity result; read only in handleRedeemResult.
     */
    private boolean addToCalendar;
    private String bookingComment;
    /**
     * Null until a class card is tapped. Each class tap replaces it, and the date check, save and
     * reply handlers all receive it.
     */
    FormField booking;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_layout113, container, false);
        this.container = container;
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);
        setBackdropTheme(false);

        // A result of 0 counts as offline, and the screen is closed without building views.
        if (checkConnectivity() != 0) {
            readArguments();
            setupViews();
        } else {
            if (getActivity() != null)
                ((BizActivity) getActivity()).navigateBack(true);
        }

        return rootView;
    }

    private void setupViews() {
        setBackdropTheme(AppState.Session.isBackdropEnabled());
        membershipName = (TextView) rootView.findViewById(R.id.membership_name);
        membershipPointsLeft = (TextView) rootView.findViewById(R.id.membership_points_left);
        ImageView membershipIcon = (ImageView) rootView.findViewById(R.id.membership_icon);
        ImageView pointsIcon = (ImageView) rootView.findViewById(R.id.points_icon);
        RelativeLayout pointsLayout = (RelativeLayout) rootView.findViewById(R.id.points);
        TextView pointsBalanceLabel = (TextView) rootView.findViewById(R.id.points_balance_label);
        pointsTotal = (TextView) rootView.findViewById(R.id.points_balance_total);
        pointsBalance = (TextView) rootView.findViewById(R.id.points_balance);
        TextView pointShopLink = (TextView) rootView.findViewById(R.id.point_shop_link);
        // Colons are stripped from the label, so a text such as "Balance:" shows as "Balance".
        pointsBalanceLabel.setText(getResources().getString(R.string.points_ballance).replace(":", ""));

        RelativeLayout rewardsLayout = (RelativeLayout) rootView.findViewById(R.id.rewards);
        rewardsLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
        ImageView rewardsIcon = (ImageView) rootView.findViewById(R.id.rewards_icon);
        AppUtils.tintImage(rewardsIcon, Color.parseColor(AppState.Session.ColorScheme.getButtonTextColor()));
        TextView rewardsText = (TextView) rootView.findViewById(R.id.rewards_name);
        rewardsText.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getButtonTextColor()));

        pointsLayout.setOnClickListener(this);
        rewardsLayout.setOnClickListener(this);


        membershipName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        membershipPointsLeft.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        AppUtils.tintImage(membershipIcon, Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
        pointsLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getButtonColor()));
        AppUtils.tintImage(pointsIcon, Color.parseColor(AppState.Session.ColorScheme.getButtonTextColor()));
        pointsBalanceLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        pointsTotal.setTextColor(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));
        pointsBalance.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        pointShopLink.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getButtonTextColor()));

        if (AppUtils.isNetworkAvailable(getContext())) {
            // A held membership means data was already fetched, so the views are rebuilt without a
            // new request.
            if (membership == null) {
                new HttpRequestTask(607, this, getContext()).execute(String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0", AppUtils.getSetting("paptapUrl", getContext()), AppState.Session.appSettings.getBizId()), AppState.Session.appSettings.getBizId());
            } else {
                populateViews();
            }

        } else {
            // Offline, the items come from the session cache and the membership from local
            // storage.
            items = AppState.Session.getCachedItems(modId, levelNo, parentId);
            membership = AppState.loadMembership(getContext());
            populateViews();
        }

    }

    /**
     * Builds the pager and fills the membership texts. This needs membership to be non-null. If
     * the 607 reply failed to parse and membership is still null, getJSON does not call this.
     */
    private void populateViews() {

        pager = (HorizontalInfiniteCycleViewPager) rootView.findViewById(R.id.pager);
        // keep the parent from intercepting the pager's swipes
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // The pager is rebuilt with a new adapter on every call, over the current items.
        adapter = new DealPagerAdapter(getActivity(), items, this);
        pager.setAdapter(adapter);

        if (items.size() > 0 && items != null) {
            // The pager layout follows the first item's sort label. Only "coupon" changes it: a
            // scale of 0.98, a visible header and a fixed height of 184 + 8 = 192 dp.
            String layout = items.get(0).getSortLabel();

            switch (layout) {

                case "coupon":
                    pager.setMinPageScaleOffset(1f);
                    pager.setMaxPageScale(.98f);
                    TextView header = (TextView) rootView.findViewById(R.id.header);
                    header.setText(getResources().getString(R.string.menu_label_423));
                    header.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                    header.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.height = AppUtils.dpToPx(184 + 8);
                    pager.setLayoutParams(params);
                    break;
            }
        }

        // The balance comes from getBalance and the total from getTotalPoints. The total is
        // shown in parentheses with a suffix label, for example "(120 points)".
        pointsBalance.setText(String.valueOf(membership.getBalance()));
        pointsTotal.setText(String.format("(%s %s)", membership.getTotalPoints(), getResources().getString(R.string.menu_label_243)));
        // Without a phone on file for this business, the user is shown as not a member, and the
        // level name and next-level hint are skipped.
        if (!CustomerApi.hasPhone(AppState.Session.appSettings.getBizId()))
            membershipName.setText(getResources().getString(R.string.not_a_member));
        else {
            // An empty level name falls back to the generic registered-member text.
            if (membership.getLevelName().isEmpty())
                membershipName.setText(getResources().getString(R.string.registered_member));
            else
                membershipName.setText(membership.getLevelName());
            // The next-level hint appears only when a next membership name exists. The
            // #membership# and #points# placeholders are replaced by that name and by
            // getPointsToNextLevel.
            if (!membership.getNextLevelName().isEmpty()) {
                String pointsLeft = getResources().getString(R.string.left_for_next_membership).replace("#membership#", membership.getNextLevelName()).replace("#points#", String.valueOf(membership.getPointsToNextLevel()));
                membershipPointsLeft.setText(pointsLeft);
                membershipPointsLeft.setVisibility(View.VISIBLE);
            }
        }

        if (getActivity() != null)
            ((BizActivity)getActivity()).dismissProgress();
    }

    @Override
    public void getJSON(int taskCode, String jsonResponse) {
        if (taskCode == 607) {
            try {
                JSONObject json = new JSONObject(jsonResponse);
                // When the fragment is detached, the parsed data is dropped and populateViews is
                // skipped below.
                if (getActivity() != null) {
                    membership = AppState.parseMembership(json.getJSONObject("membership"));
                    items = BizLoader.parseModules(json.getJSONArray("rows"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Runs even after a JSONException when a membership is already held. The pager is
            // then built from whatever items and membership already held.
            if (getActivity() != null && membership != null)
                populateViews();
            else if (getActivity() != null)
                ((BizActivity) getActivity()).dismissProgress();
        }

        // The booking reply is handled by the inherited handleOrderResponse, and its result
        // becomes pendingBooking. On a parse failure, the previous pendingBooking stays.
        if (taskCode == 608 && getActivity() != null) {

            try {
                pendingBooking = handleOrderResponse(new JSONObject(jsonResponse), booking, this);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Unlike 608, this branch has no activity check, and on a parse failure it also hides the
        // keyboard.
        if (taskCode == 612) {
            try {
                pendingBooking = handleBookingResponse(new JSONObject(jsonResponse), booking);

            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }

        if (taskCode == 611 && getActivity() != null) {
            try {
                handleRedeemResult(new JSONObject(jsonResponse));
            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }

    }

    public void handleRedeemResult(JSONObject response) {
        try {

            // Code "1" is the only success value; any other code takes the error branch.
            String response_code = response.getString("code");
            if (response_code.equals("1")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_225), Toast.LENGTH_LONG).show();
                // Facebook holds the reserved count as a string and ScoreC the seats left. For
                // example, "4" and 10 become "5" and 9.
                int reserved_seat = Integer.parseInt(items.get(clickedItemIndex).getFacebook()) + 1;
                int seat_left = items.get(clickedItemIndex).getScoreC() - 1;

                items.get(clickedItemIndex).setFacebook(String.valueOf(reserved_seat));
                items.get(clickedItemIndex).setScoreC(seat_left);
                // The adapter gets the new counts, and the visible card, found by its tag, is
                // updated in place so the change shows without rebuilding.
                adapter.updateItems(items);
                View singleView = pager.findViewWithTag(clickedItemIndex);
                if (singleView != null) {
                TextView itemSeats = (TextView) singleView.findViewById(R.id.placeLeft);
                TextView more = (TextView) pager.findViewById(R.id.more);
                itemSeats.setText(String.format("%s %s", seat_left, activity.getResources().getString(R.string.menu_label_450)));
                itemSeats.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
                // The thresholds apply in order. With 3 seats left the low-seat text shows "3" in
                // place of #number#. With 0 the full text shows instead and the more view is
                // hidden.
                if (seat_left <= 5)
                    itemSeats.setText(activity.getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(seat_left)));
                if (seat_left <= 0) {
                    more.setVisibility(View.GONE);
                    itemSeats.setText(activity.getResources().getString(R.string.menu_label_454));
                }
                more.setText(activity.getResources().getString(R.string.menu_label_152));
                }

                // Adds to the calendar only if the user asked for it and the write calendar
                // permission is granted.
                if ((ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED) && addToCalendar) {
                    ScheduleApi.addMeetingToCalendar(activity.getContentResolver(), pendingBooking, bookingComment);
                }
                ((BizActivity) getActivity()).dismissProgress();
                // Passing false hides the popup but keeps this screen open.
                onDetailsClosed(false);
            } else {
                ((BizActivity) getActivity()).dismissProgress();
                // Only "no_place" and "already_exist" show a toast; other errors end silently
                // after the progress is dismissed. A missing "error" key throws the JSONException
                // caught below.
                String error = response.getString("error");
                if (error.equals("no_place")) {
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                }
                if (error.equals("already_exist")) {
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_453), "error", false);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemClick(ProfileData item, int subItemId) {
        // handleRedeemResult later uses this value as an index into items.
        clickedItemIndex = subItemId;
        switch (item.getSortLabel()) {
            case "product":
                modName = item.getPhone();
                // For products, the parent id comes from the item's level, and levelNo is one
                // deeper than X2.
                parentId = String.format("%s", item.getLevel());
                levelNo = String.valueOf(item.getX2() + 1);
                viewType = item.getBanner();
                AppState.Session.setSelectedItem(item);
                handleModuleClick("9");
                break;

            case "coupon":
                if (AppUtils.isNetworkAvailable(getContext())) {
                    Bundle data = new Bundle();
                    data.putString("frompush", "1");
                    data.putString("md_parent", String.valueOf(item.getPageIndex()));
                    data.putString("Label", item.getPhone().trim());
                    data.putString("Layout", "coupon");
                    data.putString("ms_view_type", "Coupons_Info");
                    data.putInt("workingOnLocal", 0);
                    data.putString("modID", "26");
                    data.putString("biz_id", AppState.Session.appSettings.getBizId());
                    data.putString("biz_num_mod", "0");
                    // Escaped quotes are unescaped, so a name such as Tom\'s becomes Tom's.
                    data.putString("biz_mod_mod_name", item.getPhone().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                    if (getActivity() != null)
                        ((BizActivity) getActivity()).openScreen(data);
                } else {
                    AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
                }
                break;

            case "pointshop":
                if (getActivity() != null) {
                    // Without a phone on file, a signup dialog is shown instead of claiming.
                    if (!CustomerApi.hasPhone(AppState.Session.appSettings.getBizId())) {
                        ((BizActivity) getActivity()).showSignupRequiredDialog();
                    } else {
                        PointsClaimer pointsClaimer = new PointsClaimer();
                        DeliveryInfo deliveryInfo = new DeliveryInfo();
                        deliveryInfo.setTrackingNumber(item.getPhone());
                        deliveryInfo.setRecipientName(item.getAddress());
                        // getDeviceId must hold an integer string; Integer.parseInt is not guarded
                        // here.
                        deliveryInfo.setEstimatedDays(Integer.parseInt(item.getDeviceId()));
                        deliveryInfo.setPackageCount(item.getPageIndex());
                        pointsClaimer.claim(getActivity(), deliveryInfo);
                    }
                }
                break;
            case "class":
                // The booking form is built from the tapped item's fields. getDeviceId must parse
                // as a float and getFacebook as an integer.
                booking = new FormField();
                booking.setName(String.valueOf(item.getPageIndex()));
                booking.setType(item.getPhone());
                booking.setHelpText(String.valueOf(item.getScoreB()));
                booking.setInputType(item.getCountry());
                booking.setTitle(item.getAddress());
                booking.setSubtitle(item.getEmail());
                booking.setZip(item.getZip());
                booking.setDefaultValue(String.valueOf(item.getScoreB()));
                booking.setFormat(item.getZip());
                booking.setLevel(String.valueOf(item.getLevel()));
                booking.setSource(item.getWebsite());
                // A weight above zero means the class needs a signed-in customer before it can be booked.
                // That path uses task 612; the free path uses task 608.
                booking.setWeight(Float.parseFloat(item.getDeviceId()));
                booking.setTooltip(item.getCity());
                booking.setImageUrl(String.valueOf(item.getScoreA()));
                booking.setSortOrder(Integer.parseInt(item.getFacebook()));
                if (booking.getWeight() > 0) {
                    if (!AppState.Session.isLoggedIn() && getActivity() != null) {
                        AppUtils.showAlertDialog(getContext(), false, getActivity().getResources().getString(R.string.menu_label_330), getActivity().getResources().getString(R.string.menu_label_9), "", "askForMerchant");
                        // Stops here until the customer signs in, so no date check is sent.
                        return;
                    }
                    ScheduleApi.checkClassDates(booking, 612, this);
                } else {
                    ScheduleApi.checkClassDates(booking, 608, this);
                }
                break;
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.points) {
            // The points tile opens module 18 when the session has it, otherwise module 31.
            if (AppState.Session.findModule("18") == null)
                handleModuleClick("31");
            else
                handleModuleClick("18");
        }
        if (v.getId() == R.id.rewards) {
            // The rewards tile always opens module 31 with the "benefits" argument.
            openModule("31", false, "benefits");
        }
    }

    @Override
    public void onResult(int taskType, Object result) {
        // Results 609 and 610 only hide the keyboard; other task types are ignored.
        if (taskType == 609 && getActivity() != null) {
            hideKeyboard();
        }
        if (taskType == 610 && getActivity() != null) {
            hideKeyboard();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 623 clears the booking cart table and refreshes its badge.
        if (resultCode == 623) {
            OrderApi.deleteCartItem("tbl_cart_booking", "");
            if (getActivity() != null)
                ((BizActivity) getActivity()).updateCartBadge("tbl_cart_booking");
        }
        // Result 620 saves the class dates with an empty comment. It then stores the calendar
        // flag, read from the "addToCalender" extra, and the comment for handleRedeemResult.
        if (resultCode == 620 && getActivity() != null) {
            ((BizActivity) getActivity()).updateCartBadge("tbl_cart_booking");
            ScheduleApi.saveClassDates(booking, "", this);
            addToCalendar = data.getBooleanExtra("addToCalender", false);
            bookingComment = data.getStringExtra("comment");
        }
    }

    @Override
    public void onSetMeeting(Voucher reservation, boolean addToCalendar, String message) {
        // Online, the booking is saved with the message as its comment, and the reservation and
        // flags are kept for handleRedeemResult. Offline, only a toast is shown.
        if (AppUtils.isNetworkAvailable(activity)) {
            ((BizActivity) getActivity()).showProgress("");
            ScheduleApi.saveClassDates(booking, message, this);
            this.pendingBooking = reservation;
            this.addToCalendar = addToCalendar;
            bookingComment = message;
        } else
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
    }

    @Override
    public void onDetailsClosed(boolean shouldClose) {
        // The popup is hidden only if it is showing. shouldClose true also clears the flag and
        // leaves the screen.
        if (((BizActivity) (getActivity())).isPopupVisible)
            ((BizActivity) (getActivity())).hidePopup();

        if (shouldClose) {
            ((BizActivity) (getActivity())).isPopupVisible = false;
            ((BizActivity) (getActivity())).navigateBack(true);
        }
    }

}
