/*
 * Maps logical paths onto the app's internal and cache directories and performs plain and
 * encrypted file reads, writes, copies and deletes. The root and cache getters create their
 * directory when missing, and all directory getters return normalised paths, so callers can
 * compare paths as strings. resolve turns scheme-prefixed, absolute and relative paths into
 * normalised absolute paths, which isProtectionZone and needApplyExtStoragePermission then
 * classify. Content helpers read and write raw bytes, while encryptFile and decryptFile run a
 * whole file through the configured public cipher in memory.
 */
package fox.core.resource;

import android.Manifest;
import android.content.Context;
import android.os.Environment;
import android.util.Base64;

import fox.core.ICallback;
import fox.core.R;
import fox.core.security.ICipher;
import fox.core.security.io.SecurityInputStream;
import fox.core.util.permission.PermissionCallback;
import fox.core.util.permission.PermissionHelper;
import fox.ninetales.FXPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 文件工具与目录布局：
 * 数据根目录 files/fox（配置、设备映射、版本资源），应用根目录 &lt;数据根&gt;/apps/&lt;appName&gt;，
 * 本地缓存 cache/fox，外部缓存 getExternalCacheDir()（无外部存储时用 cache 目录）。
 */
public class FileUtils {

    private static Logger logger = LoggerFactory.getLogger(FileUtils.class);

    private static final String LOCAL_EXT_CACHE_SCHEME = "localExtCache://";
    private static final String LOCAL_CACHE_SCHEME = "localCache://";

    // 应用工作区：应用根目录下的 workspace 子目录（JS 文件读写的相对路径以它为基准，版本更新不触及）
    private static final String WORKSPACE = "workspace";

    /**
     * Lazily created single instance; the synchronized getter ensures only one is built even when
     * it is first called from several threads.
     */
    private static FileUtils instance;

    public static synchronized FileUtils get() {
        if (instance == null) {
            instance = new FileUtils();
        }
        return instance;
    }

    private FileUtils() {
    }

    private Context getContext() {
        return FXPlatform.getInstance().getContext();
    }

    /**
     * Creates the directory when missing, ignoring whether mkdirs succeeded, and returns its
     * normalised absolute path either way.
     */
    private String ensureDir(File dir) {
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return formatPath(dir.getAbsolutePath());
    }

    //////////////////////////
    //  目录
    /////////////////////////

    public String getRoot() {
        return ensureDir(new File(getContext().getFilesDir(), "fox"));
    }

    public String getLocalCacheRoot() {
        return ensureDir(new File(getContext().getCacheDir(), "fox"));
    }

    /**
     * Unlike the other roots, no fox subdirectory is added: the external cache directory itself is
     * returned, falling back to the internal cache directory when the external one is null.
     */
    public String getLocalExtCacheRoot() {
        Context context = getContext();
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return ensureDir(dir);
    }

    private String getAppsRoot() {
        // The folder name comes from a string resource; unlike the root getters, neither this
        // method nor getAppRoot or getAppWorkspace creates the directory.
        String apps = getContext().getString(R.string.fox_core_version_h5_local);
        return formatPath(getRoot() + "/" + apps);
    }

    public String getAppRoot(String appName) {
        return formatPath(getAppsRoot() + "/" + appName);
    }

    public String getAppWorkspace(String appName) {
        return getAppRoot(appName) + "/" + WORKSPACE;
    }

    public String getAppRootFilePath(String appName, String path) {
        return resolve(getAppRoot(appName), path);
    }

    public String getAppWorkspaceFilePath(String appName, String path) {
        return resolve(getAppWorkspace(appName), path);
    }

    public File getRootFile(String path) {
        return new File(resolve(getRoot(), path));
    }

    /**
     * 解析路径：localExtCache:// 外部缓存，localCache:// 本地缓存，"/" 开头为绝对路径，其余相对 base
     */
    private String resolve(String base, String path) {
        if (path == null || path.length() == 0) {
            return base;
        }
        String absPath;
        if (path.startsWith(LOCAL_EXT_CACHE_SCHEME)) {
            absPath = getLocalExtCacheRoot() + "/" + path.substring(LOCAL_EXT_CACHE_SCHEME.length());
        } else if (path.startsWith(LOCAL_CACHE_SCHEME)) {
            absPath = getLocalCacheRoot() + "/" + path.substring(LOCAL_CACHE_SCHEME.length());
        } else if (path.startsWith("/")) {
            absPath = path;
        } else {
            absPath = base + "/" + path;
        }
        // Normalising last collapses ".." segments, so with base /data/x the path a/../b gives
        // /data/x/b and ../y gives /data/y, meaning a relative path can climb out of base.
        return formatPath(absPath);
    }

