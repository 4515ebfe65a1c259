/*
 * Shows a swipeable pager of items with a title, a collapsible description and a themed action
 * button, and starts bookings from that screen. Data comes from a getLevel request whose reply (id
 * 607) reaches getJSON, or from the session cache when offline. Both paths split the data into
 * three sets by type 46, 47 and 48 before populateViews binds them. The action button routes by
 * secondaryItem's sort label, and booking saves started in onSetMeeting or onActivityResult return
 * through getJSON. A successful booking ends in handleBookingResponse, which updates the current
 * item's counts and may add a calendar event.
 */
package com.jaltaTix;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.meldeto.DealPagerAdapter;
import com.app.model.AppState.Session;
import com.app.model.FormField;
import com.app.model.ProfileData;
import com.app.model.Voucher;
import com.biz.BizLoader;
import com.biz.LoyaltyPopups;
import com.biz.OrderApi;
import com.biz.ScheduleApi;
import com.gigamole.infinitecycleviewpager.HorizontalInfiniteCycleViewPager;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.HttpRequestTask;
import devTools.ImageLoader;
import devTools.RoundRectOutlineProvider;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for the action button, pager items, details-popup events, ScheduleApi results and HTTP
 * JSON replies, so one instance receives every callback of the booking flow.
 */
public class BookingDetailFragment extends BaseFragment implements View.OnClickListener,
        DealPagerAdapter.OnItemClickListener, LoyaltyPopups.DetailsListener, ScheduleApi.Callback, HttpRequestTask.JsonCallback {

    /**
     * Built over items in populateViews, and handed back to the pager after a booking so the
     * changed counts are shown.
     */
    DealPagerAdapter pagerAdapter;
    ViewGroup container;
    /**
     * The type 46 set shown as pager pages; while it is null, loadData fetches from the server
     * instead of reusing it.
     */
    ArrayList<ProfileData> items;
    /**
     * primaryItem gives the title (getPhone) and description (getMobile); secondaryItem gives the
     * button label, icon and the target opened by onClick.
     */
    ProfileData primaryItem, secondaryItem;
    /**
     * Passed to saveClassDates and to the handlers of the 608 and 612 replies.
     */
    FormField cart;
    HorizontalInfiniteCycleViewPager viewPager;

    /**
     * Index into items of the entry whose booked count and free seats handleBookingResponse
     * adjusts.
     */
    int currentIndex = 0;
    /**
     * Tracks the see-more toggle; the layout listener clamps the text to four lines only while
     * this is false.
     */
    boolean descriptionExpanded = false;
    /**
     * Booking state saved by onSetMeeting, onActivityResult or a 608/612 reply, and read when
     * handleBookingResponse writes the calendar event.
     */
    private Voucher pendingEvent;
    private boolean addToCalendar;
    private String comment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.frame_layout112, container, false);
        this.container = container;
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        // A new helper is created each time the view is created, tied to the host activity.
        databaseHelper = new DatabaseHelper(activity);

        setBackdropTheme(false);

        // A zero connectivity result skips loading entirely and sends the user back; any other
        // result reads the arguments and loads.
        if (checkConnectivity() != 0) {
            readArguments();
            loadData();
        } else if (getActivity() != null) {
            ((BizActivity) getActivity()).navigateBack(true);
        }

        // Runs on both branches, including when navigation back has already been requested.
        updateSpacer();
        return rootView;
    }

    private void loadData() {
        setHeaderText(Session.getPageTitle());

        if (AppUtils.isNetworkAvailable(getContext())) {
            // Existing items are reused without a new request, so a recreated view rebinds the
            // data already held.
            if (items == null) {
                // Request id 607 routes the reply to the matching branch of getJSON; the URL joins
                // the paptapUrl setting with the business id.
                new HttpRequestTask(607, this, getContext()).
                        execute(
                                String.format("%s/api/user_api.php?action=getLevel&bizid=%s&mod_id=0&level_no=1&parent=0",
                                        AppUtils.getSetting("paptapUrl", getContext()), Session.appSettings.getBizId()), Session.appSettings.getBizId());
            } else {
                populateViews();
            }
        } else {
            // Offline path reads the same three item sets from the session cache that the online
            // path parses from the getLevel response; both fill items, primaryItem and
            // secondaryItem before populateViews runs.
            items = Session.getCachedItems(modId, levelNo, parentId, 46);
            // A type with no cached entry leaves its item null.
            ArrayList<ProfileData> primary = Session.getCachedItems(modId, levelNo, parentId, 47);
            primaryItem = primary.isEmpty() ? null : primary.get(0);
            ArrayList<ProfileData> secondary = Session.getCachedItems(modId, levelNo, parentId, 48);
            secondaryItem = secondary.isEmpty() ? null : secondary.get(0);
            populateViews();
        }
    }

    /**
     * Builds the pager, binds text and theme colours and wires the action button; a null
     * primaryItem or secondaryItem leaves its texts unset.
     */
    private void populateViews() {
        viewPager = (HorizontalInfiniteCycleViewPager) rootView.findViewById(R.id.pager);
        // Asking the parent not to intercept keeps horizontal swipes inside the pager instead of a
        // scrolling parent; returning false still lets the pager handle the event.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Each page is inflated from main_layout_112, and this fragment receives item clicks.
        pagerAdapter = new DealPagerAdapter(getActivity(), items, R.layout.main_layout_112, this);
        viewPager.setAdapter(pagerAdapter);

        final TextView title = (TextView) rootView.findViewById(R.id.contentTitle);
        final TextView description = (TextView) rootView.findViewById(R.id.contentDescription);
        final TextView seeMore = (TextView) rootView.findViewById(R.id.btnSeeMore);
        TextView actionButtonText = (TextView) rootView.findViewById(R.id.actionButtonText);
        RelativeLayout actionButton = (RelativeLayout) rootView.findViewById(R.id.actionButton);
        ImageView actionButtonIcon = (ImageView) rootView.findViewById(R.id.actionButtonIcon);
        ImageView actionButtonBack = (ImageView) rootView.findViewById(R.id.actionButtonBack);
        // onClick checks the view id and secondaryItem, so this listener does nothing until a
        // secondary item exists.
        actionButton.setOnClickListener(this);

        /** Apply theme   */
        title.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
        description.setTextColor(Color.parseColor(Session.ColorScheme.getTextColor()));
        seeMore.setTextColor(Color.parseColor(Session.ColorScheme.getPrimaryColor()));
        actionButtonText.setTextColor(Color.parseColor(Session.ColorScheme.getContrastColor()));
        actionButton.setBackgroundColor(Color.parseColor(Session.ColorScheme.getPrimaryColor()));

        // Without these items the texts keep their layout defaults, while the theme colours above
        // still apply.
        if (primaryItem != null) {
            title.setText(primaryItem.getPhone());
            description.setText(primaryItem.getMobile());
        }
        if (secondaryItem != null) {
            actionButtonText.setText(secondaryItem.getAddress());
        }

        /** Add elevation to action button  */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Outlines, clipping and elevation exist only from API 21, so older devices show a
            // flat button.
            RoundRectOutlineProvider outlineProvider = new RoundRectOutlineProvider(3, 0.5f, 2, 2, 2);
            actionButton.setOutlineProvider(outlineProvider);
            actionButton.setClipToOutline(true);
            // Five density-independent pixels are converted to pixels because setElevation takes
            // pixels.
            actionButton.setElevation(AppUtils.dpToPx(5));
        }

        // Line count is only known after the text is laid out, so the check waits for the first
        // global layout.
        description.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (!descriptionExpanded) {
                            // For example, a seven-line description shows see-more and is cut to
                            // four lines at once by a zero-duration animation.
                            if (description.getLineCount() > 4) {
                                seeMore.setVisibility(View.VISIBLE);
                                ObjectAnimator animation = ObjectAnimator.ofInt(description, "maxLines", 4);
                                animation.setDuration(0).start();
                            }
                        }

                        // Removing the listener makes the clamp run once per populateViews call,
                        // so later layouts such as an expansion are not cut back.
                        description.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

        seeMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!descriptionExpanded) {
                    descriptionExpanded = true;
                    // 999 lines acts as no limit, so the full description shows; the label then
                    // switches to the collapse text.
                    ObjectAnimator animation = ObjectAnimator.ofInt(description, "maxLines", 999);
                    animation.setDuration(100).start();
                    seeMore.setText(getResources().getString(R.string.menu_label_380));
                } else {
                    descriptionExpanded = false;
                    ObjectAnimator animation = ObjectAnimator.ofInt(description, "maxLines", 4);
                    animation.setDuration(100).start();
                    seeMore.setText(getResources().getString(R.string.menu_label_325));
                }
            }
        });

        /** Load module icon  */
        if (secondaryItem != null) {
            int pageIndex;
            // "service" maps to icon 17 and "product" to icon 9, the same module ids onClick
            // opens. Any other label uses the item's own page index.
            switch (secondaryItem.getSortLabel()) {
                case "service": {
                    pageIndex = 17;
                    break;
                }
                case "product": {
                    pageIndex = 9;
                    break;
                }
                default:
                    pageIndex = secondaryItem.getPageIndex();
            }

            imageLoader = new ImageLoader(getActivity());

            String theme = Session.ColorScheme.getThemeName();

            // For "product" this loads mod9.svg from the theme's templates folder under themeUrl
            // and caches it as mod9.svg under theme/<theme>.
            imageLoader.loadSvg(String.format("%s/templates/%s/mod%s.svg",
                    AppUtils.getSetting("themeUrl", activity), theme, pageIndex),
                    String.format("mod%s.svg", pageIndex),
                    actionButtonIcon, String.format("theme/%s", theme),
                    Session.ColorScheme.getContrastColor(), 100, 100, true);


            // The back image is tinted in the contrast colour so it matches the icon and label.
            AppUtils.tintImage(actionButtonBack, Color.parseColor(Session.ColorScheme.getContrastColor()));
        }

        // Ends the loading indicator once the views are bound, on both the online and cached
        // paths.
        if (getActivity() != null) {
            ((BizActivity) getActivity()).dismissProgress();
        }
    }

    @Override
    public void getJSON(int type, String jsonString) {
        if (type == 607) {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                // A reply that arrives after the fragment is detached is dropped without parsing
                // the items.
                if (getActivity() != null) {
                    // The same rows are parsed three times, once per type. get(0) requires at
                    // least one row each of type 47 and 48.
                    items = BizLoader.parseModules(jsonObject.getJSONArray("rows"), false, 46);
                    primaryItem = (ProfileData) BizLoader.parseModules(jsonObject.getJSONArray("rows"), false, 47).get(0);
                    secondaryItem = (ProfileData) BizLoader.parseModules(jsonObject.getJSONArray("rows"), false, 48).get(0);
                    // The extra_data names and picture are kept in secondaryItem's city, email and
                    // zip. onClick later sends them as emp_name, emp_pic and meet_name.
                    JSONObject extra = jsonObject.getJSONObject("extra_data");
                    secondaryItem.setCity(extra.getString("be_name"));
                    secondaryItem.setEmail(extra.getString("be_pic"));
                    secondaryItem.setZip(extra.getString("bmt_name"));
                    // Runs only once every field above is set, so the views never read a
                    // missing item.
                    populateViews();
                }
            } catch (JSONException e) {
                // On a parse failure the progress indicator is still dismissed, but the views are
                // not populated.
                e.printStackTrace();
                if (getActivity() != null) {
                    ((BizActivity) getActivity()).dismissProgress();
                }
            }
        }

        // An order reply is handled together with the cart, and its returned event is kept for the
        // calendar step.
        if (type == 608 && getActivity() != null) {
            try {
                pendingEvent = handleOrderResponse(new JSONObject(jsonString), cart, this);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A booking reply with the cart also yields the event kept for a later calendar write; a
        // parse failure just hides the keyboard.
        if (type == 612) {
            try {
                pendingEvent = handleBookingResponse(new JSONObject(jsonString), cart);
            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }


        // The 611 reply goes to the single-argument handleBookingResponse below, which updates
        // counts and closes the popup.
        if (type == 611) {
            try {
                handleBookingResponse(new JSONObject(jsonString));
            } catch (JSONException e) {
                hideKeyboard();
                e.printStackTrace();
            }
        }
    }

    public void handleBookingResponse(JSONObject jsonObject) {
        try {
            // Only code "1" counts as success. Any other code shows a toast for no_place or
            // already_exist and nothing for other errors.
            if (jsonObject.getString("code").equals("1")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.menu_label_225), Toast.LENGTH_LONG).show();

                // The booked count is kept as a string, so it is parsed, raised by one and stored
                // back. For example, "3" booked and 10 seats become "4" and 9.
                int noOfBooked = Integer.parseInt(items.get(currentIndex).getFacebook()) + 1;
                int noOfAvailSeats = items.get(currentIndex).getScoreC() - 1;
                items.get(currentIndex).setFacebook(String.valueOf(noOfBooked));
                items.get(currentIndex).setScoreC(noOfAvailSeats);

                // Setting the adapter again makes the pager rebuild its pages from the updated
                // items.
                pagerAdapter.updateItems(items);
                viewPager.setAdapter(pagerAdapter);

                /** Add booked class to calender   */
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                    // The event goes into the calendar only if write permission is granted and
                    // the user asked for it; pendingEvent and comment come from onSetMeeting or
                    // the 612 response.
                    if (addToCalendar) {
                        ScheduleApi.addMeetingToCalendar(activity.getContentResolver(), pendingEvent, comment);
                    }
                }

                ((BizActivity) getActivity()).dismissProgress();
                // Passing false hides the popup without navigating back.
                onDetailsClosed(false);

            } else {
                if (jsonObject.getString("error").equals("no_place")) {
                    AppUtils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.menu_label_221), "error", false);
                }

                if (jsonObject.getString("error").equals("already_exist")) {
                    AppUtils.showToast(getActivity(),
                            (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                            getResources().getString(R.string.menu_label_453), "error", false);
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
    public void onClick(View v) {
        // Without a secondary item the button does nothing. The route depends on the sort label.
        if (v.getId() == R.id.actionButton && secondaryItem != null) {
            switch (secondaryItem.getSortLabel()) {
                case "service": {
                    // The set-meeting screen needs the network; offline only an error toast is
                    // shown.
                    if (AppUtils.isNetworkAvailable(getContext())) {
                        Bundle b = new Bundle();
                        b.putString("Label", "");
                        b.putString("Layout", "class");
                        b.putString("ms_view_type", "Class_Set_Meeting");
                        b.putString("modID", "17");
                        b.putString("biz_id", Session.appSettings.getBizId());
                        b.putString("biz_num_mod", "0");
                        b.putString("biz_mod_mod_name", "");

                        // emp_id comes from the item's page count and meet_id from its page index.
                        // The names come from the extra_data values stored by the 607 branch.
                        b.putString("emp_id", String.valueOf(secondaryItem.getPageCount()));
                        b.putString("meet_id", String.valueOf(secondaryItem.getPageIndex()));
                        b.putString("selected_dates", "");

                        b.putString("emp_name", secondaryItem.getCity());
                        b.putString("meet_name", secondaryItem.getZip());
                        b.putString("emp_pic", secondaryItem.getEmail());

                        /** Open set meeting module   */
                        if (getActivity() != null) {
                            ((BizActivity) getActivity()).openScreenWithAnimation(b,
                                    R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    } else {
                        AppUtils.showToast(activity,
                                (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.menu_label_230), "error");
                    }
                    break;
                }
                case "product": {
                    // Sets the inherited navigation fields to open one level deeper under this
                    // item. For example, getX2() returning 1 gives levelNo "2" before module 9
                    // opens.
                    modName = secondaryItem.getPhone();
                    parentId = String.format("%s", secondaryItem.getPageIndex());
                    levelNo = String.valueOf(secondaryItem.getX2() + 1);
                    viewType = secondaryItem.getBanner();
                    Session.setSelectedItem(secondaryItem);
                    handleModuleClick("9");
                    break;
                }
                default: {
                    // Page indexes 35 and 32 open with an externalId taken from the page count;
                    // every other index goes through handleModuleClick.
                    if (secondaryItem.getPageIndex() == 35 || secondaryItem.getPageIndex() == 32) {
                        HashMap<String, String> data = new HashMap<>();
                        data.put("externalId", "" + secondaryItem.getPageCount());
                        openModule("" + secondaryItem.getPageIndex(), false, data);
                    } else {
                        handleModuleClick(String.valueOf(secondaryItem.getPageIndex()));
                    }
                    break;
                }
            }
            // Resets the flag so the next populateViews can clamp the description again.
            descriptionExpanded = false;
        }
    }

    @Override
    public void onItemClick(ProfileData mData, int position) {

    }

    @Override
    public void onResult(int requestId, Object result) {
        // Result 609 hides the soft keyboard and then the popup; 610 below only hides the
        // keyboard.
        if (requestId == 609 && getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            // getSystemService can return null, so the keyboard is only hidden when a manager is
            // found.
            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(rootView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }

            ((BizActivity) getActivity()).hidePopup();

        }

        if (requestId == 610 && getActivity() != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (inputManager != null) {
                inputManager.hideSoftInputFromWindow(rootView.getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The branches test resultCode, not requestCode. 623 clears the booking cart table and
        // refreshes its badge.
        if (resultCode == 623) {
            OrderApi.deleteCartItem("tbl_cart_booking", "");

            if (getActivity() != null) {
                ((BizActivity) getActivity()).updateCartBadge("tbl_cart_booking");
            }
        }

        // Result 620 starts the save with an empty comment, then reads the calendar flag and
        // comment from the extras for handleBookingResponse.
        if (resultCode == 620 && getActivity() != null) {
            ((BizActivity) getActivity()).updateCartBadge("tbl_cart_booking");
            ScheduleApi.saveClassDates(cart, "", this);
            addToCalendar = data.getBooleanExtra("addToCalender", false);
            comment = data.getStringExtra("comment");
        }
    }

    @Override
    public void onSetMeeting(Voucher event, boolean addToAgenda, String comment) {
        /** Save the booking when online    */
        if (AppUtils.isNetworkAvailable(activity)) {
            ((BizActivity) getActivity()).showProgress("");
            ScheduleApi.saveClassDates(cart, comment, this);

            pendingEvent = event;
            addToCalendar = addToAgenda;
            this.comment = comment;
        } else {
            AppUtils.showToast(activity,
                    (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
                    activity.getResources().getString(R.string.no_internet), "error");
        }
    }


    /**
     * Details Popup
     */
    @Override
    public void onDetailsClosed(boolean backClicked) {
        ((BizActivity) getActivity()).hidePopup();
        // A back click also clears the activity's popup flag and navigates back; otherwise only
        // the popup is hidden.
        if (backClicked) {
            ((BizActivity) getActivity()).isPopupVisible = false;
            ((BizActivity) getActivity()).navigateBack(true);
        }
    }
}
