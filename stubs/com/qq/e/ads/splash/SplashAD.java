/*
 * Stand-in for the splash-ad SDK's SplashAD. An ad service is not rebuilt here: every request
 * answers "no ad", later on the main thread, as the service does when it has none.
 */
package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.qq.e.comm.util.AdError;

public class SplashAD {

    public SplashAD(Activity activity, View container, String appId, String posId,
                    final SplashADListener listener, int fetchDelay) {
        // The container, IDs and fetchDelay go unused here, unlike in the SDK.
        new Handler(Looper.getMainLooper()).post(() -> listener.onNoAD(new AdError(5004, "no ad")));
    }
}
