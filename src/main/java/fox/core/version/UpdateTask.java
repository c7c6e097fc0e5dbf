/*
 * Keeps a local directory, or a single local file, in step with a remote file service. resolve()
 * asks the server whether the request path is a file or a directory and stores that in fileType,
 * which check() and update() both branch on. check() compares the remote version marker and
 * per-file MD5 stamps with MD5s computed by walking saveFile. From that comparison it fills
 * downloadList and removeFileList. update() consumes those lists: it downloads the listed files,
 * deletes local-only files and then writes the version marker, so each instance carries state from
 * check() into update().
 */
package fox.core.version;

import fox.core.comm.http.HttpRequester;
import fox.core.resource.FileUtils;
import fox.core.util.JsonHelper;
import fox.core.util.MD5Util;
import fox.core.util.StringUtil;
import fox.ninetales.FXProgressContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 封装单个版本更新任务
 */
public class UpdateTask implements IUpdateTask {
	private static Logger logger = LoggerFactory.getLogger(UpdateTask.class);

	/**
	 * Service name passed with every HttpRequester call made by this class.
	 */
	private static String FILE_SERVICE = "publicity/fileService";

	/** 网络地址 */
	private String address;

	/** 请求路径 */
	private String requestPath;

	/** 资源类型 */
	private String fileType;

	/** 资源保存目录 */
	private File saveFile;

	/** 是否本次更新重启应用 */
	private boolean updatedRestart = false;

	/** 是否必须下载更新 */
	private boolean necessary = true;

	/** 下载超时（毫秒） */
	private int timeout = 3 * 60 * 1000;

	/** 多文件下载压缩单元大小 */
	private long downloadUnitSize = -1;

	/** 多文件下载压缩单元数量 */
	private int downloadUnitCount = -1;

	/** 大文件分块下载阀值 */
	private long largeFileSize = 5 * 1024 * 1024;

	/** 服务器资源列表 */
	private List<Node> serverResourceStamps = new ArrayList<Node>();

	/** 删除文件列表 */
	private List<String> removeFileList = new ArrayList<>();

	/** 下载文件列表 */
	private List<DownloadCell> downloadList = new ArrayList<DownloadCell>();

	/** 版本标签文件名称 */
	private String markFileName = "version.json";

	/** 版本号 */
	private String version;

	/**
	 * Leaves address, requestPath and saveFile null, so the setters must run before resolve(),
	 * check() or update(); downloadUnitCount and downloadUnitSize stay -1.
	 */
	public UpdateTask() {
	}

	/**
	 * 根据指定的参数,创建一个新的UpdateTask实例.
	 * 
	 * @param address
	 * @param requestPath
	 * @param saveFile
	 * @param timeout
	 * @param downloadUnitCount
	 * @param downloadUnitSize
	 * @param largeFileSize
	 */
	public UpdateTask(String address, String requestPath, File saveFile, int timeout,
			int downloadUnitCount, long downloadUnitSize, long largeFileSize) {
		// Values are stored as given, without validation.
		this.address = address;
		this.requestPath = requestPath;
		this.saveFile = saveFile;
		this.timeout = timeout;
		this.downloadUnitCount = downloadUnitCount;
		this.downloadUnitSize = downloadUnitSize;
		this.largeFileSize = largeFileSize;
	}

	/**
	 * 读取本地资源
	 * 
	 * @return
	 */
	private Map<String, String> loadLocalCache() {
		// Returns a map from path relative to saveFile to its MD5, built by refreshFileList; it is
		// used only for timing logs around that walk.
		long s = System.currentTimeMillis();
		if (logger.isDebugEnabled()) {
			logger.debug("遍历资源保存目录:" + saveFile.getAbsolutePath());
		}

		Map<String, String> stampCache = new HashMap<String, String>();
		refreshFileList(saveFile, saveFile, stampCache);

		if (logger.isDebugEnabled()) {
			long t = System.currentTimeMillis() - s;
			logger.debug("资源遍历耗时:" + t + "毫秒");
		}

		return stampCache;
	}

