/*
 * Serves files behind a configured CDN URL prefix as input streams. openURL checks an in-memory
 * cache first, then compares the MD5 of a local copy with the remote file stamp, and downloads
 * only when they differ or no local file exists. Settings come from the CDN config section and
 * from string resources read through the main activity. Because the singleton is created eagerly,
 * that activity must exist when the class loads.
 */
package fox.core.cdn;

import android.app.Activity;
import android.content.res.Resources;

import fox.core.R;
import fox.core.comm.http.HttpRequester;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileUtils;
import fox.core.util.MD5Util;
import fox.core.version.VersionAddress;
import fox.ninetales.FXPlatform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CDNService {
    private Logger logger = LoggerFactory.getLogger(CDNService.class);

    private static String FILE_SERVICE = "publicity/fileService";
    private String url;
    private String alias;
    private String cachePath;

    private String cdnRemotePath;

    private String cdnLocalPath;

    /**
     * Keyed by the full requested URL and holding bytes, so each caller gets a fresh stream over
     * shared data.
     */
    private Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();
    private int timeout;

    private static CDNService instance = new CDNService();

    public static CDNService getInstance() {
        return instance;
    }

    private CDNService() {
        ConfigPreference pref = ConfigPreference.getInstance();
        alias = pref.getString("CDN", "alias", "https://cdn.jsdelivr.net");
        cachePath = pref.getString("CDN", "cache", "workspace/cdn");
        url = pref.getString("CDN", "url", "");
        // It is -1 when unset and is passed unchanged to the stamp and download calls.
        timeout = pref.getInt("CDN", "timeout", -1);

        FXPlatform platform = FXPlatform.getInstance();
        Activity activity = platform.getMainActivity();
        Resources resources = activity.getResources();
        cdnRemotePath = resources.getString(R.string.fox_core_version_cnd_remote);
        cdnLocalPath = resources.getString(R.string.fox_core_version_cnd_local);

        FileUtils fileUtils = FileUtils.get();
        cachePath = fileUtils.formatPath(cachePath);
    }

    public boolean match(String url) {
        // Check this before calling openURL, because the cache path is cut from the URL by the
        // prefix length.
        return url.startsWith(alias);
    }

    private String parserCachePath(String url) {
        FileUtils fileUtils = FileUtils.get();

        // Drops the alias by its length. For example, the alias plus "/x/y.js" leaves "/x/y.js",
        // which is formatted and placed under the cache directory.
        int index = alias.length();
        String path = url.substring(index);
        path = fileUtils.formatPath(path);
        return cachePath + "/" + path;
    }

    private String getLocalCDNPath(String path) {
        return cdnLocalPath + "/" + path;
    }

    private String getRemoteCDNPath(String path) {
        return cdnRemotePath + "/" + path;
    }

    public InputStream openURL(String url) throws Exception {
        FileUtils fileUtils = FileUtils.get();
        HttpRequester httpRequester = HttpRequester.getDefault();

        byte[] bytes = cache.get(url);
        if (bytes != null) {
            return new ByteArrayInputStream(bytes);
        }

        // The same relative path goes under both the remote and the local CDN roots.
        String path = parserCachePath(url);
        String remotePath = getRemoteCDNPath(path);
        String localPath = getLocalCDNPath(path);

        // An empty configured URL falls back to the address checked out from the version service.
        String requestURL = this.url;
        if (requestURL == null || requestURL.length() == 0) {
            VersionAddress storage = VersionAddress.getInstance();
            requestURL = storage.checkAndGet();
        }

        // The stamp is fetched on every call that misses the memory cache, even when a local file
        // exists.
        String remoteMD5 = httpRequester.getRemoteFileStamp(requestURL, FILE_SERVICE, remotePath, this.timeout);

        // reuse the local copy when its digest matches the remote one
        File file = fileUtils.getRootFile(localPath);
        if (file.isFile()) {
            byte[] localBytes = fileUtils.getContentAsBytes(file);
            String localMD5 = MD5Util.digestMD5(localBytes);
            if (remoteMD5.equals(localMD5)) {
                cache.put(url, localBytes);
                return new ByteArrayInputStream(localBytes);
            }
        }

        // Downloads into the local file, then reads it back so memory and disk hold the same
        // bytes.
        httpRequester.download(requestURL, FILE_SERVICE, remotePath, file, timeout, false);
        byte[] localBytes = fileUtils.getContentAsBytes(file);
        cache.put(url, localBytes);
        return new ByteArrayInputStream(localBytes);
    }

    /**
     * Only the memory cache is dropped; local files stay and are checked against the remote stamp
     * on the next open.
     */
    public void clear() {
        cache.clear();
    }
}
