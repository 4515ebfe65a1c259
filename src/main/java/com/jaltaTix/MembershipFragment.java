/*
 * Shows a membership screen: a header with the customer's level, points balance and points to the
 * next level, shortcut rows that open other modules, and a cycling carousel of items whose click
 * behavior depends on each item's sort label. onCreateView checks connectivity, then setupViews
 * styles the views from the session color scheme and either requests level data with code 607 or
 * loads cached items and the stored membership; both paths end in populateViews. getJSON routes
 * HTTP responses by request code. Class bookings pass through ScheduleApi, onActivityResult and
 * onSetMeeting, which share booking, pendingItem, addToCalendar and comment with
 * handleReservationResult.
 */
package com.jaltaTix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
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

/**
 * Acts as its own listener for header rows and carousel clicks, and as the callback for
 * LoyaltyPopups details, ScheduleApi and HttpRequestTask, so async results come back into getJSON,
 * onResult or the details methods.
 */
public class MembershipFragment extends BaseFragment implements View.OnClickListener, DealPagerAdapter.OnItemClickListener, LoyaltyPopups.DetailsListener, ScheduleApi.Callback, HttpRequestTask.JsonCallback
{


    /**
     * Index of the last carousel item clicked; handleReservationResult changes the item at this
     * index, so it must still point at the booked class when the reservation result arrives.
     */
    int clickedItemIndex = 0;




    /**
     * Stays null until the 607 response or the offline load sets it; a non-null value makes
     * setupViews skip the request.
     */
    WidgetStyle membership;
    /**
     * Replaced as a whole by the 607 response or the cache, then handed to DealPagerAdapter in
     * populateViews.
     */
    ArrayList<ProfileData> items = new ArrayList<ProfileData>();
    HorizontalInfiniteCycleViewPager pager;
    DealPagerAdapter adapter;
    TextView pointsBalanceView, membershipNameView, membershipPointsLeftView;
    /**
     * Built in onItemClick from the clicked class item and passed to the later ScheduleApi calls
     * and response handlers, so it must be set before those run.
     */
    FormField booking;
    /**
     * Set by onSetMeeting or by the order and booking response handlers; handleReservationResult
     * uses it for the calendar insert.
     */
    private Voucher pendingItem;
    /**
     * Calendar opt-in, set from onSetMeeting or from the 620 activity result and read after a
     * successful reservation.
     */
    private boolean addToCalendar;
    private String comment;

