/*
 * Opens the system package installer for an apk file through the main activity, returning false
 * instead of throwing when the file is missing or the launch fails.
 */
package fox.core.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import fox.ninetales.FXPlatform;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppUtil {

    private static Logger logger = LoggerFactory.getLogger(AppUtil.class);

    /**
     * 启动系统安装界面安装apk
     *
     * @return 安装界面已启动返回true
     */
    public static boolean installProcess(File apkFile) {
        if (apkFile == null || !apkFile.isFile()) {
            logger.warn("apk文件不存在:" + apkFile);
            return false;
        }
        try {
            Activity activity = FXPlatform.getInstance().getMainActivity();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            // NEW_TASK lets the installer start as its own task, and the read grant lets it open
            // the file URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            logger.error("启动apk安装失败:" + e.getMessage(), e);
            return false;
        }
    }
}
