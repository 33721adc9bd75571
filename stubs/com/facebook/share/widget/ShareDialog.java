// Stand-in for the Facebook Android SDK's ShareDialog: no Facebook app is installed here, so it can
// never be shown and show does nothing.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {

    public ShareDialog(Activity activity) {
    }

    public static boolean canShow(Class<?> contentType) {
        return false;
    }

    public static void show(Activity activity, ShareLinkContent content) {
    }
}
