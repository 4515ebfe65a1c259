/*
 * Checks how AppState keeps a session, running on Robolectric. Benefits saved through an AppState
 * instance are read back through the static Session and getLoyaltyCards. A favourite row written
 * to the local database becomes the session's business once it is loaded. Module lookups on
 * Session find the key and instance they hold, and give null or -1 for a key they lack.
 */
package com.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import devTools.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class AppStateTest {

    /**
     * Takes a bare Activity through its lifecycle and drains the main looper, so posted work has
     * run before the test uses the activity as a Context.
     */
    private Activity openActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void benefitsSavedFromThePersonalZoneAreTheCardsItShowsBack() throws Exception {
        Activity activity = openActivity();
        // Set to the same id that the benefit row and the AppState below carry, "17".
        AppState.Session.appSettings.setBizId("17");
        JSONObject card = new JSONObject().put("card_id", "c1").put("image", "card.png").put("header", "Coffee card")
                .put("description", "Ten coffees").put("program_type", "plus").put("stamp_type", "other")
                .put("stamp_number", "10").put("reward_type", "Gift").put("reward_number", "1").put("valid_from", "2026-01-01")
                .put("valid_to", "2026-12-31").put("disclaimer", "").put("customer_card_id", "9").put("stamps", "3")
                .put("customer_card_redeemed", "0").put("customer_card_code", "ABC");
        // One loyalty benefit whose data field holds the card as a JSON string, not as a nested
        // object; the card's values are read back below through getLoyaltyCards.
        JSONArray benefits = new JSONArray().put(new JSONObject().put("recordID", "b1").put("benefit_bizID", "17")
                .put("benefit_type", "loyalty").put("benefit_date", "2026-12-01").put("data", card.toString()));

        AppState session = new AppState("17", activity);
        // saveBenefits must both fill Session's benefit list and store the card, since the
        // assertions below read each of them back.
        session.saveBenefits(benefits, activity);

        // PersonalZoneFragment lists the session's benefits and the cards stored for each.
        ArrayList<Record> shown = AppState.Session.getBenefits();
        assertEquals(1, shown.size());
        assertEquals("loyalty", shown.get(0).getType());
        // Cards are looked up by the benefit's id, which is its recordID "b1", not by the card_id.
        ArrayList<LoyaltyCard> cards = AppState.getLoyaltyCards(shown.get(0).getId(), activity);
        assertEquals(1, cards.size());
        assertEquals("Coffee card", cards.get(0).getHeader());
        assertEquals("3", cards.get(0).getStamps());

        // Unclaiming a card removes it from what the screen reads.
        session.removeItem("c1");
        // removeItem is given the card_id "c1", while the lookup goes by the benefit id "b1", so
        // the removal is checked across the two keys.
        assertEquals(0, AppState.getLoyaltyCards("b1", activity).size());
    }

    @Test
    public void openingAStoredBusinessMakesItTheSessionsBusiness() {
        Activity activity = openActivity();
        // Writes the favourite straight through SQL so load has a stored row to find; the numeric
        // biz_id 23 is what the string id "23" must match.
        new DatabaseHelper(activity).executeSql("INSERT INTO tbl_favorites (biz_id, biz_short_name) VALUES (23, 'Bakery')");

        new AppState("23", activity).load("23", activity);

        assertEquals("23", AppState.Session.appSettings.getBizId());
        assertEquals("Bakery", AppState.Session.appSettings.getBizName());
    }

    @Test
    public void aModuleTheBusinessDoesNotHaveIsNotFound() {
        Module coupons = new Module();
        coupons.setKey("26");
        coupons.setRowId(4);
        AppState.Session.modules = new ArrayList<>();
        AppState.Session.modules.add(coupons);

        // getModuleMap keys modules by their list position as a string, so the only module is
        // found under "0", not under its key "26".
        assertEquals(coupons, AppState.Session.getModuleMap().get("0"));
        assertEquals(0, AppState.Session.getModuleIndex("26"));
        assertEquals(-1, AppState.Session.getModuleIndex("18"));
        assertNull(AppState.Session.findModule("18"));
        assertNull(AppState.Session.findModuleInfo("18"));
        // getModuleByInstance matches on both the key and the row id, here 26 with row 4.
        assertEquals(coupons, AppState.Session.getModuleByInstance("26", 4));
    }
}
