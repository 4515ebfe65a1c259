package com.lormeDex;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.app.model.ContentBlock;
import com.app.model.MenuItem2;
import com.app.model.Module;
import com.app.model.ProductItem;
import com.app.model.ProfileData;
import com.app.model.RowModel;
import com.biz.BizStatusChecker;
import com.biz.ElementEditor;
import com.global.ScrollViewListener;
import com.paptap.pt390037.R;

import devTools.AppUtils;
import devTools.HttpRequestTask;
import devTools.ImageLoader;
import ui.objects.ScrollViewExt;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the admin screens (in MyApp, and the login and create-app screens in AdminPreview). A
 * screen inflates its layout into rootView before it calls super.onCreateView, so the base sees the
 * inflated views.
 */
public class BaseFragment extends Fragment implements View.OnClickListener, HttpRequestTask.JsonCallback, ScrollViewListener {

    // request codes; HttpRequestTask answers a failed request with 0
    static int errorRequest = 0;
    static int loginRequest = 1;
    static int forgotRequest = 2;
    static int saveRequestId = 3;
    static int subCategoryRequestCode = 4;
    static int chatLoadRequestCode = 5;
    static int chatSendRequestCode = 6;
    static int REQUEST_CALL_PERMISSION = 7;
    static int formRequest = 8;
    // the codes that CustomerApi and OrderApi answer with
    static int REQUEST_REWARD_CARDS = 20;
    static int REQUEST_PUNCH = 23;
    static int REQUEST_UPDATE_STATUS = 24;
    static int REQUEST_UPDATE_ORDER = 25;

    // the account being registered, shared by the create-app screens (cleared when "create app" is
    // tapped on the login screen)
    static String email = "";
    static String password = "";
    static String loginType = "";
    static String accountType = "";
    static String firstName = "";
    static String lastName = "";
    static String phone = "";
    static String company = "";
    static String address = "";
    static String city = "";
    static String zip = "";
    static String country = "";
    static String currency = "";
    static String selectedCategoryId = "";

    public View rootView;
    public Activity activity;
    public LayoutInflater inflater;
    public ViewGroup container;
    public ImageLoader imageLoader;
    public Typeface titleTypeface = Typeface.DEFAULT_BOLD;
    public Typeface fieldTypeface = Typeface.DEFAULT;

    public ProfileData currentElement;
    public Module module;
    public boolean hasChanges = false;
    public boolean saveRequested = false;

    // the form on screen: its name, the app_admin.php action that saves it, whether it is built
    public String formType = "";
    public String saveAction = "";
    public boolean formReady = false;
    public boolean isLoading = false;
    public LinearLayout formLayout;
    private boolean withSave = true;
    private boolean elementForm = false;
    private int scrollOffset = 0;

