/*
 * Edits one product in an admin screen with two tabs: a details form and a list of the product's
 * attributes (option groups such as colours or text values). The details form is built by the base
 * class with formType "productDetails". Its save reply comes back through getJSON, which, for a
 * product whose code is "0", stores the new id and unlocks the options tab. Attributes are added
 * or edited in a popup of option rows, checked in saveAttribute, sent through OrderApi, and merged
 * back into the shared attributes list by handleSaveResponse once onResult receives result code 7.
 * The popup fields (popupView, optionsList, typeSpinner, nextPropertyId) and the selection fields
 * are shared between these steps, so saving only works after showAttributePopup has filled them.
 */
package com.lormeDex;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.meldeto.AttributeAdapter;
import com.meldeto.OptionAdapter;
import com.app.model.MediaItem;
import com.app.model.ProductItem;
import com.app.model.RowModel;
import com.app.model.Section;
import com.app.model.StyleSettings;
import com.biz.BizStatusChecker;
import com.biz.OrderApi;
import com.global.ScrollViewListener;
import com.global.PaptapApplication;
import com.paptap.pt390037.R;
import com.rarepebble.colorpicker.ColorPickerView;

import devTools.AppGlobals;
import devTools.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ui.objects.ScrollViewExt;

/**
 * Serves as click listener for the save and add buttons, as the OrderApi callback (onResult) for
 * attribute saves, and as the scroll listener of the details ScrollViewExt.
 */
