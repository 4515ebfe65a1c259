/*
 * Shows a page of layout structures, loads them in the background, and lets the user pick one and
 * open it for editing. onCreateView hides the page, shows a progress dialog and starts a
 * BizStatusChecker; its onResult with request id 307 parses the JSON array into ItemInfo objects,
 * and loadStructures fills titles and composes icons on a thread pool before the page fades in.
 * Each structure's views and drawables are found by names built from its id, such as title98,
 * img98 and structure98. selectedStructure and the bitmap cache work together: a click swaps the
 * cached plain and selected images of the old and new structure.
 */
package com.lormeDex;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormeDex.BaseFragment;
import com.paptap.pt390037.R;
import com.app.model.ItemInfo;
import com.biz.BizStatusChecker;
import com.images.ImageCache;
import com.images.ResourceBitmaps;
import com.global.ScrollViewListener;
import devTools.AppUtils;
import devTools.ImageUtils;
import ui.objects.ScrollViewExt;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;

public class AdminStructureFragment extends BaseFragment
    implements View.OnClickListener, BizStatusChecker.FormResultListener, ScrollViewListener {

  /**
   * Started in onCreateView; its result arrives in onResult and it also parses the structure
   * array.
   */
  BizStatusChecker structureLoader;
  /**
   * The last enabled structure found by loadStructures, replaced when a selectable structure is
   * clicked, and passed to StructureFragment by btn_fill_struct.
   */
  ItemInfo selectedStructure;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.admin_preview_structure_fragment, container, false);
    // Stays transparent until onResult fades it in after the structures have loaded.
    rootView.setAlpha(0.0f);
    super.onCreateView(inflater, container, savedInstanceState);

    ((MyApp) getActivity()).configureToolbar(false, true);
    ((MyApp) getActivity()).setTitle(getResources().getString(R.string.main_page));
    ((MyApp) getActivity()).showProgressDialog("");

    setupToolbar();

    rootView.findViewById(R.id.structure0).setOnClickListener(this);
    rootView.findViewById(R.id.structure91).setOnClickListener(this);
    rootView.findViewById(R.id.structure98).setOnClickListener(this);
    rootView.findViewById(R.id.structure99).setOnClickListener(this);
    rootView.findViewById(R.id.structure101).setOnClickListener(this);
    rootView.findViewById(R.id.structure102).setOnClickListener(this);
    rootView.findViewById(R.id.structure111).setOnClickListener(this);
    rootView.findViewById(R.id.structure112).setOnClickListener(this);
    rootView.findViewById(R.id.structure113).setOnClickListener(this);
    rootView.findViewById(R.id.structure114).setOnClickListener(this);
    rootView.findViewById(R.id.structure115).setOnClickListener(this);
    rootView.findViewById(R.id.structure116).setOnClickListener(this);
    rootView.findViewById(R.id.btn_fill_struct).setOnClickListener(this);
    (rootView.findViewById(R.id.btn_fill_struct)).setBackgroundColor(ContextCompat.getColor(getActivity(),R.color.adminBlueDark));

    // Returning false leaves the event to the view's own touch handling as well.
    rootView.findViewById(R.id.btn_fill_struct).setOnTouchListener(new View.OnTouchListener() {
      @Override public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          // a release on an unfocused button still counts as a click
          if (!v.hasFocus()) {
            v.performClick();
          }
        }
        return false;
      }
    });

    ((ScrollViewExt) rootView.findViewById(R.id.mainScroll)).setScrollViewListener(this);

    structureLoader = new BizStatusChecker(getActivity(), ((MyApp) getActivity()).appSettings, this);
    structureLoader.start();

    return rootView;
  }

  // Cache
  private LruCache<String, Bitmap> bitmapCache;
  /**
   * Set in onResult just before loadStructures reads it; null is treated as an empty list.
   */
  private ArrayList<ItemInfo> structures;

  private void loadStructures() {
    int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    final int KEEP_ALIVE_TIME = 2;
    final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;

    // Heap limit in kilobytes. With LruCache's default sizeOf each entry counts as 1, so this caps
    // the number of bitmaps, e.g. a 256 MB heap gives 262144 / 16 = 16384.
    int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

    int cacheSize = maxMemory / 16;
    bitmapCache = new LruCache<>(cacheSize);

    // Tasks beyond the core threads wait in this 12-slot queue; once it is full, extra threads
    // start up to cores + 4, and beyond that execute throws RejectedExecutionException. With 4
    // cores, 20 tasks can be accepted at once.
    final BlockingQueue<Runnable> taskQueue =
        new ArrayBlockingQueue<>(12);

    ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
          NUMBER_OF_CORES,
          NUMBER_OF_CORES + 4,
      KEEP_ALIVE_TIME,
      KEEP_ALIVE_TIME_UNIT,
      taskQueue);

    int structuresSize = structures != null ? structures.size() : 0;

    for (int i = 0; i < structuresSize; i++) {

      ItemInfo curStruct = structures.get(i);

      // Names come from the id, e.g. id 98 gives view title98, drawables structure_98 and
      // structure_98_selected, and views img98 and structure98.
      int idResourceTitle = getResources().getIdentifier(String.format("title%s", curStruct.getId()),
          "id", getContext().getPackageName());

      ((TextView) rootView.findViewById(idResourceTitle)).setText(curStruct.getLabel());

      int idResourceValueSelected = getResources().getIdentifier(String.format("structure_%s_selected", curStruct.getId()),
          "drawable", getContext().getPackageName());
      int idResourceValue = getResources().getIdentifier(String.format("structure_%s", curStruct.getId()),
          "drawable", getContext().getPackageName());
      int idResourceImg = getResources().getIdentifier(String.format("img%s", curStruct.getId()),
          "id", getContext().getPackageName());
      int idResourceStructure = getResources().getIdentifier(String.format("structure%s", curStruct.getId()),
          "id", getContext().getPackageName());

      // The tag lets onClick read the ItemInfo of the clicked view.
      rootView.findViewById(idResourceStructure).setTag(curStruct);

      ImageCache.setMaxSize(10 * 1024 * 1024);
      // Each structure gets one task, which builds both its plain and selected icons.
      threadPool.execute(() -> loadImages(idResourceValue, curStruct, idResourceImg, idResourceValueSelected));
      // If several structures are enabled, the last one in the list becomes selected.
      if (curStruct.isEnabled()) selectedStructure = curStruct;
      // Structures not visible get their disable overlay and flag.
      if (!curStruct.isVisible()) disableStructure(curStruct.getId());
    }

    // Blocks the calling thread until every icon task has finished or one minute has passed; an
    // interruption is only logged.
    threadPool.shutdown();
    try {
      threadPool.awaitTermination(1, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Overlays the structure icon on layout_back to get the plain image, cached under "<imgId>",
   * then overlays the selected icon tinted adminBlueDark with SRC_IN on that result, cached under
   * "<imgId>_selected". These keys must match the ones onClick reads. The image matching the
   * structure's enabled state is set through runOnUiThread because views may only be changed on
   * the UI thread.
   */
  private void loadImages(int idResourceValue, ItemInfo curStruct, int idResourceImg, int idResourceValueSelected) {
    Bitmap icon1 = ResourceBitmaps.loadBitmap(getResources(), R.drawable.layout_back);
    Bitmap icon2 = ResourceBitmaps.loadBitmap(getResources(), idResourceValue);
    Bitmap dest1 = ImageUtils.overlayBitmaps(icon1, icon2, null);
    if (!curStruct.isEnabled()) getActivity().runOnUiThread(() -> setImage(idResourceImg, dest1));
    bitmapCache.put("" + idResourceImg, dest1);

    icon2 = ResourceBitmaps.loadBitmap(getResources(), idResourceValueSelected);
    Paint paint = null;
    try {
      // If creating the paint fails, the exception is logged and a null paint is passed, as in the
      // first overlay.
      paint = new Paint();
      paint.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(getActivity(), R.color.adminBlueDark),
          PorterDuff.Mode.SRC_IN));
    } catch (Exception ignored) {
      ignored.printStackTrace();
    }
    Bitmap dest2 = ImageUtils.overlayBitmaps(dest1, icon2, paint);
    if (curStruct.isEnabled()) getActivity().runOnUiThread(() -> setSelectedImage(idResourceImg, dest2));
    bitmapCache.put(idResourceImg + "_selected", dest2);
  }

  private void setImage(int idResourceImg, Bitmap dest) {
    ((ImageView) rootView.findViewById(idResourceImg)).setImageBitmap(dest);
  }

  private void setSelectedImage(int idResourceImg, Bitmap dest) {
    ((ImageView) rootView.findViewById(idResourceImg)).setImageBitmap(dest);
  }

  /**
   * Shows the layoutNdisable overlay and flagNdisable and tints flagN. The overlay only receives
   * clicks, which open PlansFragment, when the app settings are editable.
   */
  private void disableStructure(int id) {

    int idResourceLayout = getResources().getIdentifier(String.format("layout%sdisable", id),
        "id", getContext().getPackageName());
    int idResourceFlag = getResources().getIdentifier(String.format("flag%sdisable", id),
        "id", getContext().getPackageName());

    int idResourceFlagImage = getResources().getIdentifier(String.format("flag%s", id),
        "id", getContext().getPackageName());

    rootView.findViewById(idResourceLayout).setVisibility(View.VISIBLE);
    rootView.findViewById(idResourceFlag).setVisibility(View.VISIBLE);
    AppUtils.tintImage((ImageView) rootView.findViewById(idResourceFlagImage),
        ContextCompat.getColor(getContext(), R.color.adminBlueDark));

    if (((MyApp) getActivity()).appSettings.isEditable()) {
      rootView.findViewById(idResourceLayout).setOnClickListener(this);
    }
  }

  @Override public void onDetach() {
    super.onDetach();
    ((MyApp) getActivity()).restoreToolbar();
    ((MyApp) getActivity()).restoreToolbar();
  }

  @Override public void onClick(View v) {
    // Each check below is independent, so a view id is tested against every group.
    super.onClick(v);

    if (v.getId() == R.id.structure0 || v.getId() == R.id.structure91 || v.getId() == R.id.structure98 || v.getId() == R.id.structure99
        || v.getId() == R.id.structure101 || v.getId() == R.id.structure102) {

      ItemInfo curStruct = (ItemInfo) v.getTag();
      // Clicking the already selected structure changes nothing; otherwise the new one shows its
      // selected bitmap and the old one its plain bitmap, both from the cache.
      if (curStruct.getId() != selectedStructure.getId()) {

        int newId = curStruct.getId();
        int newIdResourceImg = getResources().getIdentifier(String.format("img%s", newId),
            "id", getContext().getPackageName());

        int oldId = selectedStructure.getId();
        int oldIdResourceImg = getResources().getIdentifier(String.format("img%s", oldId),
            "id", getContext().getPackageName());

        ((ImageView) rootView.findViewById(newIdResourceImg)).setImageBitmap(bitmapCache.get(newIdResourceImg + "_selected"));
        ((ImageView) rootView.findViewById(oldIdResourceImg)).setImageBitmap(bitmapCache.get("" + oldIdResourceImg));

        selectedStructure = curStruct;
      }
    }

    // These structures always show the not-available toast and are never selected.
    if (v.getId() == R.id.structure111 || v.getId() == R.id.structure112 || v.getId() == R.id.structure113 || v.getId() == R.id.structure114
        || v.getId() == R.id.structure115 || v.getId() == R.id.structure116) {
      AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
          getResources().getString(R.string.edit_not_available), "error", false);
    }

    if (v.getId() == R.id.btn_fill_struct && getActivity() != null) {

      // Only ids 0, 91, 98, 99, 101 and 102 open StructureFragment, passing the selection as
      // serialized struct_data.
      if (selectedStructure.getId() == 0 || selectedStructure.getId() == 91 || selectedStructure.getId() == 98
          || selectedStructure.getId() == 99 || selectedStructure.getId() == 101 || selectedStructure.getId() == 102) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("struct_data", selectedStructure);
        ((MyApp) getActivity()).openFragment("StructureFragment", true, bundle);
      } else {
        AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
            getResources().getString(R.string.edit_not_available), "error", false);
      }
    }

    // Tapping any disable overlay opens PlansFragment.
    if (v.getId() == R.id.layout98disable || v.getId() == R.id.layout99disable || v.getId() == R.id.layout101disable
        || v.getId() == R.id.layout102disable || v.getId() == R.id.layout111disable || v.getId() == R.id.layout112disable
        || v.getId() == R.id.layout113disable || v.getId() == R.id.layout114disable || v.getId() == R.id.layout115disable
        || v.getId() == R.id.layout116disable) ((MyApp) getActivity()).openFragment("PlansFragment", true);
  }

  /**
   * Logs every scroll; a top offset of 0 calls onScrolledToTop and any other offset calls
   * onScrolledAway.
   */
  @Override public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldX, int oldY) {
    Log.i("Scroll view: ", String.format("%s, %s, %s, %s", x, y, oldX, oldY));
    if (y == 0) {
      onScrolledToTop();
    } else {
      onScrolledAway();
    }
  }

  /**
   * errorRequest only shows a toast and hides the progress dialog; the page stays transparent.
   */
  @Override public void onResult(int requestId, Object response) {
    if (requestId == errorRequest) {
      AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
          getResources().getString(R.string.comunication_error), "error");
      ((MyApp) getActivity()).hideProgressDialog();
    }

    // 307 is the id under which this fragment expects the structure array.
    if (requestId == 307) {
      try {
        JSONArray reader = new JSONArray(response.toString());
        structures = structureLoader.parseStructures(reader);
        loadStructures();
        ((MyApp) getActivity()).hideProgressDialog();
        // The progress dialog closes and the page fades in over 500 ms only after loadStructures
        // returns.
        rootView.animate().alpha(1.0f).setDuration(500);
      } catch (JSONException e) {
        e.printStackTrace();
        AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
            getResources().getString(R.string.comunication_error), "error");
        ((MyApp) getActivity()).hideProgressDialog();
      }
    }
  }
}
