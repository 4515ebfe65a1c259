package com.meldeto;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.app.model.AppSettings;
import com.app.model.ProfileData;
import com.paptap.pt390037.R;
import com.woxthebox.draglistview.DragItemAdapter;

import devTools.ImageLoader;

import java.util.ArrayList;

/**
 * A gallery module's pictures in the admin app's draggable grid. A long press starts the
 * selection mode (reported with the code "longClick"); in it a tap selects or unselects a picture,
 * otherwise a tap reports the picture and its position. appData, modId, level, parentId and
 * elementType name the gallery level the pictures belong to.
 */
public class PhotoGridAdapter extends DragItemAdapter<ProfileData, PhotoGridAdapter.PhotoViewHolder> {

    public AppSettings appData;
    public int modId;
    public int level;
    public int parentId;
    public int elementType;
    public boolean dragging = false;
    public boolean selectionMode = false;
    private Activity activity;
    private int grabHandleId;
    private boolean dragOnLongPress;
    private ImageLoader imageLoader;
    private final ItemClickListener listener;

    public PhotoGridAdapter(Activity activity, ArrayList<ProfileData> photos, int grabHandleId, boolean dragOnLongPress, ItemClickListener listener) {
        this.activity = activity;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        this.listener = listener;
        this.imageLoader = new ImageLoader(activity);
        setItemList(photos);
    }

    public void clearSelection() {
        for (ProfileData photo : mItemList)
            photo.setSelected(false);
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).getLevel();
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PhotoViewHolder(LayoutInflater.from(activity).inflate(R.layout.photo_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PhotoViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        ProfileData photo = mItemList.get(position);
        holder.photo = photo;
        imageLoader.loadImage(photo.getEmail(), activity, holder.image);
        holder.selectedMark.setVisibility(photo.isSelected() ? View.VISIBLE : View.GONE);
    }

    class PhotoViewHolder extends DragItemAdapter.ViewHolder {
        ImageView image;
        View selectedMark;
        ProfileData photo;

        PhotoViewHolder(View v) {
            super(v, grabHandleId, dragOnLongPress);
            image = (ImageView) v.findViewById(R.id.dragImage);
            selectedMark = v.findViewById(R.id.photoSelected);
        }

        @Override
        public void onItemClicked(View view) {
            if (dragging) return;
            if (selectionMode) {
                photo.setSelected(!photo.isSelected());
                notifyItemChanged(getAdapterPosition());
            } else {
                listener.onItemClick(photo, getAdapterPosition(), "");
            }
        }

        @Override
        public boolean onItemLongClicked(View view) {
            if (!selectionMode) {
                selectionMode = true;
                photo.setSelected(true);
                notifyItemChanged(getAdapterPosition());
                listener.onItemClick(photo, getAdapterPosition(), "longClick");
            }
            return true;
        }
    }

    public interface ItemClickListener {
        /**
         * position is the picture's position; the gallery also takes -1 (deleted) and -2 (code
         * is the error's string name). code is "longClick" when the selection mode starts.
         */
        void onItemClick(ProfileData element, int position, String code);
    }
}