    private Toolbar toolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        this.container = container;
        activity = getActivity();
        imageLoader = new ImageLoader(activity);
        return rootView;
    }

    /**
     * Takes the activity's toolbar, flat while the screen is scrolled to its top.
     */
    public void setupToolbar() {
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        onScrolledToTop();
    }

    public void onScrolledToTop() {
        if (toolbar != null) {
            toolbar.setElevation(0);
        }
    }

    /**
     * The content scrolled under the toolbar: the toolbar casts a shadow.
     */
    public void onScrolledAway() {
        if (toolbar != null) {
            toolbar.setElevation(AppUtils.dpToPx(4));
        }
    }

    /**
     * Sends an app_admin.php action for the app being edited, with the loading view on; a body makes
     * it a POST. The reply comes to getJSON with requestCode.
     */
    public void requestAdmin(int requestCode, String action, String params, String body) {
        ((MyApp) getActivity()).showProgressDialog("");
        String url = String.format("%s/api/app_admin.php?action=%s&bizid=%s%s", AppUtils.getSetting("paptapUrl", getContext()),
                action, ((MyApp) getActivity()).appSettings.getBizId(), params);
        if (body == null) {
            new HttpRequestTask(requestCode, this, getContext()).execute(url, null);
        } else {
            new HttpRequestTask(requestCode, this, getContext()).execute(url, null, body);
        }
    }

    /**
     * Whether an app_admin.php reply says the change was made (code "1").
     */
    public static boolean isDone(String reply) {
        try {
            return new JSONObject(reply).getString("code").equals("1");
        } catch (JSONException e) {
            return false;
        }
    }

    public String textOf(int editTextId) {
        return ((EditText) rootView.findViewById(editTextId)).getText().toString().trim();
    }

    public void showMessage(String message) {
        AppUtils.showSnackbar(rootView, message);
    }

    /**
     * Puts the form's field list into the screen's scroll view, with a save button when the layout
     * has none.
     */
    public void setupForm() {
        if (formLayout != null) {
            return;
        }
        formLayout = new LinearLayout(getActivity());
        formLayout.setOrientation(LinearLayout.VERTICAL);
        ((ViewGroup) rootView.findViewById(R.id.mainScroll)).addView(formLayout);
        BizStatusChecker.container = formLayout;
        View btnSave = rootView.findViewById(R.id.btn_save_form);
        if (btnSave == null) {
            btnSave = new Button(getActivity());
            btnSave.setId(R.id.btn_save_form);
            ((Button) btnSave).setText(R.string.save_form);
            ((ViewGroup) rootView).addView(btnSave);
        }
        btnSave.setOnClickListener(this);
    }

    /**
     * Shows the form formType filled from data, saved with the app_admin.php action saveAction.
     * An element gets its element fields; without data the form's stored values are read from the
     * server first (the action named as the form).
     */
    public void loadForm(String formType, String saveAction, boolean withSave, Object data) {
        this.formType = formType;
        this.saveAction = saveAction;
        this.withSave = withSave;
        setupForm();
        rootView.findViewById(R.id.btn_save_form).setVisibility(withSave ? View.VISIBLE : View.GONE);
        if (data == null) {
            isLoading = true;
            requestAdmin(formRequest, formType, "", null);
        } else {
            buildForm(data, formLayout);
        }
    }

    public void loadForm(String formType, String saveAction, boolean withSave) {
        loadForm(formType, saveAction, withSave, null);
    }

    public void loadFormData(String formType, String saveAction) {
        loadForm(formType, saveAction, true, null);
    }

    /**
     * A home structure: the screen's own views are the form (a section tagged with the form's name
     * shows), the screen saves it itself (its onClick gets the save button).
     */
    public void showStructure(String formType, String saveAction, boolean withSave, Object data) {
        this.formType = formType;
        this.saveAction = saveAction;
        this.withSave = withSave;
        BizStatusChecker.rows = new ArrayList<>();
        rootView.findViewById(R.id.btn_save_form).setOnClickListener(this);
        View section = rootView.findViewWithTag(formType);
        if (section != null) {
            section.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the form's rows from data (an element's fields, or each plain value of the object)
     * and a field view for each row in layout.
     */
    public void buildForm(Object data, LinearLayout layout) {
        elementForm = data instanceof ProfileData;
        if (elementForm) {
            currentElement = (ProfileData) data;
            BizStatusChecker.bind(currentElement);
        } else if (data instanceof ContentBlock) {
            BizStatusChecker.bind((ContentBlock) data);
        } else if (data instanceof Module) {
            BizStatusChecker.bind((Module) data);
        } else if (data instanceof ProductItem) {
            BizStatusChecker.bind((ProductItem) data);
        } else if (data instanceof MenuItem2) {
            BizStatusChecker.bind((MenuItem2) data);
        } else {
            BizStatusChecker.rows = new ArrayList<>();
            try {
                JSONObject values = data instanceof JSONObject ? (JSONObject) data : new JSONObject(new Gson().toJson(data));
                Iterator<String> keys = values.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = values.get(key);
                    if (value instanceof JSONObject || value instanceof org.json.JSONArray) {
                        continue;
                    }
                    RowModel row = new RowModel();
                    row.setLabel(key);
                    row.setDetail(key.contains("mail") ? "email" : "text");
                    row.setSubtitle(String.valueOf(value));
                    row.setSecondary(key.contains("pic") || key.contains("icon") ? "element_form_image" : "element_form_text");
                    BizStatusChecker.rows.add(row);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        layout.removeAllViews();
        for (RowModel row : BizStatusChecker.rows) {
            int layoutId = getResources().getIdentifier(row.getSecondary(), "layout", getActivity().getPackageName());
            View view = inflater.inflate(layoutId, layout, false);
            layout.addView(BizStatusChecker.createRowView(view, row, getActivity()));
        }
        formReady = true;
        isLoading = false;
    }

    /**
     * Checks the form's fields and sends them with the save action (reply: saveRequestId).
     */
    private void saveForm() {
        String result = BizStatusChecker.validateForm(rootView, formType);
        if (result.startsWith("-")) {
            showMessage(getResources().getString(result.equals("-2") ? R.string.wrong_mail_format
                    : result.equals("-4") ? R.string.wrong_url : R.string.fill_required_fields));
            return;
        }
        if (elementForm) {
            // an element is sent whole, with its ids, as the element editor sends it
            ElementEditor editor = new ElementEditor();
            for (RowModel row : BizStatusChecker.rows) {
                editor.setElementValue(currentElement, row.getLabel(), row.getSubtitle());
            }
            result = AppUtils.jsonToParams(editor.elementToJson(currentElement), true);
        }
        requestAdmin(saveRequestId, saveAction, "", result);
    }

    /**
     * The save bar is hidden (mode 1): the scrolled content takes the whole height.
     */
    public void adjustLayout(int mode) {
        View scroll = rootView.findViewById(R.id.statsScroll);
        scroll.setPadding(scroll.getPaddingLeft(), scroll.getPaddingTop(), scroll.getPaddingRight(),
                mode == 1 ? 0 : rootView.findViewById(R.id.saveButtonLayout).getHeight());
    }

    /**
     * The save bar is shown again: room for it under the content, at the place it was scrolled to.
     */
    public void restoreLayout() {
        adjustLayout(0);
        rootView.findViewById(R.id.statsScroll).scrollTo(0, scrollOffset);
    }

    public void resetScrollState() {
        scrollOffset = 0;
    }

    public void updateScrollOffset(int offset) {
        scrollOffset = offset;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_save_form && formReady && withSave && !BizStatusChecker.rows.isEmpty()) {
            saveForm();
        }
    }

    @Override
    public void getJSON(int requestCode, String output) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).hideProgressDialog();
        }
        if (requestCode == formRequest && formLayout != null) {
            try {
                JSONObject values = new JSONObject(output);
                if (values.has("code") && !values.getString("code").equals("1")) {
                    isLoading = false;
                    return;
                }
                buildForm(values, formLayout);
            } catch (JSONException e) {
                isLoading = false;
            }
        }
    }

    @Override
    public void onScrollChanged(ScrollViewExt source, int l, int t, int oldl, int oldt) {
        if (t == 0) {
            onScrolledToTop();
        } else {
            onScrolledAway();
        }
    }
}
