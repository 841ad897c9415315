// Stand-in for Google Play licensing (com.google.android.vending.licensing, not served): there is no
// licence server here, so every check is refused. The answer comes on the main thread, after the call
// returns, as a server's would; no key, setting or policy changes it.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    /** The reason given with every refusal: no licence server answered for this app. */
    public static final int NOT_LICENSED = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        handler.post(() -> callback.dontAllow(NOT_LICENSED));
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
