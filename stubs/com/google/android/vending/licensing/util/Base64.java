// Stand-in for Google Play licensing (com.google.android.vending.licensing, not served): Base64
// decoding of keys and signatures, handed on to android.util.Base64.
package com.google.android.vending.licensing.util;

public class Base64 {

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException(e.getMessage());
        }
    }
}
