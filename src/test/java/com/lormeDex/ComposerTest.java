package com.lormeDex;

import static com.jaltaTix.BizAppTest.tapOnScreen;
import static com.lormeDex.AdminAppTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt390037.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import devTools.AppUtils;
import ja.burhanrashid52.photoeditor.PhotoEditorView;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class ComposerTest {

    /**
     * The event is in the handle's own frame: x stays at 1 and y is an offset from the handle's
     * top, with down and event time both set to now.
     */
    private static void touch(View handle, int action, float y) {
        long now = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, y, 0));
    }

    /** Logs in, picks the demo app and opens the composer on its "About us" page, once its elements show. */
    private static Composer openComposer() throws Exception {
        // the admin has seen the composer's intro and legend before
        AppUtils.saveSetting("numberOfComposerShows", "3", RuntimeEnvironment.getApplication());
        // The legend setting is marked as seen too, so no intro or legend covers the elements the
        // tests tap.
        AppUtils.saveSetting("composer_legend", "1", RuntimeEnvironment.getApplication());
        // The app's API and picture bucket both point at the demo server, so the pages and uploads
        // below come from and go to DemoServer.data().
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), RuntimeEnvironment.getApplication());
        AppUtils.saveSetting("bucketUrl", DemoServer.url(), RuntimeEnvironment.getApplication());
        // The first admin account in the demo data; its password is stored beside it.
        JSONObject account = DemoServer.data().getJSONObject("admin").getJSONArray("accounts").getJSONObject(0);
        // The admin logs in and picks the app: the app's settings are those the apps list hands to MyApp.
        MyAppsList appList = AdminAppTest.manageApp(AdminAppTest.logIn(account, account.getString("password")), 0);
        // the screen's size, as the splash screen keeps it at start
        AppUtils.initActivity(appList);

        // Nothing in the app starts the composer: it gets the extras its onCreate reads, the "About us" page of module 32.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Composer.class)
                .putExtra("app_data", shadowOf(appList).getNextStartedActivity().getSerializableExtra("app_data"))
                .putExtra("mod_id", 32).putExtra("parent", 1400).putExtra("level", 2).putExtra("mod_name", "About us");
        // setup() takes the composer through create, start, resume and visible before its elements
        // load.
        Composer composer = Robolectric.buildActivity(Composer.class, intent).setup().get();
        ViewGroup elements = (ViewGroup) composer.findViewById(R.id.container);
        // Three children, with the last laid out, are required: the drag below computes positions
        // from getTop(), which is 0 before layout.
        waitFor(() -> elements.getChildCount() == 3 && elements.getChildAt(2).getHeight() > 0);
        return composer;
    }

    @Test
    public void theComposerShowsAModulesElementsAndSavesTheirNewOrderWithANewParagraph() throws Exception {
        Composer composer = openComposer();
        ViewGroup elements = (ViewGroup) composer.findViewById(R.id.container);
        // Child 1 is the first element of the page; child 0 is never checked here.
        assertEquals("Our story", ((TextView) elements.getChildAt(1).findViewById(R.id.headerText)).getText().toString());
        // the app's background colour lies behind the elements' texts
        View page = composer.findViewById(R.id.mainBack);
        // The background view is at least as tall as the scroll view, so its colour fills the
        // visible page.
        assertTrue(page.getHeight() >= composer.findViewById(R.id.scroll_view).getHeight());
        assertNotEquals(((ColorDrawable) page.getBackground()).getColor(),
                ((TextView) elements.getChildAt(1).findViewById(R.id.headerText)).getCurrentTextColor());

        // The second element is dragged by its handle onto the first.
        View second = elements.getChildAt(2), handle = second.findViewById(R.id.item_layout);
        // A y in the handle's frame that lands 1 px below the first element's top, e.g. first top
        // 100, second top 300, handle top 20: 100 + 1 - 300 - 20 = -219, which is container y 101.
        float onFirst = elements.getChildAt(1).getTop() + 1 - second.getTop() - handle.getTop();
        // The press starts 1 px inside the handle, so the drag begins on it.
        touch(handle, MotionEvent.ACTION_DOWN, 1);
        touch(handle, MotionEvent.ACTION_MOVE, onFirst);
        touch(handle, MotionEvent.ACTION_UP, onFirst);
        // After the drop the two elements have swapped places.
        assertEquals("Opening hours", ((TextView) elements.getChildAt(1).findViewById(R.id.headerText)).getText().toString());

        // A paragraph, chosen in the add dialog by its word, is added with its title and its text by the pop-up's check mark.
        composer.findViewById(R.id.fab).performClick();
        // Advancing the main looper by a second runs the add dialog's delayed work before its
        // items are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(AdminAppTest.shownWithWord(composer.findViewById(R.id.paragraphElement)));
        composer.findViewById(R.id.paragraphElement).performClick();
        View form = composer.findViewById(R.id.popupData);
        ((EditText) form.findViewWithTag("md_desc")).setText("Our beans");
        ((EditText) form.findViewWithTag("md_info")).setText("Roasted every Monday.");
        // The check mark is a sibling of the form, so it is looked up from the form's parent.
        View checkMark = ((View) form.getParent()).findViewById(R.id.btnOkPopUp);
        assertTrue(checkMark.isShown());
        checkMark.performClick();
        assertFalse(composer.isPopupShown());
        // Three children before, four once the paragraph is placed.
        waitFor(() -> elements.getChildCount() == 4);

        composer.findViewById(R.id.btn_save_form).performClick();
        // Saving ends the composer; the items are read only after it finishes.
        waitFor(composer::isFinishing);
        assertEquals(81, shadowOf(composer).getResultCode());
        JSONArray items = DemoServer.data().getJSONObject("biz").getJSONArray("items");
        // The server's items in saved order: the dragged element first with index "0", then the
        // new paragraph, then row 1410, which had been first.
        assertEquals("1411", items.getJSONObject(0).getString("md_row_id"));
        assertEquals("Opening hours", items.getJSONObject(0).getString("md_desc"));
        assertEquals("0", items.getJSONObject(0).getString("md_index"));
        assertEquals("Our beans", items.getJSONObject(1).getString("md_desc"));
        assertEquals("Roasted every Monday.", items.getJSONObject(1).getString("md_info"));
        assertEquals("1410", items.getJSONObject(2).getString("md_row_id"));
    }

    @Test
    public void aNewVideoShowsTheThumbnailOfItsLink() throws Exception {
        Composer composer = openComposer();
        ViewGroup elements = (ViewGroup) composer.findViewById(R.id.container);
        composer.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        composer.findViewById(R.id.videoElementAdd).performClick();
        ((EditText) composer.findViewById(R.id.popupData).findViewWithTag("md_desc")).setText("Pouring a heart");
        ((EditText) composer.findViewById(R.id.popupData).findViewWithTag("md_info")).setText("https://www.youtube.com/watch?v=DemoCafe704");
        composer.findViewById(R.id.btnOkPopUp).performClick();
        waitFor(() -> elements.getChildCount() == 4);
        // the video (the element with a thumbnail) shows its typed title
        View video = null;
        // The last child with a thumbnail is kept; with none, video stays null and the next line
        // throws.
        for (int i = 0; i < elements.getChildCount(); i++) {
            if (elements.getChildAt(i).findViewById(R.id.thumbImg) != null) video = elements.getChildAt(i);
        }
        TextView title = (TextView) video.findViewWithTag("md_desc");
        assertTrue(title.isShown());
        assertEquals("Pouring a heart", title.getText().toString());

        // the video element shows the thumbnail that the server names for the link (its pictures are 16 px, the placeholder is not)
        ImageView thumbnail = (ImageView) elements.findViewById(R.id.thumbImg);
        waitFor(() -> {
            // Each poll also advances the main looper 100 ms, so the loader's posted result is
            // delivered.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return thumbnail.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 16;
        });
    }

    /** A finger on the add button, then on the element's kind: its form opens. */
    private static void addElement(Composer composer, int kind) {
        // Each tap is followed by a second on the main looper, for the dialog and then the form to
        // open.
        tapOnScreen(composer.findViewById(R.id.fab));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tapOnScreen(composer.findViewById(kind));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Adds an element of that kind with its title and its info typed in; returns the page's view that draws the info. */
    private static TextView addElementWithInfo(Composer composer, int kind, String title, String info) throws Exception {
        ViewGroup elements = (ViewGroup) composer.findViewById(R.id.container);
        addElement(composer, kind);
        ((EditText) composer.findViewById(R.id.popupData).findViewWithTag("md_desc")).setText(title);
        ((EditText) composer.findViewById(R.id.popupData).findViewWithTag("md_info")).setText(info);
        tapOnScreen(composer.findViewById(R.id.btnOkPopUp));
        // Assumes a composer freshly opened with three children, so the fourth is the one just
        // added.
        waitFor(() -> elements.getChildCount() == 4);
        TextView shown = null;
        // The last child whose md_info shows exactly the typed info wins; null if none does.
        for (int i = 0; i < elements.getChildCount(); i++) {
            TextView view = (TextView) elements.getChildAt(i).findViewWithTag("md_info");
            if (view != null && view.getText().toString().equals(info)) shown = view;
        }
        return shown;
    }

    @Test
    public void aNewPhoneShowsItsNumberInTheAppsPrimaryColour() throws Exception {
        TextView number = addElementWithInfo(openComposer(), R.id.phoneElement, "Call us", "03-5550100");
        // the number is drawn in the primary colour that the apps list gives the app
        assertTrue(number.isShown());
        // Color.parseColor throws if the demo app's colour string is malformed.
        String primary = DemoServer.data().getJSONObject("admin").getJSONObject("apps").getJSONObject("3901").getString("biz_theme_color4");
        assertEquals(Color.parseColor(primary), number.getCurrentTextColor());
    }

    @Test
    public void aNewWebLinkShowsItsLinkAtOnce() throws Exception {
        TextView link = addElementWithInfo(openComposer(), R.id.linkElement, "Our menu", "https://example.com/menu");
        assertTrue(link.isShown());
        // A height above 0 shows the link was laid out when added, not only on a later pass.
        assertTrue(link.getHeight() > 0);
    }

    @Test
    public void aNewLocationShowsItsAddressAtOnce() throws Exception {
        Composer composer = openComposer();
        ViewGroup elements = (ViewGroup) composer.findViewById(R.id.container);
        addElement(composer, R.id.locationElement);
        View form = composer.findViewById(R.id.popupData);
        ((EditText) form.findViewWithTag("md_desc")).setText("Find us");
        ((EditText) form.findViewWithTag("md_info1")).setText("Paris");
        ((EditText) form.findViewWithTag("md_info3")).setText("75001");
        ((EditText) form.findViewWithTag("md_info4")).setText("Rue X");
        tapOnScreen(composer.findViewById(R.id.btnOkPopUp));
        waitFor(() -> elements.getChildCount() == 4);
        TextView address = (TextView) elements.findViewById(R.id.locationAddress);
        // Built from md_info1, md_info3 and md_info4 as typed: city, a comma, then postcode and
        // street split by a space.
        assertEquals("Paris, 75001 Rue X", address.getText().toString());
        assertTrue(address.isShown());
        assertTrue(address.getHeight() > 0);
    }

    @Test
    public void aPictureChosenForAnImageSliderIsUploadedAndFillsItsPageAtOnceAndAgainOnReopening() throws Exception {
        Composer composer = openComposer();
        ViewGroup elements = (ViewGroup) composer.findViewById(R.id.container);
        addElement(composer, R.id.imageSlider);
        // the first picture row has its word, and a placeholder with a word until a picture is chosen
        ImageView picture = (ImageView) composer.findViewById(R.id.popupData).findViewWithTag("md_pic1");
        // The row holding the label and placeholder is three parents above the picture.
        View row = (View) picture.getParent().getParent().getParent();
        assertEquals("Picture 1", ((TextView) row.findViewById(R.id.formLabel)).getText().toString());
        TextView placeholder = (TextView) row.findViewById(R.id.formPlaceholder);
        assertTrue(placeholder.isShown());
        assertEquals("Choose", placeholder.getText().toString());

        // A finger on it asks for a picture; the picture app hands one back.
        tapOnScreen(picture);
        ShadowActivity.IntentForResult pick = shadowOf(composer).getNextStartedActivityForResult();
        // The composer asks for the picture with request code 60; the result below is matched to
        // it.
        assertEquals(60, pick.requestCode);
        // A 32 x 24 red PNG, set apart from the server's 16 px pictures by its width and colour.
        Bitmap chosen = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        chosen.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        chosen.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        // The content resolver hands these PNG bytes back when the composer opens the picked Uri.
        shadowOf(composer.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(png.toByteArray()));
        // The result goes through onActivityResult with the request code taken from pick.intent.
        shadowOf(composer).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertNotNull(picture.getDrawable());
        // the picture is uploaded to the stand-in, at the address the form keeps for it
        String address = (String) ((View) picture.getParent()).getTag();
        waitFor(() -> DemoServer.uploaded(address) != null);

        tapOnScreen(composer.findViewById(R.id.btnOkPopUp));
        waitFor(() -> elements.getChildCount() == 4);
        // the new slider shows the picture at once, filling its page
        View pager = elements.findViewById(R.id.pager);
        waitFor(() -> elements.findViewById(R.id.categoryImage) != null
                && ((ImageView) elements.findViewById(R.id.categoryImage)).getDrawable() instanceof BitmapDrawable);
        ImageView added = (ImageView) elements.findViewById(R.id.categoryImage);
        // Pixel (1, 1) being red shows the chosen picture is shown, not a placeholder.
        assertEquals(Color.RED, ((BitmapDrawable) added.getDrawable()).getBitmap().getPixel(1, 1));
        assertTrue(pager.getHeight() > 0);
        // Same width and height as the pager: the picture fills its page.
        assertEquals(pager.getWidth(), added.getWidth());
        assertEquals(pager.getHeight(), added.getHeight());
        tapOnScreen(composer.findViewById(R.id.btn_save_form));
        waitFor(composer::isFinishing);
        JSONArray items = DemoServer.data().getJSONObject("biz").getJSONArray("items");
        String saved = null;
        for (int i = 0; i < items.length(); i++) {
            // The address is saved under key "2" of biz_level_img; the last Slider item wins.
            if (items.getJSONObject(i).getString("md_type").equals("Slider")) saved = items.getJSONObject(i).getJSONObject("biz_level_img").getString("2");
        }
        assertEquals(address, saved);

        // Reopened, the page's slider shows the uploaded picture.
        Composer reopened = Robolectric.buildActivity(Composer.class, composer.getIntent()).setup().get();
        ViewGroup shown = (ViewGroup) reopened.findViewById(R.id.container);
        // The three first elements plus the saved slider.
        waitFor(() -> shown.getChildCount() == 4);
        ImageView slide = (ImageView) shown.findViewById(R.id.categoryImage);
        waitFor(() -> slide.getDrawable() instanceof BitmapDrawable);
        // the chosen picture (32 px wide, red), not one that the stand-in makes (16 px, never pure red)
        Bitmap shownPicture = ((BitmapDrawable) slide.getDrawable()).getBitmap();
        assertEquals(32, shownPicture.getWidth());
        assertEquals(Color.RED, shownPicture.getPixel(1, 1));
    }

    @Test
    public void thePhotoEditorsButtonChangesThePicture() throws Exception {
        // Nothing in the app starts the photo editor: it gets the picture's location that its onCreate reads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoEditActivity.class)
                .putExtra("location", DemoServer.start() + "/bizImages/3901/menu0.png");
        PhotoEditActivity editor = Robolectric.buildActivity(PhotoEditActivity.class, intent).setup().get();
        PhotoEditorView picture = (PhotoEditorView) editor.findViewById(R.id.photoEditorView);
        // the picture loader hands its pictures over after a short delay on the host's clock
        for (int i = 0; i < 100 && picture.getSource().getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertNotNull(picture.getSource().getDrawable());
        // No filter before the button, so the one after it comes from the click.
        assertNull(picture.getSource().getColorFilter());

        editor.findViewById(R.id.changeImageButton).performClick();
        assertNotNull(picture.getSource().getColorFilter());
        // The editor view's second child is the text the button adds.
        assertEquals("hi", ((TextView) picture.getChildAt(1)).getText().toString());
        assertEquals(android.graphics.Color.WHITE, ((TextView) picture.getChildAt(1)).getCurrentTextColor());
    }
}
