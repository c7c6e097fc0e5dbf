/*
 * Unpacks an initial data archive bundled under the app's "version" assets folder into the file
 * root, and records the app's version code and name so later launches can tell whether the
 * installed package changed. A caller checks isVersionModified and calls release when it returns
 * true. release picks one asset, copies it to the local cache, unzips it into the root, deletes
 * the copy, then stores the current mark. The mark lives under the "version" key of the
 * "fox.core.version" shared preferences, which all three mark methods use.
 */
package fox.core.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import fox.core.R;
import fox.core.resource.FileUtils;
import fox.core.util.GZIPUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 释放初始版本的资料包
 *
 */
public class VersionRelease {

    private static Logger logger = LoggerFactory.getLogger(VersionRelease.class);

    /**
     * Created eagerly; the private constructor keeps this the only instance.
     */
    private static VersionRelease instance = new VersionRelease();

    public static VersionRelease getInstance() {
        return instance;
    }

    private VersionRelease() {
    }

    /**
     * 判断包是否有更新
     *
     * @param context 上下文
     * @return 版本定义有变化，返回 true
     */
    public boolean isVersionModified(Context context) {
        try {
            String versionMark = getAppVersionMark(context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("fox.core.version", Context.MODE_PRIVATE);
            String curVersionMark = sharedPreferences.getString("version", "");
            // On a first run nothing is stored, so the empty default differs from a mark such as
            // "12-1.2.0" and the result is true.
            if (!versionMark.equals(curVersionMark))
                return true;
            return false;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // Errors count as a change, so unpacking runs rather than being skipped.
            return true;
        }
    }

    /**
     * 释放版本资料
     *
     * @param context 上下文
     */
    public boolean release(Context context) {
        try {
            Resources res = context.getResources();
            // Only the value "override", in any case, clears the root before unpacking; otherwise
            // archive entries are written over the existing files.
            String policy = res.getString(R.string.fox_core_version_release_policy);
            boolean override = "override".equalsIgnoreCase(policy);
            AssetManager assetManager = res.getAssets();
            String[] srcFileNames = res.getAssets().list("version");
            if (srcFileNames == null || srcFileNames.length == 0)
                return false;

            String packageName = context.getPackageName();
            int index = -1;
            // Picks the shortest asset name starting with the package name, e.g. for package "a.b"
            // with "a.b.gz" and "a.b.full.gz", "a.b.gz" (length 6) wins.
            int prefixLen = Integer.MAX_VALUE;
            for (int i = 0; i < srcFileNames.length; i++) {
                if (srcFileNames[i].startsWith(packageName)) {
                    int size = srcFileNames[i].length();
                    if (size < prefixLen) {
                        index = i;
                        prefixLen = size;
                    }
                }
            }
            if (index == -1) {
                // Fallback when nothing matched the package: the last name starting with "version"
                // is kept, because later matches overwrite index.
                for (int i = 0; i < srcFileNames.length; i++) {
                    if (srcFileNames[i].startsWith("version")) {
                        index = i;
                    }
                }
            }

            if (index == -1) {
                return false;
            }
            FileUtils fileUtils = FileUtils.get();
            File outDir = new File(fileUtils.getRoot());
            File cacheDir = new File(fileUtils.getLocalCacheRoot());
            File[] files = outDir.listFiles();
            if (override)
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        fileUtils.deleteFile(files[i]);
                    }
                }

            String fileName = srcFileNames[index];
            logger.info("解压初始版本文件:" + fileName);
            String srcFilePath = "version/" + fileName;
            // The asset is copied to a real file in the cache because the unzip call takes a File.
            File targetFile = new File(cacheDir, fileName);
            copy(srcFilePath, targetFile, assetManager);

            try {
                // Entry names are tried as GBK first, and any exception retries the same cached
                // copy as UTF-8.
                GZIPUtil.unzipFile(targetFile, outDir, "GBK");
            } catch (Exception e) {
                GZIPUtil.unzipFile(targetFile, outDir, "UTF-8");
            }
            fileUtils.deleteFile(targetFile);

            // The mark is saved only after a successful unpack, so any earlier failure leaves
            // isVersionModified returning true next time.
            this.setAppVersionMark(context, getAppVersionMark(context));

            return true;
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            return false;
        }
    }

    public void setAppVersionMark(Context context, String versionMark) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("fox.core.version", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("version", versionMark);
        // apply commits in memory at once and writes to disk in the background.
        editor.apply();
    }

    public String getAppVersionMark(Context context) {
        String versionMark = "";
        try {
            PackageManager pm = context.getPackageManager();
            String mainPkgName = context.getPackageName();
            PackageInfo mainPkgInfo;

            mainPkgInfo = pm.getPackageInfo(mainPkgName, 0);
            // For versionCode 12 and versionName "1.2.0" this gives "12-1.2.0"; on failure the
            // empty string is returned.
            versionMark = String.format("%s-%s", mainPkgInfo.versionCode, mainPkgInfo.versionName);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return versionMark;
    }

    private boolean copy(String srcFilePath, File targetFile, AssetManager assetManager)
            throws Exception {
        File parentFile = targetFile.getParentFile();
        // Creates the cache directory when it is missing so the output stream can open.
        if (!parentFile.isDirectory())
            parentFile.mkdirs();

        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(assetManager.open(srcFilePath));
            out = new BufferedOutputStream(new FileOutputStream(targetFile));
            int len = -1;
            byte[] buffer = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            out.flush();
			return true;
        } finally {
            // Close errors are swallowed so they cannot replace the copy's own result or
            // exception.
            if (in != null)
                try {
                    in.close();
                } catch (Exception e) {
                }
            if (out != null)
                try {
                    out.close();
                } catch (Exception e) {
                }
        }
    }
}
