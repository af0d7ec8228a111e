package com.jaltatia.wearablecamera.ui.album;

import android.view.View;

/**
 * Listener for notifying album item actions.
 */
public interface AlbumPageListener {

    void onPageShown();

    void onDeleteRequested();

    void onEditRequested();

    /**
     * Implementations may cast the view to ImageView and read a drawable-id tag.
     */
    void onLockClick(View view);
}
