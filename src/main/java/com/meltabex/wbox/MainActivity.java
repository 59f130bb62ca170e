/*
 * Hosts one WebView that loads a fixed site through a caching request interceptor, hands mailto:
 * and tel: links to other apps, answers HTML file inputs with a photo picker and passes image
 * long-presses to WBoxLongClick. onCreate sets everything up in a fixed order: the interceptor
 * singleton is initialised before the WebView client that calls it is attached and before the
 * first page load. photoCallback is shared state between onShowFileChooser, which stores it, and
 * onActivityResult, which answers and clears it. The same longClick instance receives both
 * long-presses and the forwarded permission results.
 */
package com.meltabex.wbox;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.huantansheng.easyphotos.EasyPhotos;
import com.huantansheng.easyphotos.models.album.entity.Photo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import pub.devrel.easypermissions.EasyPermissions;

import ren.yale.android.cachewebviewlib.CacheType;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptor;
import ren.yale.android.cachewebviewlib.WebViewCacheInterceptorInst;

public class MainActivity extends AppCompatActivity {
    public WebView webView = null;
    /**
     * Loaded once, at the end of onCreate, through the interceptor rather than directly on the
     * WebView.
     */
    public final String WEBSITE = "https://www.webapp.example";

    // 选择图片的Activity的ReqCode
    private int PHOTO_REQUEST_CODE = 1;

    // HTML选择文件传回数据的对象
    private ValueCallback<Uri[]> photoCallback;

    // 长按图片的处理，也接收权限请求的结果
    private WBoxLongClick longClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 启动时等待2秒
        try {
            // Runs on the thread that called onCreate, so the layout is not set for these 2000 ms;
            // an interrupt is only logged and startup continues.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_main);

        // WebView 缓存配置
        WebViewCacheInterceptor.Builder builder = new WebViewCacheInterceptor.Builder(this);
        // Long.MAX_VALUE leaves the cache size effectively unbounded.
        builder.setCachePath(getFilesDir()) //设置缓存路径
                .setCacheSize(Long.MAX_VALUE)   //设置缓存大小
                .setConnectTimeoutSecond(30)    //设置连接超时时间
                .setReadTimeoutSecond(30)   //设置读取超时时间
                .setCacheType(CacheType.FORCE); //缓存策略
        // html和htm不缓存
        WBoxCacheExtensionConfig.removeGlobalExtension("html");
        WBoxCacheExtensionConfig.removeGlobalExtension("htm");
        WBoxCacheExtensionConfig extensionConfig = new WBoxCacheExtensionConfig();
        // addExtension returns the config itself, which lets the six extensions be chained onto
        // one instance.
        extensionConfig.addExtension("json")
                .addExtension("plist")
                .addExtension("mp3")
                .addExtension("mp4")
                .addExtension("wav")
                .addExtension("ogg");
        builder.setCacheExtensionConfig(extensionConfig);
        // This must run before the client below calls interceptRequest and before the final
        // loadUrl, both of which use this singleton.
        WebViewCacheInterceptorInst.getInstance().init(builder);

        webView = findViewById(R.id.web_view);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // The callback is kept so onActivityResult can answer it. Returning true tells
                // WebView the app will deliver the result through this callback.
                photoCallback =  filePathCallback;
                EasyPhotos.createAlbum(MainActivity.this, true, GlideEngine.getInstance())
                        .setFileProviderAuthority(MainActivity.this.getPackageName() + ".fileprovider")
                        .start(PHOTO_REQUEST_CODE);
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // WebView缓存拦截和处理 =============================================
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
                // Every request passes through the interceptor. A null return makes WebView load
                // the resource normally.
                return WebViewCacheInterceptorInst.getInstance()
                        .interceptRequest(webResourceRequest);
            }

