package com.global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import stubs.server.DemoServer;

/**
 * The start command: the host's part only, not a test (plain `mvn test` skips it). Run with
 * `mvn -q -Dtest=Launcher -Dbiz=ID [-Dpack=ID] test`: biz is the stored id that picks the route
 * (a business id above 2, 2 the admin app, 0 the market), pack a stored pack id. It starts
 * stubs/server, stores the ids as the device keeps them, launches the launcher activity and
 * follows the activities the app starts, printing each screen's texts and writing a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = {TabHostInFragmentShadow.class, TabHostInFragmentShadow.Spec.class})
public class Launcher {

  @Test
  public void launch() throws Exception {
    // The stub server starts before anything else, so the app's first requests find it.
    DemoServer.start();
    Application app = RuntimeEnvironment.getApplication();
    // Native graphics look up the java.nio buffer classes once, on the first thread that needs them; a screen that
    // loads its font off the main thread (the pack list) would do that on a worker thread, where the host aborts.
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
    // The host has no Android id until it is given one, as a device has.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "demo-device-1");
    // commit() writes at once, so the ids are stored before the launcher activity reads them.
    // Without -Dbiz the id is 0, the market. Without -Dpack it is 0, no pack.
    PreferenceManager.getDefaultSharedPreferences(app).edit()
        .putInt("user_id", Integer.getInteger("biz", 0))
        .putInt("pack", Integer.getInteger("pack", 0))
        .commit();
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // At most 4 screens are followed. A screen that starts nothing ends the run early.
    for (int screen = 1; intent != null && screen <= 4; screen++) {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      // setup() runs the activity through create, start and resume, so its views exist and are
      // laid out.
      Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
      // Background work and delayed messages get up to 15 s to start the next screen
      for (int i = 0; i < 30 && shadowOf(app).peekNextStartedActivity() == null; i++) {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      }
      System.out.println("SCREEN " + screen + " " + cls.getName());
      View decor = activity.getWindow().getDecorView();
      dump(decor);
      System.out.println("PNG " + png(decor, screen + "-" + cls.getSimpleName()));
      // This takes the started intent off the queue. A null here stops the loop.
      intent = shadowOf(app).getNextStartedActivity();
    }
  }

  private static void dump(View v) {
    // A hidden view is skipped along with all its children.
    if (!v.isShown()) {
      return;
    }
    if (v instanceof TextView) {
      TextView tv = (TextView) v;
      CharSequence t = tv.getText();
      // The transformation is applied so a text prints as it is drawn, for example the dots of a
      // password field.
      if (t != null && tv.getTransformationMethod() != null) {
        t = tv.getTransformationMethod().getTransformation(t, tv);
      }
      if (t != null && t.length() > 0) {
        System.out.println("TEXT [" + v.getClass().getSimpleName() + "] " + t);
      }
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        dump(((ViewGroup) v).getChildAt(i));
      }
    }
  }

  private static String png(View decor, String name) throws Exception {
    // createBitmap rejects a zero width or height, so a decor that was never laid out still gets a
    // 1×1 image.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    // -Dscreens.dir picks the folder. mkdirs() is harmless when the folder already exists.
    File dir = new File(System.getProperty("screens.dir", "target/screens"));
    dir.mkdirs();
    File file = new File(dir, name + ".png");
    try (OutputStream out = new FileOutputStream(file)) {
      // PNG is lossless, so the quality argument has no effect.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return file.getPath();
  }
}
