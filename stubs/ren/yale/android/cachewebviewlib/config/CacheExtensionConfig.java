// Working replacement for the cachewebviewlib library (not served by any registry here): written for WBox.
package ren.yale.android.cachewebviewlib.config;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Which URL extensions the interceptor may cache. */
public class CacheExtensionConfig {
    // Static resources every config may cache.
    private static final Set<String> GLOBAL = new HashSet<>(Arrays.asList(
            "html", "htm", "js", "css", "png", "jpg", "jpeg", "gif", "bmp", "webp", "svg", "ico",
            "ttf", "otf", "woff", "woff2", "eot"));
    private static final Set<String> MEDIA = new HashSet<>(Arrays.asList(
            "mp3", "wav", "ogg", "m4a", "aac", "flac", "mp4", "webm", "mkv", "avi", "mov", "3gp"));

    private final Set<String> extensions = new HashSet<>();

    public static void removeGlobalExtension(String extension) {
        GLOBAL.remove(extension.toLowerCase());
    }

    public CacheExtensionConfig addExtension(String extension) {
        extensions.add(extension.toLowerCase());
        return this;
    }

    /** Audio and video are streamed, so they are not cached unless a subclass says otherwise. */
    public boolean isMedia(String extension) {
        return MEDIA.contains(extension.toLowerCase());
    }

    public boolean canCache(String extension) {
        String ext = extension.toLowerCase();
        return (GLOBAL.contains(ext) || extensions.contains(ext)) && !isMedia(ext);
    }
}
