package devTools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;


import com.global.PaptapApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helpers that nearly every screen uses: the app's stored settings (one SharedPreferences file),
 * the network state, colours of the theme, dates of the server, toasts and small view helpers.
 */
public class AppUtils {

    private static final String SERVER_DATE = "yyyy-MM-dd HH:mm:ss";

    private static Context context;

    /**
     * Remembers the screen size of the first activity in AppGlobals.
     */
    public static void initActivity(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        AppGlobals.screenWidth = metrics.widthPixels;
        AppGlobals.screenHeight = metrics.heightPixels;
    }

    /**
     * Remembers the context that the calls without one read the settings through.
     */
    public static void initContext(Context ctx) {
        // The application context rather than the activity, so the static field keeps no screen
        // alive.
        context = ctx.getApplicationContext();
    }

    /**
     * The context last remembered; before any (a service started on its own) the application's.
     */
    static Context appContext() {
        return context != null ? context : PaptapApplication.getAppContext();
    }

    /**
     * The settings file; the context that reaches it also serves the calls without one.
     */
    private static SharedPreferences preferences(Context ctx) {
        // Every read or write through a context also makes that context's application context the
        // default for the calls that take none.
        initContext(ctx);
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    // ---- settings ----

    /**
     * The stored value as text, "" when nothing is stored under the key.
     */
    public static String getSetting(String key, Context ctx) {
        // getAll gives the value in whatever type it was stored, so an Integer saved by
        // saveSetting reads back as its digits instead of throwing ClassCastException.
        Object value = preferences(ctx).getAll().get(key);
        return value == null ? "" : value.toString();
    }

    public static String getSetting(String key) {
        return getSetting(key, appContext());
    }

    /**
     * The stored value as text, or defaultValue when nothing is stored under the key.
     */
    public static String getSetting(String key, String defaultValue) {
        Object value = preferences(appContext()).getAll().get(key);
        return value == null ? defaultValue : value.toString();
    }

    /**
     * The stored value as it was stored (text or number), or defaultValue.
     */
    public static Object getSetting(String key, Object defaultValue, Context ctx) {
        Object value = preferences(ctx).getAll().get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Stores a number as a number and anything else as its text.
     */
    public static void saveSetting(String key, Object value, Context ctx) {
        SharedPreferences.Editor editor = preferences(ctx).edit();
        // Only Integer keeps its type. A Long or Boolean is stored as text, and a null value as
        // the text "null", which isNullOrEmpty treats as empty.
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply writes to disk in the background, but a read right after it already sees the new
        // value.
        editor.apply();
    }

    public static void saveSetting(String key, Object value) {
        saveSetting(key, value, appContext());
    }

    public static void saveObject(String key, Serializable object) {
        try {
            saveSetting(key, SerializationUtil.serialize(object));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The object stored by saveObject, null when there is none.
     */
    public static Object loadObject(String key) {
        try {
            // Nothing stored reaches deserialize as "". Either exception from it gives null.
            return SerializationUtil.deserialize(getSetting(key));
        } catch (IOException | ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * True when the business is one of the stored favourites (tbl_favorites).
     */
    public static boolean isBizStored(String bizId, Context ctx) {
        // The id is bound as a parameter, not pasted into the SQL. Only the row count matters, and
        // the cursor is closed before returning.
        Cursor c = new DatabaseHelper(ctx).getReadableDatabase().rawQuery("select biz_id from tbl_favorites where biz_id=?", new String[]{bizId});
        boolean stored = c.getCount() > 0;
        c.close();
        return stored;
    }

    // ---- device and network ----

    /**
     * Asks the server for the storage keys; the activity's getJSON stores them (request 57).
     */
    public static void requestStorageKey(Activity activity) {
        // The activity must implement HttpRequestTask.JsonCallback, or this cast throws
        // ClassCastException.
        new HttpRequestTask(57, (HttpRequestTask.JsonCallback) activity, activity).execute(
                String.format("%s/api/user_api.php?action=getStorageKey", getSetting("paptapUrl", activity)), null);
    }

    /**
     * Usage events go to the log.
     */
    public static void trackEvent(String action, String label, String category, String type) {
        Log.i("AppUtils", String.format("event %s/%s/%s/%s", category, action, label, type));
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Location updates are sent while the network is up (from a business app and from the market).
     */
    public static boolean shouldSendLocation(Context ctx) {
        return isNetworkAvailable(ctx);
    }

    public static boolean isAmazonDevice() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * Animated backgrounds need a device of Lollipop or newer.
     */
    public static boolean canPlayLiveBackground() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isTestMode() {
        return getSetting("isAppetize").equals("1");
    }

    public static boolean isWideScreen(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Height over width below 1.7 counts as wide. A portrait 1920x1080 gives 1.78 and is not
        // wide; 1280x800 gives 1.6 and is. In landscape the ratio is below 1, so the screen is
        // always wide.
        return (float) metrics.heightPixels / metrics.widthPixels < 1.7f;
    }

    public static int dpToPx(int dp) {
        // Rounded, not truncated: 3 dp at density 1.5 is 4.5 and becomes 5.
        return Math.round(dp * appContext().getResources().getDisplayMetrics().density);
    }

    public static int getStatusBarHeight(Context ctx) {
        // Looks up the platform's own dimension by name. When the platform has none, the height is
        // 0.
        int id = ctx.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? ctx.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Width and height of the screen in pixels.
     */
    public static ArrayList<Object> getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        ArrayList<Object> size = new ArrayList<Object>();
        size.add(metrics.widthPixels);
        size.add(metrics.heightPixels);
        return size;
    }

    public static void hideKeyboard(Object inputMethodManager, IBinder windowToken) {
        ((InputMethodManager) inputMethodManager).hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * A screen that goes to the background takes its keyboard along.
     */
    public static void pauseView(View view) {
        hideKeyboard(view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE), view.getWindowToken());
        view.clearFocus();
    }

    // ---- text ----

    public static boolean isNullOrEmpty(String text) {
        // Whitespace alone and the literal text "null" count as empty, as well as null itself.
        return text == null || text.trim().isEmpty() || text.equals("null");
    }

    public static String escapeSql(String text) {
        // Doubles single quotes for use inside an SQL string literal. Null becomes "".
        return text == null ? "" : text.replace("'", "''");
    }

    /**
     * The server sends quotes escaped with a backslash.
     */
    public static String decodeText(String text) {
        // The literal "null" from the server shows as nothing.
        if (text == null || text.equals("null")) {
            return "";
        }
        // Only a backslash before a quote is removed, so it\'s becomes it's. Other backslashes
        // stay.
        return text.replace("\\'", "'").replace("\\\"", "\"");
    }

    public static String sanitize(String text) {
        return text.trim();
    }

    public static String capitalize(String text) {
        // An empty string comes back as it is, because substring(0, 1) would throw on it.
        return text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    public static String join(List<String> list) {
        return join(list, ",");
    }

    public static String join(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String item : list) {
            // The separator goes only between items, so an empty list gives "".
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    /**
     * "&amp;key=value" for each entry, values URL-encoded.
     */
    public static String buildQuery(HashMap<String, String> data) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                // Every pair starts with &, so the result can follow an existing query. Keys are
                // not encoded, and pairs come in HashMap order, not insertion order.
                sb.append(String.format("&%s=%s", entry.getKey(), URLEncoder.encode(entry.getValue(), "utf-8")));
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * The JSON's values as form parameters ("key=value&amp;..."), the values URL-encoded where
     * encode is set, with a leading "&amp;" where leadingAmpersand is set.
     */
    public static String jsonToParams(JSONObject json, boolean encode) {
        return jsonToParams(json, encode, false);
    }

    public static String jsonToParams(JSONObject json, boolean encode, boolean leadingAmpersand) {
        StringBuilder sb = new StringBuilder();
        // An exception ends the loop, and the pairs appended before it are still returned.
        try {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = json.getString(key);
                // The & goes before every pair but the first, and before the first as well when
                // leadingAmpersand is set.
                if (leadingAmpersand || sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(key).append("=").append(encode ? URLEncoder.encode(value, "utf-8") : value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * The identity with the request's parameters added.
     */
    public static JSONObject appendParams(HashMap<String, String> params, JSONObject identity) throws JSONException {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Changes the given object itself, so the caller's identity gains the parameters. An
            // existing key is overwritten.
            identity.put(entry.getKey(), entry.getValue());
        }
        return identity;
    }

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhone(String phone) {
        return phone != null && Patterns.PHONE.matcher(phone).matches();
    }

    public static String readStream(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            // Lines are joined with \n and there is no trailing newline, so \r\n line ends come
            // out as \n.
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line);
        }
        reader.close();
        return sb.toString();
    }

    /**
     * The position of the row whose _id is the given value, 0 when there is none.
     */
    public static int findPosition(Cursor cursor, String id) {
        if (cursor.moveToFirst()) {
            do {
                // Compares _id as text. The cursor is left on the match, or past the last row when
                // none matches.
                if (cursor.getString(cursor.getColumnIndex("_id")).equals(id)) {
                    return cursor.getPosition();
                }
            } while (cursor.moveToNext());
        }
        // When nothing matches or the cursor is empty, the result is 0, the first row's position.
        return 0;
    }

    public static String getCountryName(String countryId, Context ctx) {
        Cursor c = new DatabaseHelper(ctx).getReadableDatabase().rawQuery("select country_name from Country where country_id=?", new String[]{countryId});
        // "" when the country is not in the table.
        String name = c.moveToFirst() ? c.getString(0) : "";
        c.close();
        return name;
    }

    public static String extractYoutubeId(String url) {
        Uri uri = Uri.parse(url);
        // A watch URL carries the id in v. A short link such as youtu.be/ID has it as the last
        // path segment.
        if (uri.getQueryParameter("v") != null) {
            return uri.getQueryParameter("v");
        }
        return uri.getLastPathSegment();
    }

    // ---- dates ----

    /**
     * A date of the server ("yyyy-MM-dd HH:mm:ss", UTC) as a local date.
     */
    public static String formatDate(String serverDate) {
        return format(serverDate, "dd/MM/yyyy");
    }

    public static String formatTime(String serverDate) {
        return format(serverDate, "HH:mm");
    }

    private static String format(String serverDate, String pattern) {
        try {
            SimpleDateFormat in = new SimpleDateFormat(SERVER_DATE, Locale.ENGLISH);
            // Server dates are in UTC. The output formatter uses the device's zone, so 12:00 on
            // the server shows as 14:00 in a zone two hours ahead.
            in.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = in.parse(serverDate);
            return new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
        } catch (ParseException e) {
            // Text that is not in the server's format comes back unchanged.
            return serverDate;
        }
    }

    /**
     * A time of the server in seconds as a local date.
     */
    public static String formatDate(long seconds) {
        // Server times are in seconds, while Date takes milliseconds.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(new Date(seconds * 1000L));
    }

    public static String formatTime(long seconds) {
        return new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date(seconds * 1000L));
    }

    /**
     * A date typed in the app's date order, in milliseconds; 0 when it cannot be read.
     */
    public static Long parseDateMillis(String date) {
        try {
            // Parsed in the device's zone, at midnight of that day. The parser is lenient, so
            // 32/01 rolls over into the next month.
            return new SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).parse(date).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * The day of the month with the month's short name ("5 Jan") of a time in seconds.
     */
    public static String formatMonth(long seconds) {
        // Uses the device's locale, so month names follow the device language, unlike the English
        // patterns above.
        return new SimpleDateFormat("d MMM", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * The weekday's short name with the hour ("Mon 14:30") of a time in seconds.
     */
    public static String formatWeekDay(long seconds) {
        // Uses the device's locale, so weekday names follow the device language.
        return new SimpleDateFormat("EEE HH:mm", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * Now in seconds, as the server keeps its times.
     */
    public static Long currentTimestamp() {
        // Integer division drops the milliseconds, so 1999 ms gives 1 s.
        return System.currentTimeMillis() / 1000L;
    }

    public static Long getCurrentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * A UTC time of the server in the device's time zone.
     */
    public static Long toDeviceTime(long utcMillis) {
        // Adds the zone's offset at that instant, daylight saving included. Two hours ahead adds
        // 7,200,000 ms.
        return utcMillis + TimeZone.getDefault().getOffset(utcMillis);
    }

    public static String getTimeAgo(Long time, Long now) {
        // Counted in minutes at the least, so a gap under a minute reads as 0 minutes.
        return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Adds a reminder the given minutes before the calendar event.
     */
    public static void addEventReminder(ContentResolver cr, long eventId, int minutes) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Reminders.EVENT_ID, eventId);
        values.put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT);
        values.put(CalendarContract.Reminders.MINUTES, minutes);
        cr.insert(CalendarContract.Reminders.CONTENT_URI, values);
    }

    // ---- colours ----

    public static String normalizeColor(String color) {
        color = color.trim();
        // Adds the # only when it is missing, so "FF0000" and "#FF0000" both parse.
        return color.startsWith("#") ? color : "#" + color;
    }

    public static int colorFromString(String color) {
        return Color.parseColor(normalizeColor(color));
    }

    /**
     * The colour with the given alpha in hex ("33", "CC" ...).
     */
    public static int colorWithAlpha(String color, String alpha) {
        // The alpha goes in front of the six digits: "99" with "FF0000" gives #99FF0000. The
        // colour must have six digits; with eight, the result has ten and parseColor throws
        // IllegalArgumentException.
        return Color.parseColor(String.format("#%s%s", alpha, normalizeColor(color).substring(1)));
    }

    /**
     * The colour at 60% opacity, for secondary texts and lines.
     */
    public static int fadedColor(String color) {
        // 0x99 is 153 of 255, which is 60%.
        return colorWithAlpha(color, "99");
    }

    public static int adjustAlpha(int color, float factor) {
        // factor scales the colour's own alpha, so 0.2 on an opaque colour gives 51 of 255.
        return Color.argb(Math.round(Color.alpha(color) * factor), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * The colour moved towards white by factor (0 leaves it, 1 gives white).
     */
    public static int adjustColor(int color, float factor) {
        // Each channel moves towards 255 by factor. At 0.5, red 100 becomes 100 + 155 * 0.5 =
        // 177.5, rounded to 178.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (255 - Color.red(color)) * factor),
                Math.round(Color.green(color) + (255 - Color.green(color)) * factor),
                Math.round(Color.blue(color) + (255 - Color.blue(color)) * factor));
    }

    /**
     * Black or white, whichever reads better on the colour.
     */
    public static String contrastColor(String color) {
        return contrastColor(color, false);
    }

    /**
     * inverted gives the other of the two.
     */
    public static String contrastColor(String color, boolean inverted) {
        int c = colorFromString(color);
        // Perceived brightness, with weights that sum to 1. Pure green scores 0.587 and gets
        // black; pure blue scores 0.114 and gets white.
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        // inverted flips the comparison's result, which swaps black and white.
        return (luminance > 0.5) != inverted ? "#000000" : "#FFFFFF";
    }

    /**
     * lightText, or darkText where the background is light; inverted flips the choice.
     */
    public static String pickTextColor(String lightText, boolean inverted, String background, String darkText) {
        // The arguments are lightText, inverted, background, darkText in that order. Swapping the
        // two texts reverses the result.
        boolean light = contrastColor(background, inverted).equals("#000000");
        return light ? normalizeColor(darkText) : normalizeColor(lightText);
    }

    public static void tintImage(ImageView view, int color) {
        // SRC_IN keeps the image's alpha and replaces its colour, so transparent parts stay
        // transparent.
        view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static void tintImageFaded(ImageView view, int color, float alpha) {
        // alpha is a factor on the colour's own alpha, as in adjustAlpha, not an absolute value.
        tintImage(view, adjustAlpha(color, alpha));
    }

    public static Bitmap tintBitmap(Bitmap bitmap, int color) {
        // Draws into a new bitmap and leaves the source as it is.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Marks the search range around the centre on the map, in the colour, lightly filled.
     */
    public static void drawRangeCircle(Activity activity, com.google.android.gms.maps.GoogleMap map,
                                       com.google.android.gms.maps.model.LatLng center, double radius, int color) {
        // The stroke is 2 dp turned into pixels, and the fill is the colour at a fifth of its
        // alpha. The radius is in metres, as map circles take it.
        map.addCircle(new com.google.android.gms.maps.model.CircleOptions().center(center).radius(radius)
                .strokeWidth(2 * activity.getResources().getDisplayMetrics().density).strokeColor(color).fillColor(adjustAlpha(color, 0.2f)));
    }

    public static void drawRangeCircle(Activity activity, com.amazon.geo.mapsv2.AmazonMap map,
                                       com.amazon.geo.mapsv2.model.LatLng center, double radius, int color) {
        map.addCircle(new com.amazon.geo.mapsv2.model.CircleOptions().center(center).radius(radius)
                .strokeWidth(2 * activity.getResources().getDisplayMetrics().density).strokeColor(color).fillColor(adjustAlpha(color, 0.2f)));
    }

    public static void setBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    // ---- views ----

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Shows the view again at full size and opacity.
     */
    public static void restoreLayout(View view) {
        // clearAnimation comes first, or a running fade would keep drawing over the reset alpha.
        view.clearAnimation();
        view.setAlpha(1f);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Fades the view in.
     */
    public static void animateLayout(View view, Animation.AnimationListener listener) {
        // The view is made visible before starting, or the fade would run on a view that is not
        // drawn.
        view.setVisibility(View.VISIBLE);
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(300);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Without fillAfter, the view shows again at full opacity when the fade ends, so the listener
     * has to hide it.
     */
    public static void animateOut(View view, Animation.AnimationListener listener) {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(300);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * Shrinks or grows the view to the given height in pixels.
     */
    public static void animateHeight(final View view, final int height, Animation.AnimationListener listener) {
        // Starts from the current laid-out height, which is 0 if the view has not been laid out
        // yet.
        final int start = view.getHeight();
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation transformation) {
                // t runs from 0 to 1. Going from 100 to 300 px, t = 0.5 gives 200.
                view.getLayoutParams().height = start + Math.round((height - start) * t);
                view.requestLayout();
            }
        };
        animation.setDuration(300);
        animation.setAnimationListener(listener);
        view.startAnimation(animation);
    }

    /**
     * A toast with the message; type is "error" or "ok".
     */
    public static void showToast(Activity activity, ViewGroup root, String message, String type) {
        showToast(activity, root, message, type, Toast.LENGTH_SHORT, false);
    }

    public static void showToast(Activity activity, ViewGroup root, String message, String type, boolean longDuration) {
        showToast(activity, root, message, type, Toast.LENGTH_SHORT, longDuration);
    }

    public static void showToast(Activity activity, ViewGroup root, String message, String type, int duration, boolean longDuration) {
        // When longDuration is set the toast is long, whatever duration says.
        Toast.makeText(activity, message, longDuration ? Toast.LENGTH_LONG : duration).show();
    }

    public static void showSnackbar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
    }

    public static void showSnackbar(View view, String message, int textColorId, int backgroundColor) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_SHORT);
        View snackView = snackbar.getView();
        snackView.setBackgroundColor(backgroundColor);
        ((android.widget.TextView) snackView.findViewById(android.support.design.R.id.snackbar_text)).setTextColor(view.getResources().getColor(textColorId));
        snackbar.show();
    }

    /**
     * An alert with one OK button; the tag names the alert for the caller.
     */
    public static void showAlertDialog(Context ctx, boolean cancelable, String title, String message, String icon, String tag) {
        new AlertDialog.Builder(ctx).setCancelable(cancelable).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    public static void shareContent(Activity activity, String subject, String message, String smsMessage, String url) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The URL follows a space in both texts. The SMS text travels in sms_body, which messaging
        // apps read.
        share.putExtra(Intent.EXTRA_TEXT, String.format("%s %s", message, url));
        share.putExtra("sms_body", String.format("%s %s", smsMessage, url));
        activity.startActivity(Intent.createChooser(share, subject));
    }

    // ---- images and files ----

    /**
     * A name that is itself a URL is used as it is, otherwise the server URL built from it.
     */
    public static String resolveImageUrl(String url, String name) {
        // The caller builds url beforehand. Only a name starting with http replaces it.
        return isExternalSource(name) ? name : url;
    }

    public static boolean isExternalSource(String path) {
        // The "http" prefix also covers https.
        return path != null && path.startsWith("http");
    }

    /**
     * The app's storage folder (where the downloaded files and fonts are kept).
     */
    /**
     * The server's address for the language.
     */
    public static String getBaseUrl(String language) {
        return String.format("%s/%s", getSetting("paptapUrl"), language);
    }

    public static String getStorageDir() {
        // getDir creates the folder when it is missing, private to the app.
        return appContext().getDir("PapTap", Context.MODE_PRIVATE).getPath();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    /**
     * The downloaded font file, "" when it is not there.
     */
    public static String getFontFilePath(String fontName) {
        File file = new File(new File(getStorageDir(), "fonts"), fontName);
        // A file that exists gives its path, and a missing one gives "", so callers can fall back.
        return file.exists() ? file.getPath() : "";
    }

    public static String getFileExtension(String fileName) {
        int dot = fileName.lastIndexOf('.');
        // Lower-cased and without the dot, so photo.JPG gives jpg. A name with no dot gives "".
        return dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
    }

    /**
     * Copies the picked file into the storage folder and gives its path.
     */
    public static String getPathFromUri(Context ctx, Uri uri) {
        String name = uri.getLastPathSegment();
        Cursor c = ctx.getContentResolver().query(uri, null, null, null, null);
        if (c != null && c.moveToFirst()) {
            // DISPLAY_NAME is the name the user sees. Without a row, the last path segment serves
            // instead.
            name = c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            c.close();
        }
        // getName drops any folders from the name, so the copy lands directly in the storage
        // folder. A file of the same name is overwritten.
        File file = new File(getStorageDir(), new File(name).getName());
        try (InputStream in = ctx.getContentResolver().openInputStream(uri); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // "" when the copy fails.
            return "";
        }
        return file.getPath();
    }

    public static int getImageRotation(Context ctx, Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three plain rotations count. Mirrored orientations give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // filter set to true smooths the rotated pixels. A rotation of 90 or 270 swaps width and
        // height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * The bitmap scaled down to fit within the size, keeping its proportions.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // Never enlarges, because of the min with 1. 2000x1000 fitted into 500x500 gives a scale
        // of 0.25, so 500x250.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * The image file scaled to the given size.
     */
    public static Bitmap getScaledBitmap(String path, int height, int width) {
        // Height comes before width in the arguments, and proportions are not kept.
        return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), width, height, false);
    }

    public static Bitmap roundCorners(Bitmap bitmap, int radius) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        // The rounded shape is drawn first. SRC_IN then keeps only the image pixels that fall
        // inside it.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * The bitmap cut to the shape of the mask drawable, kept as cacheDir/folder/name.
     */
    public static Bitmap applyMask(Bitmap bitmap, String folder, String name, int maskId, Activity activity) {
        Bitmap mask = BitmapFactory.decodeResource(activity.getResources(), maskId);
        // The result takes the mask's size, and the image is stretched to fit it.
        Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(Bitmap.createScaledBitmap(bitmap, mask.getWidth(), mask.getHeight(), true), 0, 0, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the image where the mask is opaque and clears it where the mask is
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, 0, 0, paint);
        File dir = new File(activity.getCacheDir(), folder);
        // The folder is created before writing. The bitmap is returned even when saving fails.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            result.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
