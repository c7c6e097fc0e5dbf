/*
 * Requests runtime permissions in two steps. requestPermissions answers at once when nothing needs
 * asking; otherwise it stores the callback under a fresh request code and asks on the UI thread.
 * onRequestPermissionsResult later looks up and removes that code and reports granted or declined.
 * The pending map and the code counter are static state guarded by the map's lock.
 */
package fox.core.util.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import fox.ninetales.FXPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 运行时权限申请：已全部授予则直接回调，否则通过宿主 Activity 申请，
 * 宿主在 Activity.onRequestPermissionsResult 中调用 {@link #onRequestPermissionsResult} 交回结果。
 */
public class PermissionHelper {

    private static Logger logger = LoggerFactory.getLogger(PermissionHelper.class);

    private static final int FIRST_REQUEST_CODE = 0x4600;

    private static int nextRequestCode = FIRST_REQUEST_CODE;

    // 等待结果的申请，按请求码保存
    private static final Map<Integer, PermissionCallback> pendings = new HashMap<>();

    public static void requestPermissions(String[] permissions, String rationale, PermissionCallback callback) {
        FXPlatform platform = FXPlatform.getInstance();
        Context context = platform.getContext();

        // API 23 以下安装时即已授予
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onPermissionGranted(permissions);
            return;
        }

        List<String> denied = new ArrayList<>();
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            // Early answers pass the caller's full array, while later answers pass only the
            // permissions that were actually requested.
            callback.onPermissionGranted(permissions);
            return;
        }

        final String[] requestPermissions = denied.toArray(new String[0]);
        final Activity activity = platform.getMainActivity();
        // Without a main activity nothing can be asked, so only the missing permissions are
        // reported as declined.
        if (activity == null) {
            logger.warn("no host activity to request permissions " + Arrays.toString(requestPermissions));
            callback.onPermissionDeclined(requestPermissions);
            return;
        }

        final int requestCode;
        synchronized (pendings) {
            requestCode = nextRequestCode;
            // Codes stay within 16 bits: after 0xFFFF the next code is 0.
            nextRequestCode = (nextRequestCode + 1) & 0xFFFF;
            pendings.put(requestCode, callback);
        }

        logger.info("request permissions " + Arrays.toString(requestPermissions) + " (" + requestCode + "): " + rationale);
        // The callback stays pending until the host forwards the matching result.
        activity.runOnUiThread(() -> activity.requestPermissions(requestPermissions, requestCode));
    }

    /**
     * 宿主交回权限申请结果
     *
     * @return 该请求码由本类发出并已处理返回 true
     */
    public static boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback;
        synchronized (pendings) {
            // Removing the entry before dispatch makes a repeated result for the same code return
            // false.
            callback = pendings.remove(requestCode);
        }
        if (callback == null) {
            return false;
        }

        List<String> declined = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            // A missing or short result array counts as declined. For example, two permissions
            // with results [GRANTED] decline the second.
            if (grantResults == null || i >= grantResults.length
                    || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                declined.add(permissions[i]);
            }
        }

        // 结果为空表示申请被取消
        if (permissions.length > 0 && declined.isEmpty()) {
            callback.onPermissionGranted(permissions);
        } else {
            logger.warn("permissions declined " + declined);
            callback.onPermissionDeclined(declined.toArray(new String[0]));
        }
        return true;
    }
}
