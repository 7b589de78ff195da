// Stand-in for com.adoisstudio.helper.Static: the adoisstudio helper library is not served by any
// package registry, so this small replacement is written from how the app calls it.
package com.adoisstudio.helper;

/**
 * Switches shared by the helper classes.
 */
public class Static {
    /**
     * When true, H.log and the Api request/answer logs are written to logcat.
     */
    public static boolean show_log = false;
}
