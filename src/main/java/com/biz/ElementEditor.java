/*
 * Builds, edits and syncs the content elements of a business page in an admin screen. Each
 * ProfileData is turned into a themed Android view chosen by its type string, elements are
 * serialized to JSON for the admin API, and load, save, edit, hide and delete requests go out
 * through HttpRequestTask with this object as the reply callback. Editing runs in a fixed order:
 * showElementPopup fills elementsWrapper with form rows held in the static BizStatusChecker, and
 * submitForm validates them and copies their values into the tagged element view and into the
 * ProfileData through setElementValue. Replies arrive in getJSON, which updates a video thumbnail
 * when needed and then hands the request code and raw output to the ResultCallback. The rows, the
 * form container and currentView are shared between these calls, so a popup must be shown before
 * its form is submitted.
 */
package com.biz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldeto.GalleryPagerAdapter;
import com.lormeDex.BaseActivity;
import com.lormeDex.MyApp;
import com.app.model.AppSettings;
import com.app.model.AppState;
import com.app.model.MediaItem;
import com.app.model.ProfileData;
import com.app.model.RowModel;
import com.jaltaTix.Slider;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;
import com.viewpagerindicator.CirclePageIndicator;

import devTools.AppUtils;
import devTools.HttpRequestTask;
import devTools.ImageLoader;
import devTools.AppGlobals;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the JsonCallback of every request it creates, so results reach callers only through
 * ResultCallback.onResult and never as return values of the request methods.
 */
public class ElementEditor implements HttpRequestTask.JsonCallback {

    /**
     * Request codes given to HttpRequestTask and compared in getJSON; each code is passed
     * unchanged to the listener, so a listener tells replies apart by these values and they must
     * stay distinct from one another.
     */
    private static final int LOAD_YOUTUBE_JSON = 30;
    private static final int GET_BIZ_LEVELS = 301;
    private static final int CHANGE_ELEMENT_STATUS = 302;
    private static final int DELETE_ELEMENT = 303;
    private static final int SAVE_BIZ_LEVELS = 304;
    private static final int DELETE_MULTIPLE_ELEMENT = 305;
    private static final int EDIT_ELEMENT = 306;

    /**
     * Used for resources, toasts, inflating and starting intents; the hide and delete calls cast
     * it to MyApp and the picture picker casts it to BaseActivity, so those paths need an activity
     * of those types.
     */
    private Activity activity;
    /**
     * Supplies the biz id for the load, save and edit URLs, plus every colour and the theme
     * version used in icon paths by the view builders.
     */
    private AppSettings themeSettings;
    public AppSettings bizSettings;
    /**
     * Set only by the three-argument constructor; getJSON calls it for every reply it receives.
     */
    private ResultCallback listener;
    /**
     * The element view passed to submitForm, whose tag is the ProfileData being edited;
     * buildLocationAddress, collectPictures and the thumbnail reply in getJSON all read it, so it
     * must still be that view when the reply arrives.
     */
    private View currentView;
    /**
     * Container of the form rows inflated by showElementPopup; submitForm validates it and
     * setElementValue and collectPictures search it by tag, so those calls need showElementPopup
     * to have run first.
     */
    private LinearLayout elementsWrapper;

    /**
     * Leaves every field null; of the methods here only elementToJson uses none of them.
     */
    public ElementEditor() {
    }

    /**
     * Keeps references only; no request or view is created until a method is called.
     */
    public ElementEditor(Activity activity, AppSettings themeSettings, ResultCallback callback) {
        this.listener = callback;
        this.activity = activity;
        this.themeSettings = themeSettings;
    }

