/*
 * Drives the admin screens end to end under Robolectric against DemoServer. Each test saves the
 * server's address as "paptapUrl", logs in through AdminPreview, and follows the started intents
 * into MyAppsList and MyApp. It then checks both the views and the JSON from DemoServer.data(),
 * which it polls to see what the server kept. The app's requests are answered on background
 * threads, so waits on them go through waitFor, which idles the main looper and polls a condition.
 * AdminJobsTest also calls the static helpers logIn, appsList, manageApp, waitFor and
 * shownWithWord, so changing them affects both classes.
 */
package com.lormeDex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.model.AppSettings;
import com.biz.CustomerApi;
import com.paptap.pt390037.R;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class AdminAppTest {

    /**
     * The first admin account of DemoServer's data, read again before each test; some tests change
     * it (password, apps) before logging in, and logIn reads its "username" from it.
     */
    private JSONObject account;

    @Before
    public void startServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The address that start() returns is saved before any activity is built, so the screens
        // built afterwards send their requests to it.
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), app);
        account = DemoServer.data().getJSONObject("admin").getJSONArray("accounts").getJSONObject(0);
    }

    /** Runs the main looper until the condition holds; the requests answer on background threads. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // 600 rounds with a 50 ms sleep each give about 30 seconds, plus idling time, before the
        // wait gives up.
        for (int i = 0; i < 600; i++) {
            // Idling first runs main-thread work posted by background answers, so the condition
            // sees its effect; the condition is checked before sleeping, so one already true costs
            // no delay.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /**
     * Reads the account field, so a test that changed the account beforehand logs in with those
     * changes.
     */
    private AdminPreview logIn(String password) throws Exception {
        return logIn(account, password);
    }

    /** Logs in on the admin's login screen with the account's user name and that password. */
    static AdminPreview logIn(JSONObject account, String password) throws Exception {
        final AdminPreview preview = Robolectric.buildActivity(AdminPreview.class).setup().get();
        // findViewById returns null until the button exists, so the click waits for it.
        waitFor(() -> preview.findViewById(R.id.loginButton) != null);
        // This click has to come before the email and password fields are looked up and filled on
        // the next lines.
        preview.findViewById(R.id.loginButton).performClick();
        ((EditText) preview.findViewById(R.id.emailText)).setText(account.getString("username"));
        ((EditText) preview.findViewById(R.id.passwordText)).setText(password);
        // Returns right after the click; the login's answer comes later, so callers wait on its
        // effects, such as a started activity or a closed progress dialog.
        preview.findViewById(R.id.loginAppButton).performClick();
        return preview;
    }

    /** After the login, the apps list that it opens. */
    static MyAppsList appsList(final AdminPreview preview) throws Exception {
        // A one-element array lets the lambda store the intent it polls, since a lambda may only
        // capture effectively final locals.
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so it is stored at the moment it is first
        // non-null.
        waitFor(() -> (started[0] = shadowOf(preview).getNextStartedActivity()) != null);
        // Robolectric does not launch the intent by itself; building MyAppsList from it gives the
        // screen the extras the login put there.
        MyAppsList appList = Robolectric.buildActivity(MyAppsList.class, started[0]).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return appList;
    }

    /** After the login, the apps list that it opens, with "manage" tapped on the app at that place. */
    static MyAppsList manageApp(final AdminPreview preview, int position) throws Exception {
        MyAppsList appList = appsList(preview);
        RecyclerView apps = (RecyclerView) appList.findViewById(R.id.appsList);
        // Measuring and laying out at 1000 by 2000 px creates the view holders; without it
        // findViewHolderForAdapterPosition returns null and the click below throws.
        apps.measure(0, 0);
        apps.layout(0, 0, 1000, 2000);
        // This click starts MyApp; callers take that intent from
        // shadowOf(appList).getNextStartedActivity().
        apps.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.manageWrapper).performClick();
        return appList;
    }

    /** Whether the view is on screen with a size and shows a word (its own or a text inside it). */
    static boolean shownWithWord(View view) {
        // For example a TextView with text but a width of 0, or inside a hidden parent, returns
        // false.
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0 && hasWord(view);
    }

    private static boolean hasWord(View view) {
        // A TextView answers by its text length alone; an empty text is false.
        if (view instanceof TextView) {
            return ((TextView) view).getText().length() > 0;
        }
        // Depth-first over children; the instanceof test in the loop condition ends at once for a
        // view that is neither a TextView nor a ViewGroup, so a lone ImageView returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasWord(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Path taken: login, manage on the first app, then the first row of the manage, module and
     * element lists, a new heading saved; the server's first item must take it and the screen must
     * end with resultAppUpdated.
     */
    @Test
    public void theAdminLogsInOpensAnAppAndEditsAnElementThatTheServerKeeps() throws Exception {
        MyAppsList appList = manageApp(logIn(account.getString("password")), 0);
        View cell = ((RecyclerView) appList.findViewById(R.id.appsList)).findViewHolderForAdapterPosition(0).itemView;
        assertTrue(shownWithWord(cell.findViewById(R.id.manageWrapper)));

        final MyApp myApp = Robolectric.buildActivity(MyApp.class, shadowOf(appList).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each list click loads the next list, so each is followed by a wait until that list
        // exists and has rows.
        shadowOf((ListView) myApp.findViewById(R.id.manageList)).performItemClick(0);
        waitFor(() -> myApp.findViewById(R.id.moduleList) != null && ((ListView) myApp.findViewById(R.id.moduleList)).getCount() > 0);
        shadowOf((ListView) myApp.findViewById(R.id.moduleList)).performItemClick(0);
        waitFor(() -> myApp.findViewById(R.id.elementList) != null && ((ListView) myApp.findViewById(R.id.elementList)).getCount() > 0);
        shadowOf((ListView) myApp.findViewById(R.id.elementList)).performItemClick(0);
        ((EditText) myApp.findViewById(R.id.elementHead)).setText("Double espresso");
        myApp.findViewById(R.id.btnSaveElement).performClick();

        // Read from the server's data, not the screen, so the wait proves the change was sent and
        // kept.
        final JSONArray items = DemoServer.data().getJSONObject("biz").getJSONArray("items");
        waitFor(() -> items.getJSONObject(0).getString("md_head").equals("Double espresso"));
        // the screen takes the server's answer after the server has kept the change
        waitFor(() -> shadowOf(myApp).getResultCode() == BaseActivity.resultAppUpdated);
    }

    @Test
    public void theAppsListShowsItsToolbarAboveTheListAndAPlusThatOpensAppCreation() throws Exception {
        MyAppsList appList = appsList(logIn(account.getString("password")));
        View toolbar = appList.findViewById(R.id.toolbar);
        int[] toolbarAt = new int[2], listAt = new int[2];
        toolbar.getLocationOnScreen(toolbarAt);
        appList.findViewById(R.id.appsList).getLocationOnScreen(listAt);
        // Index 1 of a location is its top; the toolbar's top plus height must not pass the list's
        // top, so the two do not overlap.
        assertTrue(toolbar.getHeight() > 0 && toolbarAt[1] + toolbar.getHeight() <= listAt[1]);

        FloatingActionButton fab = (FloatingActionButton) appList.findViewById(R.id.fab);
        assertTrue(fab.isShown() && fab.getWidth() > 0 && fab.getDrawable() != null);
        fab.performClick();
        // The "create" extra defaults to false here, so an intent without it fails.
        assertTrue(shadowOf(appList).getNextStartedActivity().getBooleanExtra("create", false));
    }

    @Test
    public void theAppsListsLastRowShowsItsManageAndPreviewOnTheScreen() throws Exception {
        // the account holds more apps than the screen fits
        JSONObject apps = DemoServer.data().getJSONObject("admin").getJSONObject("apps");
        for (int i = 0; i < 6; i++) {
            // Each copy is re-parsed from the text of app "3902", so the six are separate objects,
            // named "Shop 0" to "Shop 5" under keys "3950" to "3955", and the account lists them
            // before it logs in.
            apps.put("395" + i, new JSONObject(apps.getJSONObject("3902").toString()).put("biz_name", "Shop " + i));
            account.getJSONArray("apps").put("395" + i);
        }
        MyAppsList appList = appsList(logIn(account.getString("password")));
        final RecyclerView list = (RecyclerView) appList.findViewById(R.id.appsList);
        final int last = list.getAdapter().getItemCount() - 1;
        // A scroll range above the list's height proves the list overflows; otherwise the scroll
        // below would prove nothing.
        assertTrue(list.computeVerticalScrollRange() > list.getHeight());
        list.scrollToPosition(last);
        waitFor(() -> list.findViewHolderForAdapterPosition(last) != null);

        View row = list.findViewHolderForAdapterPosition(last).itemView;
        // A button whose window top is at least 0 and whose bottom is at most this height lies
        // wholly inside the window.
        int windowHeight = appList.getWindow().getDecorView().getHeight();
        for (int id : new int[]{R.id.manageWrapper, R.id.previewWrapper}) {
            View button = row.findViewById(id);
            int[] at = new int[2];
            button.getLocationInWindow(at);
            assertTrue(shownWithWord(button) && at[1] >= 0 && at[1] + button.getHeight() <= windowHeight);
        }
    }

    @Test
    public void aWrongPasswordKeepsTheAdminOnTheLoginScreen() throws Exception {
        final AdminPreview preview = logIn("not-the-password");
        // lastRequest gives a map of a request's fields, such as "action" and "body"; the wait
        // ends once a login request has arrived.
        waitFor(() -> DemoServer.lastRequest("app_admin.php") != null && "login".equals(DemoServer.lastRequest("app_admin.php").get("action")));
        // The login is over once its progress dialog is gone or was never made; only then does the
        // lack of a started activity mean anything.
        waitFor(() -> preview.progressDialog == null || !preview.progressDialog.isShowing());
        // the password goes in the request's body, not in its address
        assertTrue(DemoServer.lastRequest("app_admin.php").get("body").contains("password=not-the-password"));

        assertNull(shadowOf(preview).getNextStartedActivity());
        assertNotNull(preview.findViewById(R.id.loginAppButton));
    }

    @Test
    public void aPasswordWithAnAmpersandAndAPlusLogsInAgainOnTheNextStart() throws Exception {
        // In form encoding an ampersand splits fields and a plus reads as a space, so this
        // password comes back intact only if every step encodes it.
        account.put("password", "demo&12+34");
        // the first start: the login screen, which keeps the login
        appsList(logIn(account.getString("password")));

        // the next start logs in with the kept login and goes on to the apps list
        final AdminPreview next = Robolectric.buildActivity(AdminPreview.class).setup().get();
        final Intent[] started = new Intent[1];
        // The second condition ends the wait early when no login was kept, so the asserts report
        // the failure instead of a timeout.
        waitFor(() -> (started[0] = shadowOf(next).getNextStartedActivity()) != null || AppUtils.getSetting("AdminPassword", next).isEmpty());
        assertEquals("demo&12+34", AppUtils.getSetting("AdminPassword", next));
        assertEquals(MyAppsList.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void anAppWhoseTrialEndedOpensOnThePlansOnly() throws Exception {
        // Built straight from settings with header title "trial" and subtitle "0", without logging
        // in.
        AppSettings app = new AppSettings();
        app.setHeaderTitle("trial");
        app.setHeaderSubtitle("0");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyApp.class).putExtra("app_data", app);

        MyApp myApp = Robolectric.buildActivity(MyApp.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(myApp.getSupportFragmentManager().findFragmentByTag("EndTrialFragment") instanceof EndTrialFragment);
        assertNull(myApp.findViewById(R.id.manageList));
    }

    @Test
    public void theCustomerChatShowsTheConversationAndSendsTheMerchantsReplyWithTheChatServiceBound() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The admin app starts on its login screen, which fetches the manager's colour.
        Robolectric.buildActivity(AdminPreview.class).setup();
        // The one-argument getSetting is polled until the login screen has saved the manager's
        // colour.
        waitFor(() -> !AppUtils.getSetting("appManagerColor").isEmpty());
        AppSettings settings = new AppSettings();
        settings.setBizId("3901");
        // Business 3901 is given by id alone, and the chat fragment is opened directly instead of
        // through the manage list.
        MyApp myApp = Robolectric.buildActivity(MyApp.class, new Intent(app, MyApp.class).putExtra("app_data", settings)).setup().get();
        JSONObject biz = DemoServer.data().getJSONObject("biz");
        Bundle args = new Bundle();
        args.putSerializable("customer_data", CustomerApi.parseCustomer(biz.getJSONArray("customers").getJSONObject(0)));
        myApp.openFragment("ChatFragment", true, args);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one bound service connection shows that opening the chat bound its service once.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        final ListView messages = (ListView) myApp.findViewById(R.id.listBtnList);
        // The single message already in the business's chat must be listed before the reply is
        // sent.
        waitFor(() -> messages.getAdapter() != null && messages.getAdapter().getCount() == 1);
        ((EditText) myApp.findViewById(R.id.textBox)).setText("See you at eight");
        myApp.findViewById(R.id.bt_send).performClick();

        final JSONArray chat = biz.getJSONArray("chat");
        // The reply becomes the chat's second entry; the test expects "ch_dir" of "1" for a
        // message sent from this screen.
        waitFor(() -> chat.length() == 2);
        assertEquals("See you at eight", chat.getJSONObject(1).getString("ch_message"));
        assertEquals("1", chat.getJSONObject(1).getString("ch_dir"));
    }
}
