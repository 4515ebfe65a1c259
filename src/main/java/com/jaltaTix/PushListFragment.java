/*
 * Lists the stored push notifications for the current business and routes a tapped notification to
 * a screen, a popup activity or an error toast. onCreateView loads the list from
 * PushNotifications, and populateViews binds it to a vertical RecyclerView. The list's click
 * listener builds the navigation bundle from the tapped Receipt's fields. A static handler holds
 * the fragment through a weak reference and, on message 0, shows errorMessage and navigates back.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldeto.PushAdapter;
import com.app.model.AppState;
import com.app.model.Receipt;
import com.biz.PushNotifications;
import com.paptap.pt390037.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class PushListFragment extends BaseFragment {

    /**
     * Created with the fragment; the weak reference inside lets the fragment be garbage-collected
     * while messages are still queued.
     */
    private final PushListHandler handler = new PushListHandler(this);
    RecyclerView listView;
    ArrayList<Receipt> pushItems = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.frame_list, container, false);
        // activity is taken from the inflated view's context rather than from getActivity().
        activity = (Activity) rootView.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);
        setBackdropTheme(false);
        listView = rootView.findViewById(R.id.listBtnList);

        ColorDrawable divider = new ColorDrawable(AppUtils.colorFromString(AppState.Session.ColorScheme.getTextColor()));

        readArguments();
        setHeaderText(modName);

        // Loads the push list for the session's business id, passing 9999 as the second argument.
        pushItems = PushNotifications.loadPushList(AppState.Session.appSettings.getBizId(), 9999);

        populateViews();
        setupHeaderUser(false);
        return rootView;
    }

    PushAdapter adapter = null;

    private void populateViews() {
        adapter = new PushAdapter(activity, pushItems, R.layout.personal_zone_push_layout, new PushAdapter.OnPushClickListener() {
            @Override
            public void onPushClick(Receipt item) {
                // The push id is the item's store value, or its index when the store is null or
                // empty.
                String adId = AppUtils.isNullOrEmpty(item.getStore()) ? String.valueOf(item.getIndex()) : item.getStore();

                Bundle bundle = new Bundle();
                bundle.putString("Layout", "push");
                // Empty fields fall back to fixed defaults: view type Info, module id 29 and level
                // 1.
                bundle.putString("ms_view_type", AppUtils.isNullOrEmpty(item.getTerminal()) ? "Info" : item.getTerminal());
                bundle.putString("modID", AppUtils.isNullOrEmpty(item.getTime()) ? "29" : item.getTime());
                bundle.putString("ms_level_no", AppUtils.isNullOrEmpty(item.getCashier()) ? "1" : item.getCashier());
                bundle.putString("biz_id", bizId);
                bundle.putString("biz_num_mod", bizNumMod);
                bundle.putString("md_parent", adId);
                bundle.putString("biz_mod_mod_name", item.getAmount());
                bundle.putString("frompush", "1");
                if(AppUtils.isTestMode()){
                    // The push is marked opened only in test mode.
                    PushNotifications.markPushOpened(adId);
                }

                if (AppUtils.isNetworkAvailable(activity)) {
                    // Routing goes by getDate: 6 or 7 open the PopUp activity, -1 or 10 show the
                    // item's amount as an error toast, and any other value opens the screen on the
                    // back stack.
                    if (!item.getDate().equals("6") && !item.getDate().equals("7")) {
                        if (!item.getDate().equals("-1") && !item.getDate().equals("10")) {
                            ((BizActivity) getActivity()).openScreenWithBackStack(bundle, true);
                        } else {
                            AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), item.getAmount(), "error", false);
                        }
                    } else {
                        Intent intent = new Intent(activity, PopUp.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        // Slides the popup in from below while the current screen stays in place.
                        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    }
                } else {
                    // When offline, no screen opens and the item's amount is shown as an error
                    // toast.
                    AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), item.getAmount(), "error", false);
                }
            }
        }, new PushAdapter.OnPushLongClickListener() {
            @Override
            public void onPushLongClick(Receipt item) {

            }
        });
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
        ((BizActivity) getActivity()).dismissProgress();
    }

    private static class PushListHandler extends Handler {

        private final WeakReference<PushListFragment> ref;

        public PushListHandler(PushListFragment fragment) {
            ref = new WeakReference<PushListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            PushListFragment pushList = ref.get();
            if (pushList != null) {
                // Message 0 shows errorMessage as a toast and navigates back; other codes are only
                // passed to the base handler.
                if (msg.what == 0) {
                    AppUtils.showToast(pushList.activity, (ViewGroup) pushList.activity.findViewById(R.id.custom_toast_layout_id), pushList.errorMessage, "error");
                    ((BizActivity) pushList.getActivity()).navigateBack(true);
                }

                super.handleMessage(msg);
            }
        }
    }

    @Override
    public void onPause() {
        // Each web view is paused only when present, before the base pause runs.
        if (webView != null) {
            webView.onPause();
        }
        if (secondWebView != null) {
            secondWebView.onPause();
        }
        super.onPause();
    }

}
