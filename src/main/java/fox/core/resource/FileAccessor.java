/*
 * Gives each named app a shared accessor, created on first request, that turns relative paths into
 * files under that app's workspace or root and passes almost every file operation on to the
 * FileUtils singleton. Most methods come in pairs: a String overload resolves the path through
 * getWorkspaceFile, and a File overload passes the file through unchanged. Two helpers build
 * unique names for new files. One cycles a per-directory counter, and the other uses a strictly
 * increasing millisecond stamp. openFile hands a regular file to a FileReader adapter for viewing.
 */
package fox.core.resource;

import android.content.Context;

import fox.core.ICallback;
import fox.core.delegate.FileReader;
import fox.ninetales.FXPlatform;
import fox.ninetales.adapter.AdapterManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileAccessor {

    private static Logger logger = LoggerFactory.getLogger(FileAccessor.class);
    /**
     * Holds one accessor per name for the whole process; get guards it by locking on the map
     * itself.
     */
    private static Map<String, FileAccessor> register = new HashMap<>();

    /**
     * Upper bound for circle-file indexes: with the default 600, names run 0 to 599 and then start
     * again at 0.
     */
    private int maxCircleCount = 600;
    /**
     * Keyed by the resolved workspace directory path, not by the raw parent argument, so two
     * parents that resolve to the same path share one counter.
     */
    private Map<String, Integer> circleCounters = new HashMap<>();
    /**
     * Starts at -1 so that the first stamp from the clock is always accepted as is.
     */
    private long lastTimeStamp = -1;
    /**
     * Serialises reads and updates of lastTimeStamp in createTimeStampFile.
     */
    private volatile Object mutex = new Object();

    /**
     * Returns the same instance for repeated calls with an equal name and creates it lazily under
     * the registry lock; a null name is accepted as a HashMap key.
     */
    public static FileAccessor get(String name) {
        synchronized (register) {
            FileAccessor fileAccessor = register.get(name);
            if (null == fileAccessor) {
                fileAccessor = new FileAccessor(name);
                register.put(name, fileAccessor);
            }
            return fileAccessor;
        }
    }

    private String name;

    /**
     * Private, so instances come only from get and each name is registered once.
     */
    private FileAccessor(String name) {
        this.name = name;
    }

    /**
     * Does not use this accessor's name; the path is formatted by FileUtils alone.
     */
    public String formatPath(String path) {
        return FileUtils.get().formatPath(path);
    }

    //////////////////////////
    //  数据目录 文件路径构造
    /////////////////////////

    public String getRoot() {
        return FileUtils.get().getAppRoot(this.name);
    }

    public File getRootFile(String path) {
        return new File(getRootFilePath(path));
    }

    public String getRootFilePath(String path) {
        // Resolves the path against the app root for this accessor's name rather than its
        // workspace.
        return FileUtils.get().getAppRootFilePath(this.name, path);
    }

    public String getWorkspace() {
        return FileUtils.get().getAppWorkspace(this.name);
    }

    public File getWorkspaceFile(String path) {
        return new File(getWorkspaceFilePath(path));
    }

    public String getWorkspaceFilePath(String path) {
        // Most String-path methods below resolve through this, so their paths are relative to the
        // app workspace.
        return FileUtils.get().getAppWorkspaceFilePath(this.name, path);
    }

    public boolean isProtectionZone(String path) {
        // The path is passed as given, not resolved against the workspace.
        return FileUtils.get().isProtectionZone(path);
    }

    //////////////////////////
    // 文件操作
    /////////////////////////

    public boolean mkdirs(String path) {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().mkdirs(file);
    }

    public boolean mkdirs(File file) {
        return FileUtils.get().mkdirs(file);
    }

    public File createNewFile(String path) throws IOException {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().createNewFile(file);
    }

    public File createNewFile(File file) throws IOException {
        return FileUtils.get().createNewFile(file);
    }

    public void setMaxCircleCount(int maxCircleCount) {
        // Takes effect on the next createCircleFile; stored counters are reduced on their next
        // use, e.g. a count of 550 with a new bound of 100 gives 551 % 100 = 51; a bound of zero
        // makes the modulo throw ArithmeticException.
        this.maxCircleCount = maxCircleCount;
    }

    public File createCircleFile(String parent, String extension) throws IOException {

        // A null parent returns null without touching any counter.
        if (null == parent) {
            return null;
        }

        String root = getWorkspaceFilePath(parent);

        int index = 0;
        // The lock covers only choosing the index; creating the file happens outside it, so two
        // threads never receive the same index from one step.
        synchronized (circleCounters) {
            Integer count = circleCounters.get(root);
            // The first call for a directory yields 0, and later calls add one: with a bound of 3
            // the sequence is 0, 1, 2, 0.
            if (null == count) {
                count = 0;
            } else {
                count++;
            }
            count = count % maxCircleCount;
            circleCounters.put(root, count);
            index = count;
        }

        // Builds names such as root/5.jpg; the extension is inserted verbatim, so a null extension
        // becomes the text "null".
        String absPath = String.format("%s/%d.%s", root, index, extension);
        File file = new File(absPath);
        // The result of createNewFile is ignored; the constructed File is returned either way.
        FileUtils.get().createNewFile(file);
        return file;
    }

    public File createTimeStampFile(String parent, String extension) throws IOException {

        if (null == parent) {
            return null;
        }

        // Unlike the counter, the stamp is not tracked per directory, so stamps are unique across
        // every parent of this accessor.
        String root = getWorkspaceFilePath(parent);

        long time;
        synchronized (mutex) {
            time = System.currentTimeMillis();
            // keep stamps strictly increasing so repeated calls never reuse a name
            if (time <= lastTimeStamp) {
                // Two calls in the same millisecond 1000 yield 1000 and 1001, and a clock that
                // steps backwards still produces a larger value.
                time = lastTimeStamp + 1;
            }
            lastTimeStamp = time;
        }

        String absPath = String.format("%s/%d.%s", root, time, extension);
        File file = new File(absPath);
        FileUtils.get().createNewFile(file);
        return file;
    }

    public boolean exists(String path) {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().exists(file);
    }

    public boolean isDirectory(String path) {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().isDirectory(file);
    }

    public boolean isFile(String path) {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().isFile(file);
    }

    public boolean openFile(String path) {
        File file = this.getWorkspaceFile(path);
        return openFile(file);
    }

    public boolean openFile(File file) {
        // Returns false for a missing path or a directory before any adapter lookup.
        if (!file.isFile()) {
            return false;
        }

        final Context context = FXPlatform.getInstance().getContext();
        // The adapter is looked up with this accessor and the FileReader interface; a null result
        // makes the method return false.
        final FileReader fileReader = (FileReader) AdapterManager.getInstance().loadAdapter(this, FileReader.class);

        if (null != fileReader) {
            try {
                JSONObject params = new JSONObject();
                // Viewer settings: the title reads "file viewer", and a visible title bar with
                // back navigation is enabled.
                params.put("title", "文件查看器");
                params.put("titleBarVisible", true);
                params.put("canBack", true);

                // The callback only logs the viewer's result code and data; true is returned as
                // soon as open returns, not when the viewer closes.
                fileReader.open(context, file.getAbsolutePath(), params, (code, data) -> {
                    logger.info("file view back, code:" + code + "data:" + data);
                });
                return true;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }

        return false;
    }

    public InputStream openInputStream(String path) throws IOException {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().openInputStream(file);
    }

    public InputStream openInputStream(File file) throws IOException {
        return FileUtils.get().openInputStream(file);
    }

    public OutputStream openOutputStream(String path) throws IOException {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().openOutputStream(file);
    }

    public OutputStream openOutputStream(File file) throws IOException {
        return FileUtils.get().openOutputStream(file);
    }

    public String getContentAsBase64(String path) throws IOException {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().getContentAsBase64(file);
    }

    public String getContentAsBase64(File file) throws IOException {
        return FileUtils.get().getContentAsBase64(file);
    }

    public String getContentAsString(String path, String encoding) throws IOException {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().getContentAsString(file, encoding);
    }

    public String getContentAsString(File file, String encoding) throws IOException {
        return FileUtils.get().getContentAsString(file, encoding);
    }

    public byte[] getContentAsBytes(String path) throws IOException {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().getContentAsBytes(file);
    }

    public byte[] getContentAsBytes(File file) throws IOException {
        return FileUtils.get().getContentAsBytes(file);
    }

    public void setContentAsBase64(String path, String content) throws IOException {
        File file = this.getWorkspaceFile(path);
        FileUtils.get().setContentAsBase64(file, content);
    }

    public void setContentAsBase64(File file, String content) throws IOException {
        FileUtils.get().setContentAsBase64(file, content);
    }

    public void setContentAsString(String path, String content, String encoding) throws IOException {
        File file = this.getWorkspaceFile(path);
        FileUtils.get().setContentAsString(file, content, encoding);
    }

    public void setContentAsString(File file, String content, String encoding) throws IOException {
        FileUtils.get().setContentAsString(file, content, encoding);
    }

    public void setContentAsBytes(String path, byte[] content) throws IOException {
        File file = this.getWorkspaceFile(path);
        FileUtils.get().setContentAsBytes(file, content);
    }

    public void setContentAsBytes(File file, byte[] content) throws IOException {
        FileUtils.get().setContentAsBytes(file, content);
    }

    public long lastModified(String path) {
        File file = this.getWorkspaceFile(path);
        // Calls java.io.File directly, so a missing file gives 0 instead of an exception; length
        // behaves the same way.
        return file.lastModified();
    }

    public long length(String path) {
        File file = this.getWorkspaceFile(path);
        return file.length();
    }

    public boolean delete(String path) {
        File file = this.getWorkspaceFile(path);
        return FileUtils.get().delete(file);
    }

    public boolean delete(File file) {
        return FileUtils.get().delete(file);
    }

    public File[] listFiles(String path) {
        File dir = this.getWorkspaceFile(path);
        return FileUtils.get().listFiles(dir);
    }

    public File[] listFiles(File dir) {
        return FileUtils.get().listFiles(dir);
    }

    public void copy(String srcPath, String destPath) throws Exception {
        // Both paths are resolved against the workspace; use the File overload to copy across
        // other locations.
        File srcFile = this.getWorkspaceFile(srcPath);
        File destFile = this.getWorkspaceFile(destPath);
        FileUtils.get().copy(srcFile, destFile);
    }

    public void copy(File srcFile, File destFile) throws Exception {
        FileUtils.get().copy(srcFile, destFile);
    }

    // 是否需要申请外部存储空间的权限
    public boolean needApplyExtStoragePermission(String path) {
        // The path is given to FileUtils unresolved, unlike the workspace-relative operations.
        return FileUtils.get().needApplyExtStoragePermission(path);
    }

    // 申请外部存储空间的打开权限
    public void applyExtStoragePermission(ICallback callbackContext) {
        FileUtils.get().applyExtStoragePermission(callbackContext);
    }



    public boolean encryptFile(String srcPath, String destPath) throws IOException {
        // Both source and destination are workspace-relative; the boolean result comes from
        // FileUtils unchanged.
        File srcFile = this.getWorkspaceFile(srcPath);
        File destFile = this.getWorkspaceFile(destPath);
        return FileUtils.get().encryptFile(srcFile, destFile);
    }

    public boolean encryptFile(File srcFile, File destFile) throws IOException {
        return FileUtils.get().encryptFile(srcFile, destFile);
    }

    public boolean decryptFile(String srcPath, String destPath) throws IOException {
        // Mirrors encryptFile and resolves both paths against the workspace before delegating.
        File srcFile = this.getWorkspaceFile(srcPath);
        File destFile = this.getWorkspaceFile(destPath);
        return FileUtils.get().decryptFile(srcFile, destFile);
    }

    public boolean decryptFile(File srcFile, File destFile) throws IOException {
        return FileUtils.get().decryptFile(srcFile, destFile);
    }

}
