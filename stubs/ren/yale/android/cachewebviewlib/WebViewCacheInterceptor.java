// Working replacement for the cachewebviewlib library (not served by any registry here): written for WBox.
package ren.yale.android.cachewebviewlib;

import android.content.Context;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

/** Fetches a WebView's cacheable GET requests through an OkHttp disk cache. */
public class WebViewCacheInterceptor {
    private final OkHttpClient client;
    private final CacheType cacheType;
    private final CacheExtensionConfig extensionConfig;

    WebViewCacheInterceptor(Builder builder) {
        client = new OkHttpClient.Builder()
                .cache(new Cache(new File(builder.cachePath, "webview_cache"), builder.cacheSize))
                .connectTimeout(builder.connectTimeoutSecond, TimeUnit.SECONDS)
                .readTimeout(builder.readTimeoutSecond, TimeUnit.SECONDS)
                .build();
        cacheType = builder.cacheType;
        extensionConfig = builder.extensionConfig;
    }

    /** Returns null for whatever the WebView should load itself. */
    WebResourceResponse interceptRequest(WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (!"GET".equalsIgnoreCase(request.getMethod())
                || !extensionConfig.canCache(MimeTypeMap.getFileExtensionFromUrl(url))) {
            return null;
        }
        try {
            Response response = null;
            if (cacheType == CacheType.FORCE) {
                response = client.newCall(new Request.Builder().url(url)
                        .cacheControl(CacheControl.FORCE_CACHE).build()).execute();
                if (response.code() == 504) { // not stored yet
                    response.close();
                    response = null;
                }
            }
            if (response == null) {
                response = client.newCall(new Request.Builder().url(url).build()).execute();
            }
            MediaType type = response.body().contentType();
            Charset charset = type == null ? null : type.charset();
            Map<String, String> headers = new HashMap<>();
            for (String name : response.headers().names()) {
                headers.put(name, response.header(name));
            }
            // WebResourceResponse refuses an empty reason phrase, which HTTP/2 responses have.
            String reason = response.message().isEmpty() ? "OK" : response.message();
            return new WebResourceResponse(type == null ? null : type.type() + "/" + type.subtype(),
                    charset == null ? null : charset.name(), response.code(), reason, headers,
                    response.body().byteStream());
        } catch (IOException e) {
            return null;
        }
    }

    public static class Builder {
        private File cachePath;
        private long cacheSize = 100 * 1024 * 1024;
        private long connectTimeoutSecond = 20;
        private long readTimeoutSecond = 20;
        private CacheType cacheType = CacheType.NORMAL;
        private CacheExtensionConfig extensionConfig = new CacheExtensionConfig();

        public Builder(Context context) {
            cachePath = context.getCacheDir();
        }

        public Builder setCachePath(File file) {
            cachePath = file;
            return this;
        }

        public Builder setCacheSize(long size) {
            cacheSize = size;
            return this;
        }

        public Builder setConnectTimeoutSecond(long seconds) {
            connectTimeoutSecond = seconds;
            return this;
        }

        public Builder setReadTimeoutSecond(long seconds) {
            readTimeoutSecond = seconds;
            return this;
        }

        public Builder setCacheType(CacheType type) {
            cacheType = type;
            return this;
        }

        public Builder setCacheExtensionConfig(CacheExtensionConfig config) {
            extensionConfig = config;
            return this;
        }
    }
}
