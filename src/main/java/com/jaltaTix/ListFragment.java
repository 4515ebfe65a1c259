/*
 * Loads one level of module items on a background thread and shows them in a vertical list whose
 * rows open a YouTube video, a web link or a deeper module screen. onCreateView leaves the screen
 * when connectivity is 0; otherwise it calls startFetch. The worker thread never touches views; it
 * only posts message 0, 1 or 2 to MainHandler. MainHandler then either shows an error and
 * navigates back, or calls populateViews on the handler's thread. populateViews builds the adapter
 * from the session's cached items for modId, levelNo and parentId, or shows an empty-list message.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.meldeto.ItemListAdapter;
import com.app.model.AppState;
import com.app.model.Module;
import com.app.model.ProfileData;
import com.biz.LoyaltyPopups;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.paptap.pt390037.R;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.YoutubeLauncher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ListFragment extends BaseFragment {

    /**
     * Created along with the fragment, so it is bound to the looper of the thread that constructs
     * the fragment; messages sent from the worker thread are handled there.
     */
    private final MainHandler handler = new MainHandler(this);
    RecyclerView recyclerView;
    ArrayList<ProfileData> items = new ArrayList<>();
    ItemListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_list, container, false);

        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);
        recyclerView = rootView.findViewById(R.id.listBtnList);
        ColorDrawable backgroundColor = new ColorDrawable(AppUtils.colorFromString(AppState.Session.ColorScheme.getBackgroundColor()));

        // Any nonzero connectivity value starts the fetch; 0 leaves the screen straight away.
        if (checkConnectivity() != 0) {
            readArguments();
            startFetch();
        } else {
            ((BizActivity) getActivity()).navigateBack(true);
        }

        return rootView;
    }

    private void startFetch() {
        setHeaderText(modName);
        // The network call runs off the calling thread, and its results reach the views only
        // through handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A connectivity value of 2 skips the fetch and goes straight to the cached
                    // list through message 1.
                    if (checkConnectivity() == 2) {
                        handler.sendEmptyMessage(1);
                    } else {
                        // The fetched list is assigned to the field, but populateViews reads from the
                        // session instead, so it depends on the fetch having stored the items
                        // there.
                        items = ApiClient.fetchItems(bizId, modId, levelNo, parentId, AppUtils.getSetting("CAT_ID", activity), AppUtils.getSetting("SUB_CAT_ID", activity), activity);
                        handler.sendEmptyMessage(2);
                    }

                } catch (Exception e) {
                    // Any exception from the fetch, not only network errors, sets the
                    // communication error and sends message 0, which shows that error and leaves
                    // the screen.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    handler.sendEmptyMessage(0);
                }

            }
        }).start();
    }

    private void populateViews(){
        // This local shadows the field. The list comes from the session cache, and size() is
        // called on it directly.
        final ArrayList<ProfileData> items = AppState.Session.getCachedItems(modId, levelNo, parentId);
        if (items.size() != 0) {
            boolean isRemoteImages = false;
            // Remote images are turned on if at least one item has a non-empty email value.
            for (int i = 0; i < items.size(); i++) {
                if (!items.get(i).getEmail().isEmpty()) {
                    isRemoteImages = true;
                }
            }
            int itemLayout = R.layout.layout_list;
            // Modules 4 and 24 use the gallery row layout; every other module uses the plain list
            // layout.
            if (modId.equals("4") || modId.equals("24")) {
                itemLayout = R.layout.layout_gallery_list;
            }

            adapter = new ItemListAdapter(activity, items, itemLayout, new ItemListAdapter.ItemClickListener() {
                @Override
                public void onItemClick(ProfileData item) {
                    AppState.Session.getCachedItems(modId, levelNo, parentId);
                    // Tapping an item whose alternate page count formats to "0" does nothing.
                    if (!String.format("%s", item.getPageCountAlt()).trim().equals("0")){
                        try {
                            // A YouTube banner whose bio mentions youtube (in any case) goes to
                            // YoutubeLauncher with the item's module, next level and level as
                            // parent. Any other bio is opened as a URL with ACTION_VIEW.
                            if (item.getBanner().equals("YouTube")){
                                if (item.getBio().toLowerCase().contains("youtube")) {
                                    YoutubeLauncher youtube = new YoutubeLauncher();
                                    youtube.bizId = AppState.Session.appSettings.getBizId();
                                    youtube.moduleId = String.format("%s", item.getY1());
                                    youtube.levelNo = String.valueOf(item.getX2() + 1);
                                    youtube.parentId = String.format("%s", item.getLevel());
                                    youtube.launch(activity);
                                }
                                else {
                                    // If no app can handle the URL, startActivity throws
                                    // ActivityNotFoundException, which the catch below prints.
                                    Intent w = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getBio()));
                                    startActivity(w);
                                }
                            }
                            else {
                                Bundle args = new Bundle();

                                args.putString("biz_id", bizId);
                                args.putString("biz_num_mod", bizNumMod);
                                args.putString("modID", String.format("%s", item.getY1()));
                                // Removes escaping from the name: the regexes match a backslash
                                // followed by a quote, so It\'s becomes It's and \"x\" becomes
                                // "x".
                                args.putString("biz_mod_mod_name", item.getPhone().trim()
                                        .replaceAll("\\\\'", "'")
                                        .replaceAll("\\\\\"", "\""));
                                // The next screen shows one level deeper; for example, an X2 of 1
                                // gives ms_level_no "2".
                                args.putString("ms_level_no", String.valueOf(item.getX2() + 1));
                                args.putString("md_parent", String.format("%s", item.getLevel()));
                                args.putString("ms_view_type", item.getBanner());
                                args.putString("fromMenu", "0");
                                // The whole tapped item is passed to the next screen serialized as
                                // JSON by Gson.
                                args.putString("parentData", new Gson().toJson(item, new TypeToken<ProfileData>() {}.getType()));

                                ((BizActivity) getActivity()).openScreenIfChanged(args, true, true);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }, new ItemListAdapter.ItemLongClickListener() {

                @Override
                public void onItemLongClick(ProfileData item) {

                }
            });

            Module module = AppState.Session.getModule(modId);
            if (module != null) {
                // Ratings follow the module's enabled flag only when the session knows the module;
                // otherwise the adapter keeps its default.
                adapter.showRatings = module.isEnabledModule();
            }
            adapter.useRemoteImages = isRemoteImages;
            adapter.categoryId = modId;

            // recyclerView is set to null in onDetach, so a message handled after detach builds
            // the adapter but attaches it to nothing.
            if (recyclerView != null) {
                RecyclerView.LayoutManager listMgr = new LinearLayoutManager(activity);
                recyclerView.setLayoutManager(listMgr);
                recyclerView.setAdapter(adapter);
            }
        }
        else {
            // An empty cache adds a text layout with the empty-list message in place of the list.
            RelativeLayout mainContainer = rootView.findViewById(R.id.container_main);
            mainContainer.addView(LoyaltyPopups.createTextLayout(activity, activity.getString(R.string.menu_label_267)));
        }

        ((BizActivity) activity).dismissProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        setBackdropTheme(false);
    }

    @Override
    public void onPause() {
        // Each web view is paused only if it exists.
        if( webView != null )
            webView.onPause();
        if( secondWebView != null) {
            secondWebView.onPause();
        }

        super.onPause();
    }

    @Override
    public void onDetach() {
        recyclerView = null;
        super.onDetach();
    }

    /**
     * Static and holding only a weak reference, so queued messages do not keep a detached fragment
     * alive. Once the fragment is collected, incoming messages are ignored.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<ListFragment> ownerRef;

        public MainHandler(ListFragment owner) {
            ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ListFragment owner = ownerRef.get();
            if (owner != null) {
                // Message codes: 0 means the fetch failed, 1 is the cache-only path and 2 means
                // the fetch finished. Only code 2 guards populateViews against exceptions.
                if (msg.what == 0) {
                    AppUtils.showToast(
                            owner.activity,
                            ((ViewGroup) owner.activity.findViewById(R.id.custom_toast_layout_id)),
                            owner.errorMessage, "error");
                    if (owner.getActivity() != null)
                        ((BizActivity) owner.getActivity()).navigateBack(true);
                }

                if (msg.what == 1) {
                    owner.populateViews();
                }

                if (msg.what == 2) {
                    try {
                        owner.populateViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Reached only while the owning fragment is still referenced.
                super.handleMessage(msg);
            }
        }
    }
}
