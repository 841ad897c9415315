// Stand-in for Google Play licensing (com.google.android.vending.licensing, not served): the policy
// that would keep the server's answers; the stand-in checker asks no server, so it holds nothing.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {

    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
