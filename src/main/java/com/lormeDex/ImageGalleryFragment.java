/*
 * Shows one module's photos as a draggable three-column grid and lets an admin add, reorder and
 * delete them. The listing comes back through onResult as JSON and is parsed into photos, which
 * the grid adapter is built on. Adding starts with a chooser of camera and gallery apps; the
 * picked images are decoded on a background thread, handed to the UI thread through UploadHandler,
 * uploaded one by one, and each uploaded URL is saved as a new element. Once every selected image
 * has been counted as finished, the listing is loaded again. Reordering saves the whole list, and
 * deleting sends the selected items after a confirmation dialog.
 */
package com.lormeDex;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldeto.PhotoGridAdapter;
import com.app.model.ProfileData;
import com.biz.BizLoader;
import com.biz.ElementEditor;
import com.jaltaTix.Slider;
import com.global.BackHandlingFragment;
import com.paptap.pt390037.R;
import com.woxthebox.draglistview.DragListView;
import devTools.AppUtils;
import devTools.FileUploader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImageGalleryFragment extends BaseFragment implements View.OnClickListener, ElementEditor.ResultCallback, BackHandlingFragment, FileUploader.UploadListener {

    /**
     * Built in onCreateView with this fragment as its callback, so every server reply comes back
     * through onResult with a request code.
     */
    ElementEditor apiClient;

    DragListView dragList;
    /**
     * Null until the first listing reply is parsed. The adapter and drag list work on this same
     * list, and the delete reply removes entries from it in place.
     */
    ArrayList<ProfileData> photos;
    ArrayList<HashMap<String, Object>> itemMaps = new ArrayList<>();

    PhotoGridAdapter adapter = null;

    private ProgressDialog progressDialog;

    // For uploads
    int uploadIndex = -1;
    /**
     * Image Uris picked in the last selection. uploadIndex, declared above, counts how many of
     * them are finished (failed to decode, uploaded or rejected); when it equals this list's size
     * the batch is done and it is reset to -1.
     */
    ArrayList<Uri> selectedUris;
    /**
     * modId, parentId, level and modName come from the fragment arguments and are copied into
     * every request and every new element.
     */
    int modId = 0;
    int parentId = 0;
    int level = 1;
    String modName = "";
    /**
     * Sum of compressed sizes of all decoded images in the batch; the upload progress percentage
     * is measured against it.
     */
    double totalBytes = 0;
    /**
     * Running total of the step values from upload progress events.
     */
    double progressSum = 0;
    /**
     * Handler created on the thread that constructs the fragment, so messages from the decode
     * thread are handled there.
     */
    private final UploadHandler uiHandler = new UploadHandler(this);
    /**
     * Reports progress and completion of each upload to onUploadEvent.
     */
    FileUploader imageUploader = new FileUploader(this);
    /**
     * One slot per selected Uri; slots of images that failed to decode stay null.
     */
    Bitmap[] bitmaps;
    /**
     * Number of images decoded so far in the current batch; it is also the next free slot in
     * bitmaps and is reset to 0 at the end of uploadBitmaps.
     */
    int bitmapIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Missing keys give 0 for the ints and null for the name.
            modId = bundle.getInt("mod_id");
            modName = bundle.getString("mod_name");
            parentId = bundle.getInt("parent");
            level = bundle.getInt("level");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.admin_preview_drag_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);

        // Requires the hosting activity to be MyApp; every cast below assumes the same.
        apiClient = new ElementEditor(getActivity(), ((MyApp) getActivity()).appSettings, this);

        ((MyApp) getActivity()).configureToolbar(false, true);
        ((MyApp) getActivity()).setTitle(modName);
        ((MyApp) getActivity()).enterAdminMode();
        ((MyApp) getActivity()).showAdminMenu();

        setupToolbar();

        if(((MyApp) getActivity()).addMenuItem != null){
            ((MyApp) getActivity()).addMenuItem.setVisible(true);

            Drawable iconDrawable = ((MyApp) getActivity()).addMenuItem.getIcon();

            if (iconDrawable != null) {
                // mutate gives this icon its own drawable state, so the tint is not shared with
                // other users of the same resource.
                Drawable wrappedDrawable = iconDrawable.mutate();
                wrappedDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.adminBlueDark), PorterDuff.Mode.MULTIPLY);
                ((MyApp) getActivity()).addMenuItem.setIcon(wrappedDrawable);
            }

            ((MyApp) getActivity()).addMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                @SuppressLint("RestrictedApi")
                public boolean onMenuItemClick(MenuItem item) {
                    boolean deniedPermissions = false;

                    // Runtime permission checks exist from Marshmallow on; older versions granted
                    // both at install time.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            deniedPermissions = true;
                            // Request code 500 is handled in onRequestPermissionsResult, which
                            // opens the picker on a grant, so the picker is not opened here in
                            // that case.
                            requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA  }, 500);
                        }
                    }

                    if(!deniedPermissions) {
                        // Request code 2 is the one onActivityResult acts on.
                        startActivityForResult(buildPickerIntent(), 2);
                    }

                    // Returning false leaves the click unconsumed, so the normal menu handling
                    // still runs.
                    return false;
                }
            });
        }

        if(((MyApp) getActivity()).deleteMenuItem != null) {
            Drawable iconDrawable = ((MyApp) getActivity()).deleteMenuItem.getIcon();

            if (iconDrawable != null) {
                Drawable wrappedDrawable = iconDrawable.mutate();
                wrappedDrawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.adminBlueDark), PorterDuff.Mode.MULTIPLY);
                ((MyApp) getActivity()).deleteMenuItem.setIcon(wrappedDrawable);
            }

            ((MyApp) getActivity()).deleteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

                @Override
                @SuppressLint("RestrictedApi")
                public boolean onMenuItemClick(MenuItem item) {

                    List<String> itemIds = new LinkedList<>();
                    boolean canDelete = false;
                    // Each selected photo contributes its level value as the id sent for deletion;
                    // with none selected only a toast is shown.
                    for (ProfileData element : photos) {
                        if(element.isSelected()) {
                            canDelete = true;
                            itemIds.add(String.valueOf(element.getLevel()));
                        }
                    }

                    if(canDelete == false) {
                        AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.select_photos), "error", false);
                    } else {
                        // Ids are joined with commas, for example "12,15,18" for three selected
                        // photos.
                        final String idsJoined = AppUtils.join(itemIds, ",");
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getActivity().getResources().getString(R.string.delete_photos))
                                .setMessage(getActivity().getResources().getString(R.string.confirm_delete_photos))
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        ((MyApp) getActivity()).showProgressDialog("");
                                        // The reply arrives in onResult; a code 305 reply whose
                                        // "code" is "1" removes the selected photos from the list.
                                        apiClient.deleteMultipleElements(idsJoined, modId);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, null).show();
                    }

                    return false;
                }
            });
        }

        dragList = (DragListView) rootView.findViewById(R.id.listBtnList);

        // Fragment fields survive view recreation, so an existing list is reused unless the
        // activity flags the data as changed.
        if (photos == null || ((MyApp) getActivity()).dataChanged) {
            ((MyApp) getActivity()).showProgressDialog("");
            apiClient.loadBizLevels(modId, parentId);
        } else {
            setupList();
        }

        ((MyApp) getActivity()).listShown = true;

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        // Only the picker result is handled; the Slider opened with request code 1 is not.
        if (requestCode == 2) {
            ((MyApp) getActivity()).showProgressDialog("");

            // Process the picked images after a short delay
            Handler handler = new Handler();
            // The picked data is processed one second later, with the progress dialog shown
            // meanwhile.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    selectedUris = new ArrayList<>();
                    // Stays true unless the result is proven to come from a gallery; when true,
                    // the camera's cache file is checked instead.
                    boolean useCaptureFallback = true;

                    if(resultIntent != null) {
                        uploadIndex = 0;

                        if(resultIntent.getClipData() != null) {
                            int count = resultIntent.getClipData().getItemCount();

                            // With more than five items nothing is taken and a toast is shown;
                            // useCaptureFallback stays true, so the cache file is still checked
                            // below.
                            if(count > 5) {
                                ((MyApp) getActivity()).hideProgressDialog();
                                AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.max_photos_reached), "error", false);
                            } else {
                                for(int i = 0; i < count; i++) {
                                    Uri importUri = resultIntent.getClipData().getItemAt(i).getUri();
                                    String mimeType = getActivity().getContentResolver().getType(importUri);
                                    // Only JPEG and PNG items are kept; other types are skipped.
                                    if(!("image/jpeg".equals(mimeType) || "image/png".equals(mimeType))) {
                                        continue;
                                    }
                                    selectedUris.add(importUri);
                                }
                                useCaptureFallback = false;
                            }
                        } else {
                            if(resultIntent.getData() != null) {
                                // Checking if Intent could be capture
                                if(resultIntent.getData() != null) {
                                    String intentAction = resultIntent.getAction();
                                    // A single Uri is treated as a gallery pick unless the
                                    // result's action is image capture.
                                    if (intentAction == null || !intentAction.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
                                        useCaptureFallback = false;
                                    }

                                    // Picked from a gallery
                                    if (!useCaptureFallback) {
                                        Uri importUri = resultIntent.getData();
                                        String mimeType = getActivity().getContentResolver().getType(importUri);
                                        if("image/jpeg".equals(mimeType) || "image/png".equals(mimeType)) {
                                            selectedUris.add(importUri);
                                        }
                                    }
                                }

                            }
                        }
                    }

                    // Reads the cache file without deleting it. buildPickerIntent deleted it
                    // before the camera ran, so a non-empty file can only be the new capture.
                    if(useCaptureFallback == true) {
                        Uri importUri = getCacheImageUri(false);
                        if(importUri != null && new File(importUri.getPath()).length() > 0) {
                            uploadIndex = 0;
                            selectedUris.add(importUri);
                        } else {
                            ((MyApp) getActivity()).hideProgressDialog();
                        }
                    }

                    ((MyApp) getActivity()).hideProgressDialog();

                    // Upload images
                    startUpload();
                }
            }, 1000);
        }
    }

    private void setupList() {
        updateEmptyView();

        // Position -1 shows a deleted notice, and -2 treats code as a string resource name for an
        // error toast. Otherwise a long click shows the delete item, and any other click opens
        // Slider with the photo's full-size URL.
        adapter = new PhotoGridAdapter(getActivity(), photos, R.id.dragImage, false, new PhotoGridAdapter.ItemClickListener() {
            @Override
            public void onItemClick(ProfileData element, int position, String code) {
                // Commands
                if(position == -1) {
                    AppUtils.showSnackbar(rootView, getResources().getString(R.string.element_deleted));
                } else if(position == -2) {
                    // Show the error message
                    int id = getActivity().getResources().getIdentifier(code, "string", getActivity().getPackageName());
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), getResources().getString(id), "error", false);
                } else {
                    if(code.equals("longClick")) {
                        if(getActivity() != null) {
                            ((MyApp) getActivity()).deleteMenuItem.setVisible(true);
                        }
                    } else {

                        Bundle bundle = new Bundle();
                        bundle.putInt("mod_id", modId);
                        bundle.putString("mod_name", element.getPhone());
                        bundle.putInt("parent", element.getLevel());
                        bundle.putInt("level", level + 1);

                        // The full-size image URL is derived from the thumbnail URL by replacing
                        // the "photoapp-thumbs" path segment with "photoapp".
                        String[] imageUrls = { element.getEmail().replace("photoapp-thumbs", "photoapp")};

                        Intent intent = new Intent(getContext(), Slider.class);
                        intent.putExtra("galleryImages", imageUrls);
                        intent.putExtra("galleryPosition", 0);
                        startActivityForResult(intent, 1);
                        
                    }
                }
            }
        });
        // The adapter gets the same module context as this fragment; element type 12 is also the
        // weight given to new elements in onUploadEvent.
        adapter.appData = ((MyApp)getActivity()).appSettings;
        adapter.modId = modId;
        adapter.level = level;
        adapter.parentId = parentId;
        adapter.elementType = 12;

        dragList.setLayoutManager(new GridLayoutManager(getContext(), 3));
        dragList.setAdapter(adapter, false);
        // DragListView drags vertically by default; horizontal dragging is needed to move items
        // between grid columns.
        dragList.setCanDragHorizontally(true); // Allows dragging across grid columns
        dragList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public void onItemDragStarted(int position) {
                adapter.dragging = true;
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {

                // A drop back on the same position sends nothing.
                if (fromPosition != toPosition) {
                    adapter.dragging = false;

                    // Save data
                    if (AppUtils.isNetworkAvailable(getContext())) {

                        // Sends the whole photos list with the module context, which the server
                        // uses to store the order.
                        apiClient.saveElementList(photos, modId, level, parentId);

                    } else {
                        // Give message no internet
                        AppUtils.showToast(getActivity(), (ViewGroup)getActivity().findViewById(R.id.custom_toast_layout_id), getResources().getString(R.string.no_internet), "error");
                    }
                }

            }
        });

        dragList.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);}
            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A vertical offset of 0 means the grid is at its very top; any other offset
                // counts as scrolled away.
                if (recyclerView.computeVerticalScrollOffset() == 0) {
                    onScrolledToTop();} else {
                    onScrolledAway();}}});

        // With clipToPadding off, items scroll through the top and bottom padding instead of being
        // cut at it.
        dragList.getRecyclerView().setPadding(0, AppUtils.dpToPx(30), 0, AppUtils.dpToPx(50));
        dragList.getRecyclerView().setClipToPadding(false);

        ((MyApp) getActivity()).hideProgressDialog();
    }

    private void updateEmptyView() {
        TextView noSearchResult = (TextView) rootView.findViewById(R.id.noSearchResult);

        // A null list is treated the same as an empty one.
        if(photos == null || photos.size() == 0) {
            noSearchResult.setVisibility(View.VISIBLE);
            dragList.setVisibility(View.GONE);
        } else {
            noSearchResult.setVisibility(View.GONE);
            dragList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds one capture intent per camera app, each writing to the cache image, and one
     * GET_CONTENT intent per gallery app, with multiple selection from API 18 on. The system
     * documents picker becomes the chooser's main intent if present, otherwise the last intent
     * built; the rest are offered as extra initial intents. For example, with two camera apps and
     * one gallery app that is not the documents picker, the gallery is the main intent and both
     * cameras are extras.
     */
    private Intent buildPickerIntent() {
        // Determine Uri of camera image to save.
        final Uri outputFileUri = getCacheImageUri(true);

        final List<Intent> cameraIntents = new ArrayList<>();
        final PackageManager packageManager = getActivity().getPackageManager();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for(ResolveInfo res : listCam) {
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            // Without an external cache dir there is no output file, and the capture intents get
            // no extras.
            if (outputFileUri != null) {
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                intent.putExtra("return-data", true);
            }
            cameraIntents.add(intent);
        }

        final Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            galleryIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        final List<ResolveInfo> listGallery = packageManager.queryIntentActivities(galleryIntent, 0);
        for(ResolveInfo res : listGallery) {
            final Intent intent = new Intent(galleryIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(res.activityInfo.packageName);
            cameraIntents.add(intent);
        }

        Intent mainIntent = cameraIntents.get(cameraIntents.size() - 1);
        for(Intent intent : cameraIntents) {
            // Equal intents are compared with equals on the component class name only.
            if(intent.getComponent().getClassName().equals("com.android.documentsui.DocumentsActivity")) {
                mainIntent = intent;
                break;
            }
        }
        // Removed so the main intent is not listed twice in the chooser.
        cameraIntents.remove(mainIntent);

        // Create a chooser from the main  intent
        Intent chooserIntent = Intent.createChooser(mainIntent, "Select source");

        // Add all other intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));

        return chooserIntent;
    }

    /**
     * Returns a file Uri for a fixed name in the external cache dir, or null when that dir is
     * unavailable. With delete set, any earlier file is removed first so a stale capture is not
     * mistaken for a new one.
     */
    private Uri getCacheImageUri(boolean delete) {
        Uri outputFileUri = null;

        File getImage = getActivity().getExternalCacheDir();
        if(getImage != null) {

            if(delete == true) {
                File imageToDelete = new File(getImage.getPath(), "pickImageResult.png");
                imageToDelete.delete();
            }

            outputFileUri = Uri.fromFile(new File(getImage.getPath(), "pickImageResult.png"));
        }
        return outputFileUri;
    }

    private void startUpload(){
        // An empty selection starts nothing and no dialog is shown.
        if(selectedUris.size() > 0) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.uploading));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            // The bar runs from 0 to 100 and is later driven by the percentage from onUploadEvent.
            progressDialog.setMax(100);
            progressDialog.show();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The decode loop runs off the UI thread, and results go back only through
                    // uiHandler messages.
                    bitmaps = new Bitmap[selectedUris.size()];
                    for(Uri uri : selectedUris) {
                        try {
                            int orientation = AppUtils.getImageRotation(getContext(), uri);
                            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), uri);
                            // Scaled to fit within 2000 by 2000 before any rotation is applied.
                            bitmap = AppUtils.scaleBitmap(bitmap, 2000, 2000);
                            if(orientation != 0) {
                                bitmap = AppUtils.rotateBitmap(bitmap, (float) orientation);
                            }
                            // The image is compressed here only to measure it; the size adds to
                            // totalBytes so upload progress has a base.
                            totalBytes += imageUploader.compressBitmap(bitmap).length;
                            bitmaps[bitmapIndex] = bitmap;
                            bitmapIndex++;

                            // Message 1 sets the bar to the decoded count, for example 3 after
                            // three images.
                            uiHandler.sendEmptyMessage(1);

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // Sent after the loop even if every decode failed, so uploadBitmaps always
                    // runs and can finish the batch.
                    uiHandler.sendEmptyMessage(2);
                }
            }).start();
        }
    }

    /**
     * Static and holding only a weak reference, so pending messages do not keep a destroyed
     * fragment alive.
     */
    private static class UploadHandler extends Handler {
        private final WeakReference<ImageGalleryFragment> fragmentRef;

        public UploadHandler(ImageGalleryFragment activityFragment) {
            this.fragmentRef = new WeakReference<>(activityFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final ImageGalleryFragment fragment = this.fragmentRef.get();
            // The fragment has been collected, so the message is dropped.
            if (fragment == null) {
                // fragment is no longer valid, don't do anything!
                return;
            }
            if(msg.what == 1 && fragment.progressDialog != null) {
                fragment.progressDialog.setProgress(fragment.bitmapIndex);
            }
            if(msg.what == 2) {
                fragment.uploadBitmaps();
            }

            super.handleMessage(msg);
        }
    }

    private void uploadBitmaps() {
        int fileIndex = 0;
        // Images that failed to decode are counted now, since they will never be uploaded.
        for(Bitmap bitmap : bitmaps) {
            if (bitmap == null) {
                uploadIndex++;
            }
        }
        // When every image failed to decode, no upload event will arrive, so the batch is closed
        // and the listing reloaded here. For example, with 2 selected and both null, uploadIndex
        // goes 0, 1, 2 and equals the size.
        if(uploadIndex == selectedUris.size()) {
            uploadIndex = -1;
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            apiClient.loadBizLevels(modId, parentId);
        }
        for(Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                try {
                    // The millisecond time plus a running index keeps names in one batch distinct
                    // even when taken within the same millisecond.
                    String filename = Long.valueOf(System.currentTimeMillis()).toString() + fileIndex;
                    fileIndex++;

                    // Object url
                    String serverUrl = String.format("%s/photoapp/%s/%s.png", AppUtils.getSetting("bucketUrl", getActivity()), ((MyApp) getActivity()).appSettings.getFolderId(), filename);

                    // [path][dir/]Filename.ext
                    imageUploader.uploadObject("photoapp", String.format("%s/%s.png", ((MyApp) getActivity()).appSettings.getFolderId(), filename), FileUploader.ContentType.png, null, bitmap, serverUrl);
                }  catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Resets the decode counter for the next batch.
        bitmapIndex = 0;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Once this is null, the progress and completion handlers skip their dialog updates.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onDetach() {
        // Leaves admin mode and hides the add item when the fragment leaves its activity.
        super.onDetach();
        ((MyApp) getActivity()).hideAdminMenu();
        ((MyApp) getActivity()).exitAdminMode();
        ((MyApp) getActivity()).addMenuItem.setVisible(false);

    }

    @Override
    public void onResult(int requestCode, Object response) {

        // A 301 reply carries the listing; its "data" array replaces photos, and a new adapter is
        // built.
        if (requestCode == 301) {

            if(getActivity() != null) {
                ((MyApp) getActivity()).hideProgressDialog();
            }

            try {

                JSONObject obj = new JSONObject(response.toString());

                JSONArray jsonArray = obj.getJSONArray("data");

                photos = BizLoader.parseModules(jsonArray);

                setupList();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 305) {

            if(getActivity() != null) {
                ((MyApp) getActivity()).hideProgressDialog();
            }

            try {

                JSONObject obj = new JSONObject(response.toString());

                // A "code" of "1" means the deletion succeeded.
                if(obj.getString("code").equals("1")) {

                    // Iterates from the end so removing an entry does not shift the indices still
                    // to be visited.
                    for (int i = photos.size() - 1; i >= 0; i--)
                    {
                        if (photos.get(i).isSelected())
                        {
                            photos.remove(i);
                        }
                    }

                    ((MyApp) getActivity()).dataChanged = true;

                    // Passing false leaves the activity's selectionExited flag untouched.
                    exitSelectionMode(false);

                } else {
                    // "data" may name a string resource; getIdentifier returns 0 when no such
                    // resource exists, and the raw text is shown instead.
                    int id = getActivity().getResources().getIdentifier(obj.getString("data"), "string", getActivity().getPackageName());
                    AppUtils.showToast(getActivity(), (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), id != 0 ? getResources().getString(id) : obj.getString("data"), "error", false);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        if (requestCode == 306) {
            // A 306 reply follows each saved upload; only the one that arrives when every image is
            // counted closes the batch and reloads. For example, with 3 selected, the reply seen
            // when uploadIndex is 3 does this.
            if(uploadIndex == selectedUris.size()) {
                uploadIndex = -1;
                if(progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                apiClient.loadBizLevels(modId, parentId);
            }

        }

    }

    @Override
    public void onUploadEvent(int requestCode, JSONObject response) {
        // Event 56 is progress. The percentage is progressSum divided by one hundredth of
        // totalBytes. For example, with totalBytes 4,000,000 and progressSum 1,000,000 the bar
        // shows 25.
        if(requestCode == 56) {
            try {
                double step = response.getDouble("step");
                progressSum += step;
                int progress = (int) (progressSum / (totalBytes / 100d));
                if(progressDialog != null) {
                    progressDialog.setProgress(progress);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Any other event ends one upload; a missing serverUrl counts the image as finished
            // without saving an element.
            String serverUrl = null;
            try {
                serverUrl = response.getString("serverUrl");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(serverUrl != null) {
                uploadIndex++;
                // Builds the new photo element with this module's id, level and parent, position 0
                // and weight 12, and stores the uploaded URL in the email field.
                ProfileData element = new ProfileData();
                element.setY1(modId);
                element.setX2(level);
                element.setY2(parentId);
                element.setPosition(0);
                element.setWeight(12);
                element.setEmail(serverUrl);

                if(getActivity() != null) {
                    ((MyApp) getActivity()).dataChanged = true;
                    ((MyApp) getActivity()).listShown = false;
                }

                // Counted before the save, so the matching 306 reply can tell whether this was the
                // last image.
                apiClient.editElement(element);
            } else {
                uploadIndex++;
                // Same closing step as in uploadBitmaps and the 306 reply, for an upload that
                // ended without a URL.
                if(uploadIndex == selectedUris.size()) {
                    uploadIndex = -1;
                    if(progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    apiClient.loadBizLevels(modId, parentId);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            case 500: {

                // Only the first entry of the request, READ_EXTERNAL_STORAGE, is checked.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startActivityForResult(buildPickerIntent(), 2);

                }
                return;
            }

        }

    }

    /**
     * Does nothing unless the adapter is in selection mode. With b true, it also sets the
     * activity's selectionExited flag.
     */
    private void exitSelectionMode(boolean b) {
        if(adapter.selectionMode) {
            adapter.selectionMode = false;
            adapter.clearSelection();
            adapter.notifyDataSetChanged();
            ((MyApp) getActivity()).deleteMenuItem.setVisible(false);
            if(b == true) {
                if(getActivity() != null) {
                    ((MyApp) getActivity()).selectionExited = true;
                }
            }
        }
    }

    @Override
    public void onDone() {
        exitSelectionMode(true);
    }

}
