package com.meldeto;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.model.AppSettings;
import com.app.model.Module;
import com.paptap.pt390037.R;
import com.woxthebox.draglistview.DragItemAdapter;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

/**
 * The app's pages (modules) in the admin app's draggable grid: each page's icon and name. The
 * icon is the drag handle while dragEnabled; a tap (not while dragging) reports the page, its
 * position and its view type.
 */
public class DragGridAdapter extends DragItemAdapter<Module, DragGridAdapter.PageViewHolder> {

    public AppSettings settings;
    public boolean dragEnabled = true;
    public boolean dragging = false;
    private Activity activity;
    private int grabHandleId;
    private boolean dragOnLongPress;
    private ImageLoader imageLoader;
    private final DragItemListener listener;

    public DragGridAdapter(Activity activity, ArrayList<Module> pages, int grabHandleId, boolean dragOnLongPress, DragItemListener listener) {
        this.activity = activity;
        this.grabHandleId = grabHandleId;
        this.dragOnLongPress = dragOnLongPress;
        this.listener = listener;
        this.imageLoader = new ImageLoader(activity);
        setItemList(pages);
    }

    @Override
    public long getUniqueItemId(int position) {
        return mItemList.get(position).getRowId();
    }

    @Override
    public PageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PageViewHolder(LayoutInflater.from(activity).inflate(R.layout.drag_grid_item, parent, false));
    }

    @Override
    public void onBindViewHolder(PageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        Module page = mItemList.get(position);
        holder.label.setText(AppUtils.decodeText(page.getModuleName().trim()));
        String icon = page.getIconPath();
        imageLoader.loadImage(AppUtils.resolveImageUrl(String.format("%s/modimg/%s", AppUtils.getSetting("paptapUrl", activity), icon), icon), activity, holder.icon);
        holder.page = page;
        // A disabled handle gets no touches, so without dragEnabled no drag starts.
        holder.mGrabView.setEnabled(dragEnabled);
    }

    class PageViewHolder extends DragItemAdapter.ViewHolder {
        ImageView icon;
        TextView label;
        Module page;

        PageViewHolder(View v) {
            super(v, grabHandleId, dragOnLongPress);
            icon = (ImageView) v.findViewById(R.id.dragImage);
            label = (TextView) v.findViewById(R.id.dragLabel);
        }

        @Override
        public void onItemClicked(View view) {
            if (!dragging)
                listener.onItemSelected(page, getAdapterPosition(), page.getViewType());
        }
    }

    public interface DragItemListener {
        void onItemSelected(Module item, int order, String type);
    }
}