    /**
     * Requests the levels of a module below a parent. With modId 5, parentId 0 and biz id 12 the
     * URL ends in "app_admin.php?action=getBizLevels&modId=5&parentId=0&bizid=12". The reply comes
     * back later in getJSON under GET_BIZ_LEVELS.
     */
    public void loadBizLevels(int modId, int parentId) {

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            HttpRequestTask loadInfo = new HttpRequestTask(GET_BIZ_LEVELS, this, PaptapApplication.getAppContext());
            // String.format with %s prints the int arguments as decimal text, so no conversion is
            // needed before building the query.
            loadInfo.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&modId=%s&parentId=%s&bizid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                    "getBizLevels",
                    modId,
                    parentId,
                    themeSettings.getBizId()),
                    null});
        } else {
            // Without a network only an error toast appears; no request is made, so neither
            // getJSON nor the listener is called.
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Unlike the read-only calls, this passes the already encoded data as a third entry of the
     * execute array next to the URL; the reply arrives under SAVE_BIZ_LEVELS.
     */
    public void saveBizLevels(int modId, String data) {

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            HttpRequestTask loadInfo = new HttpRequestTask(SAVE_BIZ_LEVELS, this, PaptapApplication.getAppContext());
            loadInfo.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&modId=%s&bizid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                    "saveBizLevels",
                    modId,
                    themeSettings.getBizId()),
                    null, data});
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Serializes every element with elementToJson and sends them in one save for the given module,
     * level and parent. An empty list still sends, with "elements" set to "[]".
     */
    public void saveElementList(ArrayList<ProfileData> elements, int modId, int level, int parentId) {

        JSONArray arElements = new JSONArray();
        // Order of the list is kept in the array, so the server receives the elements in the order
        // the caller holds them.
        for (ProfileData element : elements) {
            JSONObject bizElement = elementToJson(element);
            arElements.put(bizElement);
        }

        JSONObject data = new JSONObject();
        String json = "";

        try {
            data.put("mod_id", modId);
            data.put("level", level);
            data.put("parent", parentId);
            // The array is stored as its string form, not as a nested array, so "elements" travels
            // as one text value such as "[{...},{...}]" inside the parameters.
            data.put("elements", arElements.toString());
            // If a put or jsonToParams throws, the exception is dropped and json keeps its initial
            // value, which saveBizLevels then still sends.
            json = AppUtils.jsonToParams(data, true);
        } catch (Exception e) {
        }

        // The module id is sent twice: inside the body as mod_id and in the query string built by
        // saveBizLevels.
        saveBizLevels(modId, json);
    }

    /**
     * Sends one element on its own, without the mod, level and parent wrapper that saveElementList
     * adds; the reply arrives under EDIT_ELEMENT.
     */
    public void editElement(ProfileData element) {

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            // The element JSON is encoded before the network task starts, on the calling thread.
            String json = AppUtils.jsonToParams(elementToJson(element), true);
            HttpRequestTask loadInfo = new HttpRequestTask(EDIT_ELEMENT, this, PaptapApplication.getAppContext());
            loadInfo.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                    "editElement",
                    themeSettings.getBizId()),
                    null, json});
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }


    /**
     * Maps ProfileData getters onto the API's md_* keys. The getter names do not match the keys
     * (md_head comes from getPhone, md_desc from getAddress, md_info from getMobile), and
     * setElementValue applies the same pairing in reverse, so a change to one mapping must be made
     * in both.
     */
    public JSONObject elementToJson(ProfileData element) {
        JSONObject bizElement = new JSONObject();
        try {
            // md_type carries the element type string, the same value createElementViewByType and
            // submitForm switch on.
            bizElement.put("md_type", element.getAvatar());
            bizElement.put("md_row_id", element.getLevel());
            bizElement.put("md_biz_id", element.getX1());
            bizElement.put("md_mod_id", element.getY1());
            bizElement.put("md_level_no", element.getX2());
            bizElement.put("md_parent", element.getY2());
            bizElement.put("md_icon", element.getEmail());
            // Each text value has its double quotes backslash-escaped and is then URL-encoded as
            // UTF-8. For the text Say "hi" the replace gives Say \"hi\" and the encoding gives
            // Say+%5C%22hi%5C%22.
            bizElement.put("md_head", URLEncoder.encode(element.getPhone().replace("\"", "\\\""), "utf-8"));
            bizElement.put("md_desc", URLEncoder.encode(element.getAddress().replace("\"", "\\\""), "utf-8"));
            // When the weight is 30 the twitter value is sent as md_info, otherwise the mobile
            // value; setElementValue stores the form field md_country into twitter.
            if (element.getWeight() == 30) {
                bizElement.put("md_info", URLEncoder.encode(element.getTwitter().replace("\"", "\\\""), "utf-8"));
            } else {
                bizElement.put("md_info", URLEncoder.encode(element.getMobile().replace("\"", "\\\""), "utf-8"));
            }
            bizElement.put("md_info1", URLEncoder.encode(element.getCity().replace("\"", "\\\""), "utf-8"));
            bizElement.put("md_info2", URLEncoder.encode(element.getZip().replace("\"", "\\\""), "utf-8"));
            bizElement.put("md_info3", URLEncoder.encode(element.getCountry().replace("\"", "\\\""), "utf-8"));
            bizElement.put("md_info4", URLEncoder.encode(element.getWebsite().replace("\"", "\\\""), "utf-8"));
            bizElement.put("md_info5", URLEncoder.encode(element.getFacebook().replace("\"", "\\\""), "utf-8"));
            // The extra JSON object, weight and sort index are put as they are, without the
            // escaping and encoding applied to the text fields.
            bizElement.put("biz_level_img", element.getExtraJson());
            bizElement.put("md_element", element.getWeight());
            bizElement.put("md_content", element.getSortIndex());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bizElement;
    }

    /**
     * Builds the view in normal mode, where image elements open full screen when tapped.
     */
    public View createElementView(ProfileData element) {
        return createElementViewByType(element, false);
    }

    /**
     * Chooses the builder by the type string from getAvatar; only the two image types use
     * previewMode, which suppresses their full-screen click. An unknown type returns null, so
     * callers must check for it, and a null type makes the String switch throw a
     * NullPointerException.
     */
    public View createElementViewByType(ProfileData element, boolean previewMode) {
        View v;
        String et = element.getAvatar();
        switch (et) {
            case "Image":
                v = createImageView(element, previewMode);
                break;
            case "Image_Free":
                v = createFreeImageView(element, previewMode);
                break;
            case "Paragraph":
                v = createParagraphView(element);
                break;
            case "Video":
                v = createVideoView(element);
                break;
            case "large_text":
                v = createLargeTextView(element);
                break;
            case "quote":
                v = createQuoteView(element);
                break;
            case "Phone":
                v = createPhoneView(element);
                break;
            case "Web_Link":
                v = createWebLinkView(element);
                break;
            case "PDF":
                v = createPdfView(element);
                break;
            case "Map":
                v = createMapView(element);
                break;
            case "Audio":
                v = createAudioView(element);
                break;
            case "Slider":
                v = createSliderView(element);
                break;
            default:
                v = null;
        }

        return v;
    }

    /**
     * Inflates the edit form for one element into popupData and fills it with one view per form
     * row. The inflated layout is attached at once, so calling this again adds a second form below
     * the first.
     */
    public void showElementPopup(ProfileData element) {
        LinearLayout popupData = activity.findViewById(R.id.popupData);
        LayoutInflater.from(activity).inflate(R.layout.admin_popup_elements, popupData, true);

        // Kept in a field because submitForm validates this container and setElementValue and
        // collectPictures search it by tag later.
        elementsWrapper = popupData.findViewById(R.id.elementsWrapper);
        // BizStatusChecker holds its state in static fields, so only one form can be in progress
        // at a time.
        BizStatusChecker.container = elementsWrapper;

        ArrayList<Object> dm = AppUtils.getScreenSize(activity);
        int elMargins = ((FrameLayout.LayoutParams) elementsWrapper.getLayoutParams()).leftMargin;
        // Subtracts the wrapper's left margin twice from the first value returned by
        // getScreenSize; with 1080 and a margin of 24 the column width is 1080 - 48 = 1032.
        BizStatusChecker.columnWidth = (Integer) dm.get(0) - (elMargins * 2);

        // Rows are read right after bind, so bind must fill BizStatusChecker.rows for this
        // element; errors left from an earlier form are cleared next.
        BizStatusChecker.bind(element);
        BizStatusChecker.errors.clear();

        for (int i = 0; i < BizStatusChecker.rows.size(); i++) {
            RowModel row = BizStatusChecker.rows.get(i);

            // The row layout is looked up by the name in getSecondary at run time; getIdentifier
            // returns 0 for an unknown name, and such rows are skipped without a view.
            int resId = activity.getResources().getIdentifier(row.getSecondary(), "layout", activity.getPackageName());
            if (resId > 0) {
                // Inflated without a parent, then passed through createRowView, which returns the
                // view that is actually added to the wrapper.
                View view = activity.getLayoutInflater().inflate(resId, null);
                elementsWrapper.addView(BizStatusChecker.createRowView(view, row, activity));
                // Only rows that carry an ImageView get the placeholder and the picker listener.
                if (row.getImageView() != null) {
                    // A picture row shows its placeholder until a picture is chosen; a finger on
                    // it picks one (request 60), which the composer shows and uploads.
                    if (row.getSubtitle().isEmpty()) view.findViewById(R.id.formPlaceholder).setVisibility(View.VISIBLE);
                    // The listener needs the activity to be a BaseActivity, because the tapped
                    // view is stored on it for the picker result.
                    row.getImageView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((BaseActivity) activity).pictureView = (ImageView) v;
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            activity.startActivityForResult(intent, 60);
                        }
                    });
                }
            }
        }
    }

    /**
     * Validates the open form and, on success, writes its values into the element view passed in
     * and into the ProfileData stored as that view's tag. Returns true only when status ends as
     * "1"; toasts explain each validation failure.
     */
    public boolean submitForm(View view) {

        String status;
        boolean ret = true;
        currentView = view;
        // The view must carry its ProfileData as tag, as every create*View method here sets.
        ProfileData element = (ProfileData) currentView.getTag();
        // validateForm checks the rows in elementsWrapper; the codes "-1" to "-4" each map to one
        // error toast below, and any other code goes on to the type checks.
        status = BizStatusChecker.validateForm(elementsWrapper, "");
        switch (status) {
            case "-1":
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.fill_required_fields), "error", false);
                break;
            case "-2":
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.wrong_mail_format), "error", false);
                break;
            case "-3":
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.menu_label_254), "error", false);
                break;
            case "-4":
                AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.wrong_url), "error", false);
                break;
            default:
                // Only Video, Map and Slider have extra checks; for other types ret stays true and
                // the copy loop runs at once.
                switch (element.getAvatar()) {
                    case "Video":
                        ret = validateVideo();
                        break;
                    case "Map":
                        ret = buildLocationAddress();
                        break;
                    case "Slider":
                        ret = collectPictures();
                        break;
                }
                if (ret) {
                    // Status becomes "1" before the copy loop, so once the type check passes the
                    // method returns true.
                    status = "1";
                    for (int i = 0; i < BizStatusChecker.rows.size(); i++) {
                        RowModel row = BizStatusChecker.rows.get(i);

                        // Fields are found by matching the row label against the tags the
                        // create*View methods set, such as "md_desc" or "md_pic"; a row with no
                        // matching view still updates the ProfileData below.
                        View field = currentView.findViewWithTag(row.getLabel());
                        if (field != null) {
                            switch (row.getDetail()) {
                                case "pdf":
                                    if (row.getChildren() != null) {
                                        // Only the first attached MediaItem is used; its thumbnail
                                        // URL becomes md_desc, which setElementValue stores
                                        // through setAddress.
                                        MediaItem attachedDoc = (MediaItem) row.getChildren().get(0);
                                        setElementValue(element, "md_desc", attachedDoc.getThumbnailUrl());
                                    }
                                    break;
                                case "image":
                                    if (row.getImageView() != null) {
                                        // Copies the picture chosen in the form into the element's
                                        // image, so the page shows it before it is saved.
                                        ImageView iv = (ImageView) field;
                                        iv.setImageDrawable(row.getImageView().getDrawable());
                                    }
                                    break;
                                case "url":
                                case "text":
                                case "bigtext":
                                    ((TextView) field).setText(row.getSubtitle());
                                    if (row.getSubtitle().isEmpty()) {
                                        field.setVisibility(View.GONE);
                                    } else {
                                        field.setVisibility(View.VISIBLE);
                                    }
                                    break;
                            }
                        }
                        // Rows with an empty label are form decoration and are not written to the
                        // element.
                        if (!row.getLabel().isEmpty()) {
                            setElementValue(element, row.getLabel(), row.getSubtitle());
                        }
                    }
                }
        }

        return status.equals("1");
    }

    /**
     * Checks that the md_info value names vimeo, youtube or youtu.be, ignoring case. On a match
     * the thumbnail request is started and true is returned at once, before the reply; the reply
     * later lands in getJSON under LOAD_YOUTUBE_JSON.
     */
    private boolean validateVideo() {
        for (int i = 0; i < BizStatusChecker.rows.size(); i++) {
            RowModel row = BizStatusChecker.rows.get(i);
            if (row.getLabel().equals("md_info")) {
                // A plain substring test, so any address containing one of the words passes,
                // whether or not it is a full link.
                if (row.getSubtitle().toLowerCase().contains("vimeo") || row.getSubtitle().toLowerCase().contains("youtube") || row.getSubtitle().toLowerCase().contains("youtu.be")) {
                    HttpRequestTask loadInfo = new HttpRequestTask(LOAD_YOUTUBE_JSON, this, PaptapApplication.getAppContext());
                    loadInfo.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&url=%s",
                            AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                            "getVideoThumbnail",
                            Uri.encode(row.getSubtitle())),
                            null});
                } else {
                    // Any other address shows the wrong-video toast and returns false, so
                    // submitForm copies nothing.
                    AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.wrong_video_url), "error", false);
                    return false;
                }
            }
        }

        // Also reached when no row has the label md_info, in which case no request is made.
        return true;
    }

    /**
     * Joins the non-empty address rows into one line in row order and shows it in the map view.
     * With md_info1 "Street 1", md_info2 "City", md_info3 "12345" and md_country "Country" in that
     * order, the result is "Street 1, City, 12345 Country".
     */
    private boolean buildLocationAddress() {
        String fullAddress = "";
        String divider = "";
        for (int i = 0; i < BizStatusChecker.rows.size(); i++) {
            RowModel row = BizStatusChecker.rows.get(i);

            if (row.getLabel().equals("md_country")
                    || row.getLabel().equals("md_info1")
                    || row.getLabel().equals("md_info2")
                    || row.getLabel().equals("md_info3")
                    || row.getLabel().equals("md_info4")
                    || row.getLabel().equals("md_info5")
            ) {
                // Empty rows add nothing and do not change the divider, so no double commas
                // appear.
                if (!row.getSubtitle().isEmpty()) {
                    fullAddress = fullAddress + divider + row.getSubtitle();
                    // The divider is chosen after a value is appended, so only the value that
                    // follows md_info3 is joined with a space; every other join uses a comma and a
                    // space.
                    if (row.getLabel().equals("md_info3")) {
                        divider = " ";
                    } else {
                        divider = ", ";
                    }
                }
            }
        }
        // Only map views contain locationAddress, which is why this runs only for the Map type.
        TextView address = currentView.findViewById(R.id.locationAddress);
        address.setText(fullAddress);
        // An address that ends up empty hides the line instead of showing a blank row.
        address.setVisibility(fullAddress.isEmpty() ? View.GONE : View.VISIBLE);

        return true;
    }

    /**
     * Gathers the non-empty picture rows into a new URL list for the slider in the element view,
     * so the preview shows the pictures chosen in the form.
     */
    private boolean collectPictures() {

        ViewPager pager = currentView.findViewById(R.id.pager);
        GalleryPagerAdapter sliderAdapter = (GalleryPagerAdapter) pager.getAdapter();
        JSONArray pictures = new JSONArray();

        for (int i = 0; i < BizStatusChecker.rows.size(); i++) {
            RowModel row = BizStatusChecker.rows.get(i);
            // contains matches every label that includes md_pic, so all numbered picture rows are
            // taken.
            if (row.getLabel().contains("md_pic")) {
                if (!row.getSubtitle().isEmpty()) {
                    // The tag is built from the row index, not from the row label: the row at
                    // index 2 is looked up under "md_pic3".
                    String fieldId = String.format("md_pic%s", i + 1);
                    LinearLayout parent = (LinearLayout) elementsWrapper.findViewWithTag(fieldId).getParent();
                    // A tag on the row's parent layout takes priority over the row's text, so the
                    // value held by the parent is used when both exist.
                    if (parent.getTag() != null) {
                        pictures.put(parent.getTag());
                    } else {
                        pictures.put(row.getSubtitle());
                    }
                }
            }
        }

        // Replaces the adapter's list as a whole and refreshes it; pictures not in the new list
        // disappear from the slider.
        sliderAdapter.urls = pictures;
        sliderAdapter.refreshItems();

        return true;
    }

    /**
     * Stores one form value on the element under its API key. Text keys go to the matching setter,
     * picture keys go to the extra JSON, and an unknown key is ignored. For the text keys the
     * value must be a String, otherwise the cast throws.
     */
    public void setElementValue(ProfileData element, String field, Object value) {

        // The JSONObject returned here is changed in place, so picture values reach the element
        // without a setter call.
        JSONObject extraData = element.getExtraJson();
        LinearLayout parent;
        switch (field) {
            case "md_desc":
                element.setAddress((String) value);
                break;
            case "md_info":
                element.setMobile((String) value);
                break;
            case "md_info1":
                element.setCity((String) value);
                break;
            case "md_info2":
                element.setZip((String) value);
                break;
            case "md_info3":
                element.setCountry((String) value);
                break;
            case "md_info4":
                element.setWebsite((String) value);
                break;
            case "md_info5":
                element.setFacebook((String) value);
                break;
            case "md_head":
                element.setPhone((String) value);
                break;
            // Picture keys shift by one: md_pic goes to extra key "1" and md_picN to key N+1, so
            // md_pic3 is stored under "4". In each case a tag on the parent layout of the picture
            // view wins over the value passed in.
            case "md_pic":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("1", parent.getTag());
                    } else {
                        extraData.put("1", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic1":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic1").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("2", parent.getTag());
                    } else {
                        extraData.put("2", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic2":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic2").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("3", parent.getTag());
                    } else {
                        extraData.put("3", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic3":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic3").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("4", parent.getTag());
                    } else {
                        extraData.put("4", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic4":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic4").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("5", parent.getTag());
                    } else {
                        extraData.put("5", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic5":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic5").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("6", parent.getTag());
                    } else {
                        extraData.put("6", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic6":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic6").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("7", parent.getTag());
                    } else {
                        extraData.put("7", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic7":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic7").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("8", parent.getTag());
                    } else {
                        extraData.put("8", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "md_pic8":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic8").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("9", parent.getTag());
                    } else {
                        extraData.put("9", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            case "md_pic9":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic9").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("10", parent.getTag());
                    } else {
                        extraData.put("10", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "md_pic10":
                try {
                    parent = (LinearLayout) elementsWrapper.findViewWithTag("md_pic10").getParent();
                    if (parent.getTag() != null) {
                        extraData.put("11", parent.getTag());
                    } else {
                        extraData.put("11", value);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // Stores the document value under extra key "1", the same key the image builders read
            // for their picture.
            case "md_pdf":
                try {
                    extraData.put("1", value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // md_country is kept in twitter, which elementToJson sends as md_info only when the
            // weight is 30.
            case "md_country":
                element.setTwitter((String) value);
                break;
        }
    }

    /**
     * Shows the picture named by extra key "1" from the server's bizImages folder, and outside
     * preview mode opens it full screen when tapped.
     */
    private View createImageView(ProfileData element, boolean previewMode) {

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_image, null);
        ImageLoader imageLoader = new ImageLoader(activity);

        final ImageView image = elementView.findViewById(R.id.imageFile);
        // The tag md_pic lets submitForm find this image by the row label.
        image.setTag("md_pic");
        try {
            JSONObject extraData = element.getExtraJson();
            // A file name such as photo.jpg becomes "<paptapUrl>/bizImages/photo.jpg" before
            // resolveImageUrl gets both the full path and the name.
            final String realPath = String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), extraData.getString("1"));
            final String resPath = AppUtils.resolveImageUrl(realPath, extraData.getString("1"));
            // The cache folder is bizImages/ followed by the X1 value, and the image is requested
            // at 320 by 177.
            imageLoader.loadImage(resPath, activity, image, String.format("bizImages/%s", element.getX1()), 320, 177, false);
            if (!previewMode) {
                image.setOnClickListener(view1 -> openGalleryImage(resPath, view1));
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }

        // The tag lets submitForm and getJSON get the ProfileData back from the view.
        elementView.setTag(element);
        return elementView;
    }

    /**
     * Opens Slider with a gallery of one image at position 0.
     */
    private void openGalleryImage(String image, View view) {
        Intent intent = new Intent(activity, Slider.class);
        intent.putExtra("galleryImages", new String[]{image});
        intent.putExtra("galleryPosition", 0);
        activity.startActivity(intent);
    }

    /**
     * Like createImageView, but a value starting with http is loaded as given, and the last
     * loadImage flag is true instead of false.
     */
    private View createFreeImageView(ProfileData element, boolean previewMode) {

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_image, null);
        ImageLoader imageLoader = new ImageLoader(activity);

        final ImageView image = elementView.findViewById(R.id.imageFile);
        try {
            JSONObject extraData = element.getExtraJson();
            // A full URL is loaded directly, the URL itself becomes the view's tag, and no click
            // listener is set, even outside preview mode.
            if (extraData.getString("1").startsWith("http")) {
                image.setTag(extraData.getString("1"));
                imageLoader.loadImage(extraData.getString("1"), activity, image);
            } else {
                final String realPath = String.format("%s/bizImages/%s", AppUtils.getSetting("paptapUrl", activity), extraData.getString("1"));
                final String resPath = AppUtils.resolveImageUrl(realPath, extraData.getString("1"));
                imageLoader.loadImage(resPath, activity, image, String.format("bizImages/%s", element.getX1()), 320, 177, true);
                if (!previewMode) {
                    image.setOnClickListener(view1 -> openGallery(resPath, view1));
                }
            }
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Same intent as openGalleryImage: a single image shown at position 0.
     */
    private void openGallery(String image, View view) {
        Intent intent = new Intent(activity, Slider.class);
        intent.putExtra("galleryImages", new String[]{image});
        intent.putExtra("galleryPosition", 0);
        activity.startActivity(intent);
    }

    /**
     * Header and description are filled from getAddress and getMobile and tagged md_desc and
     * md_info, so submitForm can find them; a null or empty value hides its view.
     */
    private View createParagraphView(ProfileData element) {

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_paragraph, null);

        TextView header = elementView.findViewById(R.id.headerText);
        header.setTag("md_desc");

        TextView description = elementView.findViewById(R.id.descriptionText);
        description.setTag("md_info");

        // Color.parseColor throws an IllegalArgumentException for a colour string it cannot read,
        // which would stop the view from being built.
        header.setTextColor(Color.parseColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(element.getAddress())) {
            header.setText(element.getAddress());
        } else {
            header.setVisibility(View.GONE);
        }

        description.setTextColor(Color.parseColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(element.getMobile())) {
            description.setText(element.getMobile());
        } else {
            description.setVisibility(View.GONE);
        }

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Shows the header, a themed share icon and the video thumbnail whose URL is held under extra
     * key "1"; the thumbnail is replaced later when validateVideo's reply arrives.
     */
    private View createVideoView(ProfileData element) {

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_video, null);
        ImageLoader imageLoader = new ImageLoader(activity);

        TextView header = elementView.findViewById(R.id.headerText);
        header.setTag("md_desc");
        header.setTextColor(Color.parseColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(element.getAddress())) {
            header.setText(element.getAddress());
        } else {
            header.setVisibility(View.GONE);
        }

        RelativeLayout videoContainer = elementView.findViewById(R.id.videoContainer);
        // The container gets a faded text colour while the inner element uses the light colour.
        videoContainer.setBackgroundColor(AppUtils.fadedColor(themeSettings.getTextColor()));

        LinearLayout element_video = elementView.findViewById(R.id.videoElement);
        element_video.setBackgroundColor(Color.parseColor(themeSettings.getLightColor()));

        ImageView thumbImg = elementView.findViewById(R.id.thumbImg);
        ImageView shareVideo = elementView.findViewById(R.id.shareVideo);
        // This icon is cached under the colour scheme's theme id, while the other icons here use
        // the android version in their cache folder.
        final String path = String.format("%s/templates/%s/share.svg", AppUtils.getSetting("themeUrl", activity), themeSettings.getAndroidVersion());
        imageLoader.loadSvg(path, "share.svg", shareVideo, String.format("theme/%s", AppState.Session.ColorScheme.getThemeId()), themeSettings.getPrimaryColor(), 36, 36);

        try {
            String video = element.getExtraJson().get("1").toString();
            String imageName = video.substring(video.lastIndexOf('/') + 1, video.length());
            imageLoader.loadThumbnail(element.getExtraJson().get("1").toString(), activity, thumbImg, String.format("bizImages/%s", element.getX1()), 320, 177, imageName, true, R.drawable.gallery_placeholder);
        } catch (Exception e) {
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Shows a large header from getMobile and a description from getAddress in the primary colour,
     * tagged md_info and md_desc in the opposite order to the paragraph view.
     */
    private View createLargeTextView(ProfileData element) {

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_large_text, null);
        // The heart button is shown only when the banner is empty and Y1 equals 3; in every other
        // case the layout's own visibility stays.
        if (element.getBanner().isEmpty()) {
            if (element.getY1() == 3) {
                View heartButton = elementView.findViewById(R.id.heartButtonInner);
                heartButton.setVisibility(View.VISIBLE);
            }
        }

        TextView header = elementView.findViewById(R.id.headerText);
        header.setTag("md_info");

        TextView description = elementView.findViewById(R.id.descriptionText);
        description.setTag("md_desc");

        // setBreakStrategy exists only from API 23, so older devices keep their default line
        // breaking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            header.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            description.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }

        header.setTextColor(Color.parseColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(element.getMobile())) {
            header.setText(element.getMobile());
        } else {
            header.setVisibility(View.GONE);
        }

        description.setTextColor(Color.parseColor(themeSettings.getPrimaryColor()));
        if (!AppUtils.isNullOrEmpty(element.getAddress())) {
            description.setText(element.getAddress());
        } else {
            description.setVisibility(View.GONE);
        }

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Shows a quote built from three texts, tagged md_info, md_desc and md_head, between two
     * quote-mark icons.
     */
    private View createQuoteView(ProfileData element) {

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_quote, null);
        ImageLoader imageLoader = new ImageLoader(activity);

        TextView info = elementView.findViewById(R.id.descriptionText);
        info.setTag("md_info");

        TextView desc = elementView.findViewById(R.id.nameText);
        desc.setTag("md_desc");

        TextView head = elementView.findViewById(R.id.titleText);
        head.setTag("md_head");

        ImageView leftQuote = elementView.findViewById(R.id.leftQuote);
        ImageView rightQuote = elementView.findViewById(R.id.rightQuote);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            info.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
            info.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
        }
        // The quote text uses the full text colour while the name and title lines use a faded
        // version of it.
        info.setTextColor(Color.parseColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(element.getMobile())) {
            info.setText(element.getMobile());
        } else {
            info.setVisibility(View.GONE);
        }

        desc.setTextColor(AppUtils.fadedColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(element.getAddress())) {
            desc.setText(element.getAddress());
        } else {
            desc.setVisibility(View.GONE);
        }

        head.setTextColor(AppUtils.fadedColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(element.getPhone())) {
            head.setText(element.getPhone());
        } else {
            head.setVisibility(View.GONE);
        }

        String path = String.format("%s/templates/%s/quote_left.svg", AppUtils.getSetting("themeUrl", activity), themeSettings.getAndroidVersion());
        // Both marks are SVGs tinted with the text colour at 50 by 50 and cached under theme/ with
        // the android version.
        imageLoader.loadSvg(path, "quote_left.svg", leftQuote, String.format("theme/%s", themeSettings.getAndroidVersion()), themeSettings.getTextColor(), 50, 50);
        path = String.format("%s/templates/%s/quote_right.svg", AppUtils.getSetting("themeUrl", activity), themeSettings.getAndroidVersion());
        imageLoader.loadSvg(path, "quote_right.svg", rightQuote, String.format("theme/%s", themeSettings.getAndroidVersion()), themeSettings.getTextColor(), 50, 50);

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Shows a header and an underlined phone number next to a call icon in an outlined circle.
     */
    private View createPhoneView(ProfileData element) {
        int viewWidth = 6;

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_link, null);
        ImageLoader imageLoader = new ImageLoader(activity);

        TextView header = elementView.findViewById(R.id.headerText);
        header.setTag("md_desc");

        TextView phone = elementView.findViewById(R.id.descriptionText);
        phone.setTag("md_info");

        LinearLayout iconContainer = elementView.findViewById(R.id.iconStroke);
        ImageView icon = elementView.findViewById(R.id.elementIcon);
        final String path = String.format("%s/templates/%s/call.svg", AppUtils.getSetting("themeUrl", activity), themeSettings.getAndroidVersion());
        imageLoader.loadSvg(path, "call.svg", icon, String.format("theme/%s", themeSettings.getAndroidVersion()), themeSettings.getTextColor(), 36, 36);

        // The background of iconStroke must be a GradientDrawable, or the cast throws; it gets a 6
        // pixel stroke in the text colour and a transparent fill.
        GradientDrawable gd = (GradientDrawable) iconContainer.getBackground();
        gd.setStroke(viewWidth, Color.parseColor(themeSettings.getTextColor()));
        gd.setColor(ContextCompat.getColor(activity, R.color.transparent));

        header.setTextColor(Color.parseColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(element.getAddress())) {
            header.setText(element.getAddress());
        } else {
            header.setVisibility(View.GONE);
        }

        phone.setTextColor(Color.parseColor(themeSettings.getPrimaryColor()));
        // The OR keeps the flags the text already has and only adds the underline.
        phone.setPaintFlags(phone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (!AppUtils.isNullOrEmpty(element.getMobile())) {
            phone.setText(element.getMobile());
        } else {
            phone.setVisibility(View.GONE);
        }

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Same layout and tags as the phone view; only the icon differs, a link SVG instead of a call
     * SVG.
     */
    private View createWebLinkView(ProfileData element) {
        int viewWidth = 6;

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_link, null);
        ImageLoader imageLoader = new ImageLoader(activity);

        TextView header = elementView.findViewById(R.id.headerText);
        header.setTag("md_desc");

        TextView url = elementView.findViewById(R.id.descriptionText);
        url.setTag("md_info");

        LinearLayout iconContainer = elementView.findViewById(R.id.iconStroke);
        ImageView icon = elementView.findViewById(R.id.elementIcon);
        final String path = String.format("%s/templates/%s/link.svg", AppUtils.getSetting("themeUrl", activity), themeSettings.getAndroidVersion());
        imageLoader.loadSvg(path, "link.svg", icon, String.format("theme/%s", themeSettings.getAndroidVersion()), themeSettings.getTextColor(), 36, 36);

        GradientDrawable gd = (GradientDrawable) iconContainer.getBackground();
        gd.setStroke(viewWidth, Color.parseColor(themeSettings.getTextColor()));
        gd.setColor(ContextCompat.getColor(activity, R.color.transparent));

        header.setTextColor(Color.parseColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(element.getAddress())) {
            header.setText(element.getAddress());
        } else {
            header.setVisibility(View.GONE);
        }

        url.setTextColor(Color.parseColor(themeSettings.getPrimaryColor()));
        url.setPaintFlags(url.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (!AppUtils.isNullOrEmpty(element.getMobile())) {
            url.setText(element.getMobile());
        } else {
            url.setVisibility(View.GONE);
        }

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Shows the title from getPhone and a fixed link label; the label's md_pdf tag matches the
     * form row that attaches the document.
     */
    private View createPdfView(ProfileData element) {

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_pdf, null);

        TextView header = elementView.findViewById(R.id.headerText);
        header.setTag("md_head");

        TextView url = elementView.findViewById(R.id.descriptionText);
        url.setTag("md_pdf");

        header.setTextColor(Color.parseColor(themeSettings.getTextColor()));
        // Set even when empty, unlike the other builders, which hide an empty header.
        header.setText(element.getPhone());

        // The label text comes from resources and does not depend on the element.
        url.setText(activity.getResources().getString(R.string.menu_label_137));
        url.setTextColor(Color.parseColor(themeSettings.getPrimaryColor()));

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Shows a header, the stored address and a fixed underlined show-location label next to a map
     * icon.
     */
    private View createMapView(ProfileData element) {
        int viewWidth = 6;

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_location, null);
        ImageLoader imageLoader = new ImageLoader(activity);

        String address = element.getMobile().trim();
        // The regexes remove a backslash before a quote, so Main\'s St becomes Main's St and \"
        // becomes a plain double quote.
        address = address.replaceAll("\\\\'", "'");
        address = address.replaceAll("\\\\\"", "\"");

        TextView header = elementView.findViewById(R.id.headerText);
        header.setTag("md_desc");

        // This line has no tag; buildLocationAddress fills it directly when a map form is
        // submitted.
        TextView location = elementView.findViewById(R.id.locationAddress);

        TextView showLocation = elementView.findViewById(R.id.descriptionText);

        LinearLayout iconContainer = elementView.findViewById(R.id.iconStroke);
        ImageView icon = elementView.findViewById(R.id.elementIcon);
        final String path = String.format("%s/templates/%s/map.svg", AppUtils.getSetting("themeUrl", activity), themeSettings.getAndroidVersion());
        imageLoader.loadSvg(path, "map.svg", icon, String.format("theme/%s", themeSettings.getAndroidVersion()), themeSettings.getTextColor(), 36, 36);

        GradientDrawable gd = (GradientDrawable) iconContainer.getBackground();
        gd.setStroke(viewWidth, Color.parseColor(themeSettings.getTextColor()));
        gd.setColor(ContextCompat.getColor(activity, R.color.transparent));

        header.setTextColor(Color.parseColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(element.getAddress())) {
            header.setText(element.getAddress());
        } else {
            header.setVisibility(View.GONE);
        }

        location.setTextColor(Color.parseColor(themeSettings.getTextColor()));
        if (!AppUtils.isNullOrEmpty(address)) {
            location.setText(address);
        } else {
            location.setVisibility(View.GONE);
        }

        showLocation.setText(activity.getResources().getString(R.string.menu_label_388));
        showLocation.setTextColor(Color.parseColor(themeSettings.getPrimaryColor()));
        showLocation.setPaintFlags(showLocation.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Shows a file player with a title tagged md_desc and play and pause icons over three stacked
     * oval backgrounds, all in theme colours.
     */
    private View createAudioView(ProfileData element) {

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_audio, null);
        ImageLoader imageLoader = new ImageLoader(activity);

        LinearLayout fileContainer = elementView.findViewById(R.id.fileContainer);
        LinearLayout htmlContainer = elementView.findViewById(R.id.htmlContainer);
        RelativeLayout audioBorders = elementView.findViewById(R.id.audioBorders);

        fileContainer.setBackgroundColor(Color.parseColor(themeSettings.getLightColor()));
        audioBorders.setBackgroundColor(Color.parseColor(themeSettings.getLightColor()));

        // The file container is always shown and the HTML container always hidden.
        fileContainer.setVisibility(View.VISIBLE);
        htmlContainer.setVisibility(View.GONE);

        ImageView audioPlay = elementView.findViewById(R.id.buttonPlay);
        ImageView audioStop = elementView.findViewById(R.id.buttonStopPlay);
        TextView songTitle = elementView.findViewById(R.id.textSongName);
        songTitle.setTag("md_desc");
        songTitle.setText(element.getAddress());
        songTitle.setTextColor(Color.parseColor(themeSettings.getTextColor()));

        // resize is called with the drawable's size, so the gradient always runs from top to
        // bottom of the oval: background at 90% alpha, full background, then the light colour.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                LinearGradient lg = new LinearGradient(0, 0, 0, height,
                        new int[]{
                                AppUtils.adjustAlpha(Color.parseColor(themeSettings.getBackgroundColor()), 0.9f),
                                Color.parseColor(themeSettings.getBackgroundColor()),
                                Color.parseColor(themeSettings.getLightColor())},
                        null,
                        Shader.TileMode.REPEAT);
                return lg;
            }
        };
        PaintDrawable drawBack = new PaintDrawable();
        drawBack.setShape(new OvalShape());
        drawBack.setShaderFactory(sf);

        LinearLayout playBackGround = elementView.findViewById(R.id.playBackGround);
        AppUtils.setBackground(playBackGround, drawBack);

        LinearLayout playConture = elementView.findViewById(R.id.playConture);
        PaintDrawable conturBack = new PaintDrawable();
        conturBack.setShape(new OvalShape());
        // SRC_ATOP tints the oval's own pixels, which gives a ring in the light colour at 90%
        // alpha.
        conturBack.setColorFilter(AppUtils.adjustAlpha(Color.parseColor(themeSettings.getLightColor()), 0.9f), PorterDuff.Mode.SRC_ATOP);
        AppUtils.setBackground(playConture, conturBack);

        LinearLayout playCenter = elementView.findViewById(R.id.playCenter);
        PaintDrawable centerBack = new PaintDrawable();
        centerBack.setShape(new OvalShape());
        centerBack.setColorFilter(Color.parseColor(themeSettings.getLightColor()), PorterDuff.Mode.SRC_ATOP);
        AppUtils.setBackground(playCenter, centerBack);

        String path = String.format("%s/templates/%s/audio_play.svg", AppUtils.getSetting("themeUrl", activity), themeSettings.getAndroidVersion());
        imageLoader.loadSvg(path, "audio_play.svg", audioPlay, String.format("theme/%s", themeSettings.getAndroidVersion()), themeSettings.getPrimaryColor(), 36, 36);

        path = String.format("%s/templates/%s/audio_pause.svg", AppUtils.getSetting("themeUrl", activity), themeSettings.getAndroidVersion());
        imageLoader.loadSvg(path, "audio_pause.svg", audioStop, String.format("theme/%s", themeSettings.getAndroidVersion()), themeSettings.getPrimaryColor(), 36, 36);

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Shows the pictures held in extra keys "2" and up in a pager with a dot indicator, and turns
     * touches on the pager into clicks or a long press on the element view.
     */
    private View createSliderView(ProfileData element) {

        View elementView = View.inflate(PaptapApplication.getAppContext(), R.layout.element_slider, null);

        ViewPager pager = elementView.findViewById(R.id.pager);

        // A long press starts dragging the whole element, a short tap counts as a click on it
        pager.setOnTouchListener(new View.OnTouchListener() {
            // These fields live in the listener, so each slider view keeps its own touch state.
            float downX = 0;
            float upX = 0;
            float downY = 0;
            float upY = 0;
            // Movement below 5 pixels on both axes between down and up counts as a tap.
            float constClicked = 5;
            boolean dragBehave = false;
            Handler handler;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        // Marks a possible long press; a move or lift before the delay clears it.
                        dragBehave = true;
                        handler = new Handler();
                        // After 500 ms without cancelling, the element view gets a long click and
                        // the flag is cleared so it fires only once per press.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (dragBehave) {
                                    handler.removeCallbacksAndMessages(null);
                                    dragBehave = false;
                                    Log.i("Drug", "Start Drag");
                                    elementView.performLongClick();
                                }
                            }
                        }, 500);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Lifting or cancelling stops any pending long press before the tap test
                        // below.
                        dragBehave = false;
                        if (handler != null) {
                            handler.removeCallbacksAndMessages(null);
                        }
                        Log.i("Drug", "Stop Drag");
                        upX = event.getX();
                        upY = event.getY();

                        // Down at (100, 200) and up at (103, 202) differ by 3 and 2, both below 5,
                        // so the element gets a click and the event is consumed.
                        if ((((Math.abs(downX - upX) < constClicked)) && ((Math.abs(downY - upY) < constClicked)))) {
                            elementView.performClick();
                            return true;
                        } else {
                            // For a swipe the stored points are reset and false is returned, so
                            // the pager still handles the gesture.
                            downX = 0;
                            upX = 0;
                            downY = 0;
                            upY = 0;
                            return false;
                        }
                    case MotionEvent.ACTION_MOVE:
                        upX = event.getX();
                        upY = event.getY();
                        Log.i("Drug", (downX + " " + downY + " " + upX + " " + upY + " " + Math.abs(downX - upX) + " " + Math.abs(downY - upY)));
                        // Moving more than 30 pixels sideways or 10 vertically cancels the long
                        // press; a move from x 100 to x 135 is 35 and cancels it.
                        if (Math.abs(downX - upX) > 30 || Math.abs(downY - upY) > 10) {
                            dragBehave = false;
                            if (handler != null) {
                                handler.removeCallbacksAndMessages(null);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        Log.i("Drug", "Pointer Up");

                        break;
                }
                // Returning false for other events leaves the pager free to scroll.
                return false;
            }
        });

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The pager is 55% of the screen height, so a height of 1920 gives 1056 pixels.
        layoutParams.height = (int) (AppGlobals.screenHeight * 0.55);

        pager.setPageMargin(30);

        JSONObject extra = element.getExtraJson();
        JSONArray images = new JSONArray();
        // Keys start at "2" and end at the number of keys; with keys "1" to "4" the loop reads
        // "2", "3" and "4". Empty values are skipped and a missing key is only logged.
        for (int i = 2; i <= extra.length(); i++) {
            try {
                if (!AppUtils.isNullOrEmpty(extra.getString(String.valueOf(i)))) {
                    images.put(extra.getString(String.valueOf(i)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // collectPictures later replaces this adapter's URL list when the form is submitted.
        GalleryPagerAdapter sliderAdapter = new GalleryPagerAdapter(activity, images, R.layout.featuread_category_item, "");
        pager.setAdapter(sliderAdapter);
        pager.setLayoutParams(layoutParams);
        pager.setClipChildren(false);

        CirclePageIndicator indicator = elementView.findViewById(R.id.indicator);
        indicator.setFillColor(Color.parseColor(themeSettings.getPrimaryColor()));
        // The suffix "40" is handed to AppUtils.colorWithAlpha with the text colour, for both the
        // unselected dots and their stroke.
        indicator.setPageColor(AppUtils.colorWithAlpha(themeSettings.getTextColor(), "40"));
        indicator.setStrokeColor(AppUtils.colorWithAlpha(themeSettings.getTextColor(), "40"));
        // The indicator must be bound after the adapter is set so that it sees the right page
        // count.
        indicator.setViewPager(pager);

        elementView.setTag(element);
        return elementView;
    }

    /**
     * Asks the server to change one element's state to the given status, with a progress dialog
     * shown on the MyApp activity; the biz id here comes from the activity's appSettings, not from
     * themeSettings. The reply arrives under CHANGE_ELEMENT_STATUS.
     */
    public void hideElement(int element_row_id, int moduleId, String status) {

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            HttpRequestTask loadInfo = new HttpRequestTask(CHANGE_ELEMENT_STATUS, this, PaptapApplication.getAppContext());
            loadInfo.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&rowid=%s&tostate=%s&modid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                    "hideElement",
                    ((MyApp) activity).appSettings.getBizId(),
                    element_row_id,
                    status,
                    moduleId),
                    null});
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Deletes one element by row id within a module; the activity must be a MyApp for the progress
     * dialog and biz id. The reply arrives under DELETE_ELEMENT.
     */
    public void deleteElement(int element_row_id, int moduleId) {

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            HttpRequestTask loadInfo = new HttpRequestTask(DELETE_ELEMENT, this, PaptapApplication.getAppContext());
            loadInfo.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&rowid=%s&modid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                    "deleteElement",
                    ((MyApp) activity).appSettings.getBizId(),
                    element_row_id,
                    moduleId),
                    null});
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }

    /**
     * Deletes several elements in one call; rowIds is placed into the query string exactly as
     * given, so it must already be in the form the server expects. The reply arrives under
     * DELETE_MULTIPLE_ELEMENT.
     */
    public void deleteMultipleElements(String rowIds, int moduleId) {

        if (AppUtils.isNetworkAvailable(PaptapApplication.getAppContext())) {
            ((MyApp) activity).showProgressDialog("");
            HttpRequestTask loadInfo = new HttpRequestTask(DELETE_MULTIPLE_ELEMENT, this, PaptapApplication.getAppContext());
            loadInfo.execute(new String[]{String.format("%s/api/app_admin.php?action=%s&bizid=%s&rowids=%s&modid=%s",
                    AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()),
                    "deleteMultiElement",
                    ((MyApp) activity).appSettings.getBizId(),
                    rowIds,
                    moduleId),
                    null});
        } else {
            AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.getResources().getString(R.string.no_internet), "error");
        }
    }


    /**
     * Receives every reply for requests started here. A non-empty thumbnail reply is stored as
     * extra key "1" of the element on currentView and shown with Picasso; then each reply,
     * including empty ones, goes to the listener.
     */
    @Override
    public void getJSON(int requestCode, String output) {

        // The stored output becomes the URL the video builder later loads, and an empty reply
        // changes nothing on the element.
        if (requestCode == LOAD_YOUTUBE_JSON && !output.isEmpty()) {
            ImageView thumbImg = currentView.findViewById(R.id.thumbImg);
            ProfileData element = (ProfileData) currentView.getTag();
            try {
                element.getExtraJson().put("1", output);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            com.squareup.picasso.Picasso.with(activity)
                    .load(output)
                    .into(thumbImg);
        }
        // Forwarded for every code, so the listener sees load, save, edit, hide, delete and
        // thumbnail replies alike and must check the code.
        listener.onResult(requestCode, output);
    }

    /**
     * Implemented by the screen that owns this editor, which gets the request code and the raw
     * reply text.
     */
    public interface ResultCallback {
        void onResult(int requestCode, Object result);
    }


}
