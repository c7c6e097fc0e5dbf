/*
 * Exposes file transfer and plain HTTP requests to script code, resolving local paths against the
 * app workspace through FileAccessor and sending them through HttpRequester. Each public method
 * reads a JSON options string, may open a modal loading dialog, and then runs in one of two modes.
 * In async mode it starts a new thread, reports the outcome through callback, process, success or
 * error, and returns an empty JSON object at once. Otherwise it does the work inline and returns a
 * JSON result built by JsonResult.wrap. Message service tasks live in one static map keyed by app
 * name and service name, so every instance shares them.
 */
package fox.core.plugins.comm;

import fox.core.AProxy;
import fox.core.ICallback;
import fox.core.IProcess;
import fox.core.comm.http.HttpRequester;
import fox.core.comm.http.HttpResponse;
import fox.core.loading.LoadingDialog;
import fox.core.recorder.Recorder;
import fox.core.resource.FileAccessor;
import fox.core.util.GZIPUtil;
import fox.core.util.JsonHelper;
import fox.core.util.JsonResult;
import fox.core.util.MD5Util;
import fox.ninetales.FXPluginResult;
import fox.ninetales.engine.JavascriptInterface;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP请求类.
 */
public class HttpClient extends AProxy {

    /**
     * One logger for all instances and the worker threads they start; every caught exception is
     * logged here before it is turned into an error result.
     */
    private static Logger logger = LoggerFactory.getLogger(HttpClient.class);

    /**
     * Holds the running message service tasks, keyed as "appName.serviceName". It is static, so a
     * task registered through one instance can be replaced, cancelled or looked up through another
     * instance of the same app. The entry is removed only by unRegisterMessageService or by being
     * overwritten in registerMessageService.
     */
    private static Map<String, MsgServiceTask> msgServiceTaskMap = new ConcurrentHashMap<>();

    /**
     * Looks up a Recorder for the current app name. Only request uses it, and only when its
     * recorderModel option is true.
     */
    private Recorder getRecorder() {
        return Recorder.get(getAppName());
    }

    /**
     * Builds the temporary archive path by appending ".zip" to the given path. For example
     * "/work/docs" becomes "/work/docs.zip", so the archive sits beside the directory rather than
     * inside the tree being zipped.
     */
    private static File getZipFile(String path) {
        return new File(path + ".zip");
    }

