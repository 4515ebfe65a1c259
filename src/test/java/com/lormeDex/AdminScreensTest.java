/*
 * Robolectric tests that drive the admin screens of MyApp against DemoServer. Each test starts
 * with openApp, opens one fragment by name, acts on its views as a finger would, and then checks
 * both the screen and the JSON that DemoServer.data() holds. openApp starts the server, saves its
 * address and the manager colour in the app's settings, and builds the activity with the business
 * and account ids. Several tests share the helpers chooseStructure, tapFirstRow,
 * chooseMeetingStaff, openAttribute and optionsTab, which often lay a list out by hand so its rows
 * exist before a tap. The tests keep JSON objects taken from DemoServer.data() before acting and
 * wait on those same objects, so the server's changes show up in them while waitFor waits.
 */
package com.lormeDex;

import static com.jaltaTix.BizAppTest.tapOnScreen;
import static com.lormeDex.AdminAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.ListView;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.app.model.AppSettings;
import com.paptap.pt390037.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import com.global.TabHostInFragmentShadow;
import org.robolectric.shadows.ShadowToast;

import devTools.AppUtils;
import stubs.server.DemoServer;

/**
 * Robolectric runs activities, loopers, toasts and views on the JVM; every test builds its own
 * MyApp through openApp, so no screen state carries over from one test to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class AdminScreensTest {

    /**
     * Saves the settings before the activity is built, so they are in place when setup() takes
     * MyApp through its lifecycle; returns the running activity with its main looper idled.
     */
    private MyApp openApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The value DemoServer.start() returns becomes the paptapUrl setting, which the tests rely
        // on to send the app's requests to the demo server whose data they read.
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), app);
        // as the admin's login screen leaves it
        AppUtils.saveSetting("appManagerColor", DemoServer.data().getJSONObject("admin").getJSONObject("app_manager").getString("appColor"), app);
        // The AppSettings carries the business id and account id and travels to the activity as
        // the app_data extra of its starting intent.
        AppSettings settings = new AppSettings();
        settings.setBizId("3901");
        settings.setAccountId("41");
        // setup() takes the activity through create, start and resume with that intent; get()
        // returns the live instance that the tests then drive.
        MyApp myApp = Robolectric.buildActivity(MyApp.class, new Intent(app, MyApp.class).putExtra("app_data", settings)).setup().get();
        // Idling the main looper runs the tasks posted during start-up, so the first screen has
        // settled before a test opens another fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return myApp;
    }

    /**
     * Opens the category list, taps the second of its two rows, and checks that the edit form
     * shows only the name row. It then saves an emptied name and a new one.
     */
    @Test
    public void aCategoryTappedInTheListShowsInItsFormAnEmptiedNameIsRefusedAndTheEditIsSentWithItsAction() throws Exception {
        final MyApp myApp = openApp();
        // openFragment gets the fragment's class name, a flag and optional arguments; this list
        // needs no arguments, so null is passed.
        myApp.openFragment("CategoryProductFragment", true, null);
        // The wait asks for exactly two laid-out rows because the next step reads the view holder
        // at position 1, which stays null until that row is laid out.
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getChildCount() == 2);
        // a finger on the second row's name
        RecyclerView rows = (RecyclerView) myApp.findViewById(R.id.listBtnList);
        com.jaltaTix.BizAppTest.tapOnScreen(rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtName));
        // The form is built after the tap, so the test waits until mainScroll exists and holds the
        // field tagged cat_name before reading it.
        waitFor(() -> myApp.findViewById(R.id.mainScroll) != null && myApp.findViewById(R.id.mainScroll).findViewWithTag("cat_name") != null);
        EditText label = (EditText) myApp.findViewById(R.id.mainScroll).findViewWithTag("cat_name");
        // The form must show the tapped row's name, Cakes, which proves it opened for the second
        // category and not the first.
        assertEquals("Cakes", label.getText().toString());
        // the name under its word is the one row shown: no row of the category's inner fields
        ViewGroup form = (ViewGroup) ((ViewGroup) myApp.findViewById(R.id.mainScroll)).getChildAt(0);
        int shown = 0;
        // isShown counts a row only if it and all its parents are visible, so rows that exist but
        // are hidden do not raise the count of one.
        for (int i = 0; i < form.getChildCount(); i++) if (form.getChildAt(i).isShown()) shown++;
        assertEquals(1, shown);
        // The one visible row's label, the formLabel inside the name field's parent, must carry
        // label_cat_name.
        assertEquals(myApp.getString(R.string.label_cat_name), ((TextView) ((View) label.getParent()).findViewById(R.id.formLabel)).getText().toString());
        // nor the Buttons form's empty boxes
        View screen = myApp.getSupportFragmentManager().findFragmentByTag("EditCategoryFragment").getView();
        for (int box : new int[] {R.id.buttonMainTitle, R.id.buttonSuccessTitle, R.id.textDescription, R.id.textSuccessDescription}) {
            assertFalse(screen.findViewById(box).isShown());
        }

        // an emptied name: the server's refusal shows its message
        label.setText("");
        // Saving the empty name still sends a request: the toast that comes back is
        // fill_required_fields, and the check on lastRequest shows that cat_name went out as an
        // empty string.
        com.jaltaTix.BizAppTest.tapOnScreen(myApp.findViewById(R.id.btn_save_form));
        waitFor(() -> myApp.getString(R.string.fill_required_fields).equals(ShadowToast.getTextOfLatestToast()));
        // lastRequest gives the parameters of the latest request to app_admin.php, read here by
        // key.
        assertEquals("", DemoServer.lastRequest("app_admin.php").get("cat_name"));

        // The field is tapped before the new text goes in, the way a finger would focus it.
        com.jaltaTix.BizAppTest.tapOnScreen(label);
        label.setText("Pies");
        com.jaltaTix.BizAppTest.tapOnScreen(myApp.findViewById(R.id.btn_save_form));

        // The tapped category is renamed, none is added.
        final JSONArray categories = DemoServer.data().getJSONObject("biz").getJSONArray("categories");
        // categories was read from the server's data before the save, so waiting on its element 1
        // sees the rename when it lands. The length check that follows proves that no third
        // category was appended.
        waitFor(() -> categories.getJSONObject(1).getString("name").equals("Pies"));
        assertEquals(2, categories.length());
        // The action parameter editCategory marks the request as an edit of the existing category,
        // not an addition.
        assertEquals("editCategory", DemoServer.lastRequest("app_admin.php").get("action"));
        // once saved, back in the list, the row reads its new name
        waitFor(() -> AdminJobsTest.snackbar(myApp).equals(myApp.getString(R.string.forms_saved)));
        // Back returns to the list, which must again hold two rows, and its second row must read
        // Pies.
        myApp.onBackPressed();
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getChildCount() == 2
                && ((TextView) ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getChildAt(1).findViewById(R.id.txtName)).getText().toString().equals("Pies"));
    }

    /**
     * Opens BrandFragment, checks that the biz_name field shows the business's name, then edits it
     * and saves.
     */
    @Test
    public void theBrandFormShowsTheBusinessNameAndItsSaveRenamesTheBusiness() throws Exception {
        final MyApp myApp = openApp();
        myApp.openFragment("BrandFragment", true, null);
        waitFor(() -> myApp.findViewById(R.id.mainScroll).findViewWithTag("biz_name") != null);
        EditText name = (EditText) myApp.findViewById(R.id.mainScroll).findViewWithTag("biz_name");
        assertEquals("Demo Cafe", name.getText().toString());

        name.setText("Demo Bakery");
        // performClick calls the save button's listener directly, with no touch events.
        myApp.findViewById(R.id.btn_save_form).performClick();

        // info is held before the wait, so the wait sees the server change biz_name in this same
        // object.
        final JSONObject info = DemoServer.data().getJSONObject("biz").getJSONObject("info");
        waitFor(() -> info.getString("biz_name").equals("Demo Bakery"));
        // biz_short_name must still read Demo Cafe after the save, so the rename changes biz_name
        // alone.
        assertEquals("Demo Cafe", info.getString("biz_short_name"));
    }

    /**
     * Checks the layout list's current choice, then switches the layout with one item click.
     */
    @Test
    public void theLayoutListChecksTheAppsLayoutAndATapSwitchesIt() throws Exception {
        final MyApp myApp = openApp();
        myApp.openFragment("SwitchLayoutFragment", true, null);
        // The list's adapter arrives after the fragment loads, so the wait checks both the view
        // and its adapter.
        waitFor(() -> myApp.findViewById(R.id.choiceList) != null && ((ListView) myApp.findViewById(R.id.choiceList)).getAdapter() != null);
        ListView choices = (ListView) myApp.findViewById(R.id.choiceList);
        // The list offers four layouts, and position 0 is checked for the demo business's current
        // layout.
        assertEquals(4, choices.getAdapter().getCount());
        assertEquals(0, choices.getCheckedItemPosition());

        // performItemClick(2) clicks the third row, and the server's biz_layout then becomes 3:
        // position 2 stands for layout 3, one more than the position.
        shadowOf(choices).performItemClick(2);
        final JSONObject info = DemoServer.data().getJSONObject("biz").getJSONObject("info");
        waitFor(() -> info.getString("biz_layout").equals("3"));
    }

    /** On the main page, picks the structure with that id and goes on to its form. */
    private static void chooseStructure(final MyApp myApp, String id) throws Exception {
        // Opens the main page fresh each time, so a second call (as in the coupon-box test) builds
        // the page again from the server's answer.
        myApp.openFragment("MainPageFragment", true, null);
        // The view ids are looked up by name, title plus id and structure plus id, so for id 98
        // the layout must declare title98 and structure98.
        final int title = myApp.getResources().getIdentifier("title" + id, "id", myApp.getPackageName());
        // Waiting until the title has text makes sure the structures have been read before the
        // structure is clicked.
        waitFor(() -> myApp.findViewById(title) != null && ((TextView) myApp.findViewById(title)).getText().length() > 0);
        myApp.findViewById(myApp.getResources().getIdentifier("structure" + id, "id", myApp.getPackageName())).performClick();
        // btn_fill_struct moves on from the picked structure to its form.
        myApp.findViewById(R.id.btn_fill_struct).performClick();
    }

    /** Taps the first row of the screen's list (listBtnList). */
    private static void tapFirstRow(MyApp myApp) {
        RecyclerView rows = (RecyclerView) myApp.findViewById(R.id.listBtnList);
        // Measuring and laying out the RecyclerView by hand at 1000 by 2000 makes it bind its
        // rows; without a layout pass, findViewHolderForAdapterPosition(0) returns null and the
        // click throws.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    /**
     * Opens the first order and checks that its amount is shown with the order's own currency.
     */
    @Test
    public void anOrderOpensWithItsAmountsInTheOrdersCurrency() throws Exception {
        final MyApp myApp = openApp();
        myApp.openFragment("ShopOrdersFragment", true, null);
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getAdapter() != null);
        // tapFirstRow needs the adapter set, which the wait above ensures.
        tapFirstRow(myApp);
        waitFor(() -> myApp.findViewById(R.id.txtAmount) != null);

        JSONObject order = DemoServer.data().getJSONObject("biz").getJSONArray("orders").getJSONObject(0);
        // The text must be cto_amount, one space, then cto_currency, both from the first demo
        // order; an amount of 12.00 in EUR, for example, must read 12.00 EUR.
        assertEquals(order.getString("cto_amount") + " " + order.getString("cto_currency"), ((TextView) myApp.findViewById(R.id.txtAmount)).getText().toString());
    }

    /**
     * Checks that the customers list holds every customer and that the first customer opens with
     * her group checked.
     */
    @Test
    public void theMembersListShowsTheCustomersAndATapOpensOne() throws Exception {
        final MyApp myApp = openApp();
        Bundle args = new Bundle();
        // The module argument customers goes in the Bundle the fragment receives as its arguments.
        args.putString("module", "customers");
        myApp.openFragment("CustomersFragment", true, args);
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getAdapter() != null);
        // The row count must equal the number of customers the server holds.
        assertEquals(DemoServer.data().getJSONObject("biz").getJSONArray("customers").length(),
                ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getAdapter().getItemCount());

        // The first customer is in the business's one group.
        tapFirstRow(myApp);
        // groupList must hold exactly one row, the business's one group.
        waitFor(() -> myApp.findViewById(R.id.groupList) != null && ((ListView) myApp.findViewById(R.id.groupList)).getCount() == 1);
        // Membership shows as the group's row being checked.
        assertTrue(((ListView) myApp.findViewById(R.id.groupList)).isItemChecked(0));
    }

    /**
     * Opens the first coupon and refuses an end date before its start and a sale with no price. It
     * then saves a new title and type and checks both in the list and in the form opened again.
     */
    @Test
    public void aCouponIsEditedInItsFormAndAnEndBeforeTheStartIsRefused() throws Exception {
        final MyApp myApp = openApp();
        myApp.openFragment("CouponsFragment", true, null);
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getAdapter() != null);
        tapFirstRow(myApp);
        // Waits for the field tagged md_head, the coupon's title field, because the form is built
        // after the row tap.
        waitFor(() -> myApp.findViewById(R.id.mainScroll) != null && myApp.findViewById(R.id.mainScroll).findViewWithTag("md_head") != null);
        View form = myApp.findViewById(R.id.mainScroll);
        final JSONObject coupon = DemoServer.data().getJSONObject("biz").getJSONArray("coupons").getJSONObject(0);
        assertEquals(coupon.getString("cuponHeader"), ((EditText) form.findViewWithTag("md_head")).getText().toString());
        // The radio tagged 1_coupon_type starts checked for this coupon; the test later picks
        // 2_coupon_type.
        assertTrue(((RadioButton) form.findViewWithTag("1_coupon_type")).isChecked());

        ((EditText) form.findViewWithTag("2_valid_field")).setText("30/11/2026");
        // The toast is read right after the click with no wait, so the end-date refusal must come
        // from the form itself, before any answer from the server.
        myApp.findViewById(R.id.btn_save_form).performClick();
        assertEquals(myApp.getString(R.string.end_date_error), ShadowToast.getTextOfLatestToast());

        ((EditText) form.findViewWithTag("2_valid_field")).setText("28/02/2027");
        // selling it as an amount off with no price given is refused with the price's message
        tapOnScreen(form.findViewWithTag("sell_coupon"));
        ((Spinner) form.findViewById(R.id.discountType)).setSelection(1);
        ((EditText) form.findViewWithTag("coupon_price")).setText("");
        // Amount off is discount type 1, and with selling turned on and the price empty the save
        // stops at sell_price_error.
        myApp.findViewById(R.id.btn_save_form).performClick();
        assertEquals(myApp.getString(R.string.sell_price_error), ShadowToast.getTextOfLatestToast());
        // The second tap on sell_coupon undoes the first, so the final save goes through without a
        // price.
        tapOnScreen(form.findViewWithTag("sell_coupon"));

        ((EditText) form.findViewWithTag("md_head")).setText("Three for two");
        tapOnScreen(form.findViewWithTag("2_coupon_type"));
        myApp.findViewById(R.id.btn_save_form).performClick();
        // enddate arrives on the server as year-month-day while the form takes day/month/year, so
        // the form converts the date before sending it.
        waitFor(() -> coupon.getString("enddate").equals("2027-02-28"));
        assertEquals("Three for two", coupon.getString("cuponHeader"));
        // the second type: its number, and its word as the customer's coupon rows show it
        assertEquals("2", coupon.getString("cuponTypeId"));
        // cuponType holds entry 1 of coupon_type_options, which pairs with cuponTypeId 2: the id
        // is one above the array index.
        assertEquals(myApp.getResources().getStringArray(R.array.coupon_type_options)[1], coupon.getString("cuponType"));
        // back in the list, the row reads the new title and opens with the new type
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getChildCount() > 0
                && ((TextView) ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getChildAt(0).findViewById(R.id.couponText)).getText().toString().equals("Three for two"));
        // Opening the row again rebuilds the form from the saved coupon, so the type checked there
        // comes from the server's answer.
        tapFirstRow(myApp);
        waitFor(() -> myApp.findViewById(R.id.mainScroll) != null && myApp.findViewById(R.id.mainScroll).findViewWithTag("2_coupon_type") != null);
        assertTrue(((RadioButton) myApp.findViewById(R.id.mainScroll).findViewWithTag("2_coupon_type")).isChecked());
    }

    /**
     * Checks that the main page names structure 102, picks it, and saves it as the business's
     * home.
     */
    @Test
    public void theMainPageOffersTheStructuresAndTheOneChosenBecomesTheBusinesssHome() throws Exception {
        final MyApp myApp = openApp();
        myApp.openFragment("MainPageFragment", true, null);
        // The title is filled only once the structures are read, so the wait checks that it has
        // text and not just that the view exists.
        waitFor(() -> myApp.findViewById(R.id.title102) != null && ((TextView) myApp.findViewById(R.id.title102)).getText().length() > 0);
        // Booking is the title the demo data gives structure 102.
        assertEquals("Booking", ((TextView) myApp.findViewById(R.id.title102)).getText().toString());

        myApp.findViewById(R.id.structure102).performClick();
        myApp.findViewById(R.id.btn_fill_struct).performClick();
        // the save button works once the dashboard is read and the structure's form shown
        waitFor(() -> myApp.getSupportFragmentManager().findFragmentByTag("StructureFragment") != null
                && myApp.findViewById(R.id.btn_save_form).hasOnClickListeners());
        // The click comes only after the wait, once StructureFragment is attached and the button
        // has a listener; an earlier click would do nothing.
        myApp.findViewById(R.id.btn_save_form).performClick();
        final JSONObject info = DemoServer.data().getJSONObject("biz").getJSONObject("info");
        // biz_structure takes the id from the clicked view's name, structure102.
        waitFor(() -> info.getString("biz_structure").equals("102"));
    }

    /**
     * Corrupts the structures in the server's data so the main page cannot read them.
     */
    @Test
    public void structuresThatCannotBeReadShowAnErrorAndHideTheLoader() throws Exception {
        final MyApp myApp = openApp();
        // The first structure's id is set to the word none before the page opens, so the
        // structures the page fetches cannot be read.
        DemoServer.data().getJSONObject("admin").getJSONArray("structures").getJSONObject(0).put("id", "none");
        myApp.openFragment("MainPageFragment", true, null);
        // The failed read shows up as the comunication_error toast.
        waitFor(() -> myApp.getString(R.string.comunication_error).equals(ShadowToast.getTextOfLatestToast()));
        // progressDialog is MyApp's loader, and it must be hidden once the read fails.
        assertFalse(myApp.progressDialog.isShowing());
    }

    /**
     * Checks that the Buttons structure (98) refuses to save without staff for its meeting box,
     * marks the missing boxes, and keeps the staff once they are picked.
     */
    @Test
    public void theButtonsStructureAsksForTheStaffOfItsMeetingBoxAndKeepsThem() throws Exception {
        final MyApp myApp = openApp();
        chooseStructure(myApp, "98");
        waitFor(() -> myApp.findViewById(R.id.buttonMainTitle) != null && ((TextView) myApp.findViewById(R.id.buttonMainTitle)).getText().length() > 0);
        // Book a table is the title the server's dashboard gives this structure's main button.
        assertEquals("Book a table", ((TextView) myApp.findViewById(R.id.buttonMainTitle)).getText().toString());

        myApp.findViewById(R.id.btn_save_form).performClick();
        // Saving before any staff is picked stops at the select_employee toast.
        assertEquals(myApp.getString(R.string.select_employee), ShadowToast.getTextOfLatestToast());
        // the filled titles' own boxes turn grey, not the whole form
        assertNull(myApp.getSupportFragmentManager().findFragmentByTag("StructureFragment").getView().getBackground());
        for (int title : new int[] {R.id.buttonMainTitle, R.id.buttonSuccessTitle}) {
            // Each title's parent must hold a GradientDrawable, whose colour state list is read;
            // the cast fails if the background is of any other kind.
            GradientDrawable box = (GradientDrawable) ((View) myApp.findViewById(title).getParent()).getBackground();
            assertEquals(0xFF9E9E9E, box.getColor().getDefaultColor());
        }

        // Picks an employee and his service so that the second save can pass.
        chooseMeetingStaff(myApp);
        myApp.findViewById(R.id.btn_save_form).performClick();

        // info and xl are taken from the server's data, so the waits see the save land in them.
        final JSONObject info = DemoServer.data().getJSONObject("biz").getJSONObject("info");
        final JSONObject xl = DemoServer.data().getJSONObject("admin").getJSONObject("dashboard").getJSONArray("engagements").getJSONObject(0);
        // The string comparison is exact: the items must hold emp_id 201 and then meet_type 601,
        // in that order and with string values, which are the ids sent for the picked employee and
        // service.
        waitFor(() -> xl.getJSONArray("items").toString().equals("[{\"paramName\":\"emp_id\",\"paramValue\":\"201\"},{\"paramName\":\"meet_type\",\"paramValue\":\"601\"}]"));
        // Once the items are in, the structure 98 is kept as the business's home.
        assertEquals("98", info.getString("biz_structure"));
    }

    /** Picks the first employee of the meeting box and then his first service. */
    private static void chooseMeetingStaff(MyApp myApp) throws Exception {
        // Picks position 1 in both spinners because position 0 is not an employee or service.
        final Spinner employees = (Spinner) myApp.findViewById(R.id.spinnerEmployee);
        final Spinner services = (Spinner) myApp.findViewById(R.id.spinnerService);
        // The services adapter is kept before the pick, so the wait below can tell when a new
        // adapter holding the employee's services has been set.
        final Object before = services.getAdapter();
        // The spinner is measured and laid out so that it has a size and a selected view before
        // its selection changes.
        employees.measure(0, 0);
        employees.layout(0, 0, 500, 100);
        // Robolectric's setSelection(int) fires the listener twice; this form fires it once, as a finger's pick does
        // (one request for his services)
        employees.setSelection(1, false);
        // An AdapterView reports a changed selection to its listener during layout, so a second
        // layout is what delivers the pick.
        employees.layout(0, 0, 500, 100);
        // his services have come
        waitFor(() -> services.getAdapter() != before);
        services.measure(0, 0);
        services.layout(0, 0, 500, 100);
        // setSelection followed by a layout delivers the service pick the same way; only one
        // listener call matters here, so the plain form of setSelection is enough.
        services.setSelection(1);
        services.layout(0, 0, 500, 100);
    }

    /**
     * Checks that the coupon box of structure 98 lists the server's coupons and shows the chosen
     * one. After saving, the form opened again must still show the box and its coupon.
     */
    @Test
    public void theButtonsStructuresCouponBoxOffersTheActiveCouponsAndShowsTheOneChosen() throws Exception {
        final MyApp myApp = openApp();
        chooseStructure(myApp, "98");
        waitFor(() -> myApp.findViewById(R.id.buttonMainTitle) != null && ((TextView) myApp.findViewById(R.id.buttonMainTitle)).getText().length() > 0);
        final Spinner boxes = (Spinner) myApp.findViewById(R.id.spinnerBox);
        boxes.measure(0, 0);
        boxes.layout(0, 0, 500, 100);
        // Box position 1 is the coupon promotion, as the selected view's text checked later
        // confirms.
        boxes.setSelection(1);
        boxes.layout(0, 0, 500, 100);
        // Idling delivers the selection the layout posted, so select_coupon is shown before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        View form = myApp.getSupportFragmentManager().findFragmentByTag("StructureFragment").getView();
        assertTrue(AdminAppTest.shownWithWord(form.findViewById(R.id.select_coupon)));
        form.findViewById(R.id.select_coupon).performClick();

        // The picker opens in a pop-up, and its list is the listBtnList inside popupData.
        waitFor(() -> myApp.findViewById(R.id.popupData) != null && myApp.findViewById(R.id.popupData).findViewById(R.id.listBtnList) != null);
        RecyclerView picker = (RecyclerView) myApp.findViewById(R.id.popupData).findViewById(R.id.listBtnList);
        picker.measure(0, 0);
        picker.layout(0, 0, 1000, 2000);
        JSONArray coupons = DemoServer.data().getJSONObject("biz").getJSONArray("coupons");
        // The picker must list as many coupons as the server's coupons array holds.
        assertEquals(coupons.length(), picker.getAdapter().getItemCount());
        // The picker is laid out above, so the view holder at position 1 exists.
        View second = picker.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(coupons.getJSONObject(1).getString("cuponHeader"), ((TextView) second.findViewById(R.id.couponText)).getText().toString());
        second.performClick();
        // Clicking the second coupon puts its header in the form's couponText, which must be
        // visible.
        assertEquals(coupons.getJSONObject(1).getString("cuponHeader"), ((TextView) form.findViewById(R.id.couponText)).getText().toString());
        assertTrue(form.findViewById(R.id.couponText).isShown());

        // saved, the form opens again on the coupon box with its coupon
        myApp.findViewById(R.id.btn_save_form).performClick();
        final JSONObject xl = DemoServer.data().getJSONObject("admin").getJSONObject("dashboard").getJSONArray("engagements").getJSONObject(0);
        // The server keeps a coupon entry on the first engagement once the save lands.
        waitFor(() -> xl.has("coupon"));
        // the form takes the server's answer before the main page replaces it
        waitFor(() -> AdminJobsTest.snackbar(myApp).equals(myApp.getString(R.string.forms_saved)));
        // Choosing structure 98 again rebuilds the form from the server's data, so the box and
        // coupon shown come from what was saved.
        chooseStructure(myApp, "98");
        waitFor(() -> myApp.findViewById(R.id.buttonMainTitle) != null && ((TextView) myApp.findViewById(R.id.buttonMainTitle)).getText().length() > 0);
        Spinner box = (Spinner) myApp.findViewById(R.id.spinnerBox);
        box.measure(0, 0);
        box.layout(0, 0, 500, 100);
        // The spinner's selected view shows the box's word in its coboValue text.
        assertEquals(myApp.getString(R.string.button_promote_coupon), ((TextView) box.getSelectedView().findViewById(R.id.coboValue)).getText().toString());
        assertTrue(myApp.findViewById(R.id.couponText).isShown());
        assertEquals(coupons.getJSONObject(1).getString("cuponHeader"), ((TextView) myApp.findViewById(R.id.couponText)).getText().toString());
    }

    /**
     * Opens the app's pages, renames the first one, and checks both the server's data and the
     * app's own copy.
     */
    @Test
    public void aPageOfTheAppIsRenamedInItsForm() throws Exception {
        final MyApp myApp = openApp();
        // The app's modules must be loaded before AppPagesFragment opens, or its list has no pages
        // to show.
        waitFor(() -> !myApp.appSettings.getModules().isEmpty());
        myApp.openFragment("AppPagesFragment", true, null);
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null);
        // Here listBtnList is a DragListView, and its inner RecyclerView holds the rows that can
        // be laid out and clicked.
        RecyclerView pages = ((com.woxthebox.draglistview.DragListView) myApp.findViewById(R.id.listBtnList)).getRecyclerView();
        pages.measure(0, 0);
        pages.layout(0, 0, 1000, 2000);
        pages.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> myApp.findViewById(R.id.mainScroll) != null && myApp.findViewById(R.id.mainScroll).findViewWithTag("mod_name") != null);
        EditText name = (EditText) myApp.findViewById(R.id.mainScroll).findViewWithTag("mod_name");
        // Menu is the first page's current name.
        assertEquals("Menu", name.getText().toString());

        name.setText("Our menu");
        myApp.findViewById(R.id.btn_save_form).performClick();
        final JSONObject module = DemoServer.data().getJSONObject("biz").getJSONArray("modules").getJSONObject(0);
        // The server keeps the new name as md_head of the first module.
        waitFor(() -> module.getString("md_head").equals("Our menu"));
        // the app's own copy of the page follows the server's answer
        waitFor(() -> myApp.appSettings.findModule("10").getModuleName().equals("Our menu"));
    }

    /**
     * The product screens hold a TabHost, so these tests swap in TabHostInFragmentShadow and its
     * Spec shadow for it.
     */
    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void aProductsDetailsAreEditedInItsForm() throws Exception {
        final MyApp myApp = openApp();
        myApp.openFragment("ProductsFragment", true, null);
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getAdapter() != null);
        // the toolbar's actions say what they do
        for (int action : new int[] {R.id.adminSearch, R.id.adminFilter, R.id.adminAdd}) {
            assertTrue(AdminAppTest.shownWithWord(myApp.findViewById(action)));
        }
        tapFirstRow(myApp);
        // The details tab is ready when the field tagged md_price exists inside tabHomeContent.
        waitFor(() -> myApp.findViewById(R.id.tabHomeContent) != null && myApp.findViewById(R.id.tabHomeContent).findViewWithTag("md_price") != null);
        // the options tab offers to add an attribute; the details tab has the save button
        android.widget.TabHost tabs = (android.widget.TabHost) myApp.findViewById(R.id.tabHost);
        // Tab 1 is the options tab, and idling lets its content show before the check; tab 0 then
        // brings back the details and their save button.
        tabs.setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdminAppTest.shownWithWord(myApp.findViewById(R.id.addNewInnerLayout)));
        tabs.setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AdminAppTest.shownWithWord(myApp.findViewById(R.id.btn_save_form)));
        EditText price = (EditText) myApp.findViewById(R.id.tabHomeContent).findViewWithTag("md_price");
        final JSONObject product = DemoServer.data().getJSONObject("biz").getJSONArray("products").getJSONObject(0);
        // The price field must start with the first product's stored price.
        assertEquals(product.getString("price"), price.getText().toString());

        price.setText("8.50");
        myApp.findViewById(R.id.btn_save_form).performClick();
        waitFor(() -> product.getString("price").equals("8.50"));
        // The name is checked unchanged, so the save changes the price alone.
        assertEquals("Coffee beans 250g", product.getString("name"));
    }

    /**
     * Returns the tab indicator at index 1 of the TabWidget, the options tab, which openAttribute
     * waits on and taps.
     */
    private static View optionsTab(MyApp myApp) {
        return ((android.widget.TabHost) myApp.findViewById(R.id.tabHost)).getTabWidget().getChildTabViewAt(1);
    }

    /** A finger on the cake, its options tab, then its attribute at this row (0 its size, 1 its colour), whose pop-up opens; the attributes' list. */
    private static RecyclerView openAttribute(MyApp myApp, int row) throws Exception {
        // the screen's size, as the start screen keeps it (the tabs take half its width each)
        AppUtils.initActivity(myApp);
        // The product list opens fresh on each call, so every attribute test starts from the same
        // screen.
        myApp.openFragment("ProductsFragment", true, null);
        // More than one row is needed because the cake is the second row, getChildAt(1).
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getChildCount() > 1);
        tapOnScreen(((RecyclerView) myApp.findViewById(R.id.listBtnList)).getChildAt(1));
        // A width above zero means the tab has been laid out, so a tap at its on-screen position
        // lands on it.
        waitFor(() -> myApp.findViewById(R.id.tabHost) != null && optionsTab(myApp).isShown() && optionsTab(myApp).getWidth() > 0);
        tapOnScreen(optionsTab(myApp));
        RecyclerView attributes = (RecyclerView) myApp.findViewById(R.id.listDates);
        // The product has two attributes, and the wait makes sure both rows exist before one is
        // tapped.
        waitFor(() -> attributes.getChildCount() == 2);
        // The returned list lets callers check the attribute rows once the pop-up is gone.
        tapOnScreen(attributes.getChildAt(row));
        return attributes;
    }

    /**
     * Adds a cyan option through the colour picker and checks its swatch, the attribute row, and
     * the colour the server keeps.
     */
    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void aColourOptionIsAddedToAProductsColourAttribute() throws Exception {
        final MyApp myApp = openApp();
        RecyclerView attributes = openAttribute(myApp, 1);
        ViewGroup options = (ViewGroup) myApp.findViewById(R.id.optionsList);
        // The colour attribute starts with three options, so the new one will be child 3.
        assertEquals(3, options.getChildCount());
        View red = options.getChildAt(0).findViewById(R.id.color);
        // A swatch counts as seen only if it is shown and has a size in both directions.
        assertTrue(red.isShown() && red.getWidth() > 0 && red.getHeight() > 0);
        // Its background must be a ColorDrawable whose colour equals the option's hex value as
        // parsed by Color.parseColor.
        assertEquals(Color.parseColor("#C62828"), ((ColorDrawable) red.getBackground()).getColor());

        // Add opens the picker; a finger in the middle of its hues picks cyan, and its check mark puts it on the new option
        tapOnScreen(myApp.findViewById(R.id.addNewAttribute));
        tapOnScreen(myApp.findViewById(R.id.colorPicker));
        tapOnScreen(myApp.findViewById(R.id.btnOkColor));
        // The new option follows the three from the server, at index 3.
        View added = options.getChildAt(3);
        View swatch = added.findViewById(R.id.color);
        assertTrue(swatch.isShown() && swatch.getWidth() > 0 && swatch.getHeight() > 0);
        assertEquals(Color.CYAN, ((ColorDrawable) swatch.getBackground()).getColor());
        ((EditText) added.findViewById(R.id.propertyName)).setText("Cyan");
        tapOnScreen(myApp.findViewById(R.id.btnOkPopUp));
        // the attribute's row lists the new option once the server has kept its colour
        waitFor(() -> ((TextView) attributes.getChildAt(1).findViewById(R.id.values)).getText().toString().equals("Red,Blue,Green,Cyan"));
        JSONObject colour = DemoServer.data().getJSONObject("biz").getJSONArray("attributes").getJSONObject(1);
        // Color.CYAN is 0xFF00FFFF, so the server keeps it as #00FFFF, without the alpha.
        assertEquals("#00FFFF", colour.getJSONArray("values").getJSONObject(3).getString("property_color"));
        // the saved pop-up has closed, back to the product's attributes
        assertTrue(!myApp.isPopupShown() && attributes.isShown());
    }

    /**
     * Adds an option to the size attribute, deletes it again, and saves, which must leave only the
     * two original sizes.
     */
    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void anOptionAddedAndDeletedAgainLeavesTheSizesOptions() throws Exception {
        final MyApp myApp = openApp();
        RecyclerView attributes = openAttribute(myApp, 0);
        ViewGroup options = (ViewGroup) myApp.findViewById(R.id.optionsList);
        tapOnScreen(myApp.findViewById(R.id.addNewAttribute));
        // Sizes start with two options, so after Add there are three, and the new one is at index
        // 2.
        assertEquals(3, options.getChildCount());
        // the pop-up scrolls down to the new row; once it stands still, its delete mark
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        tapOnScreen(options.getChildAt(2).findViewById(R.id.deleteProperty));
        // the new row went; the server's sizes stay in the pop-up
        assertEquals(2, options.getChildCount());
        assertEquals("Small", ((EditText) options.getChildAt(0).findViewById(R.id.propertyName)).getText().toString());
        assertEquals("Large", ((EditText) options.getChildAt(1).findViewById(R.id.propertyName)).getText().toString());

        tapOnScreen(myApp.findViewById(R.id.btnOkPopUp));
        // The pop-up closes first, and the attribute row then follows with the sizes.
        waitFor(() -> !myApp.isPopupShown());
        waitFor(() -> ((TextView) attributes.getChildAt(0).findViewById(R.id.values)).getText().toString().equals("Small,Large"));
        JSONArray sizes = DemoServer.data().getJSONObject("biz").getJSONArray("attributes").getJSONObject(0).getJSONArray("values");
        // The server still holds exactly the two sizes in their order, so deleting the unsaved row
        // sent nothing extra.
        assertEquals(2, sizes.length());
        assertEquals("Small", sizes.getJSONObject(0).getString("property_name"));
        assertEquals("Large", sizes.getJSONObject(1).getString("property_name"));
    }

    /**
     * Changes the attribute's name in the pop-up and then closes it with its X, which must save
     * nothing.
     */
    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void theAttributePopUpClosesByItsXWithoutSaving() throws Exception {
        final MyApp myApp = openApp();
        RecyclerView attributes = openAttribute(myApp, 1);
        ((EditText) myApp.popupView.findViewById(R.id.attributeName)).setText("Shade");
        // The X closes the pop-up and brings back the product's attributes at once.
        tapOnScreen(myApp.findViewById(R.id.btnClosePopUp));
        assertTrue(!myApp.isPopupShown() && attributes.isShown());
        // a save would be answered by now
        Thread.sleep(500);
        // Idling after the sleep delivers anything the app posted, so a save would already show in
        // the row.
        shadowOf(Looper.getMainLooper()).idle();
        // The row still reads Colour: with its trailing colon, and the server still has Colour.
        assertEquals("Colour:", ((TextView) attributes.getChildAt(1).findViewById(R.id.attributeName)).getText().toString());
        assertEquals("Colour", DemoServer.data().getJSONObject("biz").getJSONArray("attributes").getJSONObject(1).getString("name"));
    }

    /**
     * Adds a product through the toolbar's add item and checks that one save adds exactly one
     * product.
     */
    @Test
    @Config(shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
    public void oneTapOnSaveAddsOneProduct() throws Exception {
        final MyApp myApp = openApp();
        myApp.openFragment("ProductsFragment", true, null);
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getAdapter() != null);
        ((android.support.v7.view.menu.MenuItemImpl) myApp.addMenuItem).invoke();
        // The empty details form opens once its md_price field exists.
        waitFor(() -> myApp.findViewById(R.id.tabHomeContent) != null && myApp.findViewById(R.id.tabHomeContent).findViewWithTag("md_price") != null);
        View form = myApp.findViewById(R.id.tabHomeContent);
        ((EditText) form.findViewWithTag("md_head")).setText("Croissant");
        ((EditText) form.findViewWithTag("md_price")).setText("2.50");
        final JSONArray products = DemoServer.data().getJSONObject("biz").getJSONArray("products");
        // before is the count ahead of the save, so the new product is expected at index before.
        final int before = products.length();

        com.jaltaTix.BizAppTest.tapOnScreen(myApp.findViewById(R.id.btn_save_form));
        // The wait ends when saveText reads forms_update, which shows that the first save has come
        // back.
        waitFor(() -> ((TextView) myApp.findViewById(R.id.saveText)).getText().toString().equals(myApp.getString(R.string.forms_update)));
        // a second save would be answered by now
        Thread.sleep(500);
        assertEquals(before + 1, products.length());
        // The new product is the one appended last, with the typed name.
        assertEquals("Croissant", products.getJSONObject(before).getString("name"));
    }

    /**
     * Punches the first customer's loyalty card and checks the stamp count on the server and on
     * the screen.
     */
    @Test
    public void aCustomersLoyaltyCardIsPunchedByTheMerchant() throws Exception {
        final MyApp myApp = openApp();
        JSONObject biz = DemoServer.data().getJSONObject("biz");
        Bundle args = new Bundle();
        // CustomerApi.parseCustomer turns the first customer's JSON into the Serializable that the
        // fragment reads under customer_data.
        args.putSerializable("customer_data", com.biz.CustomerApi.parseCustomer(biz.getJSONArray("customers").getJSONObject(0)));
        myApp.openFragment("CustomerLoyaltyFragment", true, args);
        waitFor(() -> myApp.findViewById(R.id.listRewardCards) != null && ((RecyclerView) myApp.findViewById(R.id.listRewardCards)).getAdapter() != null);
        RecyclerView cards = (RecyclerView) myApp.findViewById(R.id.listRewardCards);
        cards.measure(0, 0);
        cards.layout(0, 0, 1000, 2000);
        // The click goes to cardLayout inside the card's row, and btnOkPopUp confirms the punch in
        // the pop-up that opens.
        cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardLayout).performClick();
        myApp.findViewById(R.id.btnOkPopUp).performClick();

        final JSONObject card = biz.getJSONArray("customer_cards").getJSONObject(0);
        // One punch takes the card's stored stamps to 4.
        waitFor(() -> card.getString("stamps").equals("4"));
        // the screen counts the stamp too
        waitFor(() -> {
            // The measure and layout run inside the wait, so each check binds the row again from
            // the adapter's current data.
            cards.measure(0, 0);
            cards.layout(0, 0, 1000, 2000);
            // startsWith 4/ accepts any card size after the slash.
            return ((TextView) cards.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cardStamps)).getText().toString().startsWith("4/");
        });
    }

    /**
     * Fills the first customer's card, then tries a wrong redeem code before the card's own code.
     */
    @Test
    public void aFullCardIsRedeemedWithItsCodeAndAWrongCodeIsRefused() throws Exception {
        final MyApp myApp = openApp();
        JSONObject biz = DemoServer.data().getJSONObject("biz");
        final JSONObject card = biz.getJSONArray("customer_cards").getJSONObject(0);
        // stamps is set to the program's stamp_number before the screen opens, so the card is full
        // and one reward is offered.
        card.put("stamps", biz.getJSONArray("loyalty").getJSONObject(0).getString("stamp_number"));
        Bundle args = new Bundle();
        args.putSerializable("customer_data", com.biz.CustomerApi.parseCustomer(biz.getJSONArray("customers").getJSONObject(0)));
        myApp.openFragment("CustomerActionsFragment", true, args);
        waitFor(() -> myApp.findViewById(R.id.rewardList) != null && ((ListView) myApp.findViewById(R.id.rewardList)).getCount() == 1);
        // Clicking the single reward brings up the code field and its button.
        shadowOf((ListView) myApp.findViewById(R.id.rewardList)).performItemClick(0);

        ((EditText) myApp.findViewById(R.id.redeemCode)).setText("WRONG");
        myApp.findViewById(R.id.btnRedeem).performClick();
        // The wait is on the request's action because a wrong code leaves no data change to wait
        // for; customer_card_redeemed must then still be 0.
        waitFor(() -> "redeemReward".equals(DemoServer.lastRequest("app_admin.php").get("action")));
        assertEquals("0", card.getString("customer_card_redeemed"));

        ((EditText) myApp.findViewById(R.id.redeemCode)).setText(card.getString("customer_card_code"));
        myApp.findViewById(R.id.btnRedeem).performClick();
        waitFor(() -> card.getString("customer_card_redeemed").equals("1"));
        // Redeeming with the right code sets redeemed to 1 and brings stamps back to 0.
        assertEquals("0", card.getString("stamps"));
    }

    /**
     * Adds a date to the first class and checks the stored start and end and the new list row. A
     * year-first date must then be refused.
     */
    @Test
    public void aClassGetsANewDateThatEndsAfterItsDuration() throws Exception {
        final MyApp myApp = openApp();
        myApp.openFragment("ClassesFragment", true, null);
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getAdapter() != null
                && ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getAdapter().getItemCount() > 0);
        tapFirstRow(myApp);
        waitFor(() -> myApp.findViewById(R.id.btnAddDate) != null);

        final JSONArray dates = DemoServer.data().getJSONObject("biz").getJSONArray("classes").getJSONObject(0).getJSONArray("dates");
        final int before = dates.length();
        // a date typed as the hint says is stored as that date and listed
        EditText date = (EditText) myApp.findViewById(R.id.newDate);
        // The hint tells the format the form expects, day/month/year.
        assertEquals("Date (dd/mm/yyyy)", date.getHint().toString());
        date.setText("24/01/2027");
        ((EditText) myApp.findViewById(R.id.newTime)).setText("10:00");
        myApp.findViewById(R.id.btnAddDate).performClick();
        // The wait needs both the new entry and its end_timestamp, so the whole record is in place
        // before it is read.
        waitFor(() -> dates.length() == before + 1 && dates.getJSONObject(before).has("end_timestamp"));
        // start_timestamp is the typed day at 10:00 counted as UTC epoch seconds, compared as a
        // string.
        assertEquals(String.valueOf(java.time.LocalDateTime.of(2027, 1, 24, 10, 0).toEpochSecond(java.time.ZoneOffset.UTC)), dates.getJSONObject(before).getString("start_timestamp"));
        // the class lasts an hour
        assertEquals("11:00", dates.getJSONObject(before).getString("end_time"));
        // dateList shows the class's dates, and its count must reach before plus one.
        final RecyclerView list = (RecyclerView) myApp.findViewById(R.id.dateList);
        waitFor(() -> list.getAdapter().getItemCount() == before + 1);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        // The new row sits at index before, after the dates the class already had.
        View added = list.findViewHolderForAdapterPosition(before).itemView;
        // The typed day splits into classDay and classMonthYear, the month given with two digits.
        assertEquals("24", ((TextView) added.findViewById(R.id.classDay)).getText().toString());
        assertEquals("01/2027", ((TextView) added.findViewById(R.id.classMonthYear)).getText().toString());

        // a date the server cannot read is refused
        date.setText("2027-01-31");
        // A year-first date gets the comunication_error snackbar, and the server's dates keep
        // their count.
        myApp.findViewById(R.id.btnAddDate).performClick();
        waitFor(() -> AdminJobsTest.snackbar(myApp).equals(myApp.getString(R.string.comunication_error)));
        assertEquals(before + 1, dates.length());
    }

    /**
     * Checks the Bubbles structure (99): its XL title sits above the large bubble, and a save is
     * refused until the medium bubble has a function and meeting staff are picked.
     */
    @Test
    public void theBubblesStructureShowsItsLargeBubbleAndNeedsItsMediumBubbleAndMeetingStaffBeforeItSaves() throws Exception {
        final MyApp myApp = openApp();
        chooseStructure(myApp, "99");
        // The wait needs the medium bubble's spinner and its adapter, both found through the
        // window's decor view.
        waitFor(() -> myApp.findViewById(R.id.mainScroll) != null && myApp.getWindow().getDecorView().findViewWithTag("button_spinner_M") != null
                && ((Spinner) myApp.getWindow().getDecorView().findViewWithTag("button_spinner_M")).getAdapter() != null);
        // the XL bubble's title, above the other bubbles
        EditText title = (EditText) myApp.findViewById(R.id.buttonMainTitle);
        assertEquals("Book a table", title.getText().toString());
        // drawnAt gives each view's drawn rectangle, and the title's bottom must be at or above
        // the large spinner's top.
        assertTrue(com.jaltaTix.BizAppTest.drawnAt(title).bottom <= com.jaltaTix.BizAppTest.drawnAt(myApp.getWindow().getDecorView().findViewWithTag("button_spinner_L")).top);
        // the medium bubble has no function yet
        myApp.findViewById(R.id.btn_save_form).performClick();
        // With no function on the medium bubble, the save stops at fill_required_fields.
        assertEquals(myApp.getString(R.string.fill_required_fields), ShadowToast.getTextOfLatestToast());

        // the form scrolls down to the medium bubble
        Spinner medium = (Spinner) myApp.getWindow().getDecorView().findViewWithTag("button_spinner_M");
        // requestRectangleOnScreen with immediate set to true asks the scrolling parents to bring
        // the whole spinner into view at once.
        medium.requestRectangleOnScreen(new android.graphics.Rect(0, 0, medium.getWidth(), medium.getHeight()), true);
        shadowOf(Looper.getMainLooper()).idle();
        // After the scroll, the spinner must have a height and its bottom must lie within the
        // window.
        assertTrue(medium.getHeight() > 0 && com.jaltaTix.BizAppTest.drawnAt(medium).bottom <= myApp.getWindow().getDecorView().getHeight());
        medium.setSelection(1);
        myApp.findViewById(R.id.btn_save_form).performClick();
        // With a function picked, the next refusal is select_employee, since no staff are chosen
        // yet.
        assertEquals(myApp.getString(R.string.select_employee), ShadowToast.getTextOfLatestToast());

        // chooseMeetingStaff also works on this form, as it looks the spinners up by id on the
        // activity.
        chooseMeetingStaff(myApp);
        tapOnScreen(title);
        title.setText("Book now");
        tapOnScreen(myApp.findViewById(R.id.btn_save_form));
        final JSONObject xl = DemoServer.data().getJSONObject("admin").getJSONObject("dashboard").getJSONArray("engagements").getJSONObject(0);
        // The XL title is kept as the link of the first engagement.
        waitFor(() -> xl.getString("link").equals("Book now"));
        // The save also makes structure 99 the business's home.
        assertEquals("99", DemoServer.data().getJSONObject("biz").getJSONObject("info").getString("biz_structure"));
    }
}
