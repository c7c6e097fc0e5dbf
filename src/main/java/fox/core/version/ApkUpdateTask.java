/*
 * Checks a server file service for newer APK packages, then downloads, verifies and installs them.
 * Callers run resolve(), which records whether the remote path is a directory, then check(), which
 * compares a remote version-mark file with a local copy, parses package and version from each
 * listed APK name and queues those newer than the installed ones in downloadApkInfoList. update()
 * walks that queue and asks the user according to the configured policy. It downloads each APK
 * unless a local copy's MD5 already matches, checks its versionCode and installs it. The mark is
 * saved locally only when nothing failed.
 */
package fox.core.version;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import fox.core.IProcess;
import fox.core.R;
import fox.core.comm.http.HttpRequester;
import fox.core.preference.ConfigPreference;
import fox.core.resource.FileUtils;
import fox.core.util.AlertDialog;
import fox.core.util.AppUtil;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.StringUtil;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXProgressContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApkUpdateTask implements IUpdateTask {

	private static Logger logger = LoggerFactory.getLogger(ApkUpdateTask.class);

	/**
	 * 服务器地址
	 */
	private String address;

	/**
	 * 远程路径
	 */
	private String requestPath;

	/**
	 * 本地存储地址
	 */
	private File saveFile;

	/**
	 * 文件类型
	 */
	private String fileType;

	/**
	 * 是否需要更新后重启
	 */
	private boolean updatedRestart = false;

	/**
	 * 是否必须更新
	 */
	private boolean necessary = true;

	/**
	 * 网络请求超时时间
	 */
	private int timeout = 180000;

	/**
	 * 用于分批下载内容
	 */
	private long downloadUnitSize = -1;

	/**
	 * 用于分批下载内容
	 */
	private int downloadUnitCount = -1;

	/**
	 * 大文件阀值
	 */
	private long largeFileSize = 5 * 1024 * 1024;

	/**
	 * 下载的内容
	 */
	private List<ApkInfo> downloadApkInfoList = new ArrayList<ApkInfo>();

	/**
	 * 标识文件名称
	 */
	private String markFileName = "version.json";

	/**
	 * Remote version-mark text captured by check() when it differs from the local copy;
	 * saveVersion() writes it out and does nothing while it is null.
	 */
	private String version;

	/**
	 * 文件传输服务
	 */
	private static String FILE_SERVICE = "publicity/fileService";

	public ApkUpdateTask() {

	}

	/**
	 * markFileName is replaced here with the string resource, so the version.json default only
	 * holds for the no-argument constructor. FXPlatform must already have a main activity, because
	 * its resources are read.
	 */
	public ApkUpdateTask(String address, String requestPath, File saveFile, int timeout, int batchDownloadThreshold) {
		this.address = address;
		this.requestPath = requestPath;
		this.saveFile = saveFile;
		this.timeout = timeout;

		Activity mainActivity = FXPlatform.getInstance().getMainActivity();
		Resources res = mainActivity.getResources();
		markFileName = res.getString(R.string.fox_core_version_mark_file);
	}

	/**
	 * 获取apk信息
	 * 
	 * @param context
	 * @param packageName
	 * @return
	 */
	private ApkInfo getApkInfo(Context context, String packageName) {
		// Returns null when the package is not installed, since the catch turns any lookup
		// exception into null; check() treats null as a package that needs downloading.
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			ApkInfo apkInfo = new ApkInfo();
			apkInfo.packageName = packageName;
			apkInfo.versionCode = pi.versionCode;
			apkInfo.versionName = pi.versionName;
			return apkInfo;
		} catch (Exception ex) {
			logger.warn("查找apk信息失败 packageName:" + packageName + " ,cause:" + ex.getMessage());
			return null;
		}
	}

	/**
	 * 下载apk文件并校验其版本，校验通过后安装
	 * 
	 * @param context
	 * @param apkInfo
	 * @param processContext
	 * @return
	 */
	private UpdateStatus downloadAndInstall(Context context, ApkInfo apkInfo, final FXProgressContext processContext) {
		// The APK is stored under the saveFile directory using the bare file name from the remote
		// path, e.g. apk/fox.demo-v1.2-15.apk is saved as fox.demo-v1.2-15.apk.
		File saveFile = new File(this.saveFile, apkInfo.fileName);
		boolean res = false;
		HttpRequester requester = HttpRequester.getDefault();
		try {
			boolean doDownload = true;
			// A non-empty file left from an earlier run is reused when its MD5 matches the
			// server's stamp for the same remote path; otherwise it is fetched again.
			if (saveFile.isFile() && saveFile.length() > 0) {
				// 校验MD5值
				String remoteMD5 = requester.getRemoteFileStamp(address, FILE_SERVICE, apkInfo.remotePath, timeout);
				String localMD5 = MD5Util.digestMD5(saveFile);
				if (localMD5 != null && localMD5.equalsIgnoreCase(remoteMD5)) {
					doDownload = false;
				}
			}
			if (doDownload == true) {
				processContext.setName("APK更新(0%)");
				// Each progress callback adds its rate to a running sum, which is shown as a whole
				// percent in the progress name.
				res = requester.breakpointDownload(address, FILE_SERVICE, apkInfo.remotePath, saveFile, timeout, -1, new IProcess() {
					double sum = 0;

					@Override
					public void work(String name, double rate) {
						sum += rate;
						processContext.setName("APK更新(" + (int) sum + "%)");
					}
				});
				processContext.setName("APK更新(100%)");
			} else {
				res = true;
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
		}

		// Any exception during the stamp check or the download leaves res false and ends here.
		if (!res) {
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "APK下载失败");
		}

		PackageInfo packageInfo = null;
		try {
			PackageManager pm = context.getPackageManager();
			// The downloaded archive's own versionCode must equal the one parsed from the file
			// name; missing or unreadable package info also fails, so nothing is installed on a
			// mismatch.
			packageInfo = pm.getPackageArchiveInfo(saveFile.getAbsolutePath(), PackageManager.GET_ACTIVITIES);
		} catch (Exception ex) {
			logger.warn(ex.getMessage(), ex);
		}
		if (packageInfo == null || packageInfo.versionCode != apkInfo.versionCode) {
			logger.warn("更新失败，APK版本信息不一致(" + apkInfo.packageName + ")");
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "APK更新失败");
		}

		return installApk(context, saveFile);
	}

	/**
	 * 安装apk文件
	 * 
	 * @param context
	 * @param saveFile
	 */
	private UpdateStatus installApk(Context context, File saveFile) {
		// Maps the boolean result of AppUtil.installProcess to SUCCESS or UPDATE_FAIL, both with
		// empty messages.
		if (AppUtil.installProcess(saveFile)) {
			return new UpdateStatus(UpdateStatus.SUCCESS, "");
		} else {
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "");
		}
	}

	/**
	 * 获取远程的版本号
	 * 
	 * @return
	 */
	@Override
	public String getRemoteVersion() throws Exception {
		HttpRequester requester = HttpRequester.getDefault();
		// 在远端出一个版本号
		String versionFilePath = requestPath + "/" + markFileName;
		String scale = VersionScale.get();
		byte[] bs = requester.getRemoteFileContent(address, FILE_SERVICE, versionFilePath, scale, -1);
		// A missing or empty body yields null, which check() treats as no mark and goes on to list
		// the files.
		if (bs != null && bs.length != 0) {
			return new String(bs, "UTF-8");
		}
		return null;
	}

	/**
	 * 获取本地的版本号
	 * 
	 * @return
	 */
	@Override
	public String getLocalVersion() throws Exception {
		// Reads the whole local mark file as UTF-8 text in 1 KB chunks; a missing file gives null,
		// so a first run never matches the remote mark.
		String versionFilePath = saveFile.getAbsolutePath() + "/" + markFileName;
		FileUtils fileUtils = FileUtils.get();
		File localVersionFile = fileUtils.getRootFile(versionFilePath);
		if (localVersionFile.exists() == true) {
			InputStream in = null;
			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				in = fileUtils.openInputStream(localVersionFile);
				int len = -1;
				byte[] bs = new byte[1024];
				while ((len = in.read(bs)) != -1) {
					byteOut.write(bs, 0, len);
				}
				return byteOut.toString("UTF-8");
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (Exception ex) {
					// DO Nothing
				}
			}
		}
		return null;
	}

	private boolean saveVersion() {
		// Only a mark captured by check() is written; replacing the local file with the remote
		// text lets the next check() stop early while the server is unchanged. Write errors are
		// logged and reported as false.
		if (version == null) {
			return false;
		}
		String versionFilePath = saveFile.getAbsolutePath() + "/" + markFileName;
		FileUtils fileUtils = FileUtils.get();
		File localVersionFile = fileUtils.getRootFile(versionFilePath);
		OutputStream out = null;
		try {
			out = fileUtils.openOutputStream(localVersionFile);
			out.write(version.getBytes("UTF-8"));
			out.flush();
			return true;
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return false;
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
				// DO Nothing
			}
		}
	}

	/**
	 * 解析资源
	 */
	@Override
	public UpdateStatus resolve() {
		if (logger.isDebugEnabled()) {
			logger.debug("解析资源 path:" + requestPath);
		}
		HttpRequester requester = HttpRequester.getDefault();
		UpdateStatus updateStatus = null;
		try {
			String scale = VersionScale.get();
			// fileType falls back to DIRECTORY when the response has no type; check() compares
			// version marks only when fileType is DIRECTORY, so resolve() must run first or that
			// step is skipped.
			JSONObject jsonObject = requester.resolvePath(address, FILE_SERVICE, requestPath, scale, -1);
			fileType = JsonHelper.getValue(jsonObject, "type", DIRECTORY);
			updateStatus = new UpdateStatus(UpdateStatus.SUCCESS, "");
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			updateStatus = new UpdateStatus(UpdateStatus.UPDATE_FAIL, ex.getMessage());
		}
		return updateStatus;
	}

	/**
	 * 检查远端的APK版本是否同本地的APK版本一致<br>
	 * 如果一致，那么不需要更新<br>
	 * 如果不一致，那么执行更新<br>
	 */
	@Override
	public UpdateStatus check() {
		if (logger.isDebugEnabled()) {
			logger.debug("检查APK版本是否需要更新 path:" + requestPath);
		}
		HttpRequester requester = HttpRequester.getDefault();
		UpdateStatus updateStatus = null;
		// A matching mark means nothing changed on the server, so the listing and package
		// comparison are skipped.
		if (DIRECTORY.equals(fileType)) {
			try {
				String remoteVersion = getRemoteVersion();
				if (remoteVersion != null) {
					String localVersion = getLocalVersion();
					if (remoteVersion.equals(localVersion)) {
						updateStatus = new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, "the same version");
						return updateStatus;
					} else {
						version = remoteVersion;
					}
				}
			} catch (Exception ex) {
				String errorMsg = ex.getMessage();
				logger.error(errorMsg, ex);
				updateStatus = new UpdateStatus(UpdateStatus.UPDATE_FAIL, errorMsg);
				return updateStatus;
			}
		}

		// 请求远程服务器上的文件列表
		String[] items = null;
		try {
			String scale = VersionScale.get();
			items = requester.listRemoteFile(address, FILE_SERVICE, requestPath, scale, timeout);
		} catch (Exception ex) {
			logger.error(ex.getMessage(), ex);
			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, ex.getMessage());
		}
		// An empty listing still saves the mark, so the same remote state counts as handled.
		if (items == null || items.length == 0) {
			logger.warn("服务器没有APK");
			saveVersion();
			updateStatus = new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, "");
			return updateStatus;
		}

		List<ApkInfo> apkInfoList = new ArrayList<ApkInfo>();
		String parentPath = "";
		for (int i = 0; i < items.length; i++) {
			try {
				// A one-part item names the parent directory used for the entries that follow it;
				// multi-part items are taken as files only when their first part is "-".
				String[] parts = StringUtil.split(items[i], HttpRequester.ITEM_SPLITOR);
				if (parts.length == 0) {
					continue;
				}
				if (parts.length == 1) {
					// 记录父目录
					parentPath = parts[0];
					continue;
				} else {
					if (!"-".equals(parts[0])) {
						continue;
					}
					ApkInfo apkInfo = new ApkInfo();
					// Parse example: parent apk and name fox.demo-v1.2-15.apk give package
					// fox.demo (the text before the first '-'). The text between the last 'v' and
					// the last '.' is 1.2-15, which is split at its first '-' into versionName 1.2
					// and versionCode 15. Any parsing exception skips only this item.
					apkInfo.remotePath = parentPath + "/" + parts[parts.length - 1];
					String fileName = apkInfo.remotePath;
					if (!fileName.endsWith(".apk")) {
						throw new Exception("apk文件名格式错误 fileName:" + fileName);
					}
					int idx = fileName.lastIndexOf("/");
					if (idx == -1) {
						throw new Exception("apk文件名格式错误 fileName:" + fileName);
					}
					fileName = fileName.substring(idx + 1);
					apkInfo.fileName = fileName;
					idx = fileName.indexOf("-");
					if (idx == -1) {
						throw new Exception("apk文件名格式错误 fileName:" + fileName);
					}
					String packageName = fileName.substring(0, idx);
					int endIdx = fileName.lastIndexOf(".");
					int startIdx = fileName.lastIndexOf("v");
					String tmpStr = fileName.substring(startIdx + 1, endIdx);
					idx = tmpStr.indexOf("-");
					String versionName = tmpStr.substring(0, idx);
					int versionCode = Integer.parseInt(tmpStr.substring(idx + 1));
					apkInfo.packageName = packageName;
					apkInfo.versionCode = versionCode;
					apkInfo.versionName = versionName;
					// indexOf uses ApkInfo.equals, which matches on package name alone, so one
					// entry per package remains. The higher versionCode wins, and on equal codes
					// the versionName that sorts later by String.compareTo wins, e.g. 1.9 beats
					// 1.10.
					idx = apkInfoList.indexOf(apkInfo);
					if (idx != -1) {
						// 取最新的apk信息
						ApkInfo tempApkInfo = apkInfoList.get(idx);
						if (tempApkInfo.versionCode < apkInfo.versionCode) {
							apkInfoList.remove(idx);
							apkInfoList.add(apkInfo);
						} else if (tempApkInfo.versionCode == apkInfo.versionCode && tempApkInfo.versionName.compareTo(apkInfo.versionName) < 0) {
							apkInfoList.remove(idx);
							apkInfoList.add(apkInfo);
						}
					} else {
						apkInfoList.add(apkInfo);
					}
				}
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
			}
		}

		int size = apkInfoList.size();
		// The queue is rebuilt on every check, so update() works on the latest result.
		downloadApkInfoList.clear();
		for (int i = 0; i < size; i++) {
			ApkInfo apkInfo = apkInfoList.get(i);
			ApkInfo localApkInfo = getApkInfo(FXPlatform.getInstance().getMainActivity(), apkInfo.packageName);
			// An installed package is skipped when its versionCode is higher, or equal with a
			// versionName that sorts the same or later; a package that is not installed is always
			// queued.
			if (localApkInfo != null) {
				boolean beenNewVersion = false;
				if (localApkInfo.versionCode > apkInfo.versionCode) {
					beenNewVersion = true;
				} else if (localApkInfo.versionCode == apkInfo.versionCode && localApkInfo.versionName.compareTo(apkInfo.versionName) >= 0) {
					beenNewVersion = true;
				}
				if (beenNewVersion) {
					logger.info("APK[" + apkInfo.packageName + "],已经是最新版本，不需要更新");
					continue;
				}
			}
			downloadApkInfoList.add(apkInfo);
		}

		if (downloadApkInfoList.size() > 0) {
			return new UpdateStatus(UpdateStatus.NEED_UPDATE, "");
		} else {
			// With nothing newer to install the task counts as up to date, so the mark is saved.
			saveVersion();
			return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, "");
		}
	}

	/**
	 * 更新<br>
	 * <ul>
	 * <li>1.use以确认是否更新，拒绝则退出(apkUpdatePolicy)</li>
	 * <li>2.依次下载指定APK，MD5不一致则重新下载</li>
	 * <li>3.校验APK信息，被校验成功则安装，失败则返回结果并提示用户异常</li>
	 * </ul>
	 */
	@Override
	public UpdateStatus update(FXProgressContext processContext) {
		processContext.setName("下载APK");

		// 获取更新安全策略
		ConfigPreference pref = ConfigPreference.getInstance();
		// The quiet policy installs without asking. The options policy offers update, ignore and
		// exit. Any other value, including the default force, offers only update and exit. Button
		// ids map to action 0 update, 1 ignore and 2 exit.
		String updatePolicy = pref.getString("version", "apkUpdatePolicy", "force");

		Activity mainActivity = FXPlatform.getInstance().getMainActivity();

		// 本应用包名
		String mainPackageName = mainActivity.getPackageName();

		// 待更新的包数量
		int downloadCount = downloadApkInfoList.size();
		// Each package advances the overall progress by an equal share, e.g. four packages give 25
		// each; an empty queue keeps 100 and the loop does not run.
		double downloadTaskSize = 100;
		if (downloadCount > 0) {
			downloadTaskSize = 100.0 / downloadCount;
			if (downloadTaskSize == 0) {
				downloadTaskSize = 1;
			}
		}

		// 有APK更新失败时不保存版本，下次检查时重试
		boolean failed = false;
		for (int i = 0; i < downloadCount; i++) {
			// Stays 0, meaning update, under the quiet policy where no dialog is shown.
			int action = 0;
			ApkInfo apkInfo = downloadApkInfoList.get(i);

			boolean isMainPackage = false;
			if (mainPackageName.equals(apkInfo.packageName)) {
				isMainPackage = true;
			}

			// 非静默更新时询问用户
			if (!updatePolicy.equals("quiet")) {
				String[] labels = null;
				int[] buttonIds = null;
				if (updatePolicy.equals("options")) {
					labels = new String[] { "更新", "忽略", "退出" };
					buttonIds = new int[] { 0, 1, 2 };
				} else {
					// 强制更新
					labels = new String[] { "更新", "退出" };
					buttonIds = new int[] { 0, 2 };
				}
				String message = "检测到新版本，是否进行更新？";
				if (!isMainPackage) {
					message = message + "(" + apkInfo.packageName + ")";
				}
				action = AlertDialog.show(mainActivity, "提示", message, labels, buttonIds);
			}

			// Progress is reported before the download, so the share counts even when the package
			// later fails or is ignored.
			processContext.work(String.format("APK更新(%s/%s)", i + 1, downloadCount), downloadTaskSize);

			if (action == 0) {
				logger.debug(String.format("下载APK[%s]", apkInfo.packageName));
				UpdateStatus updateStatus = downloadAndInstall(mainActivity, apkInfo, processContext);
				int code = updateStatus.getCode();
				if (code == UpdateStatus.SUCCESS) {
					// Installing the host app's own package ends the loop at once with
					// SUCCESS_AND_EXIT; packages after it in the queue are not processed.
					if (isMainPackage) {
						// 如果主应用安装了，那么需要直接返回，退出程序
						processContext.setName("APK更新完成");
						if (!failed) {
							saveVersion();
						}
						return new UpdateStatus(UpdateStatus.SUCCESS_AND_EXIT, "");
					}
				} else if (code == UpdateStatus.UPDATE_FAIL) {
					// The failure message is shown to the user. A failure of the host package, or
					// of any package in a necessary task, stops the update; otherwise the package
					// is marked failed and the loop goes on.
					processContext.setName(updateStatus.getMessage());
					AlertDialog.show(mainActivity, "提示", updateStatus.getMessage(), new String[] { "确定" }, new int[] { 0 });
					if (isMainPackage) {
						return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "");
					} else if (getNecessary()) {
						return updateStatus;
					}
					failed = true;
				} else {
					if (getNecessary()) {
						return updateStatus;
					}
					if (isMainPackage) {
						return updateStatus;
					}
				}
			} else if (action == 1) {
				logger.info(String.format("APK[%s]忽略更新", apkInfo.packageName));
			} else if (action == 2) {
				// Choosing exit abandons the remaining packages, and the mark is not saved.
				processContext.setName("APK更新失败");
				return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "");
			}
		}

		// The mark is saved only if no attempted package failed, so a failed one is retried on the
		// next check.
		if (!failed) {
			saveVersion();
		}
		processContext.setName("APK更新成功");
		return new UpdateStatus(UpdateStatus.SUCCESS, "");
	}

	@Override
	public int getNeedDownloadCount() {
		// Number of packages queued by the last check().
		return downloadApkInfoList.size();
	}

	@Override
	public long getNeedDownloadSize() {
		return downloadApkInfoList.size() * 1;
	}

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String getRequestPath() {
		return requestPath;
	}

	@Override
	public void setRequestPath(String requestPath) {
		this.requestPath = requestPath;
	}

	@Override
	public File getSaveFile() {
		return saveFile;
	}

	@Override
	public void setSaveFile(File saveFile) {
		this.saveFile = saveFile;
	}

	@Override
	public int getTimeout() {
		return timeout;
	}

	@Override
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	@Override
	public boolean isUpdatedRestart() {
		return updatedRestart;
	}

	@Override
	public void setUpdatedRestart(boolean updatedRestart) {
		this.updatedRestart = updatedRestart;
	}

	@Override
	public boolean getNecessary() {
		return necessary;
	}

	@Override
	public void setNecessary(boolean necessary) {
		this.necessary = necessary;
	}

	@Override
	public void setDownloadUnitSize(long downloadUnitSize) {
		this.downloadUnitSize = downloadUnitSize;
	}

	@Override
	public long getDownloadUnitSize() {
		return downloadUnitSize;
	}

	@Override
	public void setDownloadUnitCount(int downloadUnitCount) {
		this.downloadUnitCount = downloadUnitCount;
	}

	@Override
	public int getDownloadUnitCount() {
		return downloadUnitCount;
	}

	@Override
	public void setLargeFileSize(long largeFileSize) {
		this.largeFileSize = largeFileSize;
	}

	@Override
	public long getLargeFileSize() {
		return largeFileSize;
	}

	private class ApkInfo {
		public String packageName;
		public String versionName;
		public int versionCode;
		public String fileName;
		public String remotePath;

		/**
		 * Equality rests on packageName only, which is what lets check() find an earlier entry for
		 * the same package in its list.
		 */
		@Override
		public boolean equals(Object other) {
			ApkInfo otherApkInfo = (ApkInfo) other;
			if (packageName.equals(otherApkInfo.packageName)) {
				return true;
			}
			return false;
		}
	}

}
