// Working replacement for the EasyPhotos library (not served by any registry here): written for WBox.
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.content.Intent;

import com.huantansheng.easyphotos.engine.ImageEngine;

/** Opens the album for a result: the chosen photos as an ArrayList of Photo under RESULT_KEY. */
public class EasyPhotos {
    public static final String RESULT_KEY = "keyOfEasyPhotosResult";

    private final Activity activity;
    private final Intent intent;

    private EasyPhotos(Activity activity, boolean isShowCamera, ImageEngine imageEngine) {
        this.activity = activity;
        AlbumActivity.imageEngine = imageEngine;
        intent = new Intent(activity, AlbumActivity.class)
                .putExtra(AlbumActivity.EXTRA_CAMERA, isShowCamera);
    }

    public static EasyPhotos createAlbum(Activity activity, boolean isShowCamera, ImageEngine imageEngine) {
        return new EasyPhotos(activity, isShowCamera, imageEngine);
    }

    public EasyPhotos setFileProviderAuthority(String authority) {
        intent.putExtra(AlbumActivity.EXTRA_AUTHORITY, authority);
        return this;
    }

    public void start(int requestCode) {
        activity.startActivityForResult(intent, requestCode);
    }
}