	/**
	 * 刷新资源列表
	 * 
	 * @param file
	 * @param root
	 * @param stampCache
	 */
	private void refreshFileList(File file, File root,
			Map<String, String> stampCache) {
		// The check also applies to directories, so a protected subtree is never walked; its files
		// never enter the map and therefore never reach removeFileList.
		if (FileUtils.get().isProtectionZone(file.getAbsolutePath())) {
			return;
		}

		// Zero-length files are left out, so an empty local file is treated as absent and is
		// downloaded again.
		if (file.isFile() && file.length() > 0) {
			String name = getFileName(file, root);
			String md5 = "";

			try {
				md5 = MD5Util.digestMD5(file);
			} catch (Exception e) {
				// A file whose digest fails is still recorded with an empty MD5, so it never
				// matches the server stamp and is downloaded again rather than deleted.
				md5 = "";

				logger.error("文件[" + name + "]计算MD5码出错", e);
			}

			stampCache.put(name, md5);

		} else if (file.isDirectory()) {
			File[] files = file.listFiles();

			if (files == null) {
				return;
			}

			for (int i = 0; i < files.length; i++) {
				refreshFileList(files[i], root, stampCache);
			}
		}
	}

	/**
	 * 获得相对根目录的文件路径名称
	 * 
	 * @param file
	 * @param root
	 * @return
	 */
	private String getFileName(File file, File root) {
		try {
			// Reference identity is true only when saveFile itself is a file, as in file mode; the
			// key is then the bare name, for example saveFile /data/app.bin gives "app.bin".
			if (file == root) {
				return file.getName();
			}

			String name = file.getAbsolutePath();
			int len = root.getAbsolutePath().length();
			// Strips the root prefix plus one separator, e.g. root /data/res and file
			// /data/res/img/a.png give "img\a.png" on Windows, which becomes "img/a.png" so keys
			// match the server's '/' names.
			name = name.substring(len + 1);
			name = name.replace("\\", "/");

			return name;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			// On failure the key becomes the empty string.
			return "";
		}
	}

	/**
	 * @see fox.core.version.IUpdateTask#getRemoteVersion()
	 */
	@Override
	public String getRemoteVersion() throws Exception {
		HttpRequester requester = HttpRequester.getDefault();
		// The marker is fetched from requestPath + "/version.json" on the server.
		String versionFilePath = this.requestPath + "/" + markFileName;
		String scale = VersionScale.get();
		byte[] bytes = requester.getRemoteFileContent(this.address, FILE_SERVICE,
				versionFilePath, scale, -1);
		// No content yields null, which check() treats as "no marker": stamp comparison still runs
		// but version stays unset.
		if ((bytes == null) || (bytes.length == 0)) {
			return null;
		}

		return new String(bytes, "UTF-8");
	}

	/**
	 * @see fox.core.version.IUpdateTask#getLocalVersion()
	 */
	@Override
	public String getLocalVersion() throws Exception {
		// The local marker lives inside saveFile and is resolved through FileUtils.getRootFile.
		String versionFilePath = this.saveFile.getAbsolutePath() + "/" + markFileName;
		FileUtils fileUtils = FileUtils.get();
		File localVersionFile = fileUtils.getRootFile(versionFilePath);
		if (localVersionFile.exists()) {
			InputStream in = null;

			try {
				ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
				in = fileUtils.openInputStream(localVersionFile);
				int len = -1;
				byte[] buffer = new byte[1024];
				while ((len = in.read(buffer)) != -1) {
					byteOut.write(buffer, 0, len);
				}

				// The whole file is decoded as UTF-8, and check() compares it with the remote text
				// by exact equality, so any byte difference counts as a new version.
				return byteOut.toString("UTF-8");

			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
			}
		}
		// A missing local marker yields null, which never equals a non-null remote version.
		return null;
	}

