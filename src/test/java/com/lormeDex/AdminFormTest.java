package com.lormeDex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;

import com.app.model.AppSettings;
import com.app.model.MenuItem2;
import com.paptap.pt390037.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import devTools.AppUtils;
import stubs.server.DemoServer;

@RunWith(RobolectricTestRunner.class)
public class AdminFormTest {

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    private MyApp openApp() {
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.saveSetting("paptapUrl", DemoServer.start(), app);
        AppSettings settings = new AppSettings();
        settings.setBizId("3901");
        MyApp myApp = Robolectric.buildActivity(MyApp.class, new Intent(app, MyApp.class).putExtra("app_data", settings)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return myApp;
    }

    @Test
    public void theCategoryFormShowsTheCategoryAndSendsTheEditWithItsAction() throws Exception {
        final MyApp myApp = openApp();
        MenuItem2 category = new MenuItem2();
        category.setLabel("Cakes");
        Bundle args = new Bundle();
        args.putSerializable("category_data", category);
        args.putString("title", "Cakes");
        myApp.openFragment("EditCategoryFragment", true, args);
        shadowOf(Looper.getMainLooper()).idle();
        EditText label = (EditText) myApp.findViewById(R.id.mainScroll).findViewWithTag("label");
        assertEquals("Cakes", label.getText().toString());

        label.setText("Pies");
        myApp.findViewById(R.id.btn_save_form).performClick();

        waitFor(() -> DemoServer.lastRequest("app_admin.php") != null && "editCategory".equals(DemoServer.lastRequest("app_admin.php").get("action")));
        assertEquals("Pies", DemoServer.lastRequest("app_admin.php").get("label"));
    }
}
