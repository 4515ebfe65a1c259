/*
 * Saves a JSON array of permission entries through BizHelper. hasPermission answers by entry name
 * and hasModulePermission by module id. The entry valued "none" must report true and the one
 * valued "all" must report false.
 */
package com.biz;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BizHelperPermissionsTest {

    @Test
    public void permissionsSavedAsSettingsAreReadBack() throws Exception {
        BizHelper.savePermissions(new JSONArray("[{\"name\":\"orders\",\"value\":\"none\",\"module\":\"9\"},"
                + "{\"name\":\"coupons\",\"value\":\"all\",\"module\":\"0\"}]"));

        assertTrue(BizHelper.hasPermission("orders"));
        assertFalse(BizHelper.hasPermission("coupons"));
        assertTrue(BizHelper.hasModulePermission("9"));
        assertFalse(BizHelper.hasModulePermission("0"));
    }
}
