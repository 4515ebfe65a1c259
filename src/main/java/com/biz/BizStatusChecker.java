package com.biz;

import android.app.Activity;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.model.AccountInfo;
import com.app.model.AppSettings;
import com.app.model.AppState;
import com.app.model.ConfigData;
import com.app.model.ContentBlock;
import com.app.model.DashboardData;
import com.app.model.ItemInfo;
import com.app.model.MediaItem;
import com.app.model.MenuItem2;
import com.app.model.Module;
import com.app.model.OptionInfo;
import com.app.model.ProductItem;
import com.app.model.ProfileData;
import com.app.model.RowModel;
import com.app.model.TextRecord;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.HttpRequestTask;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The admin's form helper: the rows of the form being edited (shared by the element editor and
 * the admin form screens), their views and their check, the admin's structure, dashboard and
 * page-order requests, and the parsers of the plans, bills, structures and dashboard replies.
 */
public class BizStatusChecker implements HttpRequestTask.JsonCallback {

    /**
     * Each reply comes back to the listener with its id. onResult tells these three replies apart
     * by the id alone, so each must differ from any other id the same listener handles.
     */
    private static final int GET_STRUCTURES = 307;
    private static final int GET_DASHBOARD = 308;
    private static final int SAVE_MODULE_ORDER = 309;

    /**
     * Static and shared by every instance and screen. bind replaces rows and validateForm clears
     * errors, so only one form can be bound at a time, and its views must be built from the
     * current rows before it is checked.
     */
    public static ViewGroup container;
    /**
     * When above 0, createRowView sets each field to this width; 0 leaves the layout's own width.
     */
    public static int columnWidth;
    public static Bundle savedState;
    public static ArrayList<RowModel> rows = new ArrayList<>();
    public static ArrayList<String> errors = new ArrayList<>();

    private Activity activity;
    private AppSettings appSettings;
    private FormResultListener listener;

    public interface FormResultListener {
        void onResult(int requestId, Object result);
    }

    public BizStatusChecker(Activity activity, AppSettings appSettings, FormResultListener listener) {
        this.activity = activity;
        this.appSettings = appSettings;
        this.listener = listener;
    }

    /**
     * Loads the home-screen structures the business can pick from (reply 307).
     */
    public void start() {
        request(GET_STRUCTURES, "getStructures", null);
    }

    /**
     * Loads the dashboard the structure form is built from (reply 308).
     */
    public void loadFormData() {
        request(GET_DASHBOARD, "getDashboard", null);
    }

    /**
     * Sends the pages in their new order: each module id with its position.
     */
    public void saveModuleOrder(ArrayList<Module> pages) {
        JSONArray order = new JSONArray();
        try {
            for (int i = 0; i < pages.size(); i++) {
                // index is the page's 0-based place in the list. Pages A, B, C send A with index
                // 0, B with 1 and C with 2.
                order.put(new JSONObject().put("mod_id", pages.get(i).getKey()).put("index", i));
            }
        } catch (JSONException e) {
            // If a put throws, the entries built so far are still sent.
            e.printStackTrace();
        }
        request(SAVE_MODULE_ORDER, "saveModulesOrder", "order=" + order.toString());
    }

