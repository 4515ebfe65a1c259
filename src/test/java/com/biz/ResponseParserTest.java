/*
 * Checks how ResponseParser turns the market's JSON arrays into model lists. parseBizList maps
 * each business object's fields onto BusinessProfile getters and skips array items that are not
 * objects. parseCategories builds MenuItem2 entries with their sub-categories as children, and
 * drops a category whose sub_categories is not an array.
 */
package com.biz;

import static org.junit.Assert.assertEquals;

import com.app.model.BusinessProfile;
import com.app.model.MenuItem2;

import java.util.ArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResponseParserTest {

    @Test
    public void theMarketListFillsTheBusinessesItsScreensShow() throws Exception {
        // The second item is a bare string, there to be skipped. The first carries both rank and
        // total_ratings, so the test can see which one is kept.
        JSONArray json = new JSONArray("[{\"biz_id\":\"17\",\"biz_short_name\":\"Cafe Roma\",\"biz_icon\":\"roma.png\","
                + "\"sub_cat_id\":\"4\",\"sub_cat_name\":\"Coffee\",\"total_ratings\":\"12\",\"rank\":\"3\",\"biz_layout\":\"2\","
                + "\"lati\":\"52.52\",\"long\":\"13.40\",\"user_rating\":\"4.5\",\"reviews\":[{\"rate_id\":\"5\",\"rate_nickname\":\"Ann\",\"rate_score\":\"4\"}]}, \"broken\"]");

        ArrayList<BusinessProfile> businesses = ResponseParser.parseBizList(json);

        // The row that is not an object is left out; the market lists read id, name, icon and category.
        assertEquals(1, businesses.size());
        BusinessProfile biz = businesses.get(0);
        // Each getter returns the JSON field its assertion pairs it with, for example biz_id from
        // getName and biz_layout from getState.
        assertEquals("17", biz.getName());
        assertEquals("Cafe Roma", biz.getDescription());
        assertEquals("roma.png", biz.getCategory());
        assertEquals("Coffee", biz.getPhone());
        assertEquals("2", biz.getState());
        // rank is stored over total_ratings
        assertEquals("3", biz.getEmail());
        // NearMeFragment places the marker and the rating bar from these.
        assertEquals("52.52", biz.getLatitude());
        assertEquals("13.40", biz.getLongitude());
        assertEquals("4.5", biz.getWebsite());
    }

    @Test
    public void categoriesKeepTheirSubCategoriesForTheCategoryScreen() throws Exception {
        JSONArray json = new JSONArray("[{\"cat_id\":\"3\",\"cat_name\":\"Food\",\"sub_categories\":"
                + "[{\"sub_id\":\"31\",\"sub_name\":\"Pizza\"},{\"sub_id\":\"32\",\"sub_name\":\"Sushi\"}]},"
                + "{\"cat_id\":\"4\",\"cat_name\":\"Shops\",\"sub_categories\":\"none\"}]");

        ArrayList<MenuItem2> categories = ResponseParser.parseCategories(json);

        // A category whose sub_categories is not an array is dropped whole.
        assertEquals(1, categories.size());
        assertEquals("Food", categories.get(0).getLabel());
        // Category and sub-category ids are parsed from strings into the int position, for example
        // "3" to 3 and "32" to 32.
        assertEquals(3, categories.get(0).getPosition());
        assertEquals(2, categories.get(0).getChildren().size());
        assertEquals("Sushi", categories.get(0).getChildren().get(1).getLabel());
        assertEquals(32, categories.get(0).getChildren().get(1).getPosition());
    }
}