	/**
	 * 保存版本号
	 * 
	 * @return
	 */
	private boolean saveVersion() {
		// version is set only by check() when the remote marker differs, so without one nothing is
		// written.
		if (version == null) {
			return false;
		}

		String versionFilePath = this.saveFile.getAbsolutePath() + "/" + markFileName;
		FileUtils fileUtils = FileUtils.get();
		File localVersionFile = fileUtils.getRootFile(versionFilePath);

		OutputStream out = null;

		try {
			out = fileUtils.openOutputStream(localVersionFile);

			// The remote marker text is written back verbatim, so the next check() finds equal
			// strings and returns early.
			out.write(version.getBytes("UTF-8"));
			out.flush();

			return true;

		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			return false;

		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * 解析资源
	 */
	@Override
	public UpdateStatus resolve() {
		if (logger.isDebugEnabled()) {
			logger.debug("解析资源 path:" + this.requestPath);
		}

		HttpRequester requester = HttpRequester.getDefault();
		try {
			String scale = VersionScale.get();
			JSONObject jsonObject = requester.resolvePath(this.address,
					FILE_SERVICE, this.requestPath, scale, -1);
			// A missing "type" key defaults to "directory"; a failed call leaves fileType as it
			// was.
			this.fileType = JsonHelper.getValue(jsonObject, "type", "directory");

			return new UpdateStatus(UpdateStatus.SUCCESS, "");

		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			return new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
		}
	}

	/**
	 * 检查是否需要升级.
	 */
	@Override
	public UpdateStatus check() {

		
		String scale = VersionScale.get();

		if (logger.isDebugEnabled()) {
			logger.debug("检查资源,是否需要更新path:" + this.requestPath + ", scale:" + scale);
		}

		// 获取远程文件更新版本版本号
		if ("directory".equals(this.fileType)) {
			// The marker is consulted only for directories, and equal markers return before any
			// listing or MD5 work.
			try {
				String remoteVersion = getRemoteVersion();
				if (remoteVersion != null) {
					// 获取本地更新版本版本号
					String localVersion = getLocalVersion();

					if (remoteVersion.equals(localVersion)) {
						return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, "the same version");
					}

					// Kept so the marker is written once there is nothing left to do or update()
					// succeeds.
					this.version = remoteVersion;
				}

			} catch (Exception e) {
				String errorMsg = e.getMessage();
				logger.error(errorMsg, e);

				return new UpdateStatus(UpdateStatus.UPDATE_FAIL, errorMsg);
			}
		}

		HttpRequester requester = HttpRequester.getDefault();
		String[] lines = null;
		try {
			// A listing failure is reported as NOT_CONNECT, unlike a version failure, which is
			// reported as UPDATE_FAIL.
			lines = requester.listRemoteFileStamps(this.address, FILE_SERVICE,
					this.requestPath, scale, -1);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);

			return new UpdateStatus(UpdateStatus.NOT_CONNECT, e.getMessage());
		}

		// An empty listing counts as nothing to update, and the remote marker, if one was read, is
		// saved.
		if ((lines == null) || (lines.length == 0)) {
			StringBuilder infoSb = new StringBuilder();
			infoSb.append("服务器没有更新资源:");
			infoSb.append(this.requestPath);

			logger.warn(infoSb.toString());

			// 资源不存在,就认为服务器没有需要更新的版本
			saveVersion();
			return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, infoSb.toString());
		}

		// Cleared so that repeated check() calls do not accumulate stamps.
		this.serverResourceStamps.clear();

		if ("file".equalsIgnoreCase(this.fileType)) {
			String requestPath = lines[0];
			Node pathNode = new Node(requestPath);
			this.serverResourceStamps.add(pathNode);

			// 获得服务器资源信息
			String[] parts = StringUtil.split(lines[1], HttpRequester.ITEM_SPLITOR);
			String name = parts[0];
			// 重新设置文件名称
			String absPath = this.saveFile.getAbsolutePath();
			// The server name is replaced by the last segment of saveFile, e.g. /data/app.bin
			// gives "app.bin", which matches the key getFileName produces when file == root.
			int index = absPath.lastIndexOf("/");
			if (index > 0) {
				name = absPath.substring(index + 1);
			}
			String md5 = parts[1];
			long size = Long.parseLong(parts[2]);

			// A zero-byte server file returns NOT_NEED_UPDATE without saving the version.
			if (size == 0l) {
				StringBuilder infoSb = new StringBuilder();
				infoSb.append("服务器更新资源大小为0, path:");
				infoSb.append(requestPath);
				infoSb.append(", scale:");
				infoSb.append(scale);

				logger.warn(infoSb.toString());

				return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, infoSb.toString());
			}

