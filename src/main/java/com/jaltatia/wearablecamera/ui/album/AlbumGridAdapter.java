/*
 * Adapts a list of AlbumItem entries to a sticky-header grid in which each cell is a square
 * thumbnail with a selection mask, lock badge, type icon and label. getHeaderId supplies the
 * grouping key, getHeaderView draws either a date header or a footer layout, and getView binds
 * cells through a cached GridItemHolder. Thumbnails come from the shared ThumbnailLoader using one
 * set of display options built in the constructor. A pending load on a recycled cell is cancelled
 * before the new one starts. The list is held by reference, so later changes to it show the next
 * time the grid queries the adapter.
 */
package com.jaltatia.wearablecamera.ui.album;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersSimpleAdapter;
import com.jaltatia.cardv.R;
import com.jaltatia.wearablecamera.core.device.MediaInfo;
import com.jaltatia.wearablecamera.core.device.MediaUtils;
import com.jaltatia.wearablecamera.core.download.ThumbnailLoader;

import java.util.List;

public class AlbumGridAdapter extends BaseAdapter implements StickyGridHeadersSimpleAdapter {
    private static final String TAG = AlbumGridAdapter.class.getSimpleName();
    private Context context;

    /**
     * Held by reference, not copied; positions passed to every getter index straight into it.
     */
    private List<AlbumItem> items;
    /**
     * Side length in pixels of each square cell; it is reapplied on every getView, so a value from
     * setColumnWidth reaches recycled cells too.
     */
    private int columnWidth;
    private LayoutInflater inflater;
    DisplayImageOptions thumbOptions;
    ThumbnailLoader imageLoader;

    public AlbumGridAdapter(Context context, ThumbnailLoader imageLoader, List<AlbumItem> items, int columnWidth) {
        this.context = context;
        this.items = items;
        this.columnWidth = columnWidth;
        this.inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        // Shows a loading drawable until the thumbnail arrives and a fallback drawable when the
        // uri is empty, and keeps decoded images in both memory and disk cache.
        thumbOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.bg_album_thumb_picture_loading)
                .displayer(this.imageLoader.getDisplayer())
                .showImageForEmptyUri(R.drawable.bg_album_picture_loadfail)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * The grid places adjacent items that report the same id under one header, so this value
     * decides the grouping.
     */
    @Override
    public long getHeaderId(int position) {
        return items.get(position).getPosition();
    }

    /**
     * Cached in a header view's tag so the TextView lookup is done once per inflated header.
     */
    public static class HeaderHolder {
        public TextView headerText;
    }

    /**
     * Cached in a cell's tag by getView; every view is looked up once at inflation and reused on
     * recycle.
     */
    public static class GridItemHolder {
        public ImageView thumb;
        public ImageView typeIcon;
        public ImageView lockIcon;
        public ImageView selectIcon;
        public View      maskView;
        public View      maskButton;
        public TextView  label;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // An entry with a null uri is drawn as the footer layout instead of a header; it gets no
        // holder tag, so it is inflated fresh each time.
        if (items.get(position).getItem().uri == null){
            convertView = inflater.inflate(R.layout.pull_to_refresh_footer, parent, false);
            return convertView;
        }

        HeaderHolder holder;
        // The instanceof check stops a recycled footer view, whose tag is not a HeaderHolder, from
        // being reused as a header.
        if (convertView == null || !(convertView.getTag() instanceof HeaderHolder)) {
            holder = new HeaderHolder();
            convertView = inflater.inflate(R.layout.item_albums_grid_header, parent, false);
            holder.headerText = (TextView) convertView.findViewById(R.id.header);
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // The header text is the formatted date of this position's media item.
        holder.headerText.setText(MediaUtils.formatDateTime(context, items.get(position).getItem()));
        return convertView;
    }

