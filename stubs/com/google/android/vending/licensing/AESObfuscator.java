// Stand-in for Google Play licensing (com.google.android.vending.licensing, not served): the
// obfuscator a policy would store its answers with; nothing is stored by the stand-in policy.
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
