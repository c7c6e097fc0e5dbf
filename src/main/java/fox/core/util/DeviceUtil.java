/*
 * Reports basic device facts from Locale and Build, and delivers the device identifier through an
 * ICallback. If READ_PHONE_STATE is already granted, or the platform predates runtime permissions,
 * getDeviceId reads TelephonyManager directly. Otherwise it asks PermissionHelper for the
 * permission and answers from the grant or decline callback. The identifier comes from getImei on
 * API 26 and later and from getDeviceId before that.
 */
package fox.core.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import fox.core.ICallback;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;

import java.util.Locale;

public class DeviceUtil {

    /**
     * 获取手机语言
     */
    public static String getSystemLanguage() {
        // Returns the default locale's language code, such as en or zh, not a display name.
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获取手机系统版本
     */
    public static String getSystemVersion() {
        // This is the OS release string, not the numeric API level.
        return Build.VERSION.RELEASE;
    }

    /**
     * 获取手机型号
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }


    /**
     * 获取手机厂商
     */
    public static String getDeviceBrand() {
        return Build.BRAND;
    }


    /**
     * 获取设备号
     */
    public static void getDeviceId(Context ctx,final ICallback callbackContext) {
        // Runtime permission checks exist only from API 23. Older releases grant READ_PHONE_STATE
        // at install, so the else branch reads the identifier directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            PermissionCallback permissionCallback = new PermissionCallback() {

                @Override
                public void onPermissionGranted(String[] permissions) {
                    // Checks again after the grant callback. If the permission is still missing,
                    // no result is sent to callbackContext.
                    if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            callbackContext.callback(ICallback.SUCCESS, tm.getImei());
                        } else {
                            callbackContext.callback(ICallback.SUCCESS, tm.getDeviceId());
                        }
                    }
                }

                @Override
                public void onPermissionDeclined(String[] permissions) {
                    // A decline is reported as ERROR with a fixed message.
                    callbackContext.callback(ICallback.ERROR, "permission declined");
                }
            };
            // 权限检测
            if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                // 获取设备标识
                TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    callbackContext.callback(ICallback.SUCCESS, tm.getImei());
                } else {
                    callbackContext.callback(ICallback.SUCCESS, tm.getDeviceId());
                }
            } else {
                // The result arrives later through permissionCallback, so getDeviceId can return
                // before callbackContext is called.
                PermissionHelper.requestPermissions(
                        new String[]{Manifest.permission.READ_PHONE_STATE},
                        "APP需要电话模块权限", permissionCallback);
            }
        } else {
            // 获取设备标识
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            callbackContext.callback(ICallback.SUCCESS, tm.getDeviceId());
        }
    }

}
