// Working replacement for the EasyPhotos library (not served by any registry here): written for WBox.
package com.huantansheng.easyphotos;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.FileProvider;

import com.huantansheng.easyphotos.engine.ImageEngine;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the device's images; a tap chooses or unchooses one, the done button (android.R.id.button1)
 * returns the chosen ones. The camera button (android.R.id.button2) returns a new shot instead.
 */
public class AlbumActivity extends Activity {
    static final String EXTRA_CAMERA = "camera";
    static final String EXTRA_AUTHORITY = "authority";
    private static final int CAMERA_REQUEST_CODE = 1;
    // Not parcelable, so it is handed over here rather than in the intent.
    static ImageEngine imageEngine;

    private final List<Uri> photos = new ArrayList<>();
    private final List<Uri> chosen = new ArrayList<>();
    private Uri cameraUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                photos.add(ContentUris.withAppendedId(images, cursor.getLong(0)));
            }
        }

        LinearLayout bar = new LinearLayout(this);
        if (getIntent().getBooleanExtra(EXTRA_CAMERA, false)) {
            bar.addView(button(android.R.id.button2, "拍照", v -> takePhoto()));
        }
        bar.addView(button(android.R.id.button1, "完成", v -> finishWith(chosen)));

        int side = getResources().getDisplayMetrics().widthPixels / 3;
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return photos.size();
            }

            @Override
            public Object getItem(int position) {
                return photos.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = new ImageView(AlbumActivity.this);
                    view.setLayoutParams(new AbsListView.LayoutParams(side, side));
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setPadding(8, 8, 8, 8);
                }
                // A chosen photo gets a green frame, the others a grey one.
                view.setBackgroundColor(chosen.contains(photos.get(position)) ? 0xFF2E7D32 : Color.LTGRAY);
                imageEngine.loadPhoto(AlbumActivity.this, photos.get(position), view);
                return view;
            }
        };
        GridView grid = new GridView(this);
        grid.setId(android.R.id.list);
        grid.setNumColumns(3);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, view, position, id) -> {
            Uri uri = photos.get(position);
            if (!chosen.remove(uri)) {
                chosen.add(uri);
            }
            adapter.notifyDataSetChanged();
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(bar);
        root.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
    }

    private Button button(int id, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    private void takePhoto() {
        File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                "IMG_" + System.currentTimeMillis() + ".jpg");
        cameraUri = FileProvider.getUriForFile(this, getIntent().getStringExtra(EXTRA_AUTHORITY), file);
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), CAMERA_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            finishWith(Collections.singletonList(cameraUri));
        }
    }

    private void finishWith(List<Uri> uris) {
        ArrayList<Photo> result = new ArrayList<>();
        for (Uri uri : uris) {
            result.add(new Photo(uri));
        }
        setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(EasyPhotos.RESULT_KEY, result));
        finish();
    }
}
