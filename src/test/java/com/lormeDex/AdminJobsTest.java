/*
 * Tests the admin's jobs inside an app: naming it, employees, services, loyalty cards, classes and
 * dates, groups, plans, billing, video pages, orders, creating an app, and photo and file uploads.
 * Most tests log in through AdminAppTest's helpers, build MyApp from the intent the manage click
 * starts, and open a section. They act on its views, then use waitFor to poll the "admin" and
 * "biz" parts of DemoServer's data until the server has kept the change. The helpers here open
 * sections by name, lay out a RecyclerView to reach a row, run a row's long-press or menu action,
 * find a fragment's view by tag and read the snackbar.
 */
package com.lormeDex;

import static com.jaltaTix.BizAppTest.drawnAt;
import static com.jaltaTix.BizAppTest.tapOnScreen;
import static com.lormeDex.AdminAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.paptap.pt390037.R;
import com.woxthebox.draglistview.DragListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class AdminJobsTest {

    /**
     * The "admin" part of DemoServer's data (accounts, apps, plans), read before each test;
     * asserts read it after the app's requests to see what was kept.
     */
    private JSONObject admin;
    /**
     * The "biz" part of the data (employees, services, classes, items, orders and more), read the
     * same way.
     */
    private JSONObject biz;

    @Before
    public void startServer() throws Exception {
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), RuntimeEnvironment.getApplication());
        admin = DemoServer.data().getJSONObject("admin");
        biz = DemoServer.data().getJSONObject("biz");
    }

    /** Logs in as the demo owner and opens the app at that place of the apps list. */
    private MyApp openApp(int position) throws Exception {
        // The first account with its own password; position picks which of its apps is managed,
        // and the tests below find position 0 as app 3901 and 1 as app 3902.
        JSONObject account = admin.getJSONArray("accounts").getJSONObject(0);
        MyAppsList appList = AdminAppTest.manageApp(AdminAppTest.logIn(account, account.getString("password")), position);
        MyApp myApp = Robolectric.buildActivity(MyApp.class, shadowOf(appList).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return myApp;
    }

    /** Opens a section of the app's manage screen (its place in ManageFragment.SECTIONS). */
    private static void openSection(MyApp myApp, String section) {
        // The row clicked is the section name's index in ManageFragment.SECTIONS, so tests name a
        // section instead of counting rows.
        shadowOf((ListView) myApp.findViewById(R.id.manageList)).performItemClick(java.util.Arrays.asList(ManageFragment.SECTIONS).indexOf(section));
        // Idling lets the section's fragment be created before the caller looks up its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean listed(MyApp myApp, int listId) {
        ListView list = (ListView) myApp.findViewById(listId);
        // Gives false instead of throwing while the list, its adapter or its rows are not there
        // yet, so waitFor can poll it.
        return list != null && list.getAdapter() != null && list.getCount() > 0;
    }

    /** Whether the screen's list (listBtnList) shows rows. */
    private static boolean hasRows(View screen) {
        // A null screen, as screen() gives before its fragment exists, also yields false.
        RecyclerView rows = screen == null ? null : (RecyclerView) screen.findViewById(R.id.listBtnList);
        return rows != null && rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0;
    }

    private static View row(MyApp myApp, int listId, int position) {
        // Searches the whole window, so it finds whichever fragment's list currently holds that
        // id.
        return row(myApp.getWindow().getDecorView(), listId, position);
    }

    private static View row(View screen, int listId, int position) {
        RecyclerView rows = (RecyclerView) screen.findViewById(listId);
        rows.measure(0, 0);
        // Laying out at 1000 by 2000 px creates the view holders; a row beyond that height has no
        // holder and the next line throws.
        rows.layout(0, 0, 1000, 2000);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a list row and picks an action of the dialog it shows. */
    private static void rowAction(MyApp myApp, int listId, int position, int action) {
        ListView list = (ListView) myApp.findViewById(listId);
        // The listener is called directly, with a null view and the position as id, in place of a
        // real long press.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog must be a support AlertDialog built from a list; action is the index
        // of the item picked in it.
        ListView actions = ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        actions.performItemClick(null, action, action);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row's menu button, picks an action of the menu it shows and says yes to the question that follows. */
    private static void rowMenuAction(View row, int action) {
        row.findViewById(R.id.textViewOptions).performClick();
        // The options click shows a popup window; the list that FavoritesShortcutTest.firstList
        // finds in its content gets a click at index action.
        shadowOf(com.elroZo.FavoritesShortcutTest.firstList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView())).performItemClick(action);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog question = ShadowDialog.getLatestDialog();
        // Only a support AlertDialog that is still showing is confirmed, since getLatestDialog may
        // return one already closed; an action without a question goes on unconfirmed.
        if (question instanceof android.support.v7.app.AlertDialog && question.isShowing()) {
            ((android.support.v7.app.AlertDialog) question).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** The view of the screen shown under that name (the create-app screens stack up). */
    private static View screen(android.support.v4.app.FragmentActivity activity, String name) {
        android.support.v4.app.Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(name);
        // Null both when no fragment has that tag and when it has no view yet; hasRows accepts
        // that null.
        return fragment == null ? null : fragment.getView();
    }

    static String snackbar(MyApp myApp) {
        TextView text = (TextView) myApp.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        // An empty string means no snackbar is showing, so tests can compare with equals while
        // polling.
        return text == null ? "" : text.getText().toString();
    }

    @Test
    public void theAppsNameIsSaved() throws Exception {
        final MyApp myApp = openApp(0);
        openSection(myApp, "EditFragment");
        ((EditText) myApp.findViewById(R.id.appName)).setText("Demo Bistro");
        myApp.findViewById(R.id.btnSaveName).performClick();

        // App 3901, the first in the list, must take the new name on the server before the
        // forms_saved snackbar is checked.
        final JSONObject app = admin.getJSONObject("apps").getJSONObject("3901");
        waitFor(() -> app.getString("biz_name").equals("Demo Bistro"));
        waitFor(() -> snackbar(myApp).equals(myApp.getString(R.string.forms_saved)));
    }

    @Test
    public void anEmployeesDetailsAndWorkingHoursAreSaved() throws Exception {
        final MyApp myApp = openApp(0);
        openSection(myApp, "EmployeesFragment");
        waitFor(() -> listed(myApp, R.id.employeeList));
        // Long-press action 0 on the first employee opens the details form with its job field.
        rowAction(myApp, R.id.employeeList, 0, 0);
        ((EditText) myApp.findViewById(R.id.employeeJob)).setText("Head barista");
        myApp.findViewById(R.id.btnSaveEmployee).performClick();
        final JSONObject employee = biz.getJSONArray("employees").getJSONObject(0);
        waitFor(() -> employee.getString("be_job").equals("Head barista"));
        // The name was not edited, so it must still be "Maya" after only the job was saved.
        assertEquals("Maya", employee.getString("be_name"));

        // The list has to be there again before the second long press.
        waitFor(() -> listed(myApp, R.id.employeeList));
        // Action 1 opens the working hours; daysWrapper's first child is the first day's row.
        rowAction(myApp, R.id.employeeList, 0, 1);
        View monday = ((android.view.ViewGroup) myApp.findViewById(R.id.daysWrapper)).getChildAt(0);
        ((EditText) monday.findViewById(R.id.dayEnd)).setText("14:00");
        myApp.findViewById(R.id.btnSaveHours).performClick();
        waitFor(() -> employee.getJSONArray("work_hours").getJSONObject(0).getString("to").equals("14:00"));
        // Only the end of day 0 changed; its start "08:00" must stay.
        assertEquals("08:00", employee.getJSONArray("work_hours").getJSONObject(0).getString("from"));
    }

    @Test
    public void aServiceIsAddedWithTheAddButton() throws Exception {
        final MyApp myApp = openApp(0);
        openSection(myApp, "ServiceFragment");
        ((android.support.v7.view.menu.MenuItemImpl) myApp.addMenuItem).invoke();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) myApp.findViewById(R.id.serviceName)).setText("Latte art class");
        ((EditText) myApp.findViewById(R.id.serviceDuration)).setText("45");
        myApp.findViewById(R.id.btnSaveService).performClick();

        final JSONArray services = biz.getJSONArray("services");
        // The new service is expected at index before, after those already kept.
        final int before = services.length();
        waitFor(() -> services.length() == before + 1);
        assertEquals("Latte art class", services.getJSONObject(before).getString("bmt_name"));
        assertEquals("45", services.getJSONObject(before).getString("bmt_duration"));
    }

    @Test
    public void aLoyaltyCardsStampsAndRewardsAreSaved() throws Exception {
        final MyApp myApp = openApp(0);
        openSection(myApp, "RewardsFragment");
        waitFor(() -> listed(myApp, R.id.rewardList));
        // The first card's row opens one form holding both the stamp and the reward fields, each
        // saved by its own button.
        shadowOf((ListView) myApp.findViewById(R.id.rewardList)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) myApp.findViewById(R.id.stampNumber)).setText("8");
        myApp.findViewById(R.id.btnSaveStamps).performClick();
        final JSONObject card = biz.getJSONArray("loyalty").getJSONObject(0);
        waitFor(() -> card.getString("stamp_number").equals("8"));

        ((EditText) myApp.findViewById(R.id.rewardNumber)).setText("2");
        myApp.findViewById(R.id.btnSaveRewards).performClick();
        waitFor(() -> card.getString("reward_number").equals("2"));
        // no number is refused
        ((EditText) myApp.findViewById(R.id.rewardNumber)).setText("");
        // An empty reward number must bring the comunication_error snackbar and leave the server's
        // "2" as it was.
        myApp.findViewById(R.id.btnSaveRewards).performClick();
        waitFor(() -> snackbar(myApp).equals(myApp.getString(R.string.comunication_error)));
        assertEquals("2", card.getString("reward_number"));
    }

    /** Opens the first class of the app's classes, once its dates show. */
    private MyApp openClass() throws Exception {
        final MyApp myApp = openApp(0);
        openSection(myApp, "ClassesFragment");
        waitFor(() -> hasRows(myApp.getWindow().getDecorView()));
        // Clicking the first class opens its dates; the wait ends once the date list has an
        // adapter, even an empty one.
        row(myApp, R.id.listBtnList, 0).performClick();
        waitFor(() -> myApp.findViewById(R.id.dateList) != null && ((RecyclerView) myApp.findViewById(R.id.dateList)).getAdapter() != null);
        return myApp;
    }

    @Test
    public void aClassDatesParticipantsShowAsTakingPartAndOneIsTakenOff() throws Exception {
        final MyApp myApp = openClass();
        // the date's participants button says so, and a finger on its word opens them
        RecyclerView dates = (RecyclerView) myApp.findViewById(R.id.dateList);
        // The date list's rows exist only after layout, hence the wait for children.
        waitFor(() -> dates.getChildCount() > 0);
        TextView word = (TextView) dates.getChildAt(0).findViewById(R.id.manageCustomersWord);
        assertEquals(myApp.getString(R.string.manage_participants), word.getText().toString());
        assertTrue(AdminAppTest.shownWithWord(word));
        // The word is pressed through BizAppTest.tapOnScreen instead of performClick.
        tapOnScreen(word);
        waitFor(() -> hasRows(screen(myApp, "CustomersDateFragment")));
        View participants = screen(myApp, "CustomersDateFragment");
        // The first date holds exactly one participant, whose isActive switch starts checked.
        assertEquals(1, ((RecyclerView) participants.findViewById(R.id.listBtnList)).getAdapter().getItemCount());
        CompoundButton first = (CompoundButton) row(participants, R.id.listBtnList, 0).findViewById(R.id.isActive);
        assertTrue(first.isChecked());

        // Unchecking it and saving asks a question; its positive button sends the change.
        first.performClick();
        assertTrue(AdminAppTest.shownWithWord(participants.findViewById(R.id.btn_save_form)));
        participants.findViewById(R.id.btn_save_form).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        final JSONObject date = biz.getJSONArray("classes").getJSONObject(0).getJSONArray("dates").getJSONObject(0);
        waitFor(() -> date.getJSONArray("customers").length() == 0);
        // The server must drop the customer and count the date's taken slots back down to 0.
        assertEquals(0, date.getInt("taken_slots"));
    }

    /** Where the view lies in the window. */
    /** The date cells of a class row. */
    private static ViewGroup dateCells(View classRow) {
        // gridviewDates wraps a single child whose children are the date cells.
        return (ViewGroup) ((ViewGroup) classRow.findViewById(R.id.gridviewDates)).getChildAt(0);
    }

    @Test
    public void aClassIsHiddenAndDeletedFromItsRowsMenu() throws Exception {
        final MyApp myApp = openApp(0);
        openSection(myApp, "ClassesFragment");
        // The wait also needs the date grid laid out with a height, because the checks below read
        // drawn positions.
        waitFor(() -> hasRows(myApp.getWindow().getDecorView()) && myApp.findViewById(R.id.listBtnList).findViewById(R.id.gridviewDates).getHeight() > 0);
        // the row's menu button sits on its top line, beside the name, on the first screen
        View classRow = ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getChildAt(0);
        Rect menu = drawnAt(classRow.findViewById(R.id.textViewOptions)), name = drawnAt(classRow.findViewById(R.id.className));
        // menu.top < name.bottom together with name.top < menu.bottom means the two share some
        // vertical space, so they sit on one line.
        assertTrue(menu.top >= 0 && menu.bottom <= myApp.getWindow().getDecorView().getHeight() && menu.top < name.bottom && name.top < menu.bottom);
        // each date cell holds its day, month/year and participants, whole, apart from every other text
        ViewGroup cells = dateCells(classRow);
        // The first class has two dates, so two cells and eight texts to check.
        assertEquals(2, cells.getChildCount());
        List<Rect> texts = new ArrayList<>();
        for (int i = 0; i < cells.getChildCount(); i++) {
            for (int id : new int[] {R.id.day, R.id.month, R.id.conectedCustomers, R.id.outof}) {
                TextView text = (TextView) cells.getChildAt(i).findViewById(id);
                Rect at = drawnAt(text);
                // A text is whole when its view is at least as wide as its measured text; a 40 px
                // view holding text measured at 52 px fails.
                assertTrue(text.getText().length() > 0 && text.getWidth() >= text.getPaint().measureText(text.getText().toString()));
                assertTrue(drawnAt(cells.getChildAt(i)).contains(at));
                // Each new rectangle is compared with every text kept so far, across both cells,
                // before it is added.
                for (Rect other : texts) assertFalse(Rect.intersects(at, other));
                texts.add(at);
            }
        }
        // Looked up once here and checked again after the screens change below.
        TextView empty = (TextView) myApp.findViewById(R.id.noSearchResult);
        assertFalse(empty.isShown());
        assertFalse(row(myApp, R.id.listBtnList, 0).findViewById(R.id.invisibleIcon).isShown());

        // hidden, the class shows its invisible mark
        rowMenuAction(row(myApp, R.id.listBtnList, 0), 0);
        // The row is fetched again on every poll, since the list may rebuild it after the change.
        waitFor(() -> row(myApp, R.id.listBtnList, 0).findViewById(R.id.invisibleIcon).isShown());
        // Menu action 0 must have set "class_visible" to "0" on the server.
        assertEquals("0", biz.getJSONArray("classes").getJSONObject(0).getString("class_visible"));

        // Menu action 1 deletes the class once rowMenuAction confirms the question.
        rowMenuAction(row(myApp, R.id.listBtnList, 0), 1);
        waitFor(() -> snackbar(myApp).equals(myApp.getString(R.string.class_deleted)));
        assertEquals(0, ((RecyclerView) myApp.findViewById(R.id.listBtnList)).getChildCount());
        assertEquals(0, biz.getJSONArray("classes").length());
        // the emptied list says so; the screen before it and a list with rows do not
        assertTrue(empty.isShown());
        assertEquals(myApp.getString(R.string.noclassesyet), empty.getText().toString());
        // Going back hides the empty text, and opening coupons, whose list has rows, must not show
        // it either.
        myApp.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(empty.isShown());
        openSection(myApp, "CouponsFragment");
        waitFor(() -> hasRows(myApp.getWindow().getDecorView()));
        assertFalse(empty.isShown());
    }

    @Test
    public void aClassDateIsDeletedFromItsRowsMenu() throws Exception {
        final MyApp myApp = openClass();
        final JSONArray dates = biz.getJSONArray("classes").getJSONObject(0).getJSONArray("dates");
        // The second date's day text is kept to match against the only row left after the first
        // date goes.
        String second = ((TextView) row(myApp, R.id.dateList, 1).findViewById(R.id.classDay)).getText().toString();

        // Menu action 2 on a date row deletes that date.
        rowMenuAction(row(myApp, R.id.dateList, 0), 2);
        waitFor(() -> ((RecyclerView) myApp.findViewById(R.id.dateList)).getAdapter().getItemCount() == 1);
        assertEquals(second, ((TextView) row(myApp, R.id.dateList, 0).findViewById(R.id.classDay)).getText().toString());
        assertEquals(1, dates.length());
        // back on the classes list, the class shows only the date left
        myApp.onBackPressed();
        // Back on the classes list, the class row must show a single date cell, the one that was
        // second.
        waitFor(() -> hasRows(myApp.getWindow().getDecorView()) && dateCells(row(myApp, R.id.listBtnList, 0)).getChildCount() == 1);
        assertEquals(second, ((TextView) dateCells(row(myApp, R.id.listBtnList, 0)).getChildAt(0).findViewById(R.id.day)).getText().toString());
    }

    @Test
    public void aGroupsCustomersShowWithTheAccountAndTheMembersScreenFindsThem() throws Exception {
        final MyApp myApp = openApp(0);
        openSection(myApp, "GroupsFragment");
        waitFor(() -> listed(myApp, R.id.groupList));
        final Bundle args = new Bundle();
        args.putString("title", "Regulars");
        // GroupsFragment.groups holds the loaded groups; the first is passed as group_data with
        // the title "Regulars", opening the members screen directly.
        args.putSerializable("group_data", ((GroupsFragment) myApp.getSupportFragmentManager().findFragmentByTag("GroupsFragment")).groups.get(0));
        myApp.openFragment("CustomersGroupFragment", true, args);
        waitFor(() -> hasRows(screen(myApp, "CustomersGroupFragment")));
        assertTrue(AdminAppTest.shownWithWord(screen(myApp, "CustomersGroupFragment").findViewById(R.id.btn_save_form)));
        // The members request must carry the app's "biz_ac_id" as "bizid"; toString lets a number
        // in the data match the request's string.
        assertEquals(admin.getJSONObject("apps").getJSONObject("3901").get("biz_ac_id").toString(), DemoServer.lastRequest("app_admin.php").get("bizid"));
    }

    @Test
    public void anAppWhoseTrialEndedOpensOnItsEndAndAPlanChangeIsAnsweredUnpaid() throws Exception {
        // Position 1 opens the second app, whose trial has ended, so MyApp starts on
        // EndTrialFragment.
        final MyApp myApp = openApp(1);
        assertTrue(myApp.getSupportFragmentManager().findFragmentByTag("EndTrialFragment") instanceof EndTrialFragment);

        myApp.findViewById(R.id.btnChoosePlan).performClick();
        waitFor(() -> listed(myApp, R.id.planList));
        ListView plans = (ListView) myApp.findViewById(R.id.planList);
        // The plan list shows one row per plan in the server's data.
        assertEquals(admin.getJSONArray("plans").length(), plans.getCount());
        shadowOf(plans).performItemClick(1);

        waitFor(() -> snackbar(myApp).equals(myApp.getString(R.string.admin_plan_not_paid)));
        assertEquals("changePlan", DemoServer.lastRequest("app_admin.php").get("action"));
        // optString gives "" when no plan is set, so app 3902 must still have none after the
        // unpaid answer.
        assertEquals("", admin.getJSONObject("apps").getJSONObject("3902").optString("plan"));
    }

    @Test
    public void theBillingShowsTheAppsPlanAndItsBills() throws Exception {
        final MyApp myApp = openApp(0);
        // Settings opens first, so billing is pushed on top of it.
        openSection(myApp, "SettingsFragment");
        myApp.openFragment("BillingFragment", true);
        final JSONObject app = admin.getJSONObject("apps").getJSONObject("3901");
        waitFor(() -> myApp.findViewById(R.id.planName) != null && ((TextView) myApp.findViewById(R.id.planName)).getText().toString().equals(app.getString("plan")));
        // The history gets one child per bill of the app.
        assertEquals(app.getJSONArray("billing").length(), ((android.view.ViewGroup) myApp.findViewById(R.id.historyWrapper)).getChildCount());
    }

    /** Opens the admin video page of that module; returns its form's link field once the form shows. */
    private static EditText openVideoPage(MyApp myApp, int modId) throws Exception {
        Bundle args = new Bundle();
        args.putInt("mod_id", modId);
        args.putInt("level", 1);
        args.putString("mod_name", "Videos");
        myApp.openFragment("YouTubeFragment", true, args);
        // The wait ends when the form has built a field tagged "md_info", which holds the video's
        // link.
        waitFor(() -> myApp.findViewById(R.id.mainScroll) != null && myApp.findViewById(R.id.mainScroll).findViewWithTag("md_info") != null);
        return (EditText) myApp.findViewById(R.id.mainScroll).findViewWithTag("md_info");
    }

    @Test
    public void theVideoPageShowsItsVideosLinkAndSavesAChangedOne() throws Exception {
        final MyApp myApp = openApp(0);
        EditText link = openVideoPage(myApp, 11);
        // BizModulesTest.row returns item "1700" of the server's "items", the element that module
        // 11's page shows.
        final JSONObject video = com.jaltaTix.BizModulesTest.row("items", "1700");
        assertEquals(video.getString("md_info"), link.getText().toString());
        link.setText("https://www.youtube.com/watch?v=DemoCafe702");
        myApp.findViewById(R.id.btn_save_form).performClick();
        waitFor(() -> video.getString("md_info").equals("https://www.youtube.com/watch?v=DemoCafe702"));
        // The saved element keeps its type "Video".
        assertEquals("Video", video.getString("md_type"));
    }

    @Test
    public void aVideoPageWithoutElementsStartsANewVideoThatIsSavedWithItsLink() throws Exception {
        final MyApp myApp = openApp(0);
        final JSONArray items = biz.getJSONArray("items");
        final int before = items.length();
        // Module 45 has no element, so the form starts empty and saving appends a new item at
        // index before.
        openVideoPage(myApp, 45).setText("https://youtu.be/DemoCafe703");
        myApp.findViewById(R.id.btn_save_form).performClick();
        waitFor(() -> items.length() == before + 1);
        assertEquals("https://youtu.be/DemoCafe703", items.getJSONObject(before).getString("md_info"));
        assertEquals("Video", items.getJSONObject(before).getString("md_type"));
    }

    @Test
    public void anOrdersStatusAndPaymentAreChangedFromTheirPopups() throws Exception {
        final MyApp myApp = openApp(0);
        openSection(myApp, "ShopOrdersFragment");
        waitFor(() -> hasRows(myApp.getWindow().getDecorView()));
        final JSONObject order = biz.getJSONArray("orders").getJSONObject(0);

        row(myApp, R.id.listBtnList, 0).findViewById(R.id.btnEditStatus).performClick();
        // The status popup is built inside popupData with one radio per order status.
        RadioGroup statuses = (RadioGroup) myApp.findViewById(R.id.popupData).findViewById(R.id.radioGroupBox);
        assertEquals(biz.getJSONArray("order_statuses").length(), statuses.getChildCount());
        // Checking the third radio (index 2) must give status "3", named "Shipped".
        statuses.check(statuses.getChildAt(2).getId());
        myApp.findViewById(R.id.btnOkPopUp).performClick();
        waitFor(() -> order.getString("status_id").equals("3"));
        assertEquals("Shipped", order.getString("status_name"));

        // The status popup must close before the payment one opens, since both fill popupData.
        waitFor(() -> !myApp.isPopupShown());
        row(myApp, R.id.listBtnList, 0).findViewById(R.id.btnEditPayment).performClick();
        RadioGroup payments = (RadioGroup) myApp.findViewById(R.id.popupData).findViewById(R.id.radioGroupBox);
        // Index 1 of the payment radios must set "ord_paymentStatus" to "1" and make the row show
        // menu_label_404.
        payments.check(payments.getChildAt(1).getId());
        myApp.findViewById(R.id.btnOkPopUp).performClick();
        // the row shows the order paid
        waitFor(() -> ((TextView) row(myApp, R.id.listBtnList, 0).findViewById(R.id.orderPaymentStatus)).getText().toString().equals(myApp.getString(R.string.menu_label_404)));
        assertEquals("1", order.getString("ord_paymentStatus"));
    }

    @Test
    public void anAppIsCreatedFromItsCategoryStep() throws Exception {
        // Clearing the kept password stops the login screen from logging in by itself, as
        // AdminAppTest shows it does with a kept login, so the create button is reached.
        AppUtils.saveSetting("AdminPassword", "", RuntimeEnvironment.getApplication());
        final AdminPreview preview = Robolectric.buildActivity(AdminPreview.class).setup().get();
        waitFor(() -> preview.findViewById(R.id.createAppButton) != null);
        preview.findViewById(R.id.createAppButton).performClick();
        // idleFor moves the main looper's clock a second, letting the step's transition finish
        // before its views are used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) screen(preview, "RegisterNameFragment").findViewById(R.id.appName)).setText("Corner Bakery");
        screen(preview, "RegisterNameFragment").findViewById(R.id.btnNext).performClick();
        // the category list shows after its heading fades in
        waitFor(() -> {
            // Each poll moves the clock 500 ms, so the heading's fade can end and the category
            // list fill.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return screen(preview, "CategoryFragment") != null && ((android.view.ViewGroup) screen(preview, "CategoryFragment").findViewById(R.id.containerView)).getChildCount() > 0;
        });
        View categoryStep = screen(preview, "CategoryFragment");
        // the step covers the name step under it, and its Next says so
        assertTrue(categoryStep.isClickable() && ((android.graphics.drawable.ColorDrawable) categoryStep.getBackground()).getAlpha() == 255);
        assertTrue(AdminAppTest.shownWithWord(categoryStep.findViewById(R.id.btn_save_form)));
        android.view.ViewGroup categories = (android.view.ViewGroup) categoryStep.findViewById(R.id.containerView);
        // The second category is "Bakeries"; choosing it must give the new app category "12".
        assertEquals("Bakeries", ((TextView) categories.getChildAt(1).findViewById(R.id.categoryNameText)).getText().toString());
        categories.getChildAt(1).performClick();
        categoryStep.findViewById(R.id.btn_save_form).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The email choice of the selector step opens RegisterFragment.
        screen(preview, "SelectorFragment").findViewById(R.id.btnWithEmail).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View form = screen(preview, "RegisterFragment");
        ((EditText) form.findViewById(R.id.firstName)).setText("Rina");
        ((EditText) form.findViewById(R.id.email)).setText("rina@bakery.local");
        ((EditText) form.findViewById(R.id.password)).setText("bake1234");
        form.findViewById(R.id.btnNext).performClick();

        final JSONArray accounts = admin.getJSONArray("accounts");
        // The new owner becomes the second account with exactly one app, whose entry in "apps" is
        // then read.
        waitFor(() -> accounts.length() == 2 && accounts.getJSONObject(1).getJSONArray("apps").length() == 1);
        JSONObject app = admin.getJSONObject("apps").getJSONObject(accounts.getJSONObject(1).getJSONArray("apps").getString(0));
        assertEquals("Corner Bakery", app.getString("biz_name"));
        assertEquals("12", app.getString("category"));
    }

    @Test
    public void aPhotoAddedInTheGalleryIsUploadedSavedInTheGalleryAndShown() throws Exception {
        final MyApp myApp = openApp(0);
        // Uploads go to "bucketUrl", set here to DemoServer's address.
        AppUtils.saveSetting("bucketUrl", DemoServer.url(), RuntimeEnvironment.getApplication());
        // the device's part: the admin let the app at the pictures, and a picture app answers the pick with a PNG
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ComponentName pictureApp = new ComponentName("com.android.documentsui", "com.android.documentsui.DocumentsActivity");
        IntentFilter picks = new IntentFilter(Intent.ACTION_GET_CONTENT);
        picks.addCategory(Intent.CATEGORY_OPENABLE);
        picks.addDataType("image/*");
        shadowOf(myApp.getPackageManager()).addActivityIfNotPresent(pictureApp);
        // A picture app registered for GET_CONTENT of openable images lets the gallery's pick
        // intent resolve to an activity.
        shadowOf(myApp.getPackageManager()).addIntentFilterForActivity(pictureApp, picks);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 32 by 24 px bitmap compressed to PNG is the picture the pick hands back.
        Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A8");
        // The provider answers only getType, with image/png; the picture's bytes come from the
        // stream supplier registered below.
        ShadowContentResolver.registerProviderInternal(picked.getAuthority(), new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public String getType(Uri uri) { return "image/png"; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
        });
        shadowOf(myApp.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));

        // The admin opens the gallery module's photos.
        Bundle args = new Bundle();
        args.putInt("mod_id", 19);
        args.putInt("parent", 0);
        args.putInt("level", 1);
        args.putString("mod_name", "Gallery");
        myApp.openFragment("GalleryFragment", true, args);
        // Module 19 at level 1 with parent 0 is the gallery; its three photos must load before the
        // add.
        waitFor(() -> myApp.findViewById(R.id.listBtnList) != null && ((DragListView) myApp.findViewById(R.id.listBtnList)).getRecyclerView().getChildCount() == 3);
        RecyclerView grid = ((DragListView) myApp.findViewById(R.id.listBtnList)).getRecyclerView();
        final JSONArray items = biz.getJSONArray("items");
        final int before = items.length();

        // A finger on Add asks for pictures; the picture app hands one back.
        tapOnScreen(myApp.findViewById(R.id.adminAdd));
        ShadowActivity.IntentForResult pick = shadowOf(myApp).getNextStartedActivityForResult();
        // Answering the started pick with RESULT_OK and the picked Uri hands the picture back the
        // way a picker app would.
        shadowOf(myApp).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // uploaded to the stand-in, and saved as a new photo of the gallery at that address
        waitFor(() -> items.length() == before + 1);
        JSONObject photo = items.getJSONObject(before);
        // The new item must belong to module 19 under parent 0; its "md_icon" names the file read
        // back below.
        assertEquals("19", photo.getString("md_mod_id"));
        assertEquals("0", photo.getString("md_parent"));
        // The gallery, reloaded, shows one more photo, drawn with a size: the file that the stand-in holds (Robolectric's
        // MediaStore reads any picked picture as a blank 100 px one; the demo's own photos are 16 px).
        byte[] file = DemoServer.uploaded(photo.getString("md_icon"));
        // Decoding what DemoServer received gives the bitmap the grid must draw.
        Bitmap uploaded = BitmapFactory.decodeByteArray(file, 0, file.length);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Polling goes on until the reloaded grid has a fourth child; sameAs compares size,
            // config and pixels.
            if (grid.getChildCount() != 4) return false;
            ImageView added = (ImageView) grid.getChildAt(3).findViewById(R.id.dragImage);
            return added.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) added.getDrawable()).getBitmap().sameAs(uploaded)
                    && added.isShown() && added.getWidth() > 0 && added.getHeight() > 0;
        });
    }

    @Test
    public void anUploadsProgressReachesItsListenerOnTheMainThread() throws Exception {
        AppUtils.saveSetting("bucketUrl", DemoServer.url(), RuntimeEnvironment.getApplication());
        java.io.File file = java.io.File.createTempFile("upload", ".txt");
        // A temp file of 1050 zero bytes is the upload.
        java.nio.file.Files.write(file.toPath(), new byte[1050]);
        final List<Boolean> stepsOnMain = new ArrayList<>();
        // One-element arrays and the list let the listener lambda change captured state.
        final boolean[] done = {false};
        new devTools.FileUploader((event, response) -> {
            // Events numbered 56 are recorded with whether they arrived on the main looper; any
            // other event ends the wait.
            if (event == 56) stepsOnMain.add(Looper.myLooper() == Looper.getMainLooper());
            else done[0] = true;
        }).upload("paptap", "3901/progress.txt", devTools.FileUploader.ContentType.txt, Uri.fromFile(file));
        // Polls until the listener has seen an event other than 56; the test then expects ten
        // steps for 1050 bytes, so the last partial 50 bytes add none.
        waitFor(() -> done[0]);
        // one step for each 100 bytes, each handed over on the main thread, where a listener may draw it
        assertEquals(java.util.Collections.nCopies(10, true), stepsOnMain);
    }
}
