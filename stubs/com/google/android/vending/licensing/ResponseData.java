// Stand-in for Google Play licensing (com.google.android.vending.licensing, not served): the signed
// licence response, "responseCode|nonce|packageName|versionCode|userId|timestamp" followed by
// ":extra", where extra is a URL query (e.g. VT=...&GT=...).
package com.google.android.vending.licensing;

public class ResponseData {

    public int responseCode;
    public String extra;

    public static ResponseData parse(String responseData) {
        int colon = responseData.indexOf(':');
        String main = colon == -1 ? responseData : responseData.substring(0, colon);
        String[] fields = main.split("\\|", -1);
        if (fields.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields: " + responseData);
        }
        ResponseData data = new ResponseData();
        data.responseCode = Integer.parseInt(fields[0]);
        data.extra = colon == -1 ? "" : responseData.substring(colon + 1);
        return data;
    }
}
