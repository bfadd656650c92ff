// Stand-in for the Facebook SDK's AppLinkData: there is never a deferred app link.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData() {
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        completionHandler.onDeferredAppLinkDataFetched(null);
    }

    public Bundle getArgumentBundle() {
        return null;
    }

    public Uri getTargetUri() {
        return null;
    }
}