    ViewGroup container;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frame_layout111, container, false);

        rootView = view;
        this.container = container;
        // activity comes from the inflated view's context and is used by later toasts, resources
        // and the calendar insert.
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;

        databaseHelper = new DatabaseHelper(activity);

        setBackdropTheme(false);

        // A zero connectivity result loads nothing and navigates back instead.
        if (checkConnectivity() != 0)
        {
            readArguments();
            setupViews();
        } else {
            if (getActivity() != null) {
                ((BizActivity) getActivity()).navigateBack(true);
            }
        }

        return view;
    }



    private void setupViews()
    {

        setHeaderText(AppState.Session.getScreenTitle());
        membershipNameView = (TextView) rootView.findViewById(R.id.membership_name);
        membershipPointsLeftView = (TextView) rootView.findViewById(R.id.membership_points_left);
        ImageView membershipIcon = (ImageView) rootView.findViewById(R.id.membership_icon);
        ImageView pointsIcon = (ImageView) rootView.findViewById(R.id.points_icon);
        ImageView pointShopArrow = (ImageView) rootView.findViewById(R.id.point_shop_arrow);
        LinearLayout membershipLayout = (LinearLayout) rootView.findViewById(R.id.membership);
        LinearLayout pointShopLinkWrapper = (LinearLayout) rootView.findViewById(R.id.pointShopLinkWrapper);
        LinearLayout pointsLayout = (LinearLayout) rootView.findViewById(R.id.points);
        TextView pointsBalanceLabel = (TextView) rootView.findViewById(R.id.points_balance_label);
        pointsBalanceView = (TextView) rootView.findViewById(R.id.points_balance);
        TextView pointShopLink = (TextView) rootView.findViewById(R.id.point_shop_link);
        RelativeLayout rewardsLayout = (RelativeLayout) rootView.findViewById(R.id.rewards);
        RelativeLayout punchCardsLayout = (RelativeLayout) rootView.findViewById(R.id.punchCards);
        RelativeLayout notificationsLayout = (RelativeLayout) rootView.findViewById(R.id.notifications);

        // Color.parseColor throws IllegalArgumentException if a scheme string is not a parsable
        // color, so every color line here depends on valid scheme values.
        rewardsLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        punchCardsLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        notificationsLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));


        ImageView rewardsIcon = (ImageView) rootView.findViewById(R.id.rewards_icon);
        ImageView punchCardsIcon = (ImageView) rootView.findViewById(R.id.punchCards_icon);
        ImageView notificationsIcon = (ImageView) rootView.findViewById(R.id.notifications_icon);

        // Icons and labels take the scheme text color so they stay readable on the background
        // color set above.
        AppUtils.tintImage(rewardsIcon, Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        AppUtils.tintImage(punchCardsIcon, Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        AppUtils.tintImage(notificationsIcon, Color.parseColor(AppState.Session.ColorScheme.getTextColor()));



        TextView rewardsName = (TextView) rootView.findViewById(R.id.rewards_name);
        TextView punchCardsName = (TextView) rootView.findViewById(R.id.punchCards_name);
        TextView notificationsName = (TextView) rootView.findViewById(R.id.notifications_name);

        rewardsName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        punchCardsName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        notificationsName.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));


        // All five rows go to onClick, which picks the action by view id.
        membershipLayout.setOnClickListener(this);
        pointsLayout.setOnClickListener(this);
        rewardsLayout.setOnClickListener(this);
        punchCardsLayout.setOnClickListener(this);
        notificationsLayout.setOnClickListener(this);

        membershipLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        membershipNameView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        membershipPointsLeftView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        AppUtils.tintImage(membershipIcon, Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

        pointsLayout.setBackgroundColor(Color.parseColor(AppState.Session.ColorScheme.getBackgroundColor()));
        AppUtils.tintImage(pointsIcon, Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        AppUtils.tintImage(pointShopArrow, Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        pointsBalanceLabel.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        pointsBalanceView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        pointShopLink.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));
        ((GradientDrawable)pointShopLinkWrapper.getBackground()).setStroke(2, Color.parseColor(AppState.Session.ColorScheme.getTextColor()));




        // Online, level data is fetched once per fragment instance. Offline, cached items and the
        // stored membership are used, so populateViews always runs with membership set by one of these
        // paths or an earlier load.
        if (AppUtils.isNetworkAvailable(getContext()))
        {
            if (membership == null)
            {
                // Request 607 asks for the level data of the current business, with the base URL
                // from the paptapUrl setting and the bizId also passed as the second argument; the
                // response arrives in getJSON.
                new HttpRequestTask(607, this, getContext())
                        .execute(new String[]{
                                String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0", AppUtils.getSetting("paptapUrl", getContext()), AppState.Session.appSettings.getBizId()),
                                AppState.Session.appSettings.getBizId()
                        });
            } else {
                // A membership already loaded by this fragment instance is reused without a new
                // request.
                populateViews();
            }
        } else {
            // Cached items are looked up by the module, level and parent ids held by the base
            // fragment.
            items = AppState.Session.getCachedItems(modId, levelNo, parentId);
            membership = AppState.loadMembership(getContext());
            populateViews();
        }
    }

    /**
     * Binds the carousel and fills the membership header. It runs after
     * membership and items are ready, from both the online and the offline path.
     */
    private void populateViews()
    {
        pager = (HorizontalInfiniteCycleViewPager) rootView.findViewById(R.id.pager);
        pager.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Keep the parent from taking over the pager's swipes
                v.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false lets the pager still handle the touch itself.
                return false;
            }
        });
        // The adapter is set even for an empty list, so the pager always has one.
        adapter = new DealPagerAdapter(getActivity(), items, this);
        pager.setAdapter(adapter);
        // Only the first item's sort label decides the styling: a coupon first item gets a 192 dp
        // tall pager, a visible header and nearly full-size pages, while any other label keeps the
        // layout defaults.
        if (items.size() > 0 && items != null) {

            String sortLabel = items.get(0).getSortLabel();
            // The matching case is confirmed with equals, so a different label falls through to
            // the default and changes nothing.
            switch (sortLabel.hashCode()) {
                case -1354573786:
                    if (sortLabel.equals("coupon")) {
                        pager.setMinPageScaleOffset(1);
                        pager.setMaxPageScale(0.98f);
                        TextView header = (TextView) rootView.findViewById(R.id.header);
                        header.setText(getResources().getString(R.string.menu_label_423));
                        header.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getHighlightColor()));
                        header.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        params.height = AppUtils.dpToPx((192));
                        pager.setLayoutParams(params);
                        break;
                    }
                    break;

                default:

            }
        }

        // membership must be non-null here. getJSON calls this only after parsing succeeded.
        pointsBalanceView.setText(String.valueOf(membership.getPoints()));

        // An unregistered customer sees only the not-a-member text; level name and points to the
        // next level are shown only for registered customers.
        if (!CustomerApi.isCustomerRegistered(AppState.Session.appSettings.getBizId())) {
            membershipNameView.setText(getResources().getString(R.string.not_a_member));
        } else {
            // An empty level name falls back to the generic registered-member text.
            if (membership.getLevelName().isEmpty()) {
                membershipNameView.setText(getResources().getString(R.string.registered_member));
            } else {
                membershipNameView.setText(membership.getLevelName());
            }
            if (!membership.getNextLevelName().isEmpty()) {
                // Both placeholders in the template are replaced, e.g. a next level named Gold
                // with 150 points to go puts Gold at #membership# and 150 at #points#; with no
                // next level the line stays hidden.
                String pointsLeftText = getResources().getString(R.string.left_for_next_membership).replace("#membership#", membership.getNextLevelName()).replace("#points#", String.valueOf(membership.getPointsToNextLevel()));
                membershipPointsLeftView.setText(pointsLeftText);
                membershipPointsLeftView.setVisibility(View.VISIBLE);
            }
        }

        // Progress is dismissed here at the end of both load paths.
        if (getActivity() != null) {
            ((BizActivity) getActivity()).dismissProgress();
        }
    }

    @Override
    public void getJSON(int what, String json)
    {

        // Each request code is tested in its own if rather than an else chain, so one response can
        // match only the block with its code.
        if ( what == 607 )
        {
            try {
                JSONObject mainObject = new JSONObject(json);
                // Parsed results are stored only while the fragment is attached. populateViews runs
                // only then, and only when parsing succeeded.
                if (getActivity() != null) {
                    // A missing membership object or rows array throws JSONException, which skips
                    // populateViews and only dismisses progress.
                    membership = AppState.parseMembership(mainObject.getJSONObject("membership"));
                    items = BizLoader.parseModules(mainObject.getJSONArray("rows"));
                    populateViews();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (getActivity() != null) {
                    ((BizActivity) getActivity()).dismissProgress();
                }
            }
        }
        // 608 is the code used for the free class date check in onItemClick; the handler's
        // returned voucher becomes pendingItem.
        if ( what == 608 && getActivity() != null) {

            try {
                pendingItem = handleOrderResponse(new JSONObject(json), booking, this);
            } catch (JSONException e) {

                e.printStackTrace();


            }
        }
        // 612 is the code used for the paid class check; unlike 608 and 611 this block does not
        // test for an attached activity.
        if ( what == 612)
        {


            try {
                pendingItem = handleBookingResponse(new JSONObject(json), booking);
            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }
        // 611 carries the reservation result, which updates the clicked item and shows the
        // outcome.
        if ( what == 611 && getActivity() != null)
        {
            try {
                JSONObject mainObject = new JSONObject(json);
                handleReservationResult(mainObject);
            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }
    }

    /**
     * A code of "1" counts as success: the clicked item's booked count rises, its places left
     * drop, the adapter and visible page are refreshed, the meeting may go to the calendar and the
     * details popup is closed. Any other code dismisses progress and shows a toast for the known
     * error values.
     */
    public void handleReservationResult(JSONObject j) {
        try {

            if (j.getString("code").equals("1")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_225), Toast.LENGTH_LONG).show();

                // The booked count is kept as text in the facebook field, so it is parsed and
                // written back as a string; non-numeric text throws NumberFormatException.
                int places = Integer.parseInt(items.get(clickedItemIndex).getFacebook());
                places++;

                // Places left come from scoreC, e.g. 3 left and 7 booked become 2 left and 8
                // booked.
                int placesLeft = items.get(clickedItemIndex).getScoreC();
                placesLeft--;

                items.get(clickedItemIndex).setFacebook(String.valueOf(places));
                items.get(clickedItemIndex).setScoreC(placesLeft);
                // The adapter gets the changed list so pages built later show the new counts.
                adapter.updateItems(items);

                // The page view is found by its tag, which is the item index. A page that is not
                // currently laid out gives null.
                View singleView = pager.findViewWithTag(clickedItemIndex);
                if (singleView != null) {
                final TextView placeLeft = (TextView) singleView.findViewById(R.id.placeLeft);
                final TextView more = (TextView) pager.findViewById(R.id.more);

                // Above 5 the count is shown with the places label, from 1 to 5 the #number#
                // template is used, e.g. 2 left fills it with 2, and at 0 or below the more view
                // is hidden and the menu_label_454 text is shown.
                placeLeft.setText(String.format("%s %s", placesLeft, activity.getResources().getString(R.string.menu_label_450)));
                placeLeft.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getHighlightColor()));
                if (placesLeft <= 5) {
                    placeLeft.setText(activity.getResources().getString(R.string.menu_label_451).replace("#number#", String.valueOf(placesLeft)));
                }
                if (placesLeft <= 0) {
                    more.setVisibility(View.GONE);
                    placeLeft.setText(activity.getResources().getString(R.string.menu_label_454));
                }
                more.setText(activity.getResources().getString(R.string.menu_label_152));
                }


                // The write calendar permission is needed for the insert, and the user must also
                // have opted in.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_CALENDAR) ==
                        PackageManager.PERMISSION_GRANTED
                        && addToCalendar
                )
                {
                    // pendingItem and comment are the values kept by onSetMeeting, the 620 result
                    // or the order and booking handlers.
                    ScheduleApi.addMeetingToCalendar(activity.getContentResolver(), pendingItem, comment);
                }


                ((BizActivity) getActivity()).dismissProgress();
                // Passing false hides the popup but keeps this screen open.
                onDetailsClosed(false);
            } else {
                ((BizActivity) getActivity()).dismissProgress();
                // Both error checks run; an error other than no_place or already_exist only
                // dismisses progress, and a missing error key throws JSONException, caught below.
                if (j.getString("error").equals("no_place")) {
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_221), "error", false);
                }  if (j.getString("error").equals("already_exist")) {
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

    /**
     * Labels other than product, coupon, pointshop and class only record the clicked index.
     */
    @Override
    public void onItemClick(ProfileData ditem, int i) {

        clickedItemIndex = i;

        switch (ditem.getSortLabel()) {
            case "product":

               // The base fragment's navigation fields are set from the item, with the level one
               // past its x2 value, e.g. x2 of 1 gives levelNo "2", before module 9 is opened.
               modName = ditem.getPhone();
                parentId = String.format("%s", ditem.getLevel());
                levelNo = String.valueOf((ditem.getX2() + 1));
                viewType = ditem.getBanner();
                AppState.Session.setSelectedItem(ditem);
                this.handleModuleClick("9");

                break;
            case "coupon":
                if (AppUtils.isNetworkAvailable(getContext())) {
                    // The bundle describes a coupon info screen for module 26, with the item's
                    // page index as parent and its trimmed phone field as the label.
                    Bundle data = new Bundle();
                    data.putString("frompush", "1");
                    data.putString("md_parent", String.valueOf(ditem.getPageIndex()));
                    data.putString("Label", ditem.getPhone().trim());
                    data.putString("Layout", "coupon");
                    data.putString("ms_view_type", "Coupons_Info");
                    data.putInt("workingOnLocal", 0);
                    data.putString("modID", "26");
                    data.putString("biz_id", AppState.Session.appSettings.getBizId());
                    data.putString("biz_num_mod", "0");
                    // A backslash before a single or double quote is removed, so an escaped quote
                    // in the name shows as a plain quote.
                    data.putString("biz_mod_mod_name", ditem.getPhone().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
                    if (getActivity() != null) {
                        ((BizActivity) getActivity()).openScreen(data);
                    }

                } else {
                    // Offline, only an error toast is shown and no screen opens.
                    AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.menu_label_230), "error");
                }
                break;

            case "pointshop":

                if (getActivity() != null) {
                    // Unregistered customers get the signup dialog instead of a claim.
                    if (!CustomerApi.isCustomerRegistered(AppState.Session.appSettings.getBizId())) {
                        ((BizActivity) getActivity()).showSignupRequiredDialog();
                        return;
                    }
                    PointsClaimer pc = new PointsClaimer();
                    DeliveryInfo deliveryInfo = new DeliveryInfo();
                    deliveryInfo.setTrackingNumber(ditem.getPhone());
                    deliveryInfo.setRecipientName(ditem.getAddress());
                    // parseInt throws NumberFormatException if deviceId is not an integer.
                    deliveryInfo.setEstimatedDays(Integer.parseInt(ditem.getDeviceId()));
                    deliveryInfo.setPackageCount(ditem.getPageIndex());
                    pc.claim(getActivity(), deliveryInfo);
                }

                break;
            case "class":

                // Fields are copied from the item: scoreB fills both helpText and defaultValue,
                // and zip fills both zip and format.
                booking = new FormField();
                booking.setName(String.valueOf(ditem.getPageIndex()));
                booking.setType(ditem.getPhone());
                booking.setHelpText(String.valueOf(ditem.getScoreB()));
                booking.setInputType(ditem.getCountry());
                booking.setTitle(ditem.getAddress());
                booking.setSubtitle(ditem.getEmail());
                booking.setZip(ditem.getZip());
                booking.setDefaultValue(String.valueOf(ditem.getScoreB()));
                booking.setFormat(ditem.getZip());
                booking.setLevel(String.valueOf(ditem.getLevel()));
                booking.setSource(ditem.getWebsite());
                // Weight is parsed from deviceId and decides below whether request 612 or 608 is
                // made.
                booking.setWeight(Float.parseFloat(ditem.getDeviceId()));
                booking.setTooltip(ditem.getCity());
                booking.setImageUrl(String.valueOf(ditem.getScoreA()));


                // The booked count from the facebook field goes into sortOrder.
                booking.setSortOrder(Integer.parseInt(ditem.getFacebook()));

                    // Paid classes use request 612 and need a signed-in customer. Without one, an
                    // alert is shown and no dates are requested. Free classes use request 608.
                    if (booking.getWeight() > 0) {
                        if (!AppState.Session.isLoggedIn() && getActivity() != null) {
                            AppUtils.showAlertDialog(
                                    getContext(), false,
                                    getActivity().getResources().getString(R.string.menu_label_330),
                                    getActivity().getResources().getString(R.string.menu_label_9),
                                    "",
                                    "askForMerchant"
                            );
                            // Leaves the switch without requesting any class dates.
                            break;
                        }
                        ScheduleApi.checkClassDates(booking, 612, this);
                    }
                    else {
                        ScheduleApi.checkClassDates(booking, 608, this);
                    }


                break;
        }


    }

    @Override
    public void onClick(View v)
    {
        // Ids are checked in separate ifs; a view matches at most one of them.
        if ( v.getId() == R.id.membership )
        {
            handleModuleClick("31");
        }

        if ( v.getId() == R.id.points )
        {
            // Points and punch card rows open their own module, 18 or 6, when the session has it,
            // and fall back to module 31 otherwise.
            if (AppState.Session.findModule("18") == null)
            {
                handleModuleClick("31");
            } else {
                handleModuleClick("18");
            }
        }

        if ( v.getId() == R.id.punchCards )
        {
            if (AppState.Session.findModule("6") == null)
            {
                handleModuleClick("31");
            } else {
                handleModuleClick("6");
            }
        }

        if ( v.getId() == R.id.rewards )
        {
            // Rewards and notifications both open module 31, each with its own section name.
            openModule("31", false, "benefits");
        }

        if ( v.getId() == R.id.notifications )
        {
            openModule("31", false, "notifications");
        }
    }

    @Override
    public void onResult(int what, Object data)
    {
        // 609 hides the keyboard and the popup when attached; 610 only hides the keyboard.
        if (what == 609 && getActivity() != null) {
            hideKeyboard();
            ((BizActivity) getActivity()).hidePopup();
        }

        if (what == 610) {
            hideKeyboard();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Result 623 deletes from the booking cart table and refreshes its badge.
        if (resultCode == 623) {


            OrderApi.deleteCartItem("tbl_cart_booking", "");
            if (getActivity() != null) {
                ((BizActivity) getActivity()).updateCartBadge("tbl_cart_booking");
            }
        }

        // Result 620 refreshes the cart badge, saves the class dates for the current booking with
        // no comment, and reads the calendar choice from the addToCalender extra and the comment
        // extra.
        if (resultCode == 620  && getActivity() != null) {
            ((BizActivity) getActivity()).updateCartBadge("tbl_cart_booking");
            ScheduleApi.saveClassDates(booking, "", this);
            this.addToCalendar = data.getBooleanExtra("addToCalender", false);
            this.comment = data.getStringExtra("comment");
        }
    }

    @Override
    public void onSetMeeting(Voucher meeting, boolean addToCalendar, String comment)
    {
        // Offline, a toast is shown and nothing is stored; online, progress is shown, the dates
        // are saved and the meeting, calendar flag and comment are kept for
        // handleReservationResult.
        if(AppUtils.isNetworkAvailable(this.activity)){

            ((BizActivity) getActivity()).showProgress("");
            ScheduleApi.saveClassDates(booking, comment, this);
            this.pendingItem = meeting;
            this.addToCalendar = addToCalendar;
            this.comment = comment;

        }else{
            AppUtils.showToast(this.activity, (ViewGroup)this.activity.findViewById(R.id.custom_toast_layout_id), this.activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    @Override
    public void onDetailsClosed(boolean close) {
        // The popup is hidden if visible; with close true the visible flag is also cleared and the
        // screen navigates back.
        if (((BizActivity) getActivity()).isPopupVisible) {

            ((BizActivity) getActivity()).hidePopup();
        }

        if (close) {

            ((BizActivity) getActivity()).isPopupVisible = false;
            ((BizActivity) getActivity()).navigateBack(true);
        }
    }
}
