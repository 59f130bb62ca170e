// Working replacement for the cachewebviewlib library (not served by any registry here): written for WBox.
package ren.yale.android.cachewebviewlib;

/** FORCE serves a stored copy without asking the network; NORMAL follows the server's cache headers. */
public enum CacheType {
    NORMAL,
    FORCE
}
