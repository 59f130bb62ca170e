/*
 * Handles long-presses on images in the WebView. The first image press made while there is no temp
 * file checks storage permissions and creates a temp JPEG file; later presses show a menu to save
 * or share the image. mTempImageFile is the shared state: null means the feature is not ready yet,
 * and save2Album renames and rewrites that file. After MainActivity forwards a grant,
 * EasyPermissions reruns checkPermissions through @AfterPermissionGranted(1). Network and decoding
 * work run on new threads, and toasts and intents are posted back with runOnUiThread, so mContext
 * must be an Activity.
 */
package com.meltabex.wbox;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class WBoxLongClick implements View.OnLongClickListener {
    /**
     * This is cast to Activity for runOnUiThread and for permission requests, so it must be one.
     */
    private Context mContext;
    private WebView mWebView;
    /**
     * Stays null until createCameraTempImageFile succeeds. While it is null, a long-press only
     * asks for permissions.
     */
    private File mTempImageFile;

    WBoxLongClick(Context context, WebView webView) {
        mContext = context;
        mWebView = webView;
    }

    @Override
    public boolean onLongClick(View view) {
        final WebView.HitTestResult hitTestResult = mWebView.getHitTestResult();
        // Only image hits are handled and consumed by returning true. Other hit types return
        // false, so the default long-press behaviour continues.
        if (hitTestResult.getType() == WebView.HitTestResult.IMAGE_TYPE ||
                hitTestResult.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {

            if (mTempImageFile == null) {
                // This press shows no menu; the menu appears on a later press once the file
                // exists.
                checkPermissions();
            } else {
                // 弹出选项框
                new AlertDialog.Builder(mContext)
                        .setItems(new String[]{"保存图片到本地", "分享图片"}, (dialog, which) -> {
                            // getExtra holds the image URL or the inline image data. Anything
                            // URLUtil.isValidUrl rejects, such as a data: URI, is treated as
                            // base64 data.
                            final String recognitionContent = hitTestResult.getExtra();
                            switch (which) {
                                case 0:
                                    // Downloading and decoding run off the UI thread.
                                    new Thread(() -> {
                                        if (URLUtil.isValidUrl(recognitionContent)) {
                                            url2album(recognitionContent);
                                        } else {
                                            saveImage(recognitionContent);
                                        }
                                    }).start();
                                    break;
                                case 1:
                                    new Thread(() -> {
                                        Bitmap bitmap;
                                        if (URLUtil.isValidUrl(recognitionContent)) {
                                            // The bitmap may be null here. getImageUri then throws
                                            // inside the try below, and the user sees the
                                            // share-failed toast.
                                            bitmap = url2bitmap(recognitionContent);
                                        } else {
                                            bitmap = base64Data2bitmap(recognitionContent);
                                        }

                                        ((Activity)mContext).runOnUiThread(() -> {
                                            try {
                                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                shareIntent.setType("image/*");
                                                shareIntent.putExtra(Intent.EXTRA_STREAM, getImageUri(mContext, bitmap));
                                                mContext.startActivity(Intent.createChooser(shareIntent, "分享图片"));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                Toast.makeText(mContext, "分享失败", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }).start();

                                    break;
                                default:
                                    break;
                            }
                        }).show();
            }

            return true;
        }
        return false;
    }

    /**
     * Returns null on any failure and logs the exception. The cast to HttpURLConnection makes
     * non-HTTP URLs that isValidUrl accepts, such as file: or content:, fail here and return null.
     */
    private Bitmap url2bitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL outImgUrl = new URL(url);
            //获取URLConnection，此时还没有真正建立连接
            URLConnection conn = outImgUrl.openConnection();
            //获取文件大小
            int fileLength = ((HttpURLConnection) conn).getContentLength();
            //建立连接
            conn.connect();
            // 获取图片的InputStream
            InputStream is = conn.getInputStream();

            // 文件大小未知时使用默认缓冲区大小
            BufferedInputStream bis = fileLength > 0
                    ? new BufferedInputStream(is, fileLength)
                    : new BufferedInputStream(is);

            //构造Bitmap对象
            bitmap = BitmapFactory.decodeStream(bis);

            bis.close();
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bitmap;
    }

    private void url2album(String url) {
        // When the download fails, nothing is saved and no message is shown, unlike saveImage.
        Bitmap bitmap = url2bitmap(url);
        if (bitmap != null) {
            save2Album(bitmap);
        }
    }

    private void saveImage(String base64Data) {
        Bitmap bitmap = base64Data2bitmap(base64Data);
        if (bitmap != null) {
            save2Album(bitmap);
        } else {
            ((Activity)mContext).runOnUiThread(() -> {
                Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * insertImage returns null on failure, and Uri.parse(null) then throws. In the share path that
     * exception is caught and reported as a failed share.
     */
    private Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Expects "header,payload". Only the part after the first comma is decoded; a null string, one
     * with no comma or one that is no base64 gives null.
     */
    private Bitmap base64Data2bitmap(String base64Data) {
        try {
            byte[] bytes = Base64.decode(base64Data.split(",")[1], Base64.DEFAULT);
            // decodeByteArray returns null when the bytes are in no image format Android can read.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 将图片保存至相册并通知图库更新
     */
    private void save2Album(Bitmap bitmap) {
        // The name has one-second resolution. When a target with the same name already exists, the
        // rename is skipped and the current file is written over.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HH_mm_ss", Locale.getDefault())
                .format(new Date());

        String fileName = String.format("IMG_%s.jpg", timeStamp);

        // The new name sits in the temp file's directory. On a successful rename, mTempImageFile
        // follows the file, so each save moves and rewrites that same single file.
        File newImageFile = new File(mTempImageFile.getParentFile(), fileName);
        if (!newImageFile.exists()) {
            if (mTempImageFile.renameTo(newImageFile)) {
                mTempImageFile = newImageFile;
            }
        }
        // The media scanner below indexes this file, so the bitmap is written into it.
        try (FileOutputStream out = new FileOutputStream(mTempImageFile)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // insertImage also stores a separate copy in MediaStore, titled with the file path. Its
        // null or non-null result chooses which toast is shown.
        String url = MediaStore.Images.Media.insertImage(mContext.getContentResolver(),
                bitmap,
                mTempImageFile.getAbsolutePath(),
                null);
        if (url != null) {             //如果保存成功
            //最后通知图库更新
            ((Activity) mContext).runOnUiThread(() -> {
                mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                        Uri.fromFile(mTempImageFile)));
                Toast.makeText(mContext, "保存成功", Toast.LENGTH_SHORT).show();  //显示保存成功
            });
        } else {
            ((Activity) mContext).runOnUiThread(() -> {
                Toast.makeText(mContext, "保存失败", Toast.LENGTH_SHORT).show();  //显示保存失败
            });
        }
    }

    /**
     * The 1 matches the request code used below. When MainActivity forwards a grant,
     * EasyPermissions calls this method again, which now finds the permissions and creates the
     * file.
     */
    @AfterPermissionGranted(1)
    private void checkPermissions() {
        String[] perms = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // When the permissions are already held, the temp file is created at once with no prompt.
        if (EasyPermissions.hasPermissions(mContext, perms)) {
            createCameraTempImageFile();
        } else {
            EasyPermissions.requestPermissions((Activity) mContext,
                    "长按图片功能需要您允许一些权限：\n" +
                            "    读取和写入存储空间",
                    1, perms);
        }
    }

    /**
     * 创建用于保存图片的临时文件
     */
    private void createCameraTempImageFile() {
        // 获取外部存储public目录中的picture子目录
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The public Pictures directory is tried first, then DCIM/Camera under external storage.
        // Whichever is chosen is created if missing.
        if (dir == null) {
            // 获取不到时使用DCIM/Camera目录
            dir = new File(Environment.getExternalStorageDirectory(),
                    File.separator + "DCIM" + File.separator + "Camera" + File.separator);
        }
        // 检查该目录是否存在
        if (!dir.exists() || !dir.isDirectory()) {    // 不存在目录
            // 尝试创建目录
            if (!dir.mkdirs()) {                        // 创建目录失败
                // The app-specific directories are tried only when mkdirs fails: external files,
                // then internal files, then a cache path built by hand.
                dir = mContext.getExternalFilesDir(null);               // 获取应用独立的目录(外部)
                if (dir == null || !dir.exists()) {                          // 使用该目录失败
                    dir = mContext.getFilesDir();                         // 获取应用独立的目录(内部)
                    if (dir == null || !dir.exists()) {                    // 使用该目录失败
                        String dirPath = File.separator
                                + "data" + File.separator
                                + "data" + File.separator
                                + mContext.getPackageName() + File.separator
                                + "cache" + File.separator;
                        File rootDir = new File(dirPath);
                        if (!rootDir.exists()) {                             // 目录不存在
                            rootDir.mkdirs();          // 创建目录
                        }
                        dir = rootDir;
                    }
                }
            }
        }

        try {
            // createTempFile inserts a unique part between "IMG" and ".jpg". On failure the file
            // stays null, so the next long-press goes back through the permission check.
            mTempImageFile = File.createTempFile("IMG", ".jpg", dir);
        } catch (IOException e) {
            e.printStackTrace();
            mTempImageFile = null;
        }
    }
}