    public void setColumnWidth (int width) {
        this.columnWidth = width;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Builds or recycles a square cell, then resets every part of it from the item, because a
     * recycled cell still shows the previous position's state.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        GridItemHolder holder = null;
        if (convertView == null) {
            holder = new GridItemHolder();
            convertView = inflater.inflate(R.layout.item_albums_grid_img, parent, false);
            holder.thumb = (ImageView) convertView
                    .findViewById(R.id.grid_item);
            holder.typeIcon = (ImageView) convertView
                    .findViewById(R.id.grid_item_type);
            holder.lockIcon = (ImageView) convertView
                    .findViewById(R.id.grid_item_lockstate);
            holder.selectIcon = (ImageView) convertView
                    .findViewById(R.id.grid_item_select);
            holder.maskView = (View)convertView
                    .findViewById(R.id.grid_item_mask);
            holder.label = (TextView) convertView
                    .findViewById(R.id.grid_item_label);
            holder.maskButton = (ImageView) convertView.findViewById(R.id.mask_buttom_imageview);

            ViewGroup.LayoutParams params = holder.thumb.getLayoutParams();
            params.width = columnWidth;
            params.height = columnWidth;
            convertView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
            holder.thumb.setLayoutParams(params);
            convertView.setTag(holder);
        } else {
            holder = (GridItemHolder) convertView.getTag();

            // Cancels the load still bound to this ImageView so a slow thumbnail for the old
            // position cannot land on the new one.
            imageLoader.cancelDisplayTask(holder.thumb);

            ViewGroup.LayoutParams params = holder.thumb.getLayoutParams();
            params.width = columnWidth;
            params.height = columnWidth;
            convertView.setLayoutParams(new AbsListView.LayoutParams(columnWidth, columnWidth));
            holder.thumb.setLayoutParams(params);
        }

        // The selection badge and the dimming mask are shown and hidden together.
        boolean isChecked = items.get(position).isChecked();
        if (isChecked) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            holder.maskView.setVisibility(View.VISIBLE);
        } else {
            holder.selectIcon.setVisibility(View.GONE);
            holder.maskView.setVisibility(View.GONE);
        }

        MediaInfo item = items.get(position).getItem();
        // The built file name is the key the loader fetches and caches under.
        String fileName = MediaUtils.buildFileName(item, 1);
        imageLoader.displayImage(fileName, holder.thumb, thumbOptions);

        if (item.locked) {
            holder.lockIcon.setImageResource(R.drawable.icon_album_item_locked);
            holder.lockIcon.setVisibility(View.VISIBLE);
        } else {
            holder.lockIcon.setVisibility(View.GONE);
        }

        // The label defaults to the capture time, or "unknown" when there is none; the burst case
        // below overwrites it with the item count.
        holder.label.setVisibility(View.VISIBLE);
        if (item.getTime() == null) {
            holder.label.setText(("unknown"));
        } else {
            holder.label.setText((item.getTime()));
        }
        // The type is matched as a whole value, so a type carrying several flags falls to the
        // default case and hides the icon; for example 0x1000 shows the photo icon while 0x3000
        // shows none.
        switch (item.type) {
            case 0x4000:
                holder.typeIcon.setImageResource(R.drawable.icon_album_category_burst);
                holder.typeIcon.setVisibility(View.VISIBLE);
                holder.label.setText(item.count + "");
                break;
            case 0x1000:
                holder.typeIcon.setImageResource(R.drawable.icon_album_category_photo);
                holder.typeIcon.setVisibility(View.VISIBLE);
                break;

            case 0x8000:
                holder.typeIcon.setImageResource(R.drawable.icon_album_category_timelapse);
                holder.typeIcon.setVisibility(View.VISIBLE);
                break;

            case 0x2000:
            case 0x20000:
            case 0x10000:
                holder.typeIcon.setImageResource(R.drawable.icon_album_category_video);
                holder.typeIcon.setVisibility(View.VISIBLE);
                break;

            default:
                holder.typeIcon.setVisibility(View.GONE);
                break;
        }

        return convertView;
    }

}
