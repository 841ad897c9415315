/*
 * Requests coarse and fine location together through BaseActivity.ensurePermissions, which hands
 * the callback a Boolean result.
 */
package app.util;

import android.Manifest;

import activitybase.BaseActivity;

import java.util.function.Consumer;

/**
 * 方便获取定位权限
 */
public class LocationPermissions {
    public static void requestLocationPermission(BaseActivity baseActivity, Consumer<Boolean> callback) {
        baseActivity.ensurePermissions(new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
        }, callback);
    }
}