            // mailto: 和 tel: 处理 ==============================================
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest r) {
                Uri url = r.getUrl();
                // mailto: opens a send-to intent and tel: opens the dialer. Returning true stops
                // WebView from loading the link itself; any other URL goes to the default
                // handling, where WebView loads it.
                if(url.toString().startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, url));
                    return true;
                } else if(url.toString().startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, url));
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, r);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String s) {
                if(s.startsWith("mailto:")) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(s)));
                    return true;
                } else if(s.startsWith("tel:")) {
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(s)));
                    return true;
                }
                return super.shouldOverrideUrlLoading(webView, s);
            }

            // ssl 连接处理 =======================================================
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                           SslError error) {
                // Cancelling rejects the resource on every certificate error, so that resource is
                // not loaded.
                handler.cancel();
            }

            // 页面加载完成后禁用文字选择 ==========================================
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs after each page load. The script defines a function and calls it at once;
                // the function sets user-select to none on body under each vendor prefix, so page
                // text cannot be selected.
                view.loadUrl("javascript:" +
                            "function $$$wbox$$$() {" +
                                "var body = document.querySelector('body');" +
                                "body.style['moz-user-select'] = '-moz-none';" +
                                "body.style['-moz-user-select'] = 'none';" +
                                "body.style['-o-user-select'] = 'none';" +
                                "body.style['-khtml-user-select'] = 'none';" +
                                "body.style['-webkit-user-select'] = 'none';" +
                                "body.style['-ms-user-select'] = 'none';" +
                                "body.style['user-select'] = 'none';" +
                            "};" +
                            "$$$wbox$$$();"

                );
                super.onPageFinished(view, url);
            }
        });

        // 长按图片保存或分享 =======================================
        longClick = new WBoxLongClick(this, webView);
        // The listener queries this WebView's hit-test result on each long-press.
        webView.setOnLongClickListener(longClick);

        // 基础设置 ======================================================
        WebSettings settings = webView.getSettings();
        // WebView's own HTTP cache is bypassed, which leaves caching to the interceptor.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);

        // localStorage
        settings.setDomStorageEnabled(true);
        // 禁用缩放
        settings.setSupportZoom(false);
        // 开启https中的http（图片、媒体等）
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // 打开网页（使用缓存） ======================================================
        WebViewCacheInterceptorInst.getInstance()
                .loadUrl(webView, WEBSITE);
    }

    // 请求权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes results to EasyPermissions with this activity and the long-click listener as the
        // receivers, so the listener's @AfterPermissionGranted method runs once they are granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, MainActivity.this, longClick);
    }

    // 处理后退按钮 ======================================================
    @Override
    public void onBackPressed() {
        // Back first walks the WebView history. The default action runs only when there is no page
        // to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        }
        else {
            super.onBackPressed();
        }
    }

    // 图库选择后处理 ======================================================
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // URIs are delivered only for a successful result that carries PHOTO_REQUEST_CODE.
        if (requestCode == PHOTO_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (photoCallback != null) {
                List<Uri> uriList = new ArrayList<>();
                // requireNonNull throws if RESULT_OK arrives without an Intent. The picked photos
                // are read from the extra under this key.
                ArrayList<Photo> photos = Objects.requireNonNull(data).getParcelableArrayListExtra("keyOfEasyPhotosResult");
                if (photos != null) {
                    for (Photo photo : photos) {
                        // Photos without a URI are skipped. For example, 3 picked photos with one
                        // null URI produce a 2-element array.
                        if (photo.uri != null) uriList.add(photo.uri);
                    }
                }
                if (uriList.size() > 0) {
                    photoCallback.onReceiveValue(uriList.toArray(new Uri[0]));
                } else {
                    // An empty selection is answered with null, which WebView treats as no file
                    // chosen.
                    photoCallback.onReceiveValue(null);
                }
            } else {
                // RESULT_OK with no pending callback only shows a toast.
                Toast.makeText(this, "发生错误", Toast.LENGTH_SHORT).show();
            }
        } else if (photoCallback != null) {
            // Cancelled or unrelated results still answer a pending chooser with null, so the page
            // can open the chooser again.
            photoCallback.onReceiveValue(null);
        }
        // The callback is cleared on every path, so it is never answered twice.
        photoCallback = null;
    }
}
