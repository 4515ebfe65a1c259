/*
 * Creates and removes home-screen shortcuts that launch the ShortCut activity with a given bizId.
 * On Android O and later it works through ShortcutManager pinned shortcuts whose id is the bizId.
 * On older versions it sends launcher install and uninstall broadcasts carrying a name, a launch
 * intent and an icon. addShortcut always calls removeShortcut first, so an existing entry is
 * disabled or uninstalled before it is added again. The icon is fetched through ImageLoader from
 * the path "icon/<bizId>" and scaled to screen density. If that fetch fails, the app's own icon
 * resource is used instead.
 */
package devTools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.util.DisplayMetrics;

import com.app.model.AppState.Session;
import com.global.ShortCut;
import com.paptap.pt390037.R;

import java.util.ArrayList;
import java.util.List;

public class ShortcutHelper extends Activity {
    /**
     * All system services, resources and broadcasts go through this injected context; the
     * Activity's own context is never used.
     */
    private Context context;

    public ShortcutHelper(Context context) {
        this.context = context;
    }

    /**
     * An empty language makes the three-argument form fall back to the session language.
     */
    public void addShortcut(String shortCut, String bizId) {
        addShortcut(shortCut, bizId, "");
    }

    public void addShortcut( String shortCut, String bizId, String language ) {
        // Only the empty string triggers the fallback; a null language throws at equals.
        if (language.equals("")) {
            language = Session.appSettings.getLanguage();
        }
        // Used both to load the icon and as the third argument to removeShortcut.
        String baseUrl = AppUtils.getBaseUrl(language);

        // On O and later this disables a pinned shortcut with the same id, which the enable step
        // further down turns back on. On older versions it sends an uninstall broadcast before the
        // install broadcast.
        removeShortcut(shortCut, bizId, baseUrl);

        Intent intent = new Intent(context, ShortCut.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        // The same two extras are rebuilt in removeShortcut so both paths describe the same launch
        // intent.
        intent.putExtra("biz_id", bizId);
        intent.putExtra("push_id", "0");

        // Payload for the legacy launcher broadcast; on O and later only the inner launch intent
        // and the loaded bitmap are used.
        Intent shortCutIntent = new Intent();
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
        shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCut);

        ImageLoader imageLoader = new ImageLoader(context);
        Bitmap bitmap = null;
        try {
            // On an exception the resource icon is attached here, and because bitmap stays null
            // the else branch below attaches it again.
            bitmap = imageLoader.loadBitmap(baseUrl, String.format("icon/%s", bizId),144,144);
        } catch (Exception ex) {
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        }

        if (bitmap != null) {
            int width = 144;
            int height = 144;
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

            // Medium density gives 48 px, or 72 when the screen is at least 800 px wide. High and
            // TV give 72, extra-high 96 and extra-extra-high 144. Any other density keeps the
            // default 144, so an extra-high screen ends with a 96 by 96 icon.
            switch (displayMetrics.densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    width = 48;
                    height = 48;
                    if (displayMetrics.widthPixels >= 800) {
                        width = 72;
                        height = 72;
                    }
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    width = 72;
                    height = 72;
                    break;
                case DisplayMetrics.DENSITY_TV:
                    width = 72;
                    height = 72;
                    break;
                case DisplayMetrics.DENSITY_XHIGH:
                    width = 96;
                    height = 96;
                    break;
                case DisplayMetrics.DENSITY_XXHIGH:
                    width = 144;
                    height = 144;
                    break;
            }

            // This scaled copy goes only into the legacy extra; the O path builds its Icon from
            // the unscaled bitmap.
            Bitmap smallerBitmap = Bitmap.createScaledBitmap( bitmap, width, height, true);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, smallerBitmap );
        } else {
            Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Icon iconRes;
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            List<String> existingShortcutIds = new ArrayList<>();
            // Each pinned shortcut whose id equals bizId adds bizId once to the list.
            final List<ShortcutInfo> pinnedShortcuts = manager.getPinnedShortcuts();

            for (int s = 0; s < pinnedShortcuts.size(); s++) {
                if (pinnedShortcuts.get(s).getId().equals(bizId)) {
                    existingShortcutIds.add(bizId);
                }
            }
            // An already pinned shortcut is only re-enabled, so its label and icon stay as they
            // were and no new pin request is made.
            if (existingShortcutIds.size() > 0) {
                manager.enableShortcuts(existingShortcutIds);
            } else {
                if (bitmap != null) {
                    iconRes = Icon.createWithBitmap(bitmap);
                } else {
                    iconRes = Icon.createWithResource(context, R.drawable.icon);
                }

                // When pinning is unsupported nothing is added. Otherwise the system asks the user
                // to confirm, and with a null callback the outcome is not reported back.
                if (manager.isRequestPinShortcutSupported()) {
                    ShortcutInfo pinShortcutInfo =
                            new ShortcutInfo.Builder(context, bizId)
                                    .setShortLabel(shortCut)
                                    .setLongLabel(shortCut)
                                    .setIcon(iconRes)
                                    .setIntent(intent)
                                    .build();

                    manager.requestPinShortcut(pinShortcutInfo, null);
                }
            }
        } else {
            // Pre-O launchers receive the install request as a broadcast instead of through
            // ShortcutManager.
            shortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            context.sendBroadcast(shortCutIntent);
        }
    }

    public void removeShortcut(String shortCut, String bizId) {
        removeShortcut(shortCut, bizId, "");
    }

    // On older launchers the third argument is the source the icon is loaded from
    public void removeShortcut( String shortCut, String bizId, String language ) {
        // On this branch only bizId matters; the name and the third argument are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            List<String> existingShortcutIds = new ArrayList<>();
            final List<ShortcutInfo> pinnedShortcuts = manager.getPinnedShortcuts();

            for (int s = 0; s < pinnedShortcuts.size(); s++) {
                if (pinnedShortcuts.get(s).getId().equals(bizId)) {
                    existingShortcutIds.add(bizId);
                }
            }
            if (existingShortcutIds.size() > 0)
                manager.disableShortcuts(existingShortcutIds);
        }else {
            // Through the two-argument overload the value here is the session language, whereas
            // addShortcut passes the base URL built from it.
            if (language.equals("")) {
                language = Session.appSettings.getLanguage();
            }

            // Rebuilt with the same action, flags and extras as in addShortcut, so the uninstall
            // broadcast describes the same shortcut.
            Intent intent = new Intent(context, ShortCut.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            intent.putExtra("biz_id", bizId);
            intent.putExtra("push_id", "0");

            Intent shortCutIntent = new Intent();
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, shortCut);

            ImageLoader imageLoader = new ImageLoader(context);
            Bitmap bitmap = null;
            try {
                bitmap = imageLoader.loadBitmap(language, String.format("icon/%s", bizId), 144, 144);
            } catch (Exception ex) {
                Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon);
                shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
            }

            // Same density table as in addShortcut, so the removal request carries an icon of the
            // same size.
            if (bitmap != null) {
                int width = 144;
                int height = 144;
                DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

                switch (displayMetrics.densityDpi) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        width = 48;
                        height = 48;
                        if (displayMetrics.widthPixels >= 800) {
                            width = 72;
                            height = 72;
                        }
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        width = 72;
                        height = 72;
                        break;
                    case DisplayMetrics.DENSITY_TV:
                        width = 72;
                        height = 72;
                        break;
                    case DisplayMetrics.DENSITY_XHIGH:
                        width = 96;
                        height = 96;
                        break;
                    case DisplayMetrics.DENSITY_XXHIGH:
                        width = 144;
                        height = 144;
                        break;
                }

                Bitmap smallerBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, smallerBitmap);
            } else {
                Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context, R.drawable.icon);
                shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
            }

            // Sends the legacy uninstall request built above.
            shortCutIntent.setAction("com.android.launcher.action.UNINSTALL_SHORTCUT");
            context.sendBroadcast(shortCutIntent);
        }
    }
}
