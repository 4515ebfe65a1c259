/*
 * Shows the session's modules in a cover-flow carousel. onCreateView checks connectivity first: a
 * result of 0 backs out of the screen, and any other result reads the arguments and calls
 * startFetch, whose worker thread either posts message 3 or fetches items over the network and
 * posts message 4, with any failure posting 0. CoverFlowHandler turns these messages into work on
 * its own thread. populateViews builds the adapter and the carousel, then starts a second thread
 * that loads the adapter's modules and posts message 1 to refresh it.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import devTools.CoverFlow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import com.meldeto.ReflectionGalleryAdapter;
import com.app.model.AppState;
import com.app.model.Module;
import com.app.model.ProfileData;
import com.paptap.pt390037.R;
import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;

public class MenuCoverFlowFragment extends BaseFragment {

    /**
     * Built with the no-argument Handler constructor, so messages run on the looper of the thread
     * that constructs the fragment. The worker threads post numbered messages here instead of
     * touching views themselves.
     */
    private final CoverFlowHandler handler = new CoverFlowHandler(this);
    /**
     * The fetch thread in startFetch replaces this whole list. The carousel adapter reads
     * AppState.Session's module map, not this field.
     */
    ArrayList<ProfileData> modules = new ArrayList<ProfileData>();
    ReflectionGalleryAdapter adapter;
    /**
     * Stores the position last tapped and starts at 0. populateViews passes it to setSelection, so
     * a later rebuild on this instance opens on the item last tapped.
     */
    private int clickedPosition = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        rootView = inflater.inflate(R.layout.frame_menu, container, false);
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(this.activity);

        // A connectivity result of 0 backs out at once, so readArguments and the fetch never run.
        // Any other value goes on.
        int response = checkConnectivity();
        if (response == 0) {
            ((BizActivity) getActivity()).navigateBack(true);
        } else {
            readArguments();
            startFetch();
        }
        return rootView;
    }


    /**
     * Holds the fragment only through a WeakReference, so queued messages do not keep it alive,
     * and messages that arrive after it is collected are dropped. Message 0 shows errorMessage as
     * a toast and navigates back, 1 refreshes the adapter, 3 builds the views, and 4 builds them
     * but only prints any exception.
     */
    private static class CoverFlowHandler extends Handler {

        private final WeakReference<MenuCoverFlowFragment> fragmentRef;

        public CoverFlowHandler(MenuCoverFlowFragment fragment) {
            this.fragmentRef = new WeakReference<MenuCoverFlowFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final MenuCoverFlowFragment fragment = fragmentRef.get();
            if (fragment != null) {

                if (msg.what == 0) {
                    AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    // getActivity() returns null once the fragment is detached, so the back
                    // navigation is guarded. The toast above uses the stored activity field
                    // instead.
                    if (fragment.getActivity() != null) {
                        ((BizActivity) fragment.getActivity()).navigateBack(true);
                    }
                }
                if (msg.what == 1) {
                    fragment.adapter.notifyDataSetChanged();
                }

                if (msg.what == 3) {
                    fragment.populateViews();
                }

                if (msg.what == 4) {
                    try {
                        fragment.populateViews();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.handleMessage(msg);
            }
        }
    }



    private void startFetch() {
        setHeaderText(AppState.Session.getHeaderText());


        new Thread(new Runnable() {
            @Override
            @SuppressLint("FloatMath")
            public void run() {
                try {
                    int response = checkConnectivity();
                    // A connectivity result of 2 skips the network call and builds the views from
                    // session data. Through message 3, an exception from populateViews is not
                    // caught, unlike message 4.
                    if (response == 2) {
                        handler.sendEmptyMessage(3);
                    } else {
                        // Runs on the worker thread. readArguments has already run in onCreateView
                        // before startFetch, so the inherited id fields are set. The two category
                        // ids are read from stored settings.
                        modules = ApiClient.fetchItems(bizId, modId, levelNo, parentId, AppUtils.getSetting("CAT_ID", activity), AppUtils.getSetting("SUB_CAT_ID", activity), activity);
                        handler.sendEmptyMessage(4);
                    }
                } catch (Exception e) {

                    // Any failure, including one in the connectivity check, sets errorMessage
                    // before posting 0, so the handler's toast shows it and the screen closes.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    handler.sendEmptyMessage(0);
                }
            }
        }).start();
    }

    /**
     * Must run on the handler's thread because it touches views. It sets up the adapter, the
     * spacing, the selection and the listeners, then dismisses the progress indicator.
     */
    private void populateViews() {

        loadBizImage();

        CoverFlow coverFlow = (CoverFlow) rootView.findViewById(R.id.coverflow);

        adapter = new ReflectionGalleryAdapter(activity, AppState.Session.getModuleMap());
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int densityDpi = metrics.densityDpi;
        // The base gap in pixels depends on density. At 160 dpi it is 280 below 800 px wide and
        // 420 otherwise. At 213 or 240 it is 350, at 320 it is 420, at 400, 420 or 480 it is 644,
        // and any other density gets 700.
        int spacing = 420;
        // xhdpi 320
        // hdpi 240
        // mdpi 160
        // ldpi 120
        if (densityDpi == 160)
            spacing = metrics.widthPixels < 800 ? 280 : 420;
        else if (densityDpi == 213 || densityDpi == 240)
            spacing = 350;
        else if (densityDpi == 320)
            spacing = 420;
        else if (densityDpi == 400 || densityDpi == 420)
            spacing = 644;
        else if (densityDpi == 480)
            spacing = 644;
        else
            spacing = 700;
        coverFlow.setAdapter(adapter);
        // Worked example: at 240 dpi, 350 becomes 250, and setSpacing gets -(250/2) = -125. At 160
        // dpi on a narrow screen, 280 becomes 180, which gives -90.
        spacing -= 100;
        coverFlow.setSpacing(-(spacing / 2));
        coverFlow.setAnimationDuration(1000);
        coverFlow.setSelection(clickedPosition);

        // The adapter is already attached, so its modules load off the handler's thread, and
        // message 1 calls notifyDataSetChanged once they are loaded. A failure is only logged, and
        // the adapter stays as it was constructed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    adapter.loadModules();
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e("error", e.getMessage());
                }

            }
        }).start();

        coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // Saved before the module opens, so the next populateViews restores this
                // selection.
                clickedPosition = position;
                Module module = AppState.Session.getModules().get(position);

                // Key "7" is refused with a snackbar while the session reports real customers.
                // Every other key opens through openModule, and the Module is taken from the
                // session's module list by position.
                if (module.getKey().equals("7") && AppState.Session.hasRealCustomers()) {

                    AppUtils.showSnackbar(getActivity().findViewById(R.id.container_main), getResources().getString(R.string.real_customers), R.color.white, Color.BLUE);

                } else {
                    openModule(module.getKey(), false, module);
                }

            }

        });

        coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                try {
                    TextView textView = (TextView) rootView
                            .findViewById(R.id.textModuleName);

                    textView.setTextColor(Color.parseColor(AppState.Session.ColorScheme.getTextColor()));

                    // The caption looks up the module map with the position as a string key. It
                    // trims the name and turns backslash-escaped quotes (\' and \") back into
                    // plain quotes. A null module or name throws inside the inner try, which
                    // leaves name as "", so the caption is cleared.
                    Module moduel = AppState.Session.getModuleMap().get(String.valueOf(position));
                    String name = "";
                    try {
                        name = moduel.getModuleName().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
                    } catch (Exception e) {
                        if (e.getMessage() != null)
                            Log.e("error", e.getMessage());
                    }
                    textView.setText(name);
                } catch (Exception e) {
                    if (e.getMessage() != null)
                        Log.e("error", e.getMessage());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Any exception from dismissing the progress indicator is only printed, because the
        // carousel is fully set up by this point.
        try {
            ((BizActivity) getActivity()).dismissProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Switches the backdrop theme off each time the screen comes back to the foreground.
        setBackdropTheme(false);

    }
}
