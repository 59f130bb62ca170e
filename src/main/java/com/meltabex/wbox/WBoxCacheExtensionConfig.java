/*
 * Extension config for the WebView cache whose isMedia answers false for every extension.
 */
package com.meltabex.wbox;

import ren.yale.android.cachewebviewlib.config.CacheExtensionConfig;

public class WBoxCacheExtensionConfig extends CacheExtensionConfig {
    /**
     * 所有扩展名都不作为媒体文件处理
     */
    @Override
    public boolean isMedia(String extension) {
        return false;
    }
}
