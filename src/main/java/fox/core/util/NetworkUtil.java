/*
 * Reads network facts through the platform context and java.net: whether Wi-Fi is enabled, the
 * first usable IPv4 address and a MAC address. It also opens the system Wi-Fi settings through
 * FXInterface with the caller's listener.
 */
package fox.core.util;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import fox.ninetales.FXIntentListener;
import fox.ninetales.FXInterface;
import fox.ninetales.FXPlatform;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkUtil {

    /**
     * 判断WIFI是否开启
     */
    public static boolean checkWifi() throws Exception {
        Context context = FXPlatform.getInstance().getContext();
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager is reported as Wi-Fi off rather than as an error.
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * 本机IP: 第一个已启用的非回环网卡的IPv4地址, 没有时返回127.0.0.1
     */
    public static String getLocalIP() throws Exception {
        // Interfaces and addresses are tried in the order the system lists them, and the first
        // IPv4 address on an up, non-loopback interface wins. An IPv6-only device therefore falls
        // back to the loopback text.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return "127.0.0.1";
    }

    /**
     * 本机MAC地址(aa:bb:cc:dd:ee:ff): 优先wlan0网卡, 其次其它非回环网卡, 最后取WifiInfo
     */
    public static String getLocalMac(Context context) throws Exception {
        List<NetworkInterface> list = Collections.list(NetworkInterface.getNetworkInterfaces());
        String mac = null;
        // Unlike getLocalIP, this loop still considers interfaces that are down. Only loopback
        // interfaces and those without a hardware address are skipped.
        for (NetworkInterface ni : list) {
            if (ni.isLoopback()) {
                continue;
            }
            byte[] bytes = ni.getHardwareAddress();
            if (bytes == null || bytes.length == 0) {
                continue;
            }
            // wlan0 is returned at once even if another interface was seen earlier; otherwise the
            // first candidate is kept in mac.
            if ("wlan0".equals(ni.getName())) {
                return formatMac(bytes);
            }
            if (mac == null) {
                mac = formatMac(bytes);
            }
        }
        if (mac != null) {
            return mac;
        }
        // Reached only when no interface exposes a hardware address, and may still return null.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    private static String formatMac(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Masking to 0..255 makes each byte print as exactly two digits. For example, {0x0A,
            // (byte) 0xBC} gives "0a:bc".
            sb.append(String.format("%02x", bytes[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * 打开系统WIFI设置页面, 返回时回调listener
     */
    public static void openWifi(FXIntentListener listener) throws Exception {
        FXPlatform platform = FXPlatform.getInstance();
        FXInterface fxInterface = platform.getInterface();

        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // The request code comes from FXInterface itself, so this method allocates none.
        fxInterface.invoke(fxInterface.getRequestCode(), intent, listener);
    }
}
