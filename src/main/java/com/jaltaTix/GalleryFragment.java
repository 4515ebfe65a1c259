/*
 * Shows a module's cached items as a three-column image grid and opens a full-screen slider on
 * tap. startFetch runs ApiClient.fetchItems on a worker thread and reports through GalleryHandler
 * messages: 0 for an error stored in errorMessage, 2 for success. On message 2, populateViews
 * reads the cached items from AppState.Session, drops those without an image and stores their
 * image names as the session's URL list. That list and the filtered item list share one order, so
 * a tapped item's index selects the same image in Slider.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldeto.GridImageAdapter;
import com.meldeto.ReflectionGalleryAdapter;
import com.app.model.AppState;
import com.app.model.ProfileData;
import com.paptap.pt390037.R;

import devTools.ApiClient;
import devTools.AppUtils;
import devTools.DatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class GalleryFragment extends BaseFragment{

    GridImageAdapter gridAdapter;
    ReflectionGalleryAdapter adapter;
    ArrayList<ProfileData> images = new ArrayList<>();
    String[] imageUrls;

    /**
     * Message codes are 0 for an error, 1 to refresh adapter and 2 to build the grid; the worker
     * sets errorMessage before posting 0, so the handler reads a value already written.
     */
    private final GalleryHandler handler = new GalleryHandler(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.frame_gallery, container, false);
        rootView = view;
        activity = (Activity) view.getContext();
        this.inflater = inflater;
        databaseHelper = new DatabaseHelper(activity);
        // When checkConnectivity reports 0, nothing is fetched and the fragment navigates straight
        // back.
        if(checkConnectivity()!=0){
            readArguments();
            startFetch();
        }
        else{
            ((BizActivity)getActivity()).navigateBack(true);
        }
        return view;
    }

    private void startFetch() {
        setBackdropTheme(AppState.Session.isBackdropEnabled());
        // Network and cache work runs off the main thread; results go back through handler so
        // views are only touched in handleMessage.
        Thread thread=new Thread(new Runnable(){
            @Override
            @SuppressLint("FloatMath")
            public void run(){
                try {
                    if (!AppUtils.isNetworkAvailable(activity)) {
                        errorMessage = activity.getResources().getString(R.string.menu_label_230);
                        handler.sendEmptyMessage(0);
                    }
                    else{
                        // Success is signalled with message 2 once fetchItems returns;
                        // populateViews then reads the items from the session cache rather than
                        // from a return value.
                        ApiClient.fetchItems(bizId, modId, levelNo, parentId, AppUtils.getSetting("CAT_ID", activity), AppUtils.getSetting("SUB_CAT_ID", activity), activity);
                        handler.sendEmptyMessage(2);
                    }
                }
                catch (Exception ex) {
                    // Any exception from the fetch, not only network failures, ends in the
                    // communication error and a return to the previous screen.
                    errorMessage = activity.getResources().getString(R.string.comunication_error);
                    handler.sendEmptyMessage(0);
                }
            }
        });
        thread.start();
    }

    private void populateViews() {
        StringBuilder identifiers = new StringBuilder();
        String comma = "";
        ArrayList<ProfileData> toRemove = new ArrayList<>();
        images = AppState.Session.getCachedItems(modId, levelNo, parentId);
        // items without an image are left out of the gallery
        for (ProfileData item : images) {
            String identifier = item.getEmail();
            if(identifier.equals("no_icon_levels.png") || identifier.equals(""))
                toRemove.add(item);
            else {
                identifiers.append(String.format("%s%s", comma, identifier));
                comma = ",";
            }
        }
        // Removal runs after the loop because removing from an ArrayList during its for-each loop
        // throws ConcurrentModificationException.
        for (ProfileData item : toRemove){
            images.remove(item);
        }
        // When no item has an image, the grid is left without an adapter and only the progress
        // indicator is dismissed.
        if(images.size()>0) {
            AppState.Session.setImageUrls(identifiers.toString().split(","));
            imageUrls = AppState.Session.getImageUrls();
                RecyclerView recyclerView = rootView.findViewById(R.id.gridview);
                gridAdapter = new GridImageAdapter(getActivity(), images, R.layout.layout_grid_image,
                        new GridImageAdapter.OnImageClickListener() {
                            @Override
                            public void onImageClick(ProfileData item) {
                                // For items [a.png, "", b.png] the list becomes [a, b] and the
                                // URLs ["a.png", "b.png"]; tapping b gives position 1, which
                                // selects "b.png" in the slider.
                                int position = images.indexOf(item);
                                openSlider(position);
                            }
                        }, new GridImageAdapter.OnImageLongClickListener() {
                    @Override
                    public void onImageLongClick(ProfileData item) {

                    }
                });

                // Three columns per row; the adapter holds the same filtered list used for
                // position lookup.
                recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
                recyclerView.setAdapter(gridAdapter);
        }
        ((BizActivity)getActivity()).dismissProgress();
    }

    private void openSlider(int position) {
        Intent intent = new Intent(activity, Slider.class);
        intent.putExtra("galleryImages", imageUrls);
        intent.putExtra("galleryPosition", position);
        startActivityForResult(intent, 1);
    }

    /**
     * Static with a weak reference, so pending messages do not keep a closed fragment in memory;
     * if it has been collected, messages are ignored.
     */
    private static class GalleryHandler extends Handler {

        private final WeakReference<GalleryFragment> galleryRef;

        public GalleryHandler(GalleryFragment galleryFragment) {
            galleryRef = new WeakReference<>(galleryFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final GalleryFragment galleryFragment = galleryRef.get();

            if (galleryFragment != null) {
                if (msg.what == 0) {
                AppUtils.showToast(galleryFragment.activity, (ViewGroup) galleryFragment.activity.findViewById(R.id.custom_toast_layout_id), galleryFragment.errorMessage,"error");
                // getActivity() is checked because the fragment may already be detached when the
                // error message arrives.
                if (galleryFragment.getActivity() != null) {
                    ((BizActivity)galleryFragment.getActivity()).dismissProgress();
                    ((BizActivity)galleryFragment.getActivity()).navigateBack(true);
                }
            }
            if (msg.what == 1)
                galleryFragment.adapter.notifyDataSetChanged();

            if (msg.what == 2){
                try {
                    // Exceptions from building the grid are printed and swallowed, which leaves
                    // the progress indicator showing.
                    galleryFragment.populateViews();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
        }
    }
}
