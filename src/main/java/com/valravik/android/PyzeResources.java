/*
 * Looks up the integer ids of the in-app notification layout and its views in the host app's
 * resources, by name, through the context Pyze.getContext() returns. Each constant is filled once,
 * when its nested class is first loaded, so Pyze must hold a context by then. Android's
 * getIdentifier gives 0 for a name the app's resources lack.
 */
package com.valravik.android;

import android.content.Context;

/**
 * Ids of the agent's layout and views, looked up by name in the app's resources.
 */
public class PyzeResources {

    /**
     * Searches the package of the context's own app for the name under the given resource type.
     * The result is fixed in a static final field, so a later change of context leaves it as it
     * was.
     */
    private static int resolve(String name, String type) {
        Context context = Pyze.getContext();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static final class layout {
        public static final int fragment_in_app_notification_layout = resolve("fragment_in_app_notification_layout", "layout");
    }

    public static final class id {
        public static final int mainImage = resolve("mainImage", "id");
        public static final int headerTextview = resolve("headerTextview", "id");
        public static final int headerTextview1 = resolve("headerTextview1", "id");
        public static final int msgTextview = resolve("msgTextview", "id");
        public static final int firstButton = resolve("firstButton", "id");
        public static final int secondButton = resolve("secondButton", "id");
        public static final int thirdButton = resolve("thirdButton", "id");
        public static final int btn_previous = resolve("btn_previous", "id");
        public static final int btn_next = resolve("btn_next", "id");
        public static final int in_app_outer_space = resolve("in_app_outer_space", "id");
        public static final int in_app_image_download_progress = resolve("in_app_image_download_progress", "id");
        public static final int counter_textview = resolve("counter_textview", "id");
        public static final int btn_container = resolve("btn_container", "id");
        public static final int in_app_scroll_view = resolve("in_app_scroll_view", "id");
    }
}
