/*
 * Builds a web-link element's edit form from the rows that BizStatusChecker binds, then checks
 * validateForm. Filled fields come back as a URL-encoded parameter string. An empty required field
 * or a malformed link gives an error code instead, and the failing field's tag is recorded in
 * errors.
 */
package com.biz;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.app.model.ProfileData;
import com.paptap.pt390037.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BizStatusCheckerTest {

    private Activity activity;
    private LinearLayout form;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        form = new LinearLayout(activity);
    }

    /** Builds a web-link element's edit form the way the element editor does. */
    private void openForm(String link) {
        ProfileData element = new ProfileData();
        element.setAvatar("Web_Link");
        element.setAddress("Our site");
        element.setMobile(link);
        // bind fills the static rows list that the loop below turns into views, so it must run
        // before the loop.
        BizStatusChecker.bind(element);
        for (int i = 0; i < BizStatusChecker.rows.size(); i++) {
            View row = LayoutInflater.from(activity).inflate(R.layout.element_form_text, null);
            // The inputs are found later by tags such as md_desc and md_info, so the row views
            // built here must carry those tags.
            form.addView(BizStatusChecker.createRowView(row, BizStatusChecker.rows.get(i), activity));
        }
    }

    private void type(String field, String text) {
        ((EditText) form.findViewWithTag(field)).setText(text);
    }

    @Test
    public void aFilledFormGivesItsValuesAsParameters() {
        openForm("https://example.com");
        type("md_desc", "Our new site");
        // The link given to setMobile fills md_info. Values are form-encoded, so spaces become +
        // and ':' and '/' become %3A and %2F.
        assertEquals("md_desc=Our+new+site&md_info=https%3A%2F%2Fexample.com", BizStatusChecker.validateForm(form, ""));
    }

    @Test
    public void anEmptyRequiredFieldAndAWrongUrlAreRefused() {
        openForm("https://example.com");
        type("md_info", "");
        assertEquals("-1", BizStatusChecker.validateForm(form, ""));
        type("md_info", "not a link");
        // The error code tells the two failures apart: -1 for the emptied field, and -4 once the
        // field holds text that is not a URL.
        assertEquals("-4", BizStatusChecker.validateForm(form, ""));
        assertEquals("md_info", BizStatusChecker.errors.get(0));
    }
}
