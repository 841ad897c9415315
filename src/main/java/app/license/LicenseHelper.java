package app.license;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;
import com.google.android.vending.licensing.util.URIQueryDecoder;
import com.valretro.common.util.KeyValueUtil;

import app.util.ActivityUtils;
import app.util.DialogUtils;
import app.util.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("HardwareIds")
public final class LicenseHelper {
    // Placeholder salt: replace with the app's own random bytes
    private static final byte[] SALT = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    /**
     * Starts one asynchronous license query; the result arrives later through the callback, so
     * this method returns before the action runs. A null action marks a background refresh, in
     * which a deny or error is only logged.
     */
    private static void checkLicense(Activity activity, String license, String url, Runnable action) {
        try {
            String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
            AESObfuscator obfuscator = new AESObfuscator(SALT, activity.getPackageName(), deviceId);
            ServerManagedPolicy policy = new ServerManagedPolicy(activity, obfuscator);
            LicenseChecker checker = new LicenseChecker(activity, policy, license);
            checker.checkAccess(new LicenseCheckerCallback() {
                @Override
                public void allow(int i) {
                    Log.d("a", "许可allow:" + i);
                    // Each callback destroys the checker before acting, because one query yields
                    // exactly one of these three calls.
                    checker.onDestroy();
                    if (action != null) {
                        action.run();
                    }
                }

                @Override
                public void dontAllow(int i) {
                    Log.d("a", "许可dontAllow:" + i);
                    checker.onDestroy();
                    // The null check keeps a background refresh from interrupting a user who was
                    // already let in on the stored license.
                    if (action != null) {
                        onLicenseFailed(activity, url);
                    }
                }

                @Override
                public void applicationError(int i) {
                    Log.d("a", "许可applicationError:" + i);
                    checker.onDestroy();
                    if (action != null) {
                        onLicenseFailed(activity, url);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            showLicenseFailureDialog(activity, url);
        }
    }

    static void onLicenseFailed(Activity activity, String url){
        showLicenseFailureDialog(activity, url);
    }

    /**
     * Throws instead of returning false: a bad signature, a non-zero response code, a missing VT
     * or a VT older than 30 days each end in a RuntimeException. It expects hasStoredLicense to be
     * true, since both stored strings are read without a null check.
     */
    public static void verifyLicenseData(String publicKey) throws Base64DecoderException, URISyntaxException,
            InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        String signedData = getSignedData();
        String storedSignature = getStoredSignature();
        // Parsing happens before the signature is checked, so malformed stored data fails here
        // with ResponseData's own exception rather than with the signature message.
        ResponseData data = ResponseData.parse(signedData);

        // the public key
        byte[] java_publicKey = Base64.decode(publicKey);

        KeyFactory keyFactory = KeyFactory.getInstance("RSA"); // Key的使用算法
        PublicKey publicKey2 = keyFactory.generatePublic(new X509EncodedKeySpec(java_publicKey));
        // Initialize the signature

        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(publicKey2);
        // The signature covers the signed data's bytes in the platform default charset, the same
        // string that is parsed above.
        sig.update(signedData.getBytes());

        byte[] signature = Base64.decode(storedSignature);
        if (!sig.verify(signature)) {
            throw new RuntimeException("Signature verification failed.");
        }
        // Only a response code of 0 passes; any other code from a correctly signed response is
        // rejected.
        if (data.responseCode != 0) {
            throw new RuntimeException("not license.");
        }
        Map<String, String> map = parseExtras(data);
        String vts = map.get("VT");
        if (StringUtils.isEmpty(vts)) {
            throw new RuntimeException("license expired for vt is null");
        }
        // VT is read as epoch milliseconds. The limit is 30 days, 2,592,000,000 ms: a VT 31 days
        // old gives a larger difference and throws. A VT in the future gives a negative difference
        // and passes.
        long vt = Long.parseLong(vts);
        // 有效期内，即不超过一个月
        if (System.currentTimeMillis() - vt > 30L * 24 * 60 * 60 * 1000) {
            throw new RuntimeException("license expired.");
        }
    }

    /**
     * Returns an empty map for null data; otherwise the extras are decoded as URL query pairs, so
     * "VT=123&GR=4" yields VT to "123" and GR to "4".
     */
    private static Map<String, String> parseExtras(ResponseData data) throws URISyntaxException {
        HashMap<String, String> map = new HashMap<>();
        if (data == null) {
            return map;
        }
        // The following code parses the fields of the ResponseData#extra
        // string as a URI query. We start by indicating that our input
        // string is a URI query by prepending "?" to the string.
        URI fakeURI = new URI("?" + data.extra);
        // Parses the query, reading and decoding the name/value for each
        // field and passing them to the map.
        URIQueryDecoder.DecodeQuery(fakeURI, map);
        return map;
    }

    // Licence存储
    public static String getStoredSignature() {
        return KeyValueUtil.getString("License_Signature", null);
    }

    public static String getSignedData() {
        return KeyValueUtil.getString("License_SignedData", null);
    }

    /**
     * A license counts as stored only when both the signature and the signed data are non-empty;
     * either one alone sends requireLicense down the blocking path.
     */
    public static boolean hasStoredLicense() {
        return !StringUtils.isEmpty(getStoredSignature())
                && !StringUtils.isEmpty(getSignedData());
    }

    /**
     * flag carries the dialog choice: true opens the URL in a new task, and false ends the
     * process.
     */
    private static void openStoreOrExit(String url, Activity activity, Boolean flag) {
        if (flag) {
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                // A URL that no activity can open only shows a toast, and the dialog is not shown
                // again.
                Toast.makeText(activity, "can't open this url", Toast.LENGTH_SHORT).show();
            }
        } else {
            System.exit(0);
        }
    }

    // 请到Google Play下载程序
    private static void showVerificationDialog(Activity activity, String url) {
        DialogUtils.showConfirmDialog(activity, "App license verification failed. " +
                "Please get app from Google Play Store and make sure the network is normal for license verification. " +
                "Go to Play Store now?", (flag) -> openStoreOrExit(url, activity, flag));
    }

    /**
     * The action runs either right away or only after an allow, never both, because it is cleared
     * before checkLicense is called.
     */
    public static void requireLicense(Activity activity, String license, String url, Runnable action) {
        if (LicenseHelper.hasStoredLicense()) {
            action.run();
            // 已有本地许可时先放行，之后只在后台更新许可
            Log.d("dd", "本地已经有许可，进入后台更新许可");
            // With the action cleared, the check that follows only refreshes the policy, and a
            // deny or error is only logged.
            action = null;
        } else {
            Log.d("dd", "本地没有许可，强制读取");
        }
        LicenseHelper.checkLicense(activity, license, url, action);
    }

    private static void showLicenseFailureDialog(Activity activity, String url) {
        // The dialog is posted to the UI thread because this is also reached from the license
        // callbacks.
        ActivityUtils.runOnUiThread(activity, () -> showVerificationDialog(activity, url));
    }
}
