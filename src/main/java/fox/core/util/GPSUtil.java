/*
 * Checks location availability and opens the system location settings, using the Context and
 * FXInterface from the FXPlatform singleton. isOPen reports location as on when either the GPS or
 * the network provider is enabled. openGPS launches the location settings screen through
 * FXInterface with a fresh request code, and the given listener receives the outcome.
 */
package fox.core.util;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GPSUtil {

    private static Logger logger = LoggerFactory.getLogger(GPSUtil.class);

    /**
     * 判断GPS是否开启
     */
    public static boolean isOPen() {
        // 获取Context
        FXPlatform platform = FXPlatform.getInstance();
        Context context = platform.getContext();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 通过GPS卫星定位
        boolean gps = locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER);
        // 通过WLAN或移动网络确定的位置
        boolean network = locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER);
        // Either provider being enabled is enough, so network-only location also counts as open.
        if (gps || network) {
            return true;
        }
        return false;
    }


    /**
     * 打开系统位置设置页面
     */
    public static void openGPS(FXIntentListener listener) {
        // 获取FXPlatform
        FXPlatform platform = FXPlatform.getInstance();
        // 获取FXInterface
        FXInterface fxInterface = platform.getInterface();

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // 打开位置设置页面
        fxInterface.invoke(fxInterface.getRequestCode(), intent, listener);
    }

}