    /**
     * 规范路径：统一分隔符为 "/"，去掉重复分隔符、"." 与 ".."，去掉末尾分隔符；保留 xxx:// 前缀
     */
    public String formatPath(String path) {
        if (path == null) {
            return null;
        }
        String prefix = "";
        int schemeIndex = path.indexOf("://");
        if (schemeIndex > 0 && path.substring(0, schemeIndex).matches("[A-Za-z][A-Za-z0-9+.\\-]*")) {
            prefix = path.substring(0, schemeIndex + 3);
            path = path.substring(schemeIndex + 3);
        }
        path = path.replace('\\', '/');
        boolean absolute = path.startsWith("/");

        List<String> parts = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.length() == 0 || ".".equals(part)) {
                continue;
            }
            // A ".." removes the previous segment unless there is none or that segment is itself
            // an unresolved ".."; for example "a/./b/../c//" becomes "a/c".
            if ("..".equals(part) && !parts.isEmpty() && !"..".equals(parts.get(parts.size() - 1))) {
                parts.remove(parts.size() - 1);
            } else if (!("..".equals(part) && absolute)) {
                parts.add(part);
            }
        }

        StringBuilder sb = new StringBuilder(prefix);
        // Trailing separators vanish because only the segments are rejoined; "/" alone formats to
        // "/" and "" to "".
        if (absolute) {
            sb.append('/');
        }
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    private static boolean isUnder(String path, String dir) {
        // Appends a slash before the prefix test so that a sibling sharing a name prefix does not
        // match: /a/bc is not under /a/b, while /a/b and /a/b/c are.
        return path.equals(dir) || path.startsWith(dir.endsWith("/") ? dir : dir + "/");
    }

    /**
     * 保护区：任一应用的工作区、个性化配置文件、自定义设备映射文件，资源更新不标记也不删除
     */
    public boolean isProtectionZone(String path) {
        if (path == null) {
            return false;
        }
        // Normalising first lets the comparisons below catch paths written with "..", "." or
        // backslashes.
        path = formatPath(path);

        String appsRoot = getAppsRoot();
        if (path.startsWith(appsRoot + "/")) {
            // After the apps root is stripped, segment 0 is the app name and segment 1 must be the
            // workspace folder, so <apps>/demo/workspace/x.js is protected but <apps>/workspace is
            // not.
            String[] parts = path.substring(appsRoot.length() + 1).split("/");
            if (parts.length >= 2 && WORKSPACE.equals(parts[1])) {
                return true;
            }
        }

        Context context = getContext();
        int[] customFiles = {
                R.string.fox_core_configuration_custom_file,
                R.string.fox_core_custom_device_mapping,
                R.string.fox_core_deviceType_mapping
        };
        // Each custom file name comes from a string resource and is resolved against the data
        // root, and only that exact file matches, not paths below it.
        for (int id : customFiles) {
            String customPath = getRootFile(context.getString(id)).getAbsolutePath();
            if (path.equals(customPath)) {
                return true;
            }
        }
        return false;
    }

    //////////////////////////
    //  外部存储权限
    /////////////////////////

    public boolean needApplyExtStoragePermission(String path) {
        if (path == null || path.length() == 0) {
            return false;
        }
        // The path is resolved the same way file operations resolve it, with relative paths taken
        // against the data root, before testing whether it falls under shared external storage.
        String absPath = resolve(getRoot(), path);
        String extRoot = formatPath(Environment.getExternalStorageDirectory().getAbsolutePath());
        if (!isUnder(absPath, extRoot)) {
            return false;
        }
        File extCacheDir = getContext().getExternalCacheDir();
        if (extCacheDir != null && isUnder(absPath, formatPath(extCacheDir.getAbsolutePath()))) {
            return false;
        }
        return true;
    }

    public void applyExtStoragePermission(final ICallback callback) {
        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        // The callback receives ICallback.SUCCESS with an empty message when PermissionHelper
        // reports the permissions granted, and ICallback.ERROR when it reports them declined.
        PermissionHelper.requestPermissions(permissions, "APP需要赋予访问存储的权限，不开启将无法正常工作！",
                new PermissionCallback() {
                    @Override
                    public void onPermissionGranted(String[] permissions) {
                        callback.callback(ICallback.SUCCESS, "");
                    }

                    @Override
                    public void onPermissionDeclined(String[] permissions) {
                        callback.callback(ICallback.ERROR, "无权限访问存储");
                    }
                });
    }

    //////////////////////////
    //  文件操作
    /////////////////////////

    public boolean exists(File file) {
        return file.exists();
    }

    public boolean isDirectory(File file) {
        return file.isDirectory();
    }

    public boolean isFile(File file) {
        return file.isFile();
    }

    public boolean mkdirs(File file) {
        return file.isDirectory() || file.mkdirs();
    }

    public File createNewFile(File file) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        if (!file.exists()) {
            file.createNewFile();
        }
        return file;
    }

    public File[] listFiles(File dir) {
        return dir.listFiles();
    }

    // 删除文件或目录（含子项）
    public boolean delete(File file) {
        // A missing file reports false, which deleteFile accepts without throwing because the file
        // no longer exists.
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            // Children are deleted depth-first and their results are ignored; if any child
            // survives, the final delete of the non-empty directory fails and false is returned.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    public void deleteFile(File file) throws Exception {
        if (!delete(file) && file.exists()) {
            throw new IOException("can not delete " + file.getAbsolutePath());
        }
    }

    // 复制文件或目录（含子项）
    public void copy(File srcFile, File destFile) throws Exception {
        // Directories are copied recursively, creating each destination directory; file contents
        // are copied as raw bytes and never pass through SecurityInputStream.
        if (srcFile.isDirectory()) {
            mkdirs(destFile);
            File[] children = srcFile.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(destFile, child.getName()));
                }
            }
            return;
        }
        // openOutputStream creates missing parent directories and truncates an existing
        // destination file.
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = openOutputStream(destFile)) {
            copy(in, out);
        }
    }

    /**
     * Streams the data in 8 KB chunks until end of input; neither stream is closed here, and
     * closing is left to the callers' try-with-resources.
     */
    private void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        out.flush();
    }

    // IO 加密范围开启时读取即解密
    public InputStream openInputStream(File file) throws IOException {
        return new SecurityInputStream(new FileInputStream(file));
    }

    public OutputStream openOutputStream(File file) throws IOException {
        // Parent directories are created so that writing into a new folder does not fail;
        // FileOutputStream then creates or truncates the file.
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        return new FileOutputStream(file);
    }

    //////////////////////////
    //  文件内容（原样读写）
    /////////////////////////

    public byte[] getContentAsBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toByteArray();
        }
    }

    public String getContentAsString(File file, String encoding) throws IOException {
        // A null or empty encoding means UTF-8; an unknown charset name throws
        // UnsupportedEncodingException, which is an IOException.
        return new String(getContentAsBytes(file), encoding == null || encoding.length() == 0 ? "UTF-8" : encoding);
    }

    public String getContentAsBase64(File file) throws IOException {
        return Base64.encodeToString(getContentAsBytes(file), Base64.NO_WRAP);
    }

    public void setContentAsBytes(File file, byte[] content) throws IOException {
        try (OutputStream out = openOutputStream(file)) {
            out.write(content);
            out.flush();
        }
    }

    public void setContentAsString(File file, String content, String encoding) throws IOException {
        String charset = encoding == null || encoding.length() == 0 ? "UTF-8" : encoding;
        setContentAsBytes(file, content.getBytes(charset));
    }

    public void setContentAsBase64(File file, String content) throws IOException {
        // DEFAULT decoding accepts input with or without line breaks, so text from
        // getContentAsBase64 round-trips; malformed Base64 throws IllegalArgumentException.
        setContentAsBytes(file, Base64.decode(content, Base64.DEFAULT));
    }

    //////////////////////////
    //  加解密（公共密钥）
    /////////////////////////

    public boolean encryptFile(File srcFile, File destFile) throws IOException {
        // The whole source is read, transformed and written in memory; the result is always true
        // because any failure is thrown as an IOException instead.
        setContentAsBytes(destFile, crypt(getContentAsBytes(srcFile), true));
        return true;
    }

    public boolean decryptFile(File srcFile, File destFile) throws IOException {
        setContentAsBytes(destFile, crypt(getContentAsBytes(srcFile), false));
        return true;
    }

    private byte[] crypt(byte[] bytes, boolean encrypt) throws IOException {
        try {
            // The cipher is fetched on every call, so changes to the security configuration apply
            // to the next file.
            ICipher cipher = fox.core.security.SecurityManager.getInstance().getPublicCipher();
            return encrypt ? cipher.encrypt(bytes) : cipher.decrypt(bytes);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new IOException(e.getMessage(), e);
        }
    }
}