    private void request(int requestId, String action, String data) {
        HttpRequestTask task = new HttpRequestTask(requestId, this, PaptapApplication.getAppContext());
        String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s",
                AppUtils.getSetting("paptapUrl", PaptapApplication.getAppContext()), action, appSettings.getBizId());
        // action and bizId go into the url as given. The data, when present, is handed to the task
        // as a third element.
        if (data == null) task.execute(new String[]{url, null});
        else task.execute(new String[]{url, null, data});
    }

    @Override
    public void getJSON(int requestId, String json) {
        // Passes the reply text on unparsed, with its request id. With no listener, the reply is
        // dropped.
        if (listener != null) listener.onResult(requestId, json);
    }

    public ArrayList<ItemInfo> parseStructures(JSONArray array) throws JSONException {
        ArrayList<ItemInfo> structures = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            ItemInfo structure = new ItemInfo();
            // id is required. A missing or non-numeric id throws and fails the whole list, not
            // just this entry.
            structure.setId(object.getInt("id"));
            structure.setLabel(object.optString("name"));
            structure.setNote(object.optString("image"));
            // Only "1" selects; a missing key reads as "" and leaves the structure unselected.
            // visible works the other way: only an explicit "0" hides, and a missing key counts as
            // visible.
            structure.setEnabled(object.optString("selected").equals("1"));
            structure.setVisible(!object.optString("visible", "1").equals("0"));
            structures.add(structure);
        }
        return structures;
    }

    /**
     * One engagement (a home button), or the request of a menu's action: its size, texts, picture, entity
     * (module, engage or function), what its box offers and its parameters.
     */
    public static ConfigData parseEngagement(JSONObject item) throws JSONException {
        ConfigData engagement = new ConfigData();
        engagement.setTime(item.optString("size"));
        engagement.setImageUrl(item.optString("image"));
        engagement.setType(item.optString("type"));
        engagement.setCode(item.optString("code"));
        engagement.setTag(item.optString("label"));
        // a box offering a meeting or a coupon runs its action (status) until the customer has one, then opens its module (label)
        engagement.setFooter(item.optString("booking").equals("1") ? "addMeeting" : item.optString("coupon_box").equals("1") ? "claimCoupon" : "");
        // When both booking and coupon_box are "1", booking wins for both footer and status. With
        // neither set, status falls back to the label and footer is "".
        engagement.setStatus(item.optString("booking").equals("1") ? "addAppointment" : item.optString("coupon_box").equals("1") ? "claimCoupon" : item.optString("label"));
        // Every engagement gets the same label, whatever its type.
        engagement.setLabel("openModule");
        engagement.setDescription(item.optString("description"));
        engagement.setLink(item.optString("link"));
        engagement.setRegion(item.optString("entity"));
        // the box offers a meeting (booking) and / or a coupon; padding "0" is no coupon chosen
        engagement.setVisible(item.optString("booking").equals("1"));
        engagement.setEnabled(item.optString("coupon_box").equals("1"));
        if (item.optJSONObject("coupon") != null) engagement.setModule(CouponManager.parseCoupon(item.getJSONObject("coupon")));
        else engagement.getModule().setPadding("0");
        JSONArray items = item.optJSONArray("items");
        // A missing items key adds nothing. An entry that is not an object throws JSONException.
        for (int j = 0; items != null && j < items.length(); j++) {
            engagement.getJsonItems().add(items.getJSONObject(j));
        }
        return engagement;
    }

    public DashboardData parseDashboard(JSONObject object) throws JSONException {
        DashboardData data = new DashboardData();
        JSONArray engagements = object.optJSONArray("engagements");
        for (int i = 0; engagements != null && i < engagements.length(); i++) {
            data.getEngagements().add(parseEngagement(engagements.getJSONObject(i)));
        }
        // has() checks only that the key is present, so an employees value that is not an array
        // throws.
        if (object.has("employees")) data.getBusinesses().addAll(ScheduleApi.parseStaff(object.getJSONArray("employees")));
        JSONArray services = object.optJSONArray("services");
        for (int i = 0; services != null && i < services.length(); i++) {
            OptionInfo service = new OptionInfo();
            // bmt_id and bmt_name are required; one service without them fails the whole
            // dashboard.
            service.setPosition(services.getJSONObject(i).getString("bmt_id"));
            service.setTitle(services.getJSONObject(i).getString("bmt_name"));
            data.getBenchmarks().add(service);
        }
        // modules and functions may be absent; parseOptions turns null into an empty list.
        data.getModules().addAll(parseOptions(object.optJSONArray("modules")));
        data.getFunctions().addAll(parseOptions(object.optJSONArray("functions")));
        return data;
    }

    private static ArrayList<MediaItem> parseOptions(JSONArray array) throws JSONException {
        ArrayList<MediaItem> options = new ArrayList<>();
        // A null array gives an empty list. Inside the array, id and name are required in every
        // entry.
        for (int i = 0; array != null && i < array.length(); i++) {
            MediaItem option = new MediaItem();
            option.setMediaUrl(array.getJSONObject(i).getString("id"));
            option.setThumbnailUrl(array.getJSONObject(i).getString("name"));
            options.add(option);
        }
        return options;
    }

    /**
     * The engagement of the given bubble size (XS, S, M, L, XL), or null.
     */
    public ConfigData findBySize(ArrayList<ConfigData> items, String size) {
        for (ConfigData item : items) {
            // Exact, case-sensitive match on the size; the first of several matches wins.
            if (item.getTime().equals(size)) return item;
        }
        return null;
    }

    /**
     * Plans: name, price with currency, and whether the price is a yearly one.
     */
    public static ArrayList<AccountInfo> parsePlans(JSONArray array, boolean withPrice) throws JSONException {
        ArrayList<AccountInfo> plans = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            AccountInfo plan = new AccountInfo();
            plan.setAddress(object.getString("name"));
            // currency and price are joined with nothing between, so "$" and "9.99" give "$9.99".
            // A missing currency leaves just the price, and without withPrice the city is never
            // set.
            if (withPrice) plan.setCity(String.format("%s%s", object.optString("currency"), object.optString("price")));
            // Only "year" counts as yearly; any other period, or a missing one, gives false.
            plan.setSubscribed(object.optString("period").equals("year"));
            plans.add(plan);
        }
        return plans;
    }

    /**
     * Bills: number, date, payment method, paid flag and total.
     */
    public static ArrayList<TextRecord> parseBilling(JSONArray array) throws JSONException {
        ArrayList<TextRecord> bills = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // Every field is optional and becomes "" when missing. Only an entry that is not an
            // object throws.
            JSONObject object = array.getJSONObject(i);
            TextRecord bill = new TextRecord();
            bill.setFirst(object.optString("number"));
            bill.setSecond(object.optString("date"));
            bill.setThird(object.optString("method"));
            bill.setFourth(object.optString("paid"));
            bill.setFifth(object.optString("total"));
            bills.add(bill);
        }
        return bills;
    }

    /**
     * After the business's details changed: reads its status again and stores it.
     */
    public static void checkStatus() {
        // bizId is read on the calling thread before the new thread starts, so the session's value
        // at call time is the one used.
        final String bizId = AppState.Session.appSettings.getBizId();
        // Returns at once, and the stored status changes later. A non-numeric bizId or any
        // exception from the call is caught here and leaves the previously saved status unchanged.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppUtils.saveSetting("biz_status", ApiClient.getBizStatus(Integer.parseInt(bizId), PaptapApplication.getAppContext()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The rows of an element's edit form: the fields its type shows, with their current values.
     */
    public static void bind(ProfileData element) {
        // A new list rather than a cleared one, so anyone holding the old rows keeps them.
        // getAvatar must not be null, because a switch on a null string throws
        // NullPointerException. An unknown type falls to the default rows.
        rows = new ArrayList<>();
        switch (element.getAvatar()) {
            case "Image":
            case "Image_Free":
                addRow("md_pic", "image", element.getEmail(), false);
                addRow("md_head", "text", element.getPhone(), false);
                break;
            case "Video":
                addRow("md_desc", "text", element.getAddress(), false);
                addRow("md_info", "url", element.getMobile(), true);
                break;
            case "Phone":
                addRow("md_desc", "text", element.getAddress(), false);
                // Unlike Video and Web_Link, this info row is plain text, so validateForm does not
                // check it as a url.
                addRow("md_info", "text", element.getMobile(), true);
                break;
            case "Web_Link":
                addRow("md_desc", "text", element.getAddress(), false);
                addRow("md_info", "url", element.getMobile(), true);
                break;
            case "PDF":
                addRow("md_head", "text", element.getPhone(), true);
                break;
            case "Map":
                addRow("md_desc", "text", element.getAddress(), false);
                addRow("md_country", "text", element.getTwitter(), false);
                addRow("md_info1", "text", element.getCity(), false);
                addRow("md_info2", "text", element.getZip(), false);
                addRow("md_info3", "text", element.getCountry(), false);
                addRow("md_info4", "text", element.getWebsite(), false);
                addRow("md_info5", "text", element.getFacebook(), false);
                break;
            case "Slider":
                // Pictures 1 to 5 are read from extra keys "2" to "6": md_pic1 takes key "2" and
                // md_pic5 takes key "6".
                for (int i = 1; i <= 5; i++) addRow("md_pic" + i, "image", element.getExtraJson().optString(String.valueOf(i + 1)), false);
                break;
            default:
                addRow("md_desc", "text", element.getAddress(), false);
                addRow("md_info", "bigtext", element.getMobile(), false);
        }
    }

    /**
     * The rows of a coupon's edit form, with its current values (dates as the form shows them,
     * dd/MM/yyyy; the discount as its type and value).
     */
    public static void bind(ContentBlock coupon) {
        rows = new ArrayList<>();
        addRow("coupon_id", "value", coupon.getPadding(), false);
        addRow("md_head", "text", coupon.getPlaceholder(), true);
        addRow("md_desc", "bigtext", coupon.getSubtitle(), false);
        addRow("1_valid_field", "date", formDate(coupon.getBackgroundImage()), true);
        addRow("2_valid_field", "date", formDate(coupon.getBorderStyle()), true);
        addRow("md_info1", "text", coupon.getMargin(), false);
        addRow("coupon_type", "radio", coupon.getTitle(), false);
        // Both parts travel in one row as "<type>,<value>"; createRowView splits them and
        // validateForm joins them again.
        addRow("discount", "discount", coupon.getCssClass() + "," + coupon.getLocation(), false);
        addRow("sell_coupon", "switch", coupon.isRequiresLogin() ? "1" : "0", false);
        addRow("coupon_price", "text", coupon.getFormat(), false);
    }

    /**
     * The rows of a module's (a page's) form: its names, its icon (the picture's url, sent as the
     * row's extra), its id and whether the icon is the stock one.
     */
    public static void bind(Module module) {
        rows = new ArrayList<>();
        addRow("mod_name", "text", module.getModuleName(), true);
        addRow("mod_mobile_name", "text", module.getMobileName(), false);
        addRow("mod_icon", "image", module.getIconPath(), false);
        addRow("mod_id", "value", module.getKey(), false);
        addRow("mod_icon_stock", "value", "0", false);
    }

    /**
     * The rows of a product's details form; its id ("0" for a new one) is a value row that the
     * screen sets once the first save gives the new id.
     */
    public static void bind(ProductItem product) {
        rows = new ArrayList<>();
        addRow("product_id", "value", product.getCode(), false);
        addRow("md_head", "text", product.getDescription(), true);
        addRow("md_desc", "bigtext", product.getTaxRate(), false);
        addRow("md_price", "text", product.getModel(), true);
        addRow("md_original_price", "text", product.getStock(), false);
        addRow("md_sku", "text", product.getCategory(), false);
        addRow("md_pic", "image", product.getVolume(), false);
    }

    /**
     * The rows of a category's form: its name, and its id ("0" for a new one) as a value row, under
     * the keys the app reads a category with (cat_name, cat_id).
     */
    public static void bind(MenuItem2 category) {
        rows = new ArrayList<>();
        addRow("cat_id", "value", String.valueOf(category.getPosition()), false);
        addRow("cat_name", "text", category.getLabel(), false);
    }

    private static String formDate(String serverDate) {
        // Only the leading yyyy-MM-dd is read, so trailing text such as a time is ignored and the
        // date still converts. Text that does not start with a date comes back unchanged. A null
        // date throws NullPointerException, which is not caught here.
        try {
            return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(serverDate));
        } catch (ParseException e) {
            return serverDate;
        }
    }

    private static void addRow(String field, String kind, String value, boolean required) {
        RowModel row = new RowModel();
        row.setLabel(field);
        row.setDetail(kind);
        // A null value becomes "", so later isEmpty checks need no null test. extra starts as the
        // same text and keeps the original value for picture and value rows.
        row.setSubtitle(value == null ? "" : value);
        row.setExtra(row.getSubtitle());
        row.setRequired(required);
        // matches() needs the whole kind to match. Only these five kinds get their own layout
        // "element_form_<kind>"; text, url, date, value and all others share "element_form_text".
        row.setSecondary(kind.matches("bigtext|image|switch|radio|discount") ? "element_form_" + kind : "element_form_text");
        rows.add(row);
    }

    /**
     * Fills a row's inflated view: its field is tagged with the row's label, shows the row's
     * value, and is as wide as the form's column.
     */
    public static View createRowView(View view, RowModel row, Activity activity) {
        View field = view.findViewById(R.id.formField);
        // validateForm finds this field again by this tag, so each label must be unique within the
        // form.
        field.setTag(row.getLabel());
        if (field instanceof EditText) {
            ((EditText) field).setText(row.getSubtitle());
        } else if (field instanceof ImageView) {
            row.setImageView((ImageView) field);
            if (!row.getSubtitle().isEmpty()) new devTools.ImageLoader(activity).loadImage(row.getSubtitle(), activity, (ImageView) field);
        } else if (field instanceof CompoundButton) {
            ((CompoundButton) field).setChecked(row.getSubtitle().equals("1"));
        } else if (field instanceof RadioGroup) {
            // one button an option, tagged "<option>_<field>"; options count from 1
            String[] options = activity.getResources().getStringArray(activity.getResources().getIdentifier(row.getLabel() + "_options", "array", activity.getPackageName()));
            // If no "<label>_options" array exists, getIdentifier returns 0 and getStringArray
            // then throws.
            for (int i = 0; i < options.length; i++) {
                RadioButton option = new RadioButton(activity);
                option.setId(View.generateViewId());
                // validateForm reads the option back as the tag's text before the first "_", so
                // "2_coupon_type" gives "2".
                option.setTag((i + 1) + "_" + row.getLabel());
                option.setText(options[i]);
                ((RadioGroup) field).addView(option);
                option.setChecked(row.getSubtitle().equals(String.valueOf(i + 1)));
            }
        } else if (row.getDetail().equals("discount")) {
            // "<type>,<value>": the type (1 percent, 2 amount) in the spinner, the value beside it
            String[] discount = (row.getSubtitle() + ",").split(",", -1);
            // Reached only when the field is none of the widget types above, so a discount field
            // must be a plain container. Appending "," before splitting with limit -1 always
            // yields at least two parts: "" gives ["", ""] and "1,10" gives ["1", "10", ""].
            Spinner type = field.findViewById(R.id.discountType);
            type.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, activity.getResources().getStringArray(R.array.discount_type_options)));
            // Any type other than "2" selects position 0.
            type.setSelection(discount[0].equals("2") ? 1 : 0);
            ((EditText) field.findViewById(R.id.textBuy)).setText(discount[1]);
        }
        // A hidden row stays in the view tree, so validateForm still finds its field by tag.
        if (row.getDetail().equals("value")) view.setVisibility(View.GONE);
        TextView label = view.findViewById(R.id.formLabel);
        // a field's word is the string named after its key, as its options are the array named after it
        int word = activity.getResources().getIdentifier("label_" + row.getLabel(), "string", activity.getPackageName());
        // Falls back to the raw key when no "label_<key>" string exists.
        if (label != null) label.setText(word != 0 ? activity.getString(word) : row.getLabel());
        if (columnWidth > 0) field.getLayoutParams().width = columnWidth;
        return view;
    }

    /**
     * Reads each row's field under root into the row and checks it: "-1" when a required field is
     * empty, "-2" for a wrong email, "-4" for a wrong url; else the form's values as request
     * parameters (field=value joined by &amp;). The failing fields' labels are kept in errors.
     */
    public static String validateForm(View root, String formType) {
        String status = "";
        StringBuilder params = new StringBuilder();
        // status keeps only the first failing row's code, while errors lists every failing label.
        // An empty required md_head followed by a bad md_info url gives "-1" and [md_head,
        // md_info].
        errors.clear();
        for (RowModel row : rows) {
            View field = root.findViewWithTag(row.getLabel());
            // Text is trimmed, so blank input counts as empty for a required row.
            if (field instanceof EditText) row.setSubtitle(((EditText) field).getText().toString().trim());
            else if (field instanceof CompoundButton) row.setSubtitle(((CompoundButton) field).isChecked() ? "1" : "0");
            else if (field instanceof RadioGroup) {
                View checked = field.findViewById(((RadioGroup) field).getCheckedRadioButtonId());
                // With no button checked the value is "", which fails only a required row.
                row.setSubtitle(checked == null ? "" : checked.getTag().toString().split("_")[0]);
            } else if (field instanceof ImageView && ((View) field.getParent()).getTag() != null) {
                // a picture just chosen: the address its upload left on its container
                row.setSubtitle(((View) field.getParent()).getTag().toString());
                row.setExtra(row.getSubtitle());
            } else if (row.getDetail().equals("discount")) {
                // The type is the spinner's position plus 1, so position 1 sends "2,<value>".
                row.setSubtitle((((Spinner) field.findViewById(R.id.discountType)).getSelectedItemPosition() + 1) + ","
                        + ((EditText) field.findViewById(R.id.textBuy)).getText().toString().trim());
            }
            // a picture or a hidden value is sent as the row's extra holds it; what was typed, as typed
            String value = field instanceof ImageView || row.getDetail().equals("value") ? row.getExtra() : row.getSubtitle();
            row.setExtra(value);
            String rowStatus = "";
            // The email and url checks run only on non-empty values, so an optional row may be
            // left blank.
            if (row.isRequired() && value.isEmpty()) rowStatus = "-1";
            else if (!value.isEmpty() && row.getDetail().equals("email") && !Patterns.EMAIL_ADDRESS.matcher(value).matches()) rowStatus = "-2";
            else if (!value.isEmpty() && row.getDetail().equals("url") && !Patterns.WEB_URL.matcher(value).matches()) rowStatus = "-4";
            if (!rowStatus.isEmpty()) {
                errors.add(row.getLabel());
                if (status.isEmpty()) status = rowStatus;
            }
            // A row with an empty label is checked but not sent.
            if (!row.getLabel().isEmpty()) {
                try {
                    // Values are URL-encoded as UTF-8, so "Hot & new" is sent as "Hot+%26+new".
                    params.append(params.length() > 0 ? "&" : "").append(row.getLabel()).append("=").append(URLEncoder.encode(value, "utf-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Every label bound in this class starts with a letter or digit, so a result that starts
        // with "-" is an error code and never parameters.
        return status.isEmpty() ? params.toString() : status;
    }
}
