/*
 * Lists the photo viewer's photos as thumbnails in a horizontal RecyclerView grid, reading the
 * viewer's photoList, selectionStates, selectionMode and currentIndex directly. Each selection
 * change writes the new state into the viewer's lists, calls updateSelectionUi and rebinds every
 * cell, so the checkboxes and the current-photo frame always reflect the viewer's state.
 * Thumbnails are decoded at the cell size through PhotoPageFragment.decodeSampled and kept in a
 * cache shared with GalleryUtil. onCreateView must run before setNumberRow, because it creates the
 * layout manager.
 */
package com.calletor.camera.jkpmagnifiercamera.fragment;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.calletor.camera.jkpmagnifiercamera.R;
import com.calletor.camera.jkpmagnifiercamera.activity.PhotoViewerActivity;
import com.calletor.camera.jkpmagnifiercamera.util.DensityUtil;
import com.calletor.camera.jkpmagnifiercamera.util.GalleryUtil;

import java.util.HashMap;

/**
 * The photo viewer's thumbnail grid: a horizontal grid of 1 to 3 rows over the viewer's photoList
 * and selectionStates. A tap shows the photo in the pager, or toggles it in selection mode; a
 * long press starts selection mode with that photo selected.
 */
public class PhotoGridFragment extends Fragment {

    /** Grid cell size in dp. */
    static final int THUMBNAIL_DP = 80;

    /**
     * Public so the viewer can reach the grid and call notifyDataSetChanged from outside.
     */
    public RecyclerView recyclerView;
    public RecyclerView.Adapter adapter;
    /** Thumbnails by photo id; the shared cache GalleryUtil.prepare clears when the viewer opens. */
    public LruCache<String, Bitmap> thumbnailCache = GalleryUtil.thumbnailCache;

    /**
     * Starts with one row and is set to the viewer's numberRow before it is attached.
     */
    GridLayoutManager layoutManager;
    PhotoViewerActivity activity;
    /**
     * THUMBNAIL_DP converted to pixels once in onCreateView; both sides of a decoded thumbnail use
     * it.
     */
    int thumbnailSize;

    static class ThumbnailHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        CheckBox checkBox;

        ThumbnailHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_thumbnail);
            checkBox = itemView.findViewById(R.id.cb_selected);
        }
    }

    /**
     * An inner class, so binding and clicks read the fragment's activity field, which onCreateView
     * sets.
     */
    class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailHolder> {

        @Override
        public ThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_grid, parent, false);
            final ThumbnailHolder holder = new ThumbnailHolder(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, so a holder reused for another photo
                    // acts on the photo it shows now.
                    int position = holder.getAdapterPosition();
                    if (activity.selectionMode) {
                        // "-2" from select-all counts as selected, so it toggles to "0" too.
                        if (activity.selectionStates.get(position).equals("0")) {
                            activity.selectionStates.set(position, "1");
                        } else {
                            activity.selectionStates.set(position, "0");
                        }
                        // The whole grid is rebound, not just one item, so the checkboxes reflect
                        // every change to selectionStates.
                        activity.updateSelectionUi();
                        notifyDataSetChanged();
                    } else {
                        activity.viewPager.setCurrentItem(position);
                    }
                }
            });
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (!activity.selectionMode) {
                        // Marks left from an earlier selection are dropped.
                        activity.selectionMode = true;
                        for (int i = 0; i < activity.selectionStates.size(); i++) {
                            activity.selectionStates.set(i, "0");
                        }
                    }
                    // The long-pressed photo is always marked "1", whether selection mode is new
                    // or already on.
                    activity.selectionStates.set(position, "1");
                    activity.updateSelectionUi();
                    notifyDataSetChanged();
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ThumbnailHolder holder, int position) {
            // Each photo map supplies an "id" for the cache key, a "data" file path and an
            // "orientation" in degrees.
            HashMap<String, String> photo = activity.photoList.get(position);
            String id = photo.get("id");
            Bitmap bitmap = thumbnailCache.get(id);
            // A failed decode is not cached, so the next bind tries again; a missing "orientation"
            // would make Integer.valueOf throw.
            if (bitmap == null) {
                bitmap = PhotoPageFragment.decodeSampled(photo.get("data"), thumbnailSize, thumbnailSize,
                        Integer.valueOf(photo.get("orientation")));
                if (bitmap != null) {
                    thumbnailCache.put(id, bitmap);
                }
            }
            holder.imageView.setImageBitmap(bitmap);
            // The photo shown in the pager is framed.
            holder.itemView.setBackgroundColor(position == activity.currentIndex ? 0xFFFFA000 : Color.TRANSPARENT);
            holder.checkBox.setVisibility(activity.selectionMode ? View.VISIBLE : View.GONE);
            // Every state other than "0" shows as checked.
            holder.checkBox.setChecked(!activity.selectionStates.get(position).equals("0"));
        }

        @Override
        public int getItemCount() {
            // The count comes live from photoList, so the viewer must notify the adapter after
            // changing that list.
            return activity.photoList.size();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment must be hosted by a PhotoViewerActivity, or this cast throws.
        activity = (PhotoViewerActivity) getActivity();
        thumbnailSize = DensityUtil.dpToPx(activity, THUMBNAIL_DP);
        recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_photo_grid, container, false);
        // HORIZONTAL makes the span count the number of rows, with the grid scrolling sideways.
        layoutManager = new GridLayoutManager(activity, 1, GridLayoutManager.HORIZONTAL, false);
        setNumberRow(activity.numberRow);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ThumbnailAdapter();
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    /** Rows of the grid: 2 or 3, any other value gives 1. */
    public void setNumberRow(int numberRow) {
        // Example: 4 or 0 gives a single row.
        if (numberRow == 2 || numberRow == 3) {
            layoutManager.setSpanCount(numberRow);
        } else {
            layoutManager.setSpanCount(1);
        }
    }
}
