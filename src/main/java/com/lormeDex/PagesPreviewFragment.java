/*
 * Shows the app's modules as a two-column draggable grid and saves the new order after each drag.
 * onCreateView builds the page list from app settings and leaves out modules for which
 * BizHelper.hasModulePermission is true. setupDragList then attaches the adapter and the drag and
 * scroll listeners. A drag that ends at a new position sends the list through the BizStatusChecker
 * and stores it back in app settings. Tapping a page opens its editor with the module serialized
 * as JSON.
 */
package com.lormeDex;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldeto.DragGridAdapter;
import com.app.model.Module;
import com.biz.BizHelper;
import com.biz.BizStatusChecker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.paptap.pt390037.R;
import com.woxthebox.draglistview.DragListView;

import devTools.AppUtils;

import java.util.ArrayList;

public class PagesPreviewFragment extends BaseFragment implements View.OnClickListener, BizStatusChecker.FormResultListener {
    DragListView dragListView;
    /**
     * Kept on the fragment, so a rebuilt view can reuse it without reading settings again, unless
     * dataChanged is set.
     */
    ArrayList<Module> pages;
    DragGridAdapter pageAdapter = null;
    BizStatusChecker pageOrderManager;
    /**
     * Set to false as soon as any module is left out of pages; nothing in this class sets it back
     * to true.
     */
    boolean allowDrag = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        rootView = inflater.inflate(R.layout.admin_preview_drag_fragment, container, false);

        super.onCreateView(inflater, container, bundle);

        if (getActivity() != null) {
            ((MyApp) getActivity()).configureToolbar(false,true);
            ((MyApp) getActivity()).setTitle(getString(R.string.app_pages));

            ((MyApp) getActivity()).showAdminMenu();
            ((MyApp) getActivity()).showAdminMenu();
        }
        setupToolbar();

        dragListView = (DragListView) rootView.findViewById(R.id.listBtnList);
        // The list is built only when it is missing or when the activity reports changed data;
        // otherwise the existing pages are reused.
        if (pages == null || ((MyApp) getActivity()).dataChanged) {
            pages = new ArrayList<>();
            for (Module module : ((MyApp) getActivity()).appSettings.getModules()) {

                // A module for which hasModulePermission is true is skipped and also turns
                // dragging off for the whole grid; for example, one such module among six leaves
                // five pages that cannot be reordered.
                if (!BizHelper.hasModulePermission(module.getKey())) {
                    pages.add(module);
                } else {
                    allowDrag = false;
                }
            }

            setupDragList();

        } else {
            setupDragList();
        }

        return rootView;
    }

    private void setupDragList() {

        // The adapter gets the same pages list object that the drag listener later saves and
        // stores in settings.
        pageAdapter = new DragGridAdapter(getActivity(), pages, R.id.dragImage, false, new DragGridAdapter.DragItemListener() {
            @Override
            public void onItemSelected(Module item, int order, String type) {
                Gson gson = new Gson();
                // The tapped module is sent to AppPageFragment as JSON under element_data, the key
                // ModuleDetailsPreviewFragment decodes.
                String jsonCart = gson.toJson(item, new TypeToken<Module>(){}.getType());
                Bundle args = new Bundle();
                args.putString("title", getResources().getString(R.string.create_content));
                args.putString("element_data", jsonCart);
                ((MyApp) getActivity()).openFragment("AppPageFragment", true, args);

            }
        });

        if (getActivity() != null) {
            // Created with this fragment as its FormResultListener, so its results arrive at
            // onResult.
            pageOrderManager = new BizStatusChecker(getActivity(), ((MyApp) getActivity()).appSettings, this);
            pageAdapter.settings = ((MyApp) getActivity()).appSettings;
        }
        pageAdapter.dragEnabled = allowDrag;

        // Two columns, with horizontal dragging allowed so items can move between columns.
        dragListView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        dragListView.setAdapter(pageAdapter, false);
        dragListView.setCanDragHorizontally(true);
        dragListView.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {

                pageAdapter.dragging = true;
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop back at the start position sends nothing. Otherwise, with a network, the
                // order is saved and app settings take the same list.
                if (fromPosition != toPosition) {
                    pageAdapter.dragging = false;
                    if (AppUtils.isNetworkAvailable(getContext()) == true) {
                        pageOrderManager.saveModuleOrder(pages);
                        ((MyApp) getActivity()).appSettings.setModules(pages);
                    } else {
                        // Without a network the order is not saved or stored in settings; only a
                        // toast is shown.
                        AppUtils.showToast(getActivity(), (ViewGroup) getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                    }
                }
            }
        });

        dragListView.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // An offset of 0 means the grid is at its top, the same rule onScrollChanged uses
                // in the scroll-view screens.
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    onScrolledToTop();
                } else {
                    onScrolledAway();
                }
            }
        });
        // With clipToPadding off, items can scroll through the 30dp top and 50dp bottom gaps
        // instead of being cut off at them.
        dragListView.getRecyclerView().setPadding(0, AppUtils.dpToPx(30), 0, AppUtils.dpToPx(50));
        dragListView.getRecyclerView().setClipToPadding(false);
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResult(int requestId, Object json) {

    }

    @Override
    public void onDetach() {
        // Undoes the toolbar and admin menu changes made in onCreateView.
        super.onDetach();
        ((MyApp) getActivity()).restoreToolbar();
        ((MyApp) getActivity()).hideAdminMenu();
    }
}