    /**
     * 上传文件.
     *
     * @param address          服务器地址
     * @param uploadFilePath   要上传的文件路径（本地工作目录）
     * @param remoteSavePath   远程文件保存路径
     * @param remoteFileName   远程文件名称
     * @param params           可变参数，格式:{"timeout":HTTP超时时间 "cover":是否显示模态loading}
     */
    @JavascriptInterface
    public Object upload(String address, String remoteSavePath, String remoteFileName, String uploadFilePath, String params) {
        // The mode is read once so that the dispatch below and the outer catch agree on whether to
        // answer through callback or through the return value.
        boolean async = isAsync();
        // A one-element array holds the dialog key because the key is assigned conditionally after
        // declaration. A plain local would then not be effectively final, and the worker lambda
        // could not capture it. The slot stays null when cover is false, and the outer catch
        // passes it to LoadingDialog.close as it is.
        String[] keys = new String[1];

        try {
            FileAccessor fileAccessor = getFileAccessor();
            HttpRequester httpRequester = getHttpRequester();
            // The path is relative to the app workspace; a directory is accepted here and zipped
            // later.
            File uploadFile = fileAccessor.getWorkspaceFile(uploadFilePath);

            // The existence check runs before the options are parsed and before any dialog opens,
            // so this early return has no dialog to close.
            if (!uploadFile.exists()) {
                String error = String.format("file[%s] not exist", uploadFile.getAbsolutePath());
                JSONObject jsonErr = JsonResult.wrap(ICallback.ERROR, error, "");

                // An async caller receives the error through callback and an empty object as the
                // immediate return. A sync caller receives the error object itself.
                if (isAsync()) {
                    this.callback(FXPluginResult.Status.ERROR, jsonErr);
                    return new JSONObject();
                } else {
                    return jsonErr;
                }
            }

            // A missing or unparsable timeout falls back to -1, which is handed to HttpRequester
            // unchanged. A missing cover option means no dialog is shown.
            JSONObject jsonParams = JsonHelper.parser(params);
            int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);

            // The dialog opens on the calling thread, before any work is dispatched. Each branch
            // below closes it in its own finally, so it stays up until the upload ends, even when
            // the upload runs on a worker thread.
            if (cover) {
                keys[0] = LoadingDialog.open();
            }

            // In async mode all file and network work runs in the runnable. Exceptions thrown
            // there never reach the outer catch, so the runnable reports its own errors.
            if(async) {
                Runnable runnable = () -> {
                    boolean isUploadDir = false;
                    File file = null;
                    InputStream in = null;

                    try {
                        // A directory is zipped into its sibling ".zip" file and that archive is
                        // streamed instead. isUploadDir marks the archive as temporary, so the
                        // finally block deletes only the archive and never the user's own file.
                        if (uploadFile.isDirectory()) {
                            file = HttpClient.getZipFile(uploadFile.getAbsolutePath());
                            GZIPUtil.zipDirectory(uploadFile, file, "");
                            in = fileAccessor.openInputStream(file);
                            isUploadDir = true;
                        } else {
                            in = fileAccessor.openInputStream(uploadFile);
                        }

                        // Without a remote name, the local file name is used. For "photos/a.jpg"
                        // that is "a.jpg". For a directory this is the directory's own name, not
                        // the ".zip" name, even though the bytes sent are the archive.
                        String fileName = remoteFileName;

                        if (fileName == null || fileName.length() == 0) {
                            fileName = uploadFile.getName();
                            // Strips anything up to a last "/" still left in the name, keeping
                            // only the part after it.
                            int index = fileName.lastIndexOf("/");

                            if (index != -1) {
                                fileName = fileName.substring(index + 1);
                            }
                        }

                        // The data stream, remote directory, chosen name and timeout go to
                        // HttpRequester, and its boolean result decides success or failure. The
                        // second argument is always null here.
                        boolean res = httpRequester.upload(address, null, remoteSavePath, fileName, in, timeout);

                        if (res) {
                            // The boolean result itself becomes the data field, so script code
                            // receives true on success and false on failure.
                            JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                            this.callback(FXPluginResult.Status.SUCCESS, jsonObject);
                        } else {
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                            this.callback(FXPluginResult.Status.ERROR, jsonObject);
                        }
                    }
                    catch (Exception e) {
                        String error = e.getMessage();
                        HttpClient.logger.error(error, e);

                        JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");
                        this.callback(FXPluginResult.Status.ERROR, jsonObject);
                    }
                    finally {
                        // Cleanup runs in this order: close the dialog, close the input stream,
                        // then delete the temporary archive. The stream is closed before the
                        // delete so the archive is no longer open when it is removed.
                        if (cover) {
                            LoadingDialog.close(keys[0]);
                        }

                        if (in != null) {
                            try {
                                in.close();
                            }
                            catch (Exception e) {
                                // A failure to close is only logged, so it cannot replace the
                                // result already sent through callback.
                                HttpClient.logger.error(e.getMessage());
                            }
                        }

                        if (isUploadDir) {
                            fileAccessor.delete(file);
                        }
                    }
                };

                // Each call starts a fresh unpooled thread, so concurrent uploads run in parallel
                // with no limit set here.
                Thread thread = new Thread(runnable);
                thread.start();

                // The empty object only acknowledges the call; the real result arrives later
                // through callback.
                return new JSONObject();
            } else {
                // The sync branch repeats the same steps inline but has no catch of its own. An
                // exception runs this finally and then reaches the outer catch, which turns it
                // into the returned error object.
                boolean isUploadDir = false;
                File file = null;
                InputStream in = null;

                try {
                    if (uploadFile.isDirectory()) {
                        file = HttpClient.getZipFile(uploadFile.getAbsolutePath());
                        GZIPUtil.zipDirectory(uploadFile, file, "");
                        in = fileAccessor.openInputStream(file);
                        isUploadDir = true;
                    } else {
                        in = fileAccessor.openInputStream(uploadFile);
                    }

                    String fileName = remoteFileName;

                    if (fileName == null || fileName.length() == 0) {
                        fileName = uploadFile.getName();
                        int index = fileName.lastIndexOf("/");

                        if (index != -1) {
                            fileName = fileName.substring(index + 1);
                        }
                    }

                    boolean res = httpRequester.upload(address, null, remoteSavePath, fileName, in, timeout);

                    if (res) {
                        // In sync mode the wrapped result is returned directly to the script
                        // caller instead of going through callback.
                        return JsonResult.wrap(ICallback.SUCCESS, "success", res);
                    } else {
                        return JsonResult.wrap(ICallback.ERROR, "fail", res);
                    }
                }
                finally {
                    // Same cleanup order as the async branch: dialog, stream, then the temporary
                    // archive.
                    if (cover) {
                        LoadingDialog.close(keys[0]);
                    }

                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (Exception e) {
                            HttpClient.logger.error(e.getMessage());
                        }
                    }

                    if (isUploadDir) {
                        fileAccessor.delete(file);
                    }
                }
            }
        }
        catch (Exception e) {
            // Catches failures during setup (resolving the path, parsing options, opening the
            // dialog) and any failure of the sync branch. The async flag captured at the start
            // picks how the error is delivered.
            String error = e.getMessage();
            HttpClient.logger.error(error, e);
            // The key may still be null here when cover was false or the dialog never opened, and
            // it is passed to close as it is.
            LoadingDialog.close(keys[0]);

            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");

            if(async) {
                this.callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject();
            } else {
                return jsonObject;
            }
        }
    }

    /**
     * 断点上传文件.
     *
     * @param address          服务器地址
     * @param remoteFileName   远程文件名称
     * @param uploadFilePath   要上传的文件路径（local工作目录）
     * @param pageSize         分页大小
     */
    @JavascriptInterface
    public String breakpointUpload(String address, String remoteSavePath, String remoteFileName, String uploadFilePath, String pageSize, String params) {
        // Chunked upload that follows the same async and sync pattern as upload, but every return
        // is a JSON string rather than an object.
        boolean async = isAsync();
        // Same one-slot holder for the dialog key, so the anonymous thread class can read it.
        String[] keys = new String[1];

        try {
            FileAccessor fileAccessor = getFileAccessor();
            HttpRequester httpRequester = getHttpRequester();
            // Unlike upload, this method passes the resolved File itself to HttpRequester. There
            // is no zipping step, and remoteFileName is forwarded without a fallback name.
            File uploadFile = fileAccessor.getWorkspaceFile(uploadFilePath);

            // Missing files are rejected before the options are read, so no dialog has opened yet.
            if (!uploadFile.exists()) {
                String error = String.format("file[%s] not exist", uploadFile.getAbsolutePath());
                JSONObject jsonObj = JsonResult.wrap(ICallback.ERROR, error, "");

                if (async) {
                    this.callback(FXPluginResult.Status.ERROR, jsonObj);
                    return new JSONObject().toString();
                } else {
                    return jsonObj.toString();
                }
            }

            // Timeout defaults to -1 and cover to false, as in upload.
            JSONObject jsonParams = JsonHelper.parser(params);
            int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);

            if (cover) {
                keys[0] = LoadingDialog.open();
            }

            if (async) {
                // Progress sink used only in async mode. Each work call adds its rate to a running
                // total, clamps the total to the range 0 to 100, and reports it as a PROCESSING
                // result through process. For example, rates 40, 40 and 40 report 40, 80 and then
                // 100, because the third step is clamped.
                IProcess fn = new IProcess() {
                    // Lives for one upload, since a new IProcess is built per call; it starts at
                    // 0.
                    private double sum;

                    @Override
                    public void work(String name, double rate) {
                        sum += rate;

                        // Clamping keeps the reported value within 0 to 100 even when the rates
                        // HttpRequester reports add up past 100 or go negative.
                        if (sum > 100.0) {
                            sum = 100.00;
                        } else if (sum < 0) {
                            sum = 0.0;
                        }

                        JSONObject jsonObject = JsonResult.wrap(ICallback.PROCESSING, name, sum);
                        // The anonymous class must qualify the call with HttpClient.this to reach
                        // the plugin's process method.
                        HttpClient.this.process(jsonObject);
                    }
                };

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The page size is parsed inside the thread, so a non-numeric value
                            // becomes an error callback rather than a returned error.
                            Integer pSize = Integer.parseInt(pageSize);
                            // The progress sink is handed over here; the sync branch passes null,
                            // so sync callers get no progress events.
                            boolean res = httpRequester.breakpointUpload(address, null, remoteSavePath, remoteFileName, uploadFile, timeout, pSize, fn);

                            if (res) {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                                HttpClient.this.callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            } else {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                                HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                            }
                        }
                        catch (Exception e) {
                            String error = e.getMessage();
                            HttpClient.logger.error(error, e);

                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");
                            HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                        }
                        finally {
                            // The dialog is closed whether the upload succeeded, failed or threw.
                            if (cover) {
                                LoadingDialog.close(keys[0]);
                            }
                        }
                    }
                };

                // The thread is started and the call returns immediately with an empty JSON
                // string; the result follows through callback.
                thread.start();
                return new JSONObject().toString();
            } else {
                // In sync mode the page size is parsed before the inner try. A bad value skips
                // that inner finally, and the outer catch closes the dialog instead.
                Integer pSize = Integer.parseInt(pageSize);

                try {
                    // Sync uploads run with no progress sink, so only the final result is
                    // reported.
                    boolean res = httpRequester.breakpointUpload(address, null, remoteSavePath, remoteFileName, uploadFile, timeout, pSize, null);

                    if (res) {
                        JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                        return jsonObject.toString();
                    } else {
                        JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                        return jsonObject.toString();
                    }
                }
                finally {
                    if (cover) {
                        LoadingDialog.close(keys[0]);
                    }
                }
            }
        }
        catch (Exception e) {
            // Handles setup failures and sync failures. Async callers get the error through
            // callback and an empty object as the immediate return.
            String error = e.getMessage();
            HttpClient.logger.error(error, e);
            LoadingDialog.close(keys[0]);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");

            if (async) {
                this.callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                return jsonObject.toString();
            }
        }
    }

    /**
     * 下载文件.
     *
     * @param address          服务器地址
     * @param remotePath       远程要下载的文件路径
     * @param savePath         文件保存路径（本地工作目录）
     * @param params           可变参数，格式:{"timeout":HTTP超时时间 "thumbnail":是否下载缩略图 "cover":是否显示模态loading "fileService":文件服务}
     */
    @JavascriptInterface
    public String download(String address, String remotePath, String savePath, String params) {
        // Download that can skip the transfer when the local file already matches the server copy
        // by MD5.
        boolean async = isAsync();
        String[] keys = new String[1];

        try {
            FileAccessor fileAccessor = getFileAccessor();
            HttpRequester httpRequester = getHttpRequester();
            File saveFile = fileAccessor.getWorkspaceFile(savePath);

            // Options: timeout (default -1), fileService (default null, passed to every
            // HttpRequester call), cover (default false) and thumbnail (default false, passed only
            // to the download call).
            JSONObject jsonParams = JsonHelper.parser(params);
            int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            String fileService = JsonHelper.getValue(jsonParams, "fileService", null);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
            boolean thumbnail = JsonHelper.getValueAsBoolean(jsonParams, "thumbnail", false);

            if (cover) {
                keys[0] = LoadingDialog.open();
            }

            if (async) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // The output stream is declared outside the try so the finally block can
                        // close it after a failure.
                        OutputStream out = null;

                        try {
                            boolean needDownload = true;

                            // The comparison runs only for an existing, non-empty regular file. A
                            // missing or zero-length file is always downloaded, without asking the
                            // server for its stamp.
                            if (saveFile.isFile() && saveFile.length() > 0) {
                                // The remote stamp is fetched before the local digest is computed,
                                // so a network failure here aborts the call before the local file
                                // is read.
                                String remoteMD5 = httpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
                                String localMD5 = null;
                                InputStream in = fileAccessor.openInputStream(saveFile);

                                // The digest stream is closed in its own finally, so it is
                                // released even when hashing throws.
                                try {
                                    localMD5 = MD5Util.digestMD5(in);
                                }
                                finally {
                                    in.close();
                                }

                                // The comparison ignores letter case, so digests that differ only
                                // in hex letter case still count as equal. A null local digest
                                // always forces a download.
                                if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
                                    needDownload = false;
                                }
                            }

                            boolean res = false;

                            if (needDownload) {
                                // The output stream is opened only when a transfer is needed, so a
                                // matching local file is left untouched.
                                out = fileAccessor.openOutputStream(saveFile);
                                res = httpRequester.download(address, fileService, remotePath, out, timeout, thumbnail);
                            } else {
                                // A skipped download counts as success, and the caller cannot tell
                                // it apart from a fresh transfer.
                                res = true;
                            }

                            // The absolute local path is the result data on both success and
                            // failure, so the caller always learns where the file was meant to go.
                            String path = saveFile.getAbsolutePath();

                            if (res) {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", path);
                                HttpClient.this.callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            } else {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", path);
                                HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                            }
                        }
                        catch (Exception e) {
                            String error = e.getMessage();
                            HttpClient.logger.error(error, e);

                            // Errors raised on the worker thread also carry the local path, unlike
                            // the outer catch, which uses an empty string.
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, saveFile.getAbsolutePath());
                            HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                        }
                        finally {
                            if (cover) {
                                LoadingDialog.close(keys[0]);
                            }

                            // Closing the output here flushes the downloaded file; a close failure
                            // is logged but does not change the result already reported.
                            if (out != null) {
                                try {
                                    out.close();
                                }
                                catch (Exception e) {
                                    HttpClient.logger.error(e.getMessage(), e);
                                }
                            }
                        }
                    }
                };

                thread.start();
                return new JSONObject().toString();
            } else {
                // The sync branch runs the same MD5 check and transfer inline, and its failures
                // fall through to the outer catch.
                OutputStream out = null;

                try {
                    boolean needDownload = true;

                    // Same rule as the async path: only a non-empty regular file is compared with
                    // the server copy.
                    if (saveFile.isFile() && saveFile.length() > 0) {
                        String remoteMD5 = httpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
                        String localMD5 = null;
                        InputStream in = fileAccessor.openInputStream(saveFile);

                        try {
                            localMD5 = MD5Util.digestMD5(in);
                        }
                        finally {
                            in.close();
                        }

                        if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
                            needDownload = false;
                        }
                    }

                    boolean res = false;

                    if (needDownload) {
                        out = fileAccessor.openOutputStream(saveFile);
                        res = httpRequester.download(address, fileService, remotePath, out, timeout, thumbnail);
                    } else {
                        res = true;
                    }

                    String path = saveFile.getAbsolutePath();

                    if (res) {
                        JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", path);
                        return jsonObject.toString();
                    } else {
                        JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", path);
                        return jsonObject.toString();
                    }
                }
                finally {
                    // The dialog closes before the output stream, matching the async order.
                    if (cover) {
                        LoadingDialog.close(keys[0]);
                    }

                    if (out != null) {
                        try {
                            out.close();
                        }
                        catch (Exception e) {
                            HttpClient.logger.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // Setup and sync failures end here with empty error data. The async flag captured at
            // entry decides between callback and return.
            String error = e.getMessage();
            HttpClient.logger.error(error, e);
            LoadingDialog.close(keys[0]);

            if(async) {
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");
                this.callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");
                return jsonObject.toString();
            }
        }
    }

    /**
     * 直接下载文件.
     *
     * @param downloadAddress  服务器地址（完整的地址）
     * @param savePath         文件保存路径（本地工作目录）
     * @param params           可变参数，格式:{"timeout":HTTP超时时间 "cover":是否显示模态loading "raw" "method":下载协议POST或GET}
     * @param headers          请求头参数
     * @param data             请求data数据
     */
    @JavascriptInterface
    public String directDownload(String downloadAddress, String savePath, String params, String headers, String data) {
        // Downloads from a full URL, with caller-supplied headers and body data, into a workspace
        // file. There is no MD5 skip, so every call transfers.
        boolean async = isAsync();
        String[] keys = new String[1];

        try {
            FileAccessor fileAccessor = getFileAccessor();
            HttpRequester httpRequester = getHttpRequester();
            File saveFile = fileAccessor.getWorkspaceFile(savePath);
            // Headers and body data arrive as JSON strings and are turned into string maps before
            // any thread starts, so malformed JSON fails through the outer catch.
            Map<String, String> mapHeader = JsonHelper.toMap(headers);
            Map<String, String> mapData = JsonHelper.toMap(data);

            JSONObject jsonParams = JsonHelper.parser(params);
            int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
            boolean raw = JsonHelper.getValueAsBoolean(jsonParams, "raw", false);
            // The HTTP method defaults to "POST", and raw defaults to false; both are forwarded
            // unchanged.
            String method = JsonHelper.getValue(jsonParams, "method", "POST");

            if (cover) {
                keys[0] = LoadingDialog.open();
            }

            if (async) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        OutputStream out = null;

                        try {
                            // The output file is opened before the request on every call, so an
                            // existing file at savePath is written over even when the request then
                            // fails.
                            out = fileAccessor.openOutputStream(saveFile);
                            boolean res = httpRequester.directDownload(downloadAddress, mapHeader, mapData, out, timeout, method, raw);
                            // The stream is closed as soon as the transfer returns, so the file is
                            // complete before its path is reported. The finally block closes it
                            // again and ignores any exception from that second close.
                            out.close();
                            String path = saveFile.getAbsolutePath();

                            // The boolean from HttpRequester alone decides success; the data is
                            // the absolute local path in both outcomes.
                            if (res) {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", path);
                                HttpClient.this.callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            } else {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", path);
                                HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                            }

                        }
                        catch (Exception e) {
                            String error = e.getMessage();
                            HttpClient.logger.error(error, e);

                            // Worker-thread errors carry the save path as data.
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, saveFile.getAbsolutePath());
                            HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                        }
                        finally {
                            if (cover) {
                                LoadingDialog.close(keys[0]);
                            }

                            if (out != null) {
                                try {
                                    out.close();
                                }
                                catch (Exception e) {}
                            }
                        }
                    }
                };

                thread.start();
                return new JSONObject().toString();
            } else {
                OutputStream out = null;

                try {
                    // Sync mode opens the output unconditionally too, and its failures propagate
                    // to the outer catch after the finally block runs.
                    out = fileAccessor.openOutputStream(saveFile);

                    boolean res = httpRequester.directDownload(downloadAddress, mapHeader, mapData, out, timeout, method, raw);
                    out.close();
                    String path = saveFile.getAbsolutePath();

                    if (res) {
                        JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", path);
                        return jsonObject.toString();
                    } else {
                        JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", path);
                        return jsonObject.toString();
                    }
                }
                finally {
                    if (cover) {
                        LoadingDialog.close(keys[0]);
                    }

                    if (out != null) {
                        try {
                            out.close();
                        }
                        catch (Exception e) {}
                    }
                }
            }
        }
        catch (Exception e) {
            // Handles setup and sync failures with empty error data.
            String error = e.getMessage();
            HttpClient.logger.error(error, e);
            LoadingDialog.close(keys[0]);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");

            if (async) {
                this.callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                return jsonObject.toString();
            }
        }
    }

    /**
     * 直接上传文件.
     *
     * @param uploadAddress    服务器地址（完整的地址）
     * @param uploadFilePath   要上传的文件路径（local工作目录）
     * @param params           可变参数，格式:{"timeout":HTTP超时时间 "cover":是否显示模态loading "raw"}
     * @param headers          请求头参数
     * @param data             请求data数据
     */
    @JavascriptInterface
    public String directUpload(String uploadAddress, String uploadFilePath, String params, String headers, String data) {
        // Uploads a workspace file or directory to a full URL, with caller headers and body data.
        // Success depends on the HTTP status rather than on a boolean.
        boolean async = isAsync();
        String[] keys = new String[1];

        try {
            FileAccessor fileAccessor = getFileAccessor();
            HttpRequester httpRequester = getHttpRequester();
            File uploadFile = fileAccessor.getWorkspaceFile(uploadFilePath);
            // Header and body maps are built on the calling thread, before dispatch.
            Map<String, String> mapHeader = JsonHelper.toMap(headers);
            Map<String, String> mapData = JsonHelper.toMap(data);

            JSONObject jsonParams = JsonHelper.parser(params);
            // Timeout defaults to -1, and raw and cover both default to false.
            int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            boolean raw = JsonHelper.getValueAsBoolean(jsonParams, "raw", false);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);

            if (cover) {
                keys[0] = LoadingDialog.open();
            }

            if (async) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        // Tracks whether a temporary archive was made, so only that archive is
                        // deleted afterwards.
                        boolean isUploadDir = false;
                        File file = null;
                        InputStream in = null;

                        try {
                            String fileName;

                            // For a directory the archive's own name is sent, so "docs" is
                            // uploaded as "docs.zip". This differs from upload, which keeps the
                            // directory name.
                            if (uploadFile.isDirectory()) {
                                file = HttpClient.getZipFile(uploadFile.getAbsolutePath());
                                fileName = file.getName();
                                GZIPUtil.zipDirectory(uploadFile, file, "");
                                in = fileAccessor.openInputStream(file);
                                isUploadDir = true;
                            } else {
                                fileName = uploadFile.getName();
                                in = fileAccessor.openInputStream(uploadFile);
                            }

                            // HttpRequester returns the full response; the name, stream, headers,
                            // data, timeout and raw flag are passed through unchanged.
                            HttpResponse response = httpRequester.directUpload(uploadAddress, fileName, in, mapHeader, mapData, timeout, raw);

                            // Only status 200 counts as success, so other 2xx codes such as 201 or
                            // 204 are reported as failures. The response body as text is the data
                            // in both cases.
                            if (response.code == 200) {
                                String res = response.getDataAsString();
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                                HttpClient.this.callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            } else {
                                String res = response.getDataAsString();
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                                HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                            }
                        }
                        catch (Exception e) {
                            String error = e.getMessage();
                            HttpClient.logger.error(error, e);

                            // A worker-thread failure reports the local upload path as data.
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, uploadFile.getAbsolutePath());
                            HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                        }
                        finally {
                            if (cover) {
                                LoadingDialog.close(keys[0]);
                            }

                            // The input stream is closed before the archive is deleted, and any
                            // exception from closing is ignored.
                            if (in != null) {
                                try {
                                    in.close();
                                }
                                catch (Exception e) {}
                            }

                            if (isUploadDir) {
                                fileAccessor.delete(file);
                            }
                        }
                    }
                };

                thread.start();
                return new JSONObject().toString();
            } else {
                boolean isUploadDir = false;
                File file = null;
                InputStream in = null;

                try {
                    String fileName;

                    // The sync branch makes the same directory-to-archive choice inline, with the
                    // same naming rule.
                    if (uploadFile.isDirectory()) {
                        file = HttpClient.getZipFile(uploadFile.getAbsolutePath());
                        fileName = file.getName();
                        GZIPUtil.zipDirectory(uploadFile, file, "");
                        in = fileAccessor.openInputStream(file);
                        isUploadDir = true;
                    } else {
                        fileName = uploadFile.getName();
                        in = fileAccessor.openInputStream(uploadFile);
                    }

                    HttpResponse response = httpRequester.directUpload(uploadAddress, fileName, in, mapHeader, mapData, timeout, raw);

                    // Same 200-only rule as the async path; the body text is returned in both
                    // outcomes.
                    if (response.code == 200) {
                        String res = response.getDataAsString();
                        JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                        return jsonObject.toString();
                    } else {
                        String res = response.getDataAsString();
                        JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                        return jsonObject.toString();
                    }
                }
                finally {
                    if (cover) {
                        LoadingDialog.close(keys[0]);
                    }

                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (Exception e) {}
                    }

                    // The temporary archive is removed even when the upload threw, because this
                    // runs in finally.
                    if (isUploadDir) {
                        fileAccessor.delete(file);
                    }
                }
            }
        }
        catch (Exception e) {
            // Setup failures and sync failures are wrapped with empty data here.
            String error = e.getMessage();
            HttpClient.logger.error(error, e);
            LoadingDialog.close(keys[0]);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");

            if (async) {
                this.callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                return jsonObject.toString();
            }
        }
    }

    /**
     * 断点下载文件.
     *
     * @param address          服务器地址
     * @param remotePath       远程要下载的文件路径
     * @param savePath         文件保存路径（本地工作目录）
     * @param pageSize         分页大小
     * @param params           可变参数，格式:{"timeout":HTTP超时时间 "cover":是否显示模态loading "fileService":文件服务}
     */
    @JavascriptInterface
    public String breakpointDownload(String address, String remotePath, String savePath, String pageSize, String params) {
        // Chunked download that first compares the local file with the server copy and skips the
        // transfer when they match.
        boolean async = isAsync();
        String[] keys = new String[1];

        try {
            FileAccessor fileAccessor = getFileAccessor();
            HttpRequester httpRequester = getHttpRequester();
            File saveFile = fileAccessor.getWorkspaceFile(savePath);

            JSONObject jsonParams = JsonHelper.parser(params);
            int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            // fileService defaults to null and goes to both the stamp lookup and the download
            // call.
            String fileService = JsonHelper.getValue(jsonParams, "fileService", null);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);

            if (cover) {
                keys[0] = LoadingDialog.open();
            }

            if (async) {
                // Same clamped running total as in breakpointUpload, kept within 0 to 100. Here
                // any exception from building or sending a progress event is caught and logged, so
                // a progress failure cannot reach the download call that invoked this sink.
                IProcess fn = new IProcess() {
                    double sum = 0;

                    @Override
                    public void work(String name, double rate) {
                        try {
                            sum += rate;

                            if (sum > 100) {
                                sum = 100.00;
                            } else if (sum < 0) {
                                sum = 0.0;
                            }

                            JSONObject jsonObject = JsonResult.wrap(ICallback.PROCESSING, name, sum);
                            HttpClient.this.process(jsonObject);
                        }
                        catch (Exception e) {
                            HttpClient.logger.error(e.getMessage(), e);
                        }
                    }
                };

                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // A non-numeric page size throws inside the thread and is reported as
                            // an error callback.
                            int pSize = Integer.parseInt(pageSize);
                            boolean needDownload = true;

                            // Unlike download, any existing regular file is compared, including an
                            // empty one, and the digest comes from the MD5Util overload that takes
                            // a File directly.
                            if (saveFile.isFile()) {
                                String remoteMD5 = httpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
                                String localMD5 = MD5Util.digestMD5(saveFile);

                                // A case-insensitive match sets needDownload to false; a null
                                // local digest always forces the download.
                                if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
                                    needDownload = false;
                                }
                            }

                            if (needDownload) {
                                // The target is passed as a File rather than a stream, together
                                // with the page size and the progress sink.
                                boolean res = httpRequester.breakpointDownload(address, fileService, remotePath, saveFile, timeout, pSize, fn);

                                if (res) {
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                                    HttpClient.this.callback(FXPluginResult.Status.SUCCESS, jsonObject);
                                } else {
                                    JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                                    HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                                }
                            } else {
                                // When the digests match, success is reported with data true, the
                                // same as a completed download.
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", true);
                                HttpClient.this.callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            }
                        }
                        catch (Exception e) {
                            String error = e.getMessage();
                            HttpClient.logger.error(error, e);

                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");
                            HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                        }
                        finally {
                            if (cover) {
                                LoadingDialog.close(keys[0]);
                            }
                        }
                    }
                };

                thread.start();
                return new JSONObject().toString();
            } else {
                try {
                    // Sync mode parses the page size inside the inner try, so its finally still
                    // closes the dialog before the outer catch handles a bad value.
                    int pSize = Integer.parseInt(pageSize);
                    boolean needDownload = true;

                    if (saveFile.isFile()) {
                        String remoteMD5 = httpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
                        String localMD5 = MD5Util.digestMD5(saveFile);

                        if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
                            needDownload = false;
                        }
                    }

                    if (needDownload) {
                        // Sync downloads get no progress sink, so only the final boolean is
                        // reported.
                        boolean res = httpRequester.breakpointDownload(address, fileService, remotePath, saveFile, timeout, pSize, null);

                        if (res) {
                            JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                            return jsonObject.toString();
                        } else {
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                            return jsonObject.toString();
                        }
                    } else {
                        JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", true);
                        return jsonObject.toString();
                    }
                }
                finally {
                    if (cover) {
                        LoadingDialog.close(keys[0]);
                    }
                }
            }
        }
        catch (Exception e) {
            String error = e.getMessage();
            HttpClient.logger.error(error, e);
            LoadingDialog.close(keys[0]);
            // Unlike most other methods, the error data here is false rather than an empty string.
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, false);

            if(async) {
                this.callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                return jsonObject.toString();
            }
        }
    }

    /**
     * 批量下载文件.
     *
     * @param address              服务器地址
     * @param downloadDirectory    下载目录
     * @param downloadFilePathList 要下载的文件清单路径
     * @param savePath             文件保存路径（本地工作目录）
     * @param params               可变参数，格式:{"timeout":HTTP超时时间 "cover":是否显示模态loading "fileService":文件服务}
     */
    @JavascriptInterface
    public String batchDownload(String address, String downloadDirectory, String downloadFilePathList, String savePath, String params) {
        // Downloads a list of files, all relative to one remote directory, into one workspace
        // directory. Only entries whose local copy is missing, empty or different are fetched.
        boolean async = isAsync();
        String[] keys = new String[1];

        try {
            FileAccessor fileAccessor = getFileAccessor();
            HttpRequester httpRequester = getHttpRequester();

            JSONObject jsonParams = JsonHelper.parser(params);
            int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", false);
            String fileService = JsonHelper.getValue(jsonParams, "fileService", null);

            if (cover) {
                keys[0] = LoadingDialog.open();
            }

            if (async) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The list arrives as a JSON array string of relative paths, and each
                            // element is read with getString.
                            JSONArray array = JsonHelper.parserArray(downloadFilePathList);
                            int len = array.length();
                            String[] downloadFilePaths = new String[len];
                            len = array.length();

                            // The paths are copied into a plain array before any of them is
                            // checked.
                            for (int i = 0; i < len; i++) {
                                downloadFilePaths[i] = array.getString(i);
                            }

                            List<String> needDownloadList = new ArrayList<>();

                            for (int i = 0; i < downloadFilePaths.length; i++) {
                                // Paths are joined with "/". With downloadDirectory "res",
                                // savePath "assets" and the entry "img/a.png", the remote path is
                                // "res/img/a.png" and the local path is "assets/img/a.png".
                                String remotePath = downloadDirectory + "/" + downloadFilePaths[i];
                                String localPath = savePath + "/" + downloadFilePaths[i];

                                // Each entry whose local file is not a non-empty match is queued.
                                // This costs one stamp request per entry that has a non-empty
                                // local file. An exception from any check aborts the whole batch.
                                if (!HttpClient.this.isSameFile(address, fileService, remotePath, localPath, timeout)) {
                                    needDownloadList.add(downloadFilePaths[i]);
                                }
                            }

                            int size = needDownloadList.size();
                            boolean res = false;

                            // HttpRequester is called only when at least one entry needs fetching.
                            // It receives the relative entry names, the resolved save directory
                            // and a fixed true flag.
                            if (size > 0) {
                                File saveFile = fileAccessor.getWorkspaceFile(savePath);
                                String[] list = needDownloadList.toArray(new String[0]);
                                res = httpRequester.batchDownload(address, fileService, downloadDirectory, list, saveFile, true, timeout);
                            } else {
                                // When every entry already matches, the batch succeeds with no
                                // transfer, apart from the stamp lookups.
                                res = true;
                            }

                            if (res) {
                                // Async results carry the boolean as data, while the sync branch
                                // below returns an empty string as data.
                                JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", res);
                                HttpClient.this.callback(FXPluginResult.Status.SUCCESS, jsonObject);
                            } else {
                                JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", res);
                                HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                            }
                        }
                        catch (Exception e) {
                            String error = e.getMessage();
                            HttpClient.logger.error(error, e);
                            // Worker-thread errors carry false as data.
                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, false);
                            HttpClient.this.callback(FXPluginResult.Status.ERROR, jsonObject);
                        }
                        finally {
                            if (cover) {
                                LoadingDialog.close(keys[0]);
                            }
                        }
                    }
                };

                thread.start();
                return new JSONObject().toString();
            } else {
                try {
                    // The sync branch runs the same parse, compare and fetch steps inline.
                    JSONArray array = JsonHelper.parserArray(downloadFilePathList);
                    int len = array.length();
                    String[] downloadFilePaths = new String[len];
                    len = array.length();

                    for (int i = 0; i < len; i++) {
                        downloadFilePaths[i] = array.getString(i);
                    }

                    List<String> needDownloadList = new ArrayList<>();

                    for (int i = 0; i < downloadFilePaths.length; i++) {
                        String remotePath = downloadDirectory + "/" + downloadFilePaths[i];
                        String localPath = savePath + "/" + downloadFilePaths[i];

                        // Each entry is compared with the same isSameFile rule as the async path.
                        if (!this.isSameFile(address, fileService, remotePath, localPath, timeout)) {
                            needDownloadList.add(downloadFilePaths[i]);
                        }
                    }

                    int size = needDownloadList.size();
                    boolean res = false;

                    if (size > 0) {
                        File saveFile = fileAccessor.getWorkspaceFile(savePath);
                        String[] list = needDownloadList.toArray(new String[0]);
                        res = httpRequester.batchDownload(address, fileService, downloadDirectory, list, saveFile, true, timeout);
                    } else {
                        res = true;
                    }

                    if (res) {
                        // Sync success and failure both return an empty string as data, unlike the
                        // async path, which returns the boolean.
                        JSONObject jsonObject = JsonResult.wrap(ICallback.SUCCESS, "success", "");
                        return jsonObject.toString();
                    } else {
                        JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, "fail", "");
                        return jsonObject.toString();
                    }
                }
                finally {
                    if (cover) {
                        LoadingDialog.close(keys[0]);
                    }
                }
            }
        }
        catch (Exception e) {
            // Setup and sync failures are reported with false as data.
            String error = e.getMessage();
            HttpClient.logger.error(error, e);
            LoadingDialog.close(keys[0]);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, false);

            if(async) {
                this.callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                return jsonObject.toString();
            }
        }
    }

    /**
     * 普通请求.
     *
     * @param url              服务器地址
     * @param data             上传数据
     * @param header           JSON字符串 请求头数据
     * @param params           可变参数，格式:{"encoding":编码（默认UTF-8） "timeout":超时时间（默认-1） "processData":是否对data参数进行JSON处理（默认true） "cover":是否显示模态loading "id":traceId 如果recorderModel为true,需要提供调试追踪ID{module}-{time}-{id} "recorderModel":是否记录请求及响应轨迹}
     */
    @JavascriptInterface
    public String request(String url, String data, String header, String params) {
        // Sends a general HTTP request and reshapes the JSON that HttpRequester returns into the
        // plugin's result format. It can record both request and response.
        boolean async = isAsync();
        String[] keys = new String[1];

        try {
            JSONObject jsonParams = JsonHelper.parser(params);
            // Option defaults: encoding "UTF-8", timeout -1, processData true and recorderModel
            // false.
            String encoding = JsonHelper.getValue(jsonParams, "encoding", "UTF-8");
            int timeout = JsonHelper.getValueAsInt(jsonParams, "timeout", -1);
            boolean processData = JsonHelper.getValueAsBoolean(jsonParams, "processData", true);
            // Here cover defaults to true, unlike the transfer methods, so the dialog shows unless
            // the caller turns it off.
            boolean cover = JsonHelper.getValueAsBoolean(jsonParams, "cover", true);
            boolean recorderModel = JsonHelper.getValueAsBoolean(jsonParams, "recorderModel", false);

            if (cover) {
                keys[0] = LoadingDialog.open();
            }

            // The trace id defaults to "unknown" and is forwarded to HttpRequester.
            String traceId = JsonHelper.getValue(jsonParams, "id", "unknown");
            Object reqData;

            // With processData on, data is parsed from JSON into a string map. With it off, the
            // raw string is sent as is. The flag itself is also forwarded, so HttpRequester can
            // tell which kind of body it received.
            if (processData) {
                reqData = JsonHelper.toMap(data);
            } else {
                reqData = data;
            }

            // The request is recorded on the calling thread before dispatch; the response is
            // recorded after it arrives.
            if (recorderModel) {
                Recorder recorder = this.getRecorder();
                recorder.log(url, "request", reqData);
            }

            // Headers are parsed from JSON on the calling thread, so malformed headers fail
            // through the outer catch.
            Map<String, String> mapHeader = JsonHelper.toMap(header);
            HttpRequester httpRequester = this.getHttpRequester();

            if (async) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The raw result is read for its code, message, data and header
                            // fields. A missing code becomes 0, and a missing message or data
                            // becomes an empty string.
                            JSONObject res = httpRequester.request(url, mapHeader, reqData, encoding, timeout, processData, traceId);
                            int resCode = JsonHelper.getValueAsInt(res, "code", 0);
                            String resMessage = JsonHelper.getValue(res, "message", "");
                            String resData = JsonHelper.getValue(res, "data", "");
                            // optJSONObject returns null when there is no "header" object, so
                            // extra may be null when it reaches wrap.
                            JSONObject extra = res.optJSONObject("header");

                            // The server's own code and message are kept, and the response headers
                            // are attached as extra.
                            JSONObject jsonObject = JsonResult.wrap(resCode, resMessage, resData, extra);

                            if (recorderModel) {
                                Recorder recorder = HttpClient.this.getRecorder();
                                recorder.log(url, "response", jsonObject);
                            }

                            // Async results go through success when the code equals
                            // ICallback.SUCCESS and through error otherwise. This differs from the
                            // other methods here, which use callback with a status.
                            if (resCode == ICallback.SUCCESS) {
                                HttpClient.this.success(jsonObject);
                            } else {
                                HttpClient.this.error(jsonObject);
                            }
                        }
                        catch (Exception e) {
                            String error = e.getMessage();
                            HttpClient.logger.error(e.getMessage(), e);

                            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");
                            // A failure on the worker thread is reported through error, with empty
                            // data.
                            HttpClient.this.error(jsonObject);
                        }
                        finally {
                            if (cover) {
                                LoadingDialog.close(keys[0]);
                            }
                        }
                    }
                };

                thread.start();
                return new JSONObject().toString();
            } else {
                try {
                    // The sync branch returns the wrapped result whatever its code, leaving the
                    // caller to check it.
                    JSONObject res = httpRequester.request(url, mapHeader, reqData, encoding, timeout, processData, traceId);
                    int resCode = JsonHelper.getValueAsInt(res, "code", 0);
                    String resMessage = JsonHelper.getValue(res, "message", "");
                    String resData = JsonHelper.getValue(res, "data", "");
                    JSONObject extra = res.optJSONObject("header");

                    JSONObject jsonObject = JsonResult.wrap(resCode, resMessage, resData, extra);

                    // The recorded response is the wrapped object, not the raw HttpRequester
                    // result.
                    if (recorderModel) {
                        Recorder recorder = this.getRecorder();
                        recorder.log(url, "response", jsonObject);
                    }

                    return jsonObject.toString();
                }
                finally {
                    if (cover) {
                        LoadingDialog.close(keys[0]);
                    }
                }
            }
        }
        catch (Exception e) {
            // Setup and sync failures are reported here. Async failures at this stage go through
            // callback with ERROR, not through error.
            String error = e.getMessage();
            HttpClient.logger.error(error, e);
            LoadingDialog.close(keys[0]);
            JSONObject jsonObject = JsonResult.wrap(ICallback.ERROR, error, "");

            if(async) {
                this.callback(FXPluginResult.Status.ERROR, jsonObject);
                return new JSONObject().toString();
            } else {
                return jsonObject.toString();
            }
        }
    }

    /**
     * 注册消息服务.
     *
     * @param url        服务器地址
     * @param name       服务名称
     * @param interval   服务监听间隔
     */
    @JavascriptInterface
    public void registerMessageService(String url, String name, int interval) {
        // Each message the task delivers is forwarded to script code as a PROCESSING result named
        // after the service, with the message object as data.
        MsgServiceTask task = new MsgServiceTask(this.getAppName(), this.getAppType(), url, name, interval) {
            @Override
            protected void doInBackground(String name, JSONObject jsonObject) {
                JSONObject json = JsonResult.wrap(ICallback.PROCESSING, name, jsonObject);
                HttpClient.this.process(json);
            }
        };

        // The key combines app and service name, so "demo" and "chat" give "demo.chat". The same
        // service name under different apps maps to different tasks.
        String taskName = String.format("%s.%s", this.getAppName(), name);
        // put returns the task previously stored under this key, so a second registration replaces
        // the first. The replaced task is cancelled, which leaves at most one task per key in the
        // map.
        MsgServiceTask earlier = HttpClient.msgServiceTaskMap.put(taskName, task);

        if (earlier != null) {
            earlier.cancel();
        }

        // The new task starts only after it is in the map and any earlier task has been cancelled.
        task.start();
    }

    /**
     * 注销消息服务.
     *
     * @param name 服务名称
     */
    @JavascriptInterface
    public void unRegisterMessageService(String name) {
        // The key is built the same way as in registerMessageService, so only a service of the
        // current app can be removed.
        String taskName = String.format("%s.%s", this.getAppName(), name);
        MsgServiceTask task = HttpClient.msgServiceTaskMap.remove(taskName);

        // Unregistering an unknown or already removed name does nothing.
        if (task == null) {
            return;
        }

        // The task is cancelled after it has left the map, so a lookup made afterwards cannot
        // return it.
        task.cancel();
    }

    /**
     * 获取消息服务Id.
     *
     * @param name 服务名称
     */
    @JavascriptInterface
    public String getMessageServiceId(String name) {
        // The lookup uses the same "appName.name" key as registration.
        String taskName = String.format("%s.%s", this.getAppName(), name);
        MsgServiceTask task = HttpClient.msgServiceTaskMap.get(taskName);

        // An unregistered service yields an empty string rather than null.
        if (task == null) {
            return "";
        }

        return task.getMsgServiceId();
    }

    /**
     * Returns true only when the local workspace file is a non-empty regular file whose MD5
     * matches the remote stamp, ignoring case. A missing or empty file returns false without
     * contacting the server. Errors from the stamp lookup or the hashing propagate to the caller.
     */
    private boolean isSameFile(String address, String fileService, String remotePath, String localPath, int timeout) throws Exception {
        FileAccessor fileAccessor = this.getFileAccessor();
        HttpRequester httpRequester = this.getHttpRequester();

        File localFile = fileAccessor.getWorkspaceFile(localPath);

        if (localFile.isFile() && localFile.length() > 0) {
            // The remote stamp is fetched first, so a network failure aborts before the local file
            // is opened.
            String remoteMD5 = httpRequester.getRemoteFileStamp(address, fileService, remotePath, timeout);
            String localMD5 = null;
            InputStream in = fileAccessor.openInputStream(localFile);

            // The input stream is closed in finally, whether or not the digest succeeds.
            try {
                localMD5 = MD5Util.digestMD5(in);
            }
            finally {
                in.close();
            }

            // A null local digest never matches, so the entry is treated as needing download.
            if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
                return true;
            }
        }

        return false;
    }
}