public class ProductAttributesFragment extends BaseFragment implements View.OnClickListener, OrderApi.ResultCallback,
        ScrollViewListener
{
    /**
     * Product from the "product_data" argument. A code of "0" marks a product the server has not
     * stored yet; getJSON replaces it with the server id after the first successful details save.
     */
    ProductItem product;
    RecyclerView attributesList;
    AttributeAdapter attributesAdapter = null;
    /**
     * The same list product.getAttributes() returned and attributesAdapter displays.
     * handleSaveResponse changes it in place and then notifies the adapter, so this list must not
     * be swapped for another.
     */
    ArrayList<Section> attributes;
    TabHost tabHost;
    /**
     * Tab index: 0 is details and 1 is options. It lives in a field so onCreateView reopens the
     * last tab and getJSON can switch to options.
     */
    int currentTab = 0;
    private String selectedTag = "";
    boolean isDirty = false;
    /**
     * Adapter position of the attribute last acted on. handleSaveResponse overwrites the entry at
     * this position when isEditing is true.
     */
    private int selectedPosition;
    private Section selectedAttribute;
    /**
     * Set by saveAttribute just before the request: true when the attribute already has a server
     * id. handleSaveResponse reads it to choose between replacing an entry and appending one.
     */
    boolean isEditing;
    ScrollView attributeScroll;
    LinearLayout optionsList;
    /**
     * Suffix for the tag of the next locally added option row ("new_property_N"). It is raised
     * after each added row and reset to 1 when the type spinner really changes.
     */
    int nextPropertyId = 1;
    Spinner typeSpinner;
    /**
     * Popup content used by saveAttribute and showColorPicker for their lookups. It is null until
     * showAttributePopup has run once.
     */
    LinearLayout popupView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.admin_preview_product_fragment, container, false);
        this.container = container;

        super.onCreateView(inflater, container, savedInstanceState);

        Bundle extras = getArguments();

        // The title shows the caller's "title" argument for a new product (code "0") and the
        // product description otherwise.
        product = (ProductItem) extras.getSerializable("product_data");

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(product.getCode().equals("0") ? extras.getString("title") : product.getDescription());
        restoreLayout();

        ((MyApp) getActivity()).addMenuItem.setVisible(false);

        ((MyApp) getActivity()).invalidateOptionsMenu();

        tabHost = rootView.findViewById(R.id.tabHost);
        // setup() is required before tabs can be added to a TabHost looked up by id outside a
        // TabActivity.
        tabHost.setup();
        tabHost.getTabWidget().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.admin_light_gray));

        // Tab order matters: the details tab is index 0 and options is index 1, the indices that
        // updateTabContent, populateDetails and getJSON rely on.
        TabHost.TabSpec specs = tabHost.newTabSpec("details");
        specs.setContent(R.id.tabDetails);
        specs.setIndicator(createTabIndicator(getResources().getString(R.string.menu_label_397)));

        tabHost.addTab(specs);
        specs = tabHost.newTabSpec("options");
        specs.setContent(R.id.tabOptions);
        specs.setIndicator(createTabIndicator(getResources().getString(R.string.more_options)));
        tabHost.addTab(specs);

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {
                // Each tab switch records the new index, clears the base loading flag and
                // refreshes the save button and highlight.
                currentTab = tabHost.getCurrentTab();
                isLoading = false;
                updateTabContent();
            }
        });

        // TabHost ignores setCurrentTab for the tab that is already current, and tab 0 is current
        // after addTab. The listener may therefore not fire, so updateTabContent is also called
        // directly.
        tabHost.setCurrentTab(currentTab);
        updateTabContent();

        ((ScrollViewExt) rootView.findViewById(R.id.statsScroll)).setScrollViewListener(this);

        ((MyApp) getActivity()).dataChanged = false;

        // Besides wiring the button, setupSaveButton fills both tabs: the details form and the
        // attribute list.
        setupSaveButton();

        ((MyApp) getActivity()).setMenuEnabled(false);

        ((LinearLayout) rootView.findViewById(R.id.addNewInnerLayout)).setOnClickListener(this);

        return rootView;
    }

    /**
     * The save button only serves the details form, so it is hidden on the options tab (index 1)
     * and shown on the other tab.
     */
    private void updateTabContent()
    {
        if (currentTab == 1)
        {
            hideSaveButton();
        }
        else
        {
            showSaveButton();
        }

        highlightTabs();
    }

    /**
     * First resets every tab to dimmed black text with no underline, then marks only the current
     * tab with full opacity and the dark blue colour.
     */
    private void highlightTabs()
    {
        TextView textMain;

        int i = 0;
        while (i < tabHost.getTabWidget().getChildCount())
        {
            textMain = tabHost.getTabWidget().getChildAt(i).findViewById(R.id.textView);
            textMain.setTextColor(ContextCompat.getColor(getContext(), R.color.adminBlack));
            textMain.setAlpha(0.4f);
            (tabHost.getTabWidget().getChildAt(i).findViewById(R.id.indicator)).setBackgroundColor(0);

            i += 1;
        }

        textMain = tabHost.getCurrentTabView().findViewById(R.id.textView);
        textMain.setAlpha(1.00f);
        textMain.setTextColor(ContextCompat.getColor(getContext(), R.color.adminBlueDark));
        (tabHost.getCurrentTabView().findViewById(R.id.indicator)).setBackgroundColor(ContextCompat.getColor(getContext(), R.color.adminBlueDark));
    }

    //Creates tab with a customized indicator
    private View createTabIndicator(String text)
    {
        View indicator = LayoutInflater.from(getActivity()).inflate(R.layout.tab_layout_no_img, container, false);

        ((FrameLayout.LayoutParams) indicator.getLayoutParams()).width = AppGlobals.screenWidth / 2;

        TextView t = (TextView) indicator.findViewById(R.id.textView);
        t.setTypeface(titleTypeface);
        t.setText(text);

        return indicator;
    }

    private void setupSaveButton()
    {
        LinearLayout saveButton = (LinearLayout) rootView.findViewById(R.id.btn_save_form);
        saveButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.adminBlueDark));
        saveButton.setOnClickListener(this);
        saveButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // On finger release, a view without focus gets performClick. Returning false still
                // leaves the event to the view's normal touch handling.
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    boolean clicked = v.hasFocus();

                    if (!clicked)
                    {
                        v.performClick();
                    }
                }

                return false;
            }
        });

        populateDetails();

        setupAttributeList();
    }

    private void populateDetails()
    {
        // formType and saveAction are set before the form is built; getJSON checks formType
        // "productDetails" to recognise the reply to this form's save.
        formType = "productDetails";
        saveAction = "setProductDetails";

        LinearLayout contentLayout = (LinearLayout) rootView.findViewById(R.id.tabHomeContent);

        buildForm(product, contentLayout);

        // A product not yet stored shows "next" on the save button, and the options tab stays
        // disabled until getJSON receives an id.
        if (product.getCode().equals("0"))
        {
            ((TextView) rootView.findViewById(R.id.saveText)).setText(getResources().getString(R.string.next));
            tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
        }
    }

    private void setupAttributeList()
    {
        attributes = product.getAttributes();

        attributesAdapter = new AttributeAdapter(getActivity(), attributes, R.layout.attributes_admin_selector,
                new AttributeAdapter.OnAttributeActionListener()
                {
                    @Override
                    public void onAction(Section attribute, int position, String action)
                    {
                        // The adapter reports errors with position -1, and its action is then the
                        // name of a string resource to show. Any other position records the
                        // selection, and "deleted" or "editAttribute" adds a snackbar or opens the
                        // edit popup.
                        if (position == -1)
                        {
                            int errorMessage = getActivity().getResources().getIdentifier(action, "string",
                                    getActivity().getPackageName());

                            AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                                    getResources().getString(errorMessage), "error",
                                    false);
                        }
                        else
                        {
                            selectedAttribute = attribute;
                            selectedPosition = position;

                            if (action.equals("deleted"))
                            {
                                AppUtils.showSnackbar(rootView, getResources().getString(R.string.attribute_deleted));
                            }

                            if (action.equals("editAttribute"))
                            {
                                showAttributePopup(attribute);
                            }
                        }
                    }
                });

        attributesList = (RecyclerView) rootView.findViewById(R.id.listDates);
        attributesList.setLayoutManager(new LinearLayoutManager(getContext()));
        attributesList.setAdapter(attributesAdapter);

        attributesList.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                // An offset of 0 means the list is at its top. The same top and scrolled-away
                // handling as in onScrollChanged runs, fed with the list's vertical offset.
                if (recyclerView.computeVerticalScrollOffset() == 0)
                {
                    onScrolledToTop();
                    resetScrollState();
                }
                else
                {
                    onScrolledAway();
                    updateScrollOffset(recyclerView.computeVerticalScrollOffset());
                }
            }
        });

        // With no attributes the list is hidden and the noDates placeholder shown;
        // handleSaveResponse reverses this after a successful save.
        if (attributes.size() == 0)
        {
            rootView.findViewById(R.id.listDates).setVisibility(View.GONE);
            rootView.findViewById(R.id.noDates).setVisibility(View.VISIBLE);
        }

        AppUtils.tintImage((ImageView) rootView.findViewById(R.id.addImage), ContextCompat.getColor(getContext(), R.color.adminBlueDark));
    }

    private void hideSaveButton()
    {
        adjustLayout(1);
        rootView.findViewById(R.id.bottom_shade).setVisibility(View.GONE);
        rootView.findViewById(R.id.saveButtonLayout).setVisibility(View.GONE);
    }

    private void showSaveButton()
    {
        restoreLayout();
        rootView.findViewById(R.id.bottom_shade).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.saveButtonLayout).setVisibility(View.VISIBLE);
    }

    /**
     * Opens the add/edit popup for one attribute. A section id of 0 means a new attribute and
     * picks the "add" header. The popup is made non-dismissible, so it closes only through the
     * close button or a successful save.
     */
    private void showAttributePopup(Section attribute)
    {
        ((MyApp) getActivity()).showPopup("", false);
        ((MyApp) getActivity()).popupDismissible = false;

        LinearLayout popupHolder = (LinearLayout) getActivity().findViewById(R.id.popupData);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // With attachToRoot true, inflate returns popupHolder itself, not the inflated layout, so
        // popupView is the holder and later lookups search all of the popup's content.
        popupView = (LinearLayout) inflater.inflate(R.layout.admin_popup_attribute, popupHolder, true);

        if (attribute.getSectionId() == 0)
        {
            ((TextView) popupView.findViewById(R.id.header)).setText(getResources().getString(R.string.add_attribute));
        }
        else
        {
            ((TextView) popupView.findViewById(R.id.header)).setText(getResources().getString(R.string.edit_attribute));
        }

        attributeScroll = popupView.findViewById(R.id.attributeScroll);
        typeSpinner = popupView.findViewById(R.id.spinnerBox);
        typeSpinner.setFocusableInTouchMode(true);
        // The same focus and performClick handling as the save button, so a tap opens the spinner
        // even though it can take focus in touch mode.
        typeSpinner.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    boolean clicked = v.hasFocus();

                    if (!clicked)
                    {
                        v.performClick();
                    }
                }

                return false;
            }
        });
        typeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View view, boolean b)
            {
            }
        });

        // Reaches Spinner's private popup by reflection to cap the height of the drop-down list.
        // Any failure is swallowed and leaves the default height.
        try
        {
            // Get the value of mPopup field
            Field f = Spinner.class.getDeclaredField("mPopup");
            f.setAccessible(true);

            // Get the mPopup field of the typeSpinner instance
            ListPopupWindow popup = (ListPopupWindow) f.get(typeSpinner);

            // Modify the height in mPopup instance
            popup.setHeight(800);
        }
        catch (NoClassDefFoundError | ClassCastException | NoSuchFieldException | IllegalAccessException e)
        {

        }

        typeSpinner.getBackground().setColorFilter(Color.parseColor(AppUtils.getSetting("appManagerColor")), PorterDuff.Mode.SRC_ATOP);

        Drawable drawable = ContextCompat.getDrawable(PaptapApplication.getAppContext(), R.drawable.spinner_background);
        drawable.setColorFilter(ContextCompat.getColor(PaptapApplication.getAppContext(), R.color.white), PorterDuff.Mode.SRC_ATOP);

        typeSpinner.setPopupBackgroundDrawable(drawable);

        // Index into the options list built below: 0 for type "21" (labelled colour) and 1 for any
        // other title, which selects the textual entry.
        int selectedType = 1;

        if (attribute.getTitle().equals("21"))
        {
            selectedType = 0;
        }

        // MediaItem is used as a simple pair here: mediaUrl holds the type code sent to the
        // server, and thumbnailUrl holds the label shown. The order must match selectedType.
        ArrayList<MediaItem> options = new ArrayList<>();
        MediaItem item = new MediaItem();
        item.setMediaUrl("21");
        item.setThumbnailUrl(getResources().getString(R.string.color));
        options.add(item);

        item = new MediaItem();
        item.setMediaUrl("22");
        item.setThumbnailUrl(getResources().getString(R.string.textual));
        options.add(item);

        final OptionAdapter optionAdapter = new OptionAdapter(getActivity(), options, selectedType);
        typeSpinner.setAdapter(optionAdapter);
        typeSpinner.setSelection(selectedType);
        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            // The spinner delivers one onItemSelected call for the initial selection when first
            // laid out. This flag swallows that call so opening the popup doesn't clear the
            // existing rows.
            boolean ignoreSelection = true;

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                // A real change of type clears the option rows, because colour rows and text rows
                // use different fields. The attribute itself is only updated on save. nextPropertyId
                // restarts at 1 since no new rows are left.
                if (!ignoreSelection)
                {
                    // Keeps the adapter's own marked position in step with the spinner.
                    optionAdapter.selectedPosition = pos;

                    optionsList.removeAllViews();

                    nextPropertyId = 1;
                }

                ignoreSelection = false;
            }

            public void onNothingSelected(AdapterView<?> parent)
            {
                // Do nothing.
            }
        });

        ((EditText) popupView.findViewById(R.id.attributeName)).setText(attribute.getKind());

        AppUtils.tintImage((ImageView) popupView.findViewById(R.id.addImage), ContextCompat.getColor(getContext(), R.color.adminBlueDark));

        optionsList = popupView.findViewById(R.id.optionsList);

        // One row per existing option. getAlpha() serves as the option's identifier: it forms the
        // row tag "property_<alpha>" and is sent as property_id on save.
        for (final StyleSettings style : attribute.getItems())
        {
            final RelativeLayout element = (RelativeLayout) inflater.inflate(R.layout.admin_propert_color_element,
                    optionsList, false);
            element.setTag(String.format("property_%s", style.getAlpha()));

            final LinearLayout colorLayout = element.findViewById(R.id.color);

            // Colour-type rows show their swatch and open the picker on tap; text rows hide the
            // swatch border.
            if (attribute.getTitle().equals("21"))
            {
                colorLayout.setBackgroundColor(Color.parseColor(style.getBackgroundColor()));

                colorLayout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showColorPicker(style, colorLayout);
                    }
                });
            }
            else
            {
                element.findViewById(R.id.border).setVisibility(View.GONE);
            }

            // The swatch tag holds the colour string that saveAttribute sends as property_color,
            // for text rows as well.
            colorLayout.setTag(style.getBackgroundColor());

            ((EditText) element.findViewById(R.id.propertyName)).setText(style.getName());

            ImageView deleteButton = element.findViewById(R.id.deleteProperty);
            // Delete tag {isNew, id}: "0" marks an existing row identified by its alpha, "1" a
            // locally added row identified by its counter.
            deleteButton.setTag(new String[]{"0", String.valueOf(style.getAlpha())});

            AppUtils.tintImage(deleteButton, ContextCompat.getColor(getContext(), R.color.red));

            final ProductAttributesFragment productAttributesFragment = this;

            deleteButton.setOnClickListener(view -> productAttributesFragment.deleteProperty(view));

            optionsList.addView(element);
        }

        ((LinearLayout) popupView.findViewById(R.id.addNewAttribute)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // newStyle only backs the colour picker for this row. It is not added to the
                // attribute, since saveAttribute reads values from the row views.
                final StyleSettings newStyle = new StyleSettings();

                final RelativeLayout newElement = (RelativeLayout) inflater.inflate(R.layout.admin_propert_color_element,
                        optionsList, false);
                // New rows are tagged "new_property_N" with a local counter, while existing rows use
                // "property_<alpha>", so the two kinds of tag never collide.
                newElement.setTag(String.format("new_property_%s", nextPropertyId));

                ImageView deleteButton = newElement.findViewById(R.id.deleteProperty);
                deleteButton.setTag(new String[]{"1", String.valueOf(nextPropertyId)});

                AppUtils.tintImage(deleteButton, ContextCompat.getColor(getContext(), R.color.red));

                deleteButton.setOnClickListener(view -> deleteProperty(ProductAttributesFragment.this, view));

                final LinearLayout colorLayout = newElement.findViewById(R.id.color);
                // The swatch tag starts from the default colour of a fresh StyleSettings until the
                // picker's OK replaces it.
                colorLayout.setTag(newStyle.getBackgroundColor());

                // The type currently chosen in the spinner decides the row kind. For colour, the
                // picker opens at once so the new row gets a colour straight away.
                if (((MediaItem) typeSpinner.getSelectedItem()).getMediaUrl().equals("21"))
                {
                    showColorPicker(newStyle, colorLayout);

                    colorLayout.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            showColorPicker(newStyle, colorLayout);
                        }
                    });

                }
                else
                {
                    newElement.findViewById(R.id.border).setVisibility(View.GONE);
                }

                optionsList.addView(newElement);

                // Scrolls past the current bottom so the new row comes into view; ScrollView
                // clamps targets beyond its range.
                attributeScroll.smoothScrollTo(0, attributeScroll.getBottom() +  AppUtils.dpToPx(100));

                nextPropertyId++;
            }

            private void deleteProperty(ProductAttributesFragment productAttributesFragment, View view)
            {
                productAttributesFragment.deleteProperty(view);
            }
        });

        // The OK and close buttons belong to the activity's popup frame. Their listeners are set
        // again on each open, so OK saves the attribute this popup was opened for.
        ImageView okButton = (ImageView) getActivity().findViewById(R.id.btnOkPopUp);
        okButton.setVisibility(View.VISIBLE);

        AppUtils.tintImage(okButton, ContextCompat.getColor(getContext(), R.color.adminBlueDark));

        AppUtils.tintImage((ImageView) getActivity().findViewById(R.id.btnClosePopUp),
                ContextCompat.getColor(getContext(), R.color.adminBlueDark));
        getActivity().findViewById(R.id.btnClosePopUp).setOnClickListener(v -> ((MyApp) getActivity()).closePopup());

        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                saveAttribute(attribute);
            }
        });
    }

    /**
     * Validate and save attribute
     * @param attribute Parent attribute item
     */
    private void saveAttribute(Section attribute)
    {
        // The attribute's items are left as they are here. On success the list entry is refilled
        // from the server response in handleSaveResponse.
        JSONArray options = new JSONArray();
        // Checks and collects every row before deciding, so all empty fields are marked red in one
        // pass, not just the first one.
        EditText attributeName = popupView.findViewById(R.id.attributeName);
        boolean allFilled = true;

        if (attributeName.getText().toString().trim().isEmpty())
        {
            ((LinearLayout) attributeName.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
            allFilled = false;
        }
        else
        {
            ((LinearLayout) attributeName.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
        }

        // Builds one JSON option per visible row in display order. Example: a new row named "Red"
        // with tag "#FF0000" becomes
        // {"property_id":"0","property_color":"#FF0000","property_name":"Red"}.
        for (int i = 0; i < optionsList.getChildCount(); i++)
        {
            View row = optionsList.getChildAt(i);
            String[] tagData = (String[]) row.findViewById(R.id.deleteProperty).getTag();
            LinearLayout colorLayout = row.findViewById(R.id.color);

            EditText propertyName = row.findViewById(R.id.propertyName);

            JSONObject newOption = new JSONObject();

            try
            {
                // Properties added locally have no server id yet
                newOption.put("property_id", tagData[0].equals("1") ? "0" : tagData[1]);
                newOption.put("property_color", colorLayout.getTag().toString());
                newOption.put("property_name", propertyName.getText().toString());

                options.put(newOption);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // Unlike the attribute name, property names are checked for emptiness without
            // trimming.
            if (propertyName.getText().toString().isEmpty())
            {
                ((LinearLayout) propertyName.getParent()).setBackgroundResource(R.drawable.rounded_red_background);
                allFilled = false;
            }
            else
            {
                ((LinearLayout) propertyName.getParent()).setBackgroundResource(R.drawable.rounded_gray_background);
            }
        }

        if (!allFilled)
        {
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id),
                    getResources().getString(R.string.fill_required_fields),
                    "error", false);
        }
        else
        {
            JSONObject attributeData = new JSONObject();

            try
            {
                // isEditing is fixed here, before the request, because the reply arrives later in
                // onResult and handleSaveResponse needs to know which case it was.
                isEditing = attribute.getSectionId() != 0;

                attributeData.put("product_id", product.getCode());
                attributeData.put("attribute_id", attribute.getSectionId());
                attributeData.put("attribute_name", attributeName.getText().toString());

                // The attribute's name and type are updated locally as soon as validation passes,
                // before the server has answered.
                attribute.setKind(attributeName.getText().toString());

                // The type code ("21" or "22") comes from the selected spinner item's mediaUrl.
                attributeData.put("attribute_type", ((MediaItem)typeSpinner.getItemAtPosition(typeSpinner.getSelectedItemPosition())).getMediaUrl());
                attribute.setTitle(((MediaItem)typeSpinner.getItemAtPosition(typeSpinner.getSelectedItemPosition())).getMediaUrl());
                attributeData.put("data", options);
            }
            catch (Exception e)
            {

            }

            ((MyApp) getActivity()).showProgressDialog("");
            // The reply is delivered to onResult with result code 7, which also hides the progress
            // dialog opened above.
            OrderApi orderApi = new OrderApi(getActivity(), this);
            orderApi.saveAttributes(((MyApp) getActivity()).appSettings.getBizId(), AppUtils.jsonToParams(attributeData, true));
        }
    }

    /**
     * Delete a property row; the tag holds {isNew, id}
     */
    private void deleteProperty(View view)
    {
        //A property added locally is removed directly
        final String[] tag = (String[]) view.getTag();

        // A row added since the popup opened is removed at once by its "new_property_N" tag. An
        // existing row needs confirmation and is then found by "property_<alpha>". Both removals
        // only touch the view; no request is sent here.
        if (tag[0].equals("1"))
        {
            View option = optionsList.findViewWithTag(String.format("new_property_%s", tag[1]));

            optionsList.removeView(option);
        }
        else
        {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getActivity().getResources().getString(R.string.delete_variation))
                    .setMessage(getActivity().getResources().getString(R.string.confirm_delete_variation))
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            View option = optionsList.findViewWithTag(String.format("property_%s", tag[1]));

                            optionsList.removeView(option);
                        } }).setNegativeButton(android.R.string.no, null).show();
        }
    }

    //Shows color picker wrapper
    //style - the item holding the selected values
    //layout- the background of the select color element
    private void showColorPicker(final StyleSettings style, final LinearLayout layout)
    {
        // Swaps the popup header for the colour panel and presets the picker from the style's
        // current colour. Both button listeners are replaced on every call, so they always act on
        // the latest style and swatch.
        final RelativeLayout colorWrapper = popupView.findViewById(R.id.colorWrapper);

        getActivity().findViewById(R.id.popupHeader).setVisibility(View.GONE);
        colorWrapper.setVisibility(View.VISIBLE);

        ImageView closeButton = popupView.findViewById(R.id.btnCloseColor);
        ImageView okButton = popupView.findViewById(R.id.btnOkColor);

        AppUtils.tintImage(closeButton, ContextCompat.getColor(getContext(), R.color.adminBlueDark));
        AppUtils.tintImage(okButton, ContextCompat.getColor(getContext(), R.color.adminBlueDark));

        final ColorPickerView colorPicker = popupView.findViewById(R.id.colorPicker);

        colorPicker.setColor(Color.parseColor(style.getBackgroundColor()));

        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Closing restores the header and leaves the style and swatch unchanged.
                getActivity().findViewById(R.id.popupHeader).setVisibility(View.VISIBLE);
                colorWrapper.setVisibility(View.GONE);
            }
        });

        //When user clicks OK, save the new values locally
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                getActivity().findViewById(R.id.popupHeader).setVisibility(View.VISIBLE);
                colorWrapper.setVisibility(View.GONE);

                layout.setBackgroundColor(colorPicker.getColor());
                // Masking drops the alpha byte before formatting: a picker colour of 0xFF3366CC
                // gives "#3366CC". The same string goes to the swatch tag, which is sent on save,
                // and to the style, which presets the picker next time.
                String colorHex = String.format("#%06X", 0xFFFFFF & colorPicker.getColor());

                layout.setTag(colorHex);
                style.setBackgroundColor(colorHex);
            }
        });
    }

    /**
     * Code "1" merges the server's copy of the attribute into the shared list. When editing, the
     * entry at selectedPosition is cleared and refilled from "name", "type" and "values".
     * Otherwise a new Section is built with the returned "id" and appended. Afterwards the adapter
     * is notified, the popup closed and the list shown.
     */
    private void handleSaveResponse(JSONObject response)
    {
        try
        {
            if (response.getString("code").equals("1"))
            {
                if (isEditing)
                {
                    attributes.get(selectedPosition).clearItems();
                    attributes.get(selectedPosition).setKind(response.getString("name"));
                    attributes.get(selectedPosition).setTitle(response.getString("type"));
                    attributes.get(selectedPosition).parseItems(response.getJSONArray("values"));
                }
                else
                {
                    Section attribute = new Section();
                    attribute.setSectionId(response.getInt("id"));
                    attribute.setKind(response.getString("name"));
                    attribute.setTitle(response.getString("type"));
                    attribute.parseItems(response.getJSONArray("values"));

                    attributes.add(attribute);
                }

                ((MyApp) getActivity()).dataChanged = true;
                ((MyApp) getActivity()).onSettingsSaved();

                AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved));
                attributesAdapter.notifyDataSetChanged();
                ((MyApp) getActivity()).closePopup();

                rootView.findViewById(R.id.listDates).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.noDates).setVisibility(View.GONE);
            }
            else
            {
                // The server's message is looked up as a string resource name. If no resource has
                // that name, getIdentifier returns 0 and the message text is shown as it is.
                int errorMessage = getActivity().getResources().getIdentifier(response.getString("message"), "string",
                        getActivity().getPackageName());

                AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                        errorMessage != 0 ? getResources().getString(errorMessage) : response.getString("message"), "error", false);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        ((MyApp) getActivity()).restoreToolbar();
    }

    @Override
    public void onClick(View v)
    {
        // The add button opens the popup with an empty Section, whose id of 0 selects the "add"
        // path everywhere.
        if (v.getId() == R.id.addNewInnerLayout)
        {
            showAttributePopup(new Section());
        }

        if (v.getId() == R.id.btn_save_form)
        {
            TextView priceTextView = rootView.findViewWithTag("md_original_price");

            // A price field holding just "0" is emptied before the base class handles the save
            // click.
            if (priceTextView.getText().toString().trim().equals("0"))
            {
                ((TextView) rootView.findViewWithTag("md_original_price")).setText("");
            }
        }

        // Every click, including these two, is passed on to the base class.
        super.onClick(v);
    }

    @Override
    public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy)
    {
        Log.i("Scroll view: ", String.format("%s, %s, %s, %s", x, y, oldx, oldy));

        // A scroll position of 0 runs the top-of-list handling; any other position reports the
        // offset, the same as the attribute list's listener.
        if (y == 0)
        {
            onScrolledToTop();
            resetScrollState();
        }
        else
        {
            onScrolledAway();
            updateScrollOffset(y);
        }

        // We take the last child in the scrollview
        View view = (View) scrollView.getChildAt(scrollView.getChildCount() - 1);

        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));
    }

    @Override
    public void onResult(int resultCode, Object result)
    {
        // Replies can arrive after the fragment has left its activity; in that case nothing is
        // done.
        if (getActivity() == null)
        {
            return;
        }

        ((MyApp) getActivity()).hideProgressDialog();

        // Result code 0 carries an error message string. It is shown, and the save button is made
        // clickable again.
        if (resultCode == 0)
        {
            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), (String) result, "error",
                    false);
            rootView.findViewById(R.id.btn_save_form).setClickable(true);
        }

        // Result code 7 carries the attribute save reply as JSON text, which is parsed and handed
        // to handleSaveResponse.
        if (resultCode == 7)
        {
            try
            {
                JSONObject data = new JSONObject(result.toString());

                handleSaveResponse(data);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void getJSON(int resultCode, String jsonString)
    {
        // The base class gets the reply first; the code below only adds handling when the details
        // form (formType "productDetails") was saved.
        super.getJSON(resultCode, jsonString);

        try
        {
            JSONObject jsonRootObject = new JSONObject(jsonString);

            int op = -1;

            if (formType.equals("productDetails"))
            {
                op = 0;
            }

            switch (op)
            {
                case 0:
                    if (jsonRootObject.getString("code").equals("1"))
                    {
                        ((TextView) rootView.findViewById(R.id.saveText)).setText(getResources().getString(R.string.forms_update));

                        // First save of a new product: the returned "data" becomes the product
                        // code, so later attribute saves send the real product_id.
                        if (product.getCode().equals("0"))
                        {
                            //Set new product id
                            product.setCode(jsonRootObject.getString("data"));

                            // Form rows whose detail is "value" receive the new id. The row
                            // labelled "md_head" supplies the toolbar title from its extra value.
                            for (RowModel row: BizStatusChecker.rows)
                            {
                                if (row.getDetail().equals("value"))
                                {
                                    row.setExtra(jsonRootObject.getString("data"));
                                }

                                if (row.getLabel().equals("md_head"))
                                {
                                    ((MyApp)getActivity()).setTitle(row.getExtra());
                                }
                            }

                            // The options tab is enabled and opened. The index differs from the
                            // current tab, so the tab listener fires and hides the save button.
                            tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(true);

                            currentTab = 1;
                            tabHost.setCurrentTab(currentTab);
                        }

                        AppUtils.showSnackbar(rootView, getResources().getString(R.string.forms_saved));
                    }
                    else if (jsonRootObject.getString("code").equals("0"))
                    {
                        // Code "0" shows the server message, looked up as a string resource name
                        // and shown as raw text if no resource has that name. Any other code shows
                        // a generic communication error.
                        int errorMessage = getActivity().getResources().getIdentifier(jsonRootObject.getString("message"),
                                "string", getActivity().getPackageName());

                        AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                                errorMessage != 0 ? getResources().getString(errorMessage) : jsonRootObject.getString("message"), "error", false);
                    }
                    else
                    {
                        AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                                getResources().getString(R.string.comunication_error), "error",
                                false);
                    }

                    break;
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