			this.serverResourceStamps.add(new Node(name, md5, size));

			if (logger.isDebugEnabled()) {
				logger.debug("获得服务器缓存:" + this.serverResourceStamps.size() + "条");
			}

			// 获得本地文件系统所有文件的MD5信息
			Map<String, String> clientResourceStamps = loadLocalCache();

			if (logger.isDebugEnabled()) {
				StringBuilder infoSb = new StringBuilder();
				infoSb.append("获得本地缓存:");
				infoSb.append(clientResourceStamps.size());
				infoSb.append("条");
			}

			this.downloadList.clear();
			DownloadCell downloadCell = null;

			int len = this.serverResourceStamps.size();
			// The path node opens the cell first, so the file node that follows is attached to it.
			for (int i = 0; i < len; i++) {
				Node item = serverResourceStamps.get(i);
				if (item.requestPath != null) {
					downloadCell = new DownloadCell();
					downloadCell.path = item.requestPath;
					downloadList.add(downloadCell);
					continue;
				}

				String localMD5 = clientResourceStamps.get(item.name);
				// The comparison ignores case, and a missing local entry (null) never matches, so
				// the file is queued; file mode never fills removeFileList.
				if (!item.md5.equalsIgnoreCase(localMD5)) {
					// 本地资源不存在或者新版本,加入更新列表
					downloadCell.list.add(item);
					downloadCell.size += item.size;
				}
			}

		} else {
			for (int i = 0; i < lines.length; i++) {
				String[] parts = StringUtil.split(lines[i], HttpRequester.ITEM_SPLITOR);
				// A single field marks a path line; every following file line is attached to the
				// cell of the most recent path line, so line order matters.
				if (parts.length == 1) {
					// 此文件为路径信息
					this.serverResourceStamps.add(new Node(parts[0]));

				} else {
					// 获得服务器资源信息
					String name = parts[0];
					String md5 = parts[1];
					long size = Long.parseLong(parts[2]);

					// Zero-size entries are skipped, so a non-empty local file with that name
					// stays in the local map and ends up in removeFileList.
					if (size == 0) {
						continue;
					}

					// Names such as "../x" that resolve outside saveFile are dropped with a
					// warning and are neither downloaded nor kept from deletion.
					if (!isInsideSaveFile(name)) {
						logger.warn("文件路径超出资源保存目录:" + name);
						continue;
					}

					this.serverResourceStamps.add(new Node(name, md5, size));
				}
			}

			if (logger.isDebugEnabled()) {
				StringBuilder infoSb = new StringBuilder();
				infoSb.append("获得服务器缓存:");
				infoSb.append(this.serverResourceStamps.size());
				infoSb.append("条");
			}

			// 获得本地文件系统所有文件的MD5信息
			Map<String, String> clientResourceStamps = loadLocalCache();

			if (logger.isDebugEnabled()) {
				logger.debug("获得本地缓存:" + clientResourceStamps.size() + "条");
			}

			this.downloadList.clear();
			DownloadCell downloadCell = null;
			Node serverNode;

			int len = this.serverResourceStamps.size();
			for (int i = 0; i < len; i++) {
				serverNode = this.serverResourceStamps.get(i);
				if (serverNode.requestPath != null) {
					downloadCell = new DownloadCell();
					downloadCell.path = serverNode.requestPath;
					downloadList.add(downloadCell);
					continue;
				}

				// Removing the entry leaves only local-only files in the map; unlike file mode,
				// this MD5 comparison is case-sensitive.
				String clientMd5 = clientResourceStamps.remove(serverNode.name);
				if (clientMd5 == null) {
					// 本地资源不存在
					downloadCell.list.add(serverNode);
					downloadCell.size += serverNode.size;

					if (logger.isDebugEnabled()) {
						logger.debug("文件[" + serverNode.name + "]本地不存在,加入下载列表");
					}

				} else if (!clientMd5.equals(serverNode.md5)) {
					// 本地资源不新
					downloadCell.list.add(serverNode);
					downloadCell.size += serverNode.size;

					if (logger.isDebugEnabled()) {
						logger.debug("MD5比较不一致,文件[" + serverNode.name + "]本地MD5[" + clientMd5 + "],服务端MD5["
								+ serverNode.md5 + "]");
					}
				}
			}

			// clientResourceStamps已经删除服务器上存在的文件，保留只在本地存在的文件
			// 加入删除列表
			Set<String> removeFileSet = clientResourceStamps.keySet();
			// The remaining relative paths become the deletions that update() performs.
			this.removeFileList.clear();
			this.removeFileList.addAll(removeFileSet);
		}

		// Counts file nodes across all cells, not cells.
		int downloadSize = getNeedDownloadCount();
		String tipMsg = "检查资源完成，需要更新资源个数 count:" + downloadSize;
		logger.debug(tipMsg);

		// With no deletions and no downloads, the marker is saved here, since update() may never
		// run.
		if ((this.removeFileList.size() == 0) && (downloadSize == 0)) {
			saveVersion();

			return new UpdateStatus(UpdateStatus.NOT_NEED_UPDATE, tipMsg);
		}

		return new UpdateStatus(UpdateStatus.NEED_UPDATE, tipMsg);
	}

	/**
	 * 升级操作
	 */
	@Override
	public UpdateStatus update(FXProgressContext processContext) {
		// Each file earns an equal share of 100 progress units, e.g. 8 files give 12.5 each.
		int downloadCount = getNeedDownloadCount();

		// 多文件压缩下载单元参数
		long unitSize = 0;
		int unitCount = 0;
		List<String> downloadFileUnit = new ArrayList<String>();

		double downloadTaskSize = 100.0;
		if (downloadCount > 0) {
			downloadTaskSize = 100.0 / downloadCount;
			if (downloadTaskSize == 0) {
				downloadTaskSize = 1;
			}
		}

		int downloadIndex = 0;

		HttpRequester requester = HttpRequester.getDefault();
		// Each file-mode node is fetched from cell.path straight into saveFile; the large-file
		// test here is strict (>), whereas directory mode uses >=.
		if ("file".equalsIgnoreCase(this.fileType)) {
			// 单文件下载
			int size = this.downloadList.size();
			for (int i = 0; i < size; i++) {
				DownloadCell cell = this.downloadList.get(i);

				int subSize = cell.list.size();
				for (int j = 0; j < subSize; j++) {
					Node node = cell.list.get(j);
					downloadIndex++;

					boolean res;
					if (node.size > largeFileSize) {
						File file = this.saveFile;

						String infoMsg = String.format("下载文件(%d/%d)", downloadIndex,
								downloadCount);
						logger.info(infoMsg);
						processContext.work(infoMsg, downloadTaskSize);

						String requestPath = cell.path;
						res = false;
						try {
							res = requester.breakpointDownload(this.address, FILE_SERVICE,
									requestPath, file, timeout, -1, null);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}

						// Any failed download aborts the whole update with UPDATE_FAIL, skipping
						// the remaining files, the deletions and saveVersion, so the next check()
						// still sees work to do.
						if (!res) {
							logger.error("文件下载失败:" + requestPath);

							return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "下载失败");
						}
					} else {
						File file = this.saveFile;

						String infoMsg = String.format("下载文件(%d/%d)", downloadIndex,
								downloadCount);
						logger.info(infoMsg);
						processContext.work(infoMsg, downloadTaskSize);

						String requestPath = cell.path;
						res = false;
						try {
							res = requester.download(this.address, FILE_SERVICE, requestPath, file,
									timeout, false);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}

						if (!res) {
							logger.error("文件下载失败:" + requestPath);

							return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "下载失败");
						}
					}
				}
			}

		} else {
			// 多文件压缩下载和大文件单个下载
			int size = this.downloadList.size();
			for (int i = 0; i < size; i++) {
				DownloadCell cell = this.downloadList.get(i);

				int subSize = cell.list.size();
				for (int j = 0; j < subSize; j++) {
					Node node = cell.list.get(j);
					downloadIndex++;

					// The server path of a file is its cell's directory plus its relative name.
					String requestPath = cell.path + "/" + node.name;

					boolean res;
					// Files at or above largeFileSize are fetched alone with breakpointDownload
					// into saveFile/name.
					if (node.size >= largeFileSize) {
						// 大文件使用单个文件的方式下载
						File file = new File(this.saveFile, node.name);

						String infoMsg = String.format("下载文件(%d/%d)", downloadIndex,
								downloadCount);
						logger.info(infoMsg);
						processContext.work(infoMsg, downloadTaskSize);

						res = false;
						try {
							res = requester.breakpointDownload(this.address, FILE_SERVICE,
									requestPath, file, timeout, -1, null);
						} catch (Exception e) {
							logger.error(e.getMessage(), e);
						}

						if (!res) {
							logger.error("文件下载失败:" + requestPath);

							return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "下载失败");
						}

					} else {
						// Smaller files accumulate into the current unit until a flush condition
						// below holds.
						downloadFileUnit.add(requestPath);
						unitSize += node.size;
						unitCount++;

						// A unit flushes when it reaches the count or size limit, at the end of
						// the cell, or before a large file, so units never span cells. The j ==
						// subSize - 1 test runs first, so get(j + 1) is never out of range. With
						// the defaults of -1, every small file flushes alone; with count 3 and
						// four small files a to d, a to c go as one batch and d goes alone.
						if ((unitCount >= downloadUnitCount) || (unitSize >= downloadUnitSize)
								|| (j == subSize - 1) || (cell.list.get(j + 1).size >= largeFileSize)) {
							// 多文件下载压缩单元数量已足或超过多文件压缩单元大小
							String infoMsg = String.format("下载文件(%d/%d)", downloadIndex,
									downloadCount);
							logger.info(infoMsg);
							// Several files go as one compressed batch unpacked into saveFile,
							// with progress advanced by unitCount shares after it finishes; a
							// single file is fetched directly.
							if (unitCount > 1) {
								// 单元包中文件大于1个使用压缩方式下载
								String[] downloadFilePaths = downloadFileUnit
										.toArray(new String[0]);
								try {
									File unzipDir = this.saveFile;
									requester.batchDownload(this.address,
											FILE_SERVICE, cell.path, downloadFilePaths,
											unzipDir, true, this.timeout);

									processContext.work(infoMsg, downloadTaskSize * unitCount);
								} catch (Exception e) {
									logger.error(e.getMessage(), e);

									return new UpdateStatus(UpdateStatus.UPDATE_FAIL, e.getMessage());
								}
							} else {
								// 多文件包中只有一个文件的情况
								File file = new File(this.saveFile, node.name);

								processContext.work(infoMsg, downloadTaskSize);

								// With one file in the unit, node is that file, so its path is
								// rebuilt from node.name.
								String subRequestPath = cell.path + "/" + node.name;

								res = false;
								try {
									res = requester.download(this.address, FILE_SERVICE, subRequestPath, file,
											timeout, false);
								} catch (Exception e) {
									logger.error(e.getMessage(), e);
								}

								if (!res) {
									logger.error("文件下载失败:" + subRequestPath);

									return new UpdateStatus(UpdateStatus.UPDATE_FAIL, "下载失败");

								}
							}

							// 重置缓存单元标志
							downloadFileUnit.clear();
							// The unit is reset so the next file starts a fresh batch.
							unitSize = 0;
							unitCount = 0;
						}
					}
				}
			}
		}

		// 开始清理多余文件
		int count = 0;
		// Deletions run only after every download has succeeded.
		int deleteSize = this.removeFileList.size();

		String msg = "检查资源[" + this.requestPath + "]中的多余文件，需要删除个数:" + deleteSize;
		if (logger.isDebugEnabled()) {
			logger.debug(msg);
		}

		for (int i = 0; i < deleteSize; i++) {
			File file = new File(this.saveFile, this.removeFileList.get(i));
			// A delete that returns false, including on an already missing file, is not counted
			// and leads to DELETE_FAIL.
			boolean res = file.delete();
			if (res) {
				count++;
			}
		}

		if (logger.isDebugEnabled()) {
			msg = String.format("删除多余文件完成,删除文件个数:%d", count);
			logger.debug(msg);
		}

		// The progress name is set only when nothing was downloaded.
		if (downloadCount == 0) {
			processContext.setName("更新完成");
		}

		// Returning here skips saveVersion, so the next check() repeats the comparison.
		if (count != deleteSize) {
			return new UpdateStatus(UpdateStatus.DELETE_FAIL, msg);
		}

		UpdateStatus status;
		// A restart is requested only when the flag is set and at least one file was downloaded;
		// deletions alone do not trigger one.
		if (isUpdatedRestart() && (downloadCount > 0)) {
			status = new UpdateStatus(UpdateStatus.SUCCESS_AND_RESTART, msg);

		} else {
			status = new UpdateStatus(UpdateStatus.SUCCESS, msg);
		}

		// The marker is written last, and its result is ignored, so a failed write only causes a
		// repeat check later.
		saveVersion();

		return status;
	}

	/**
	 * 判断相对路径是否位于资源保存目录内
	 * 
	 * @param name
	 * @return
	 */
	private boolean isInsideSaveFile(String name) {
		try {
			// Canonical paths resolve ".." and symbolic links, and Path.startsWith compares whole
			// components, so /data/res2 is not inside /data/res. The equals test rejects names
			// such as "." that resolve to saveFile itself, and an IOException counts as outside.
			File base = this.saveFile.getCanonicalFile();
			File target = new File(this.saveFile, name).getCanonicalFile();
			return target.toPath().startsWith(base.toPath()) && !target.equals(base);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 获取需要下载的文件数量
	 * 
	 * @return
	 */
	@Override
	public int getNeedDownloadCount() {
		// Sums list sizes of all cells, so path nodes are not counted.
		int sum = 0;

		int size = this.downloadList.size();

		for (int i = 0; i < size; i++) {
			DownloadCell cell = this.downloadList.get(i);
			sum += cell.list.size();
		}

		return sum;
	}

	/**
	 * 获取需要下载的文件单位字节数的大小
	 * 
	 * @return
	 */
	@Override
	public long getNeedDownloadSize() {
		// Sums the byte totals that check() accumulated per cell.
		long sumSize = 0;
		int size = this.downloadList.size();

		for (int i = 0; i < size; i++) {
			DownloadCell cell = this.downloadList.get(i);
			sumSize += cell.size;
		}

		return sumSize;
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

	/**
	 * Read by update() to choose SUCCESS_AND_RESTART.
	 */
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

	/**
	 * At the default of -1, every small file satisfies the size limit and is downloaded alone.
	 */
	@Override
	public void setDownloadUnitSize(long downloadUnitSize) {
		this.downloadUnitSize = downloadUnitSize;
	}

	@Override
	public long getDownloadUnitSize() {
		return downloadUnitSize;
	}

	/**
	 * At the default of -1, every unit reaches the count limit after one file.
	 */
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

	/**
	 * 文件属性信息
	 */
	private class Node {
		/**
		 * A non-null requestPath marks a path node that opens a cell; file nodes use name, md5 and
		 * size instead.
		 */
		public String requestPath;
		public String name;
		public String md5;
		public long size;

		public Node(String name, String md5, long size) {
			this.name = name;
			this.md5 = md5;
			this.size = size;
		}

		/**
		 * 根据路径节点生成Node对象
		 * 
		 * @param requestPath
		 */
		public Node(String requestPath) {
			this.requestPath = requestPath;

		}
	}

	/**
	 * 下载单元结构
	 */
	private class DownloadCell {
		/**
		 * path is the server directory of the cell's files, and size is the byte total of list.
		 */
		public String path;
		public long size = 0;
		public List<Node> list = new ArrayList<Node>();
	}
}
