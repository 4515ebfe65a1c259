/*
 * Checks AppUtils settings storage and text decoding. A saved int reads back both as the text "3"
 * and as the int 3. Missing keys give "" or the supplied default. decodeText drops the backslashes
 * before quotes and turns the literal text "null" into "".
 */
package devTools;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void aNumberIsReadBackAsTextAndAsTheNumberStored() {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.saveSetting("numberOfComposerShows", 3, app);

        assertEquals("3", AppUtils.getSetting("numberOfComposerShows", app));
        assertEquals(3, AppUtils.getSetting("numberOfComposerShows", 0, app));
    }

    @Test
    public void aMissingSettingReadsEmptyOrItsDefault() {
        Application app = RuntimeEnvironment.getApplication();

        assertEquals("", AppUtils.getSetting("shareUrl", app));
        assertEquals(0, AppUtils.getSetting("user_id", 0, app));
        // The two-argument form takes no context, and for this key it gives back its second
        // argument.
        assertEquals("town", AppUtils.getSetting("https://host/cust_pic/a/b", "town"));
    }

    @Test
    public void serverTextLosesItsQuoteEscapes() {
        assertEquals("Joe's \"best\"", AppUtils.decodeText("Joe\\'s \\\"best\\\""));
        assertEquals("", AppUtils.decodeText("null"));
    }
}
