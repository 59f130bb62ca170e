// Working replacement for the EasyPhotos library (not served by any registry here): written for WBox.
package com.huantansheng.easyphotos.engine;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

/** Loads the album's thumbnails; the app hands in its own. */
public interface ImageEngine {
    void loadPhoto(Context context, Uri uri, ImageView imageView);
}
